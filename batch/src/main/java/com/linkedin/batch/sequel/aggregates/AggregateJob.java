package com.linkedin.batch.sequel.aggregates;

import azkaban.common.utils.Props;

import com.linkedin.batch.jobs.AbstractHadoopJob;
import com.linkedin.batch.serialization.JsonSequenceFileInputFormat;
import com.linkedin.batch.serialization.JsonSequenceFileOutputFormat;
import com.linkedin.batch.utils.HadoopUtils;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.log4j.Logger;

/**
 * Aggregate Query operation on a (sequence) data file. It will execute a
 * SQL-like query on the input file. A group-by operation is performed and also
 * on/off filters and aggregate functions are applied.
 * <p>
 * The filters are applied in the map stage and the aggregate functions are
 * applied in reducer stage. This group-by will set the MAP_OUTPUT KEY as the
 * groupBY values and MAP_OUTPUT_VALUE is the record data (value).
 */
public class AggregateJob extends AbstractHadoopJob {

    private static final Logger logger = Logger.getLogger(AggregateJob.class);
    private String jobName = null;
    /**
     * The jar containing this class is shipped with the job. The five-argument execute replaces
     * it.
     */
    private Class jarIdentifyingClass = AggregateJobMapper.class;

    /**
     * Tags appended to values so the reducer can pick the schema to decode them with.
     */
    public static final int MAPPER = 1;
    public static final int COMBINER = 2;

    public AggregateJob() {
        super("aggregate-query", new Props());

    }

    public AggregateJob(String id, Props props) {
        super(id, props);
    }

    @Override
    public String getId() {
        // A job name passed to execute takes precedence over the id given at construction.
        return (null == this.jobName ? super.getId() : this.jobName);
    }

    public void execute(String jobName, AggregateBuilder query, String destination, boolean overwriteOutput, Class jarIdentifyClass)
            throws URISyntaxException {
        this.jobName = jobName;
        this.jarIdentifyingClass = jarIdentifyClass;
        execute(query, destination, overwriteOutput);
    }

    public void execute(String jobName, AggregateBuilder query, String destination, boolean overwriteOutput) throws URISyntaxException {
        this.jobName = jobName;
        execute(query, destination, overwriteOutput);

    }

    public void execute(AggregateBuilder query, String destination, boolean overwriteOutput) throws URISyntaxException {
        // The query is validated before any configuration is built or output is deleted.
        query.completed();

        try {

            JobConf conf = createJobConf(AggregateJobMapper.class, AggregateJobReducer.class);

            setClassLoaderAndJar(conf, jarIdentifyingClass);

            conf.setMapperClass(AggregateJobMapper.class);
            conf.setReducerClass(AggregateJobReducer.class);
            conf.setCombinerClass(AggregateJobCombiner.class);

            conf.setInputFormat(JsonSequenceFileInputFormat.class);
            conf.setOutputFormat(JsonSequenceFileOutputFormat.class);

            conf.setOutputKeyClass(BytesWritable.class);
            conf.setOutputValueClass(BytesWritable.class);

            FileSystem fs = conf.getWorkingDirectory().getFileSystem(conf);

            // The query is serialized into the conf. Mapper and reducer read it back in configure,
            // so everything it holds must be Serializable.
            HadoopUtils.setSerializableInCache(conf, query);

            for(String input: query.getInputPaths()) {
                SequenceFileInputFormat.addInputPath(conf, new Path(input));
                logger.info("Adding input file: " + input);
            }

            SequenceFileOutputFormat.setOutputPath(conf, new Path(destination));

            // Deletion happens before splits are computed. With overwrite set, the old output is
            // gone even if the input check below then throws.
            if(overwriteOutput)
                fs.delete(FileOutputFormat.getOutputPath(conf), true);

            FileSplit[] splits = (FileSplit[]) conf.getInputFormat().getSplits(conf, 0);
            // No splits means none of the input paths yielded data.
            if(splits.length <= 0)
                throw new IOException("No valid InputSplit found, InputPath doesn't exist");

            /* uses only first split to guess the schema */
            SequenceFile.Reader reader = new SequenceFile.Reader(splits[0].getPath().getFileSystem(conf), splits[0].getPath(), conf);
            // The schema is taken only from the first split's file, so all inputs are expected to
            // share it. If the metadata has no value.schema key, toString below throws
            // NullPointerException.
            SequenceFile.Metadata meta = reader.getMetadata();
            reader.close();
            Text valueSchema = meta.get(new Text("value.schema"));
            // The reducer and combiner read this key in configure to decode tag-1 values.
            conf.set("aggregate.value.schema", valueSchema.toString());

            JobClient.runJob(conf);

        } catch(IOException e) {
            // IOException is rethrown unchecked, so execute declares only URISyntaxException.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void run() {
        // This job needs a query, so it can only be started through execute.
        throw new RuntimeException("should use execute to run this job.");

    }

}
