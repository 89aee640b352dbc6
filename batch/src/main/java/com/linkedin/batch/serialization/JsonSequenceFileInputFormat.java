/*
 * Opens each split's file once only to read its header metadata, copies the two schemas into the
 * conf and closes that reader. It then lets SequenceFileInputFormat open its own reader over the
 * split.
 */
package com.linkedin.batch.serialization;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;

/**
 * Reads JSON sequence files. Each record reader puts its file's key.schema and value.schema
 * metadata into the task's conf as mapper.input.key.schema and mapper.input.value.schema, so
 * inputs with different schemas can feed one job.
 */
public class JsonSequenceFileInputFormat extends SequenceFileInputFormat<BytesWritable, BytesWritable> {

    @Override
    public RecordReader<BytesWritable, BytesWritable> getRecordReader(InputSplit split, JobConf conf, Reporter reporter)
            throws IOException {
        Path path = ((FileSplit) split).getPath();
        SequenceFile.Reader reader = new SequenceFile.Reader(path.getFileSystem(conf), path, conf);
        try {
            SequenceFile.Metadata meta = reader.getMetadata();
            Text keySchema = meta.get(new Text("key.schema"));
            Text valueSchema = meta.get(new Text("value.schema"));
            // Both schemas are required, and a file missing either one fails with an IOException
            // that names the path.
            if (keySchema == null || valueSchema == null)
                throw new IOException("No key or value schema in " + path);
            // These values replace any schemas that an earlier split set in the same conf.
            conf.set("mapper.input.key.schema", keySchema.toString());
            conf.set("mapper.input.value.schema", valueSchema.toString());
        } finally {
            // The metadata reader is closed in every case, including when the schema check throws.
            reader.close();
        }
        return super.getRecordReader(split, conf, reporter);
    }
}
