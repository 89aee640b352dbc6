/*
 * Filters each input record of the group-by job and gives it a grouping key. configure rebuilds
 * the query from the job cache and builds serializers for the input value schema and for the
 * groupBy key type. map then decodes each value and drops it unless every where condition holds. A
 * kept record is emitted with its serialized groupBy result as key and its tagged original bytes
 * as value.
 */
package com.linkedin.batch.sequel.aggregates;

import com.linkedin.batch.sequel.Condition;
import com.linkedin.batch.sequel.Transformation;
import com.linkedin.batch.utils.HadoopUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

import voldemort.serialization.json.JsonTypeDefinition;
import voldemort.serialization.json.JsonTypeSerializer;

public class AggregateJobMapper implements Mapper<BytesWritable, BytesWritable, BytesWritable, BytesWritable> {

    private AggregateBuilder query;

    private String currentFile;

    private Transformation groupBy;

    private JsonTypeSerializer valueSerializer;

    private JsonTypeSerializer groupByKeySerializer;

    @Override
    public void map(BytesWritable keyBytes, BytesWritable valueBytes, OutputCollector<BytesWritable, BytesWritable> output, Reporter reporter)
            throws IOException {

        Map<String, Object> value = (Map<String, Object>) valueSerializer.toObject(valueBytes.get());

        // An empty where list lets every record through; the first failing condition ends the call
        // with no output.
        for(Condition c: query.getWhereClauseList())
            if(!c.isSatisfied(value))
                return;

        Object groupByKeyObject = groupBy.transform(value);
        // The MAPPER tag tells the combiner and reducer to decode these bytes with the input value
        // schema rather than the combiner schema.
        HadoopUtils.appendTag(valueBytes, AggregateJob.MAPPER);
        output.collect(new BytesWritable(groupByKeySerializer.toBytes(groupByKeyObject)), valueBytes);

    }

    @Override
    public void configure(JobConf job) {
        try {
            this.currentFile = new URI(job.get("map.input.file")).getPath();
            System.out.println("Processing " + this.currentFile);

            this.query = (AggregateBuilder) HadoopUtils.readSerializableFromCache(job);

            this.groupBy = query.getGroupByTransformation();

            JsonTypeDefinition valueType = JsonTypeDefinition.fromJson(job.getRaw("mapper.input.value.schema"));

            // The key serializer uses the type that groupBy derives from the value schema, the
            // same derivation the reducer uses for its key schema.
            this.groupByKeySerializer = new JsonTypeSerializer(groupBy.getType(valueType));

            this.valueSerializer = new JsonTypeSerializer(valueType);

        } catch(URISyntaxException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void close() throws IOException {}
}
