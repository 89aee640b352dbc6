/*
 * Submits the topic pull as a Hadoop job built from the props by createJobConf with
 * LinkedInKafkaETLJob. The job reads request lines from input.path with NLineInputFormat. run
 * blocks until the job ends and fails when it does not succeed.
 */
package com.linkedin.batch.etl.kafka;

import azkaban.common.utils.Props;

import com.linkedin.batch.etl.kafka.mapred.LinkedInKafkaETLJob;
import com.linkedin.batch.jobs.AbstractHadoopJob;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.lib.NLineInputFormat;

/**
 * Pulls a topic as a map-only job: one map task per request line under input.path, output in
 * output.path.
 */
public class KafkaTopicPullJob extends AbstractHadoopJob
{
  /**
   * Set once the job is submitted and read by cancel, which can run on another thread, hence
   * volatile; a cancel before submission does nothing.
   */
  private volatile RunningJob runningJob;

  public KafkaTopicPullJob(String id, Props props) {
    super(id, props);
  }

  @Override
  public void run() throws Exception {
    JobConf conf = createJobConf(LinkedInKafkaETLJob.class);
    FileInputFormat.setInputPaths(conf, getProps().getString("input.path"));
    // NLineInputFormat gives each map task a fixed number of lines, one by default, so each
    // request runs in its own task.
    conf.setInputFormat(NLineInputFormat.class);
    conf.setOutputKeyClass(NullWritable.class);
    conf.setOutputValueClass(Text.class);
    JobClient client = new JobClient(conf);
    runningJob = client.submitJob(conf);
    // monitorAndPrintJob blocks until the job finishes and returns false when it did not succeed.
    if (!client.monitorAndPrintJob(conf, runningJob)) {
      throw new RuntimeException("Pull of topic " + getProps().getString("topic") + " failed");
    }
  }

  @Override
  public void cancel() throws Exception {
    if (runningJob != null) {
      runningJob.killJob();
    }
  }
}
