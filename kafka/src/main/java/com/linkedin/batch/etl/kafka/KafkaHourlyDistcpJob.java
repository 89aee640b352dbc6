package com.linkedin.batch.etl.kafka;

import azkaban.common.jobs.AbstractJob;
import azkaban.common.utils.Props;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.tools.DistCp;
import org.apache.hadoop.util.ToolRunner;

/**
 * Copies source.path on source.namenode to dest.path on target.namenode with DistCp -update, so a
 * repeat copies only the files that are new since the last copy.
 */
public class KafkaHourlyDistcpJob extends AbstractJob
{
  private final Props props;

  public KafkaHourlyDistcpJob(String id, Props props) {
    super(id);
    this.props = props;
  }

  @Override
  public void run() throws Exception {
    Configuration conf = new Configuration();
    String ugi = props.getString("hadoop.job.ugi", null);
    if (ugi != null) {
      conf.set("hadoop.job.ugi", ugi);
    }
    String source = URI.create(props.getString("source.namenode")).resolve(props.getString("source.path")).toString();
    String dest = URI.create(props.getString("target.namenode")).resolve(props.getString("dest.path")).toString();
    info("Copying " + source + " to " + dest);
    if (ToolRunner.run(conf, new DistCp(conf), new String[] { "-update", source, dest }) != 0) {
      throw new RuntimeException("Distcp of " + source + " to " + dest + " failed");
    }
  }
}
