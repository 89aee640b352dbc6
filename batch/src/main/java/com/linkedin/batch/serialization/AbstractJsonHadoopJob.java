/*
 * Builds Hadoop JobConfs for jobs whose records are BytesWritable pairs stored in block-compressed
 * JSON sequence files. Each createJobConf overload lets the parent build the base conf, then sets
 * the JSON input and output formats and fills in the mapper, reducer and combiner output schema
 * properties. A schema comes from an OutputSchema annotation on the mapper, reducer or combiner
 * class, whose key and value name entries in the job props. Without that annotation, it comes from
 * the same-named properties in the job props. The comparator variant relies on that schema setup
 * having already run, since it copies the mapper key schema out of the conf.
 */
package com.linkedin.batch.serialization;

import azkaban.common.utils.Props;

import com.linkedin.batch.jobs.AbstractHadoopJob;
import com.linkedin.batch.utils.HadoopUtils;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.lib.IdentityReducer;

import voldemort.serialization.json.JsonTypeDefinition;

public abstract class AbstractJsonHadoopJob extends AbstractHadoopJob {
  public AbstractJsonHadoopJob(String id, Props props) {
    super(id, props);
  }

  /**
   * Builds on the two-class variant, so the mapper key schema is already in jobConf when
   * json.schema copies it; with the flag false, the result is the same as that variant's.
   */
  public JobConf createJobConf(Class<? extends Mapper> mapperClass,
                               Class<? extends Reducer> reducerClass,
                               boolean useJsonComparator)
          throws IOException, URISyntaxException {
    JobConf jobConf = createJobConf(mapperClass, reducerClass);
    if (useJsonComparator) {
      jobConf.setBoolean("use.json.comparator", true);
      jobConf.setOutputKeyComparatorClass(JsonDeserializerComparator.class);
      jobConf.set("json.schema", jobConf.get("mapper.output.key.schema"));
    }
    return jobConf;
  }

  @Override
  public JobConf createJobConf(Class<? extends Mapper> mapperClass) throws IOException, URISyntaxException {
    JobConf jobConf = super.createJobConf(mapperClass, IdentityReducer.class);

    jobConf.setInputFormat(JsonSequenceFileInputFormat.class);
    jobConf.setOutputFormat(JsonSequenceFileOutputFormat.class);

    jobConf.setOutputKeyClass(BytesWritable.class);
    jobConf.setOutputValueClass(BytesWritable.class);

    jobConf.setNumReduceTasks(0);
    JsonSequenceFileOutputFormat.setCompressOutput(jobConf, true);
    JsonSequenceFileOutputFormat.setOutputCompressionType(jobConf, SequenceFile.CompressionType.BLOCK);

    setupSchemas(jobConf, mapperClass);

    return jobConf;
  }

  @Override
  public JobConf createJobConf(Class<? extends Mapper> mapperClass, Class<? extends Reducer> reducerClass)
          throws IOException, URISyntaxException {
    JobConf jobConf = super.createJobConf(mapperClass, reducerClass);

    jobConf.setInputFormat(JsonSequenceFileInputFormat.class);
    jobConf.setOutputFormat(JsonSequenceFileOutputFormat.class);

    jobConf.setOutputKeyClass(BytesWritable.class);
    jobConf.setOutputValueClass(BytesWritable.class);

    JsonSequenceFileOutputFormat.setCompressOutput(jobConf, true);
    JsonSequenceFileOutputFormat.setOutputCompressionType(jobConf, SequenceFile.CompressionType.BLOCK);

    setupSchemas(jobConf, mapperClass, reducerClass);

    return jobConf;
  }

  @Override
  public JobConf createJobConf(Class<? extends Mapper> mapperClass, Class<? extends Reducer> reducerClass, Class<? extends Reducer> combinerClass)
      throws IOException, URISyntaxException {
    JobConf jobConf = super.createJobConf(mapperClass, reducerClass, combinerClass);

    jobConf.setInputFormat(JsonSequenceFileInputFormat.class);
    jobConf.setOutputFormat(JsonSequenceFileOutputFormat.class);

    jobConf.setOutputKeyClass(BytesWritable.class);
    jobConf.setOutputValueClass(BytesWritable.class);

    JsonSequenceFileOutputFormat.setCompressOutput(jobConf, true);
    JsonSequenceFileOutputFormat.setOutputCompressionType(jobConf, SequenceFile.CompressionType.BLOCK);

    setupSchemas(jobConf, mapperClass, reducerClass, combinerClass);

    return jobConf;
  }

