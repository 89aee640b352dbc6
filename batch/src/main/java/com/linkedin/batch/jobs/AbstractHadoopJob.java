package com.linkedin.batch.jobs;

import azkaban.common.jobs.AbstractJob;
import azkaban.common.utils.Props;

import com.linkedin.batch.utils.HadoopUtils;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.Reducer;

/**
 * Base for hosted jobs that run MapReduce. The JobConf is named after the job id, reads its
 * inputs from the input.paths prop (comma-separated) and writes to output.path when set.
 */
public abstract class AbstractHadoopJob extends AbstractJob {

    private final Props props;

    public AbstractHadoopJob(String id, Props props) {
        super(id);
        this.props = props;
    }

    public Props getProps() {
        return props;
    }

    public JobConf createJobConf(Class<? extends Mapper> mapperClass) throws IOException, URISyntaxException {
        JobConf conf = createJobConf(mapperClass, null);
        conf.setNumReduceTasks(0);
        return conf;
    }

    public JobConf createJobConf(Class<? extends Mapper> mapperClass, Class<? extends Reducer> reducerClass, Class<? extends Reducer> combinerClass)
            throws IOException, URISyntaxException {
        JobConf conf = createJobConf(mapperClass, reducerClass);
        conf.setCombinerClass(combinerClass);
        return conf;
    }

    public JobConf createJobConf(Class<? extends Mapper> mapperClass, Class<? extends Reducer> reducerClass)
            throws IOException, URISyntaxException {
        JobConf conf = new JobConf();
        conf.setJobName(getId());
        setClassLoaderAndJar(conf, getClass());
        conf.setMapperClass(mapperClass);
        if (reducerClass != null)
            conf.setReducerClass(reducerClass);
        if (props.containsKey("hadoop.job.ugi"))
            conf.set("hadoop.job.ugi", props.getString("hadoop.job.ugi"));
        for (String input : props.getStringList("input.paths"))
            FileInputFormat.addInputPath(conf, new Path(input));
        if (props.containsKey("output.path"))
            FileOutputFormat.setOutputPath(conf, new Path(props.getString("output.path")));
        return conf;
    }

    /**
     * Tasks load classes through the caller's class loader, and the jar holding the given class,
     * when there is one, ships with the job.
     */
    public void setClassLoaderAndJar(JobConf conf, Class<?> jobClass) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        conf.setClassLoader(loader);
        String jar = HadoopUtils.findContainingJar(jobClass, loader);
        if (jar != null)
            conf.setJar(jar);
    }
}
