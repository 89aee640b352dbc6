/*
 * Bridges Hadoop's byte-level Mapper interface and object-level subclasses. configure builds four
 * serializers from the job conf, and map decodes each key and value and hands them to mapObjects.
 * The JsonCollector passed along encodes whatever the subclass emits back into BytesWritable
 * pairs. configure must run before map, because the serializers start out null.
 */
package com.linkedin.batch.serialization;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

import voldemort.serialization.json.JsonTypeSerializer;

/**
 * A mapper over JSON sequence files: records are decoded with mapper.input.key.schema and
 * mapper.input.value.schema, and what the subclass collects is encoded with
 * mapper.output.key.schema and mapper.output.value.schema.
 */
public abstract class JsonMapper implements Mapper<BytesWritable, BytesWritable, BytesWritable, BytesWritable> {

    private JsonTypeSerializer inputKeySerializer;
    private JsonTypeSerializer inputValueSerializer;
    private JsonTypeSerializer outputKeySerializer;
    private JsonTypeSerializer outputValueSerializer;

    /**
     * Subclasses receive decoded objects and may call collect any number of times per record,
     * including none.
     */
    public abstract void mapObjects(Object key, Object value, OutputCollector<Object, Object> output, Reporter reporter)
            throws IOException;

    @Override
    public void configure(JobConf conf) {
        // The input schema keys are the ones JsonSequenceFileInputFormat copies from each file's
        // metadata into the conf.
        inputKeySerializer = new JsonTypeSerializer(conf.get("mapper.input.key.schema"));
        inputValueSerializer = new JsonTypeSerializer(conf.get("mapper.input.value.schema"));
        outputKeySerializer = new JsonTypeSerializer(conf.get("mapper.output.key.schema"));
        outputValueSerializer = new JsonTypeSerializer(conf.get("mapper.output.value.schema"));
    }

    @Override
    public void map(BytesWritable key, BytesWritable value, final OutputCollector<BytesWritable, BytesWritable> output, Reporter reporter)
            throws IOException {
        // A new collector wraps the Hadoop collector for each record; it keeps no state of its own
        // beyond the output serializers.
        mapObjects(inputKeySerializer.toObject(key.get()), inputValueSerializer.toObject(value.get()),
                   new JsonCollector(output, outputKeySerializer, outputValueSerializer), reporter);
    }

    /**
     * The mapper holds no resources, so there is nothing to release.
     */
    @Override
    public void close() throws IOException {}

    /**
     * Encodes collected objects with the given serializers.
     */
    static class JsonCollector implements OutputCollector<Object, Object> {

        private final OutputCollector<BytesWritable, BytesWritable> output;
        private final JsonTypeSerializer keySerializer;
        private final JsonTypeSerializer valueSerializer;

        JsonCollector(OutputCollector<BytesWritable, BytesWritable> output, JsonTypeSerializer keySerializer, JsonTypeSerializer valueSerializer) {
            this.output = output;
            this.keySerializer = keySerializer;
            this.valueSerializer = valueSerializer;
        }

        @Override
        public void collect(Object key, Object value) throws IOException {
            // Each pair is encoded at the moment collect is called, into two new BytesWritable
            // objects, so later changes to the subclass's objects do not affect what was emitted.
            output.collect(new BytesWritable(keySerializer.toBytes(key)), new BytesWritable(valueSerializer.toBytes(value)));
        }
    }
}
