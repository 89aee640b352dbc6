/*
 * Groups many sequence file chunks into one CombineFileSplit per task and hands each split to a
 * CombineJsonRecordReader, which walks the chunks in order.
 */
package com.linkedin.batch.serialization;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.lib.CombineFileInputFormat;
import org.apache.hadoop.mapred.lib.CombineFileSplit;

public class CombineJsonSequenceFileInputFormat extends CombineFileInputFormat<BytesWritable,BytesWritable> {
  @Override
  public RecordReader<BytesWritable,BytesWritable> getRecordReader(
          InputSplit split, JobConf conf, Reporter reporter)
          throws IOException {
      // The cast holds because CombineFileInputFormat yields CombineFileSplit instances.
      return new CombineJsonRecordReader(conf, (CombineFileSplit) split, reporter);
  }
}
