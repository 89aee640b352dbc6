/*
 * Builds each task's output file the way SequenceFileOutputFormat does, but creates the
 * SequenceFile writer itself so it can attach the schema metadata. It returns a thin RecordWriter
 * that appends raw pairs and closes the file.
 */
package com.linkedin.batch.serialization;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.hadoop.util.Progressable;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Writes sequence files of BytesWritable whose key.schema and value.schema metadata come from
 * reducer.output.key.schema and reducer.output.value.schema, read when the writer opens.
 */
public class JsonSequenceFileOutputFormat extends SequenceFileOutputFormat<BytesWritable, BytesWritable> {

    @Override
    public RecordWriter<BytesWritable, BytesWritable> getRecordWriter(FileSystem ignored, JobConf job, String name, Progressable progress)
            throws IOException {
        // The file system used for writing is resolved from this task output path.
        Path file = FileOutputFormat.getTaskOutputPath(job, name);
        // Without output compression the file is written with CompressionType.NONE and no codec.
        SequenceFile.CompressionType compressionType = SequenceFile.CompressionType.NONE;
        CompressionCodec codec = null;
        if (getCompressOutput(job)) {
            compressionType = getOutputCompressionType(job);
            // With compression on, the type comes from the job, and the codec class defaults to
            // DefaultCodec when none is configured.
            codec = ReflectionUtils.newInstance(getOutputCompressorClass(job, DefaultCodec.class), job);
        }
        SequenceFile.Metadata meta = new SequenceFile.Metadata();
        // The metadata goes into the sequence file header when the writer is created, so the
        // reducer output schemas must already be in the job conf when this method runs.
        meta.set(new Text("key.schema"), new Text(job.get("reducer.output.key.schema")));
        meta.set(new Text("value.schema"), new Text(job.get("reducer.output.value.schema")));
        final SequenceFile.Writer writer = SequenceFile.createWriter(file.getFileSystem(job), job, file, BytesWritable.class,
                                                                     BytesWritable.class, compressionType, codec, progress, meta);
        return new RecordWriter<BytesWritable, BytesWritable>() {
            public void write(BytesWritable key, BytesWritable value) throws IOException {
                writer.append(key, value);
            }

            public void close(Reporter reporter) throws IOException {
                // Closing the SequenceFile writer is what finishes the file; the reporter plays no
                // part in it.
                writer.close();
            }
        };
    }
}
