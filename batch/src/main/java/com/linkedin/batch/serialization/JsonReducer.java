/*
 * Mirrors JsonMapper on the reduce side. configure picks the input and output serializers, and
 * reduce decodes the key once and wraps the value iterator so that each value is decoded only as
 * the subclass reads it. Output is encoded through JsonMapper's JsonCollector.
 */
package com.linkedin.batch.serialization;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;

import voldemort.serialization.json.JsonTypeSerializer;

/**
 * A reducer over JSON map output: keys and values are decoded with mapper.output.key.schema and
 * mapper.output.value.schema, and what the subclass collects is encoded with
 * reducer.output.key.schema and reducer.output.value.schema, or, when this class is the job's
 * combiner and they are set, with combiner.output.key.schema and combiner.output.value.schema.
 */
public abstract class JsonReducer implements Reducer<BytesWritable, BytesWritable, BytesWritable, BytesWritable> {

    private JsonTypeSerializer inputKeySerializer;
    private JsonTypeSerializer inputValueSerializer;
    private JsonTypeSerializer outputKeySerializer;
    private JsonTypeSerializer outputValueSerializer;

    public abstract void reduceObjects(Object key, Iterator<Object> values, OutputCollector<Object, Object> collector, Reporter reporter)
            throws IOException;

    @Override
    public void configure(JobConf conf) {
        // The inputs are decoded with the mapper's output schemas, because that is the form in
        // which map output reaches both the combiner and the reducer.
        inputKeySerializer = new JsonTypeSerializer(conf.get("mapper.output.key.schema"));
        inputValueSerializer = new JsonTypeSerializer(conf.get("mapper.output.value.schema"));
        // Example: if the job's combiner class is exactly this subclass and
        // combiner.output.key.schema is set, output is "combiner" and both output serializers read
        // combiner.output.*. Only the key schema's presence is checked, and a subclass of the
        // combiner class does not match.
        String output = getClass() == conf.getCombinerClass() && conf.get("combiner.output.key.schema") != null ? "combiner" : "reducer";
        outputKeySerializer = new JsonTypeSerializer(conf.get(output + ".output.key.schema"));
        outputValueSerializer = new JsonTypeSerializer(conf.get(output + ".output.value.schema"));
    }

    @Override
    public void reduce(BytesWritable key, final Iterator<BytesWritable> values, OutputCollector<BytesWritable, BytesWritable> output, Reporter reporter)
            throws IOException {
        // Values are decoded inside next(), one at a time, so values the subclass never reads are
        // never decoded, and each object is built from the current record before the Hadoop
        // iterator advances.
        Iterator<Object> objects = new Iterator<Object>() {
            public boolean hasNext() {
                return values.hasNext();
            }

            public Object next() {
                return inputValueSerializer.toObject(values.next().get());
            }
        };
        reduceObjects(inputKeySerializer.toObject(key.get()), objects,
                      new JsonMapper.JsonCollector(output, outputKeySerializer, outputValueSerializer), reporter);
    }

    @Override
    public void close() throws IOException {}
}