  /**
   * Used by the map-only path. An annotation on the mapper wins; without one, the two mapper
   * schema properties are copied from the job props by name.
   */
  private void setupSchemas(JobConf jobConf, Class<?> mapperClass) {
    OutputSchema outputSchema = mapperClass.getAnnotation(OutputSchema.class);
    if (outputSchema == null)
      HadoopUtils.copyInRequiredProps(getProps(), jobConf, "mapper.output.key.schema", "mapper.output.value.schema");
    else {
      jobConf.set("mapper.output.key.schema", getSchema(getProps(), outputSchema.key()));
      jobConf.set("mapper.output.value.schema", getSchema(getProps(), outputSchema.value()));
    }
    // The reducer output schemas mirror the mapper's, because in the map-only path the mapper
    // output is the job's final output.
    jobConf.set("reducer.output.key.schema", jobConf.get("mapper.output.key.schema"));
    jobConf.set("reducer.output.value.schema", jobConf.get("mapper.output.value.schema"));
  }

  /**
   * Resolves mapper and reducer schemas independently, each from its own class annotation or else
   * the matching props entries, so the reducer's schemas may differ from the mapper's.
   */
  private void setupSchemas(JobConf jobConf, Class<?> mapperClass, Class<?> reducerClass) {
    OutputSchema outputSchema = mapperClass.getAnnotation(OutputSchema.class);
    if (outputSchema == null)
      HadoopUtils.copyInRequiredProps(getProps(), jobConf, "mapper.output.key.schema", "mapper.output.value.schema");
    else {
      jobConf.set("mapper.output.key.schema", getSchema(getProps(), outputSchema.key()));
      jobConf.set("mapper.output.value.schema", getSchema(getProps(), outputSchema.value()));
    }

    OutputSchema reducerOutputSchema = reducerClass.getAnnotation(OutputSchema.class);
    if (reducerOutputSchema == null)
      HadoopUtils.copyInRequiredProps(getProps(), jobConf, "reducer.output.key.schema", "reducer.output.value.schema");
    else {
      jobConf.set("reducer.output.key.schema", getSchema(getProps(), reducerOutputSchema.key()));
      jobConf.set("reducer.output.value.schema", getSchema(getProps(), reducerOutputSchema.value()));
    }
  }

  /**
   * Mapper and reducer schemas are set first; the combiner schemas then come from the combiner
   * class annotation or, failing that, from the job props.
   */
  private void setupSchemas(JobConf jobConf, Class<?> mapperClass, Class<?> reducerClass, Class<?> combinerClass) {
    setupSchemas(jobConf, mapperClass, reducerClass);

    OutputSchema combinerOutputSchema = combinerClass.getAnnotation(OutputSchema.class);
    if (combinerOutputSchema != null) {
      jobConf.set("combiner.output.key.schema", getSchema(getProps(), combinerOutputSchema.key()));
      jobConf.set("combiner.output.value.schema", getSchema(getProps(), combinerOutputSchema.value()));
    } else {
      HadoopUtils.copyInRequiredProps(getProps(), jobConf, "combiner.output.key.schema", "combiner.output.value.schema");
    }
  }

  /**
   * schemaName is a props key given in an annotation, so key "my.key.schema" yields the text
   * stored under that prop. An unknown name throws IllegalStateException, and unparsable text
   * fails in JsonTypeDefinition.fromJson before anything is returned.
   */
  private String getSchema(Props props, String schemaName) {
    if (!props.containsKey(schemaName))
      throw new IllegalStateException("Unknown schema '" + schemaName + "'");
    String schema = props.getString(schemaName);
    // parse only to validate the schema definition
    JsonTypeDefinition.fromJson(schema);
    return schema;
  }

  @Override
  public Props getProps() {
    return super.getProps();
  }
}
