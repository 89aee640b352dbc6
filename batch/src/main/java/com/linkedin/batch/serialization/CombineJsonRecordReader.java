/*
 * Reads BytesWritable records from every chunk of a CombineFileSplit in turn, as one stream.
 * nextRecordReader opens a SequenceFileRecordReader for chunk idx, next drains it and moves on,
 * and progress grows by each finished chunk's length. When the first chunk opens, its file's
 * metadata supplies the mapper input key and value schemas in the conf.
 */
package com.linkedin.batch.serialization;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileRecordReader;
import org.apache.hadoop.mapred.lib.CombineFileSplit;

public class CombineJsonRecordReader implements RecordReader<BytesWritable, BytesWritable> {

  protected CombineFileSplit split;
  protected JobConf conf;
  protected Reporter reporter;
  protected FileSystem fs;
  /**
   * Index of the next chunk to open; the open reader rr covers chunk idx - 1.
   */
  protected int idx;
  protected long progress;
  protected RecordReader<BytesWritable, BytesWritable> rr;

  protected boolean isSchemaInitialized = false;

  public CombineJsonRecordReader(JobConf conf, CombineFileSplit split,
                                 Reporter reporter) throws IOException {
      this.split = split;
      this.conf = conf;
      this.reporter = reporter;
      this.idx = 0;
      this.rr = null;
      this.progress = 0;
      this.isSchemaInitialized = false;

      // Opens the first chunk eagerly so that createKey and createValue have a reader.
      nextRecordReader();
  }

  @Override
  public boolean next(BytesWritable key, BytesWritable value)
          throws IOException {
      // Loops so that empty chunks are skipped; it returns false only after the last chunk is
      // exhausted.
      while ((rr == null) || !rr.next(key, value)) {
          if (!nextRecordReader())
              return false;
      }
      return true;
  }

  @Override
  public BytesWritable createKey() {
      return rr.createKey();
  }

  @Override
  public BytesWritable createValue() {
      return rr.createValue();
  }

  @Override
  public long getPos() throws IOException {
      return progress;
  }

  @Override
  public void close() throws IOException {
      if (rr != null) {
          rr.close();
          rr = null;
      }
  }

  @Override
  public float getProgress() throws IOException {
      // Progress moves only when a chunk ends: with chunks of 100 and 300 bytes it reports 0 until
      // the first ends, then 0.25, and it is capped at 1.0.
      return Math.min(1.0f, progress / (float) (split.getLength()));
  }

  protected void setupSchemas(Path path) throws IOException{
    // Only the first opened chunk's file is read; later files' metadata is not read.
    if (isSchemaInitialized)
        return;

    SequenceFile.Reader reader = new SequenceFile.Reader(path.getFileSystem(conf), path, conf);
    try {
        SequenceFile.Metadata meta = reader.getMetadata();
        Text keySchema = meta.get(new Text("key.schema"));
        Text valueSchema = meta.get(new Text("value.schema"));
        if (keySchema.getLength() == 0 || valueSchema.getLength() == 0) {
            throw new RuntimeException("no key or value schema loaded");
        }

        conf.set("mapper.input.key.schema", keySchema.toString());
        conf.set("mapper.input.value.schema", valueSchema.toString());
        isSchemaInitialized = true;
    } catch (Exception e) {
      // Any failure, including the empty-schema RuntimeException above, becomes an IOException
      // naming the path.
      throw new IOException(String.format("failed to load schema [%s]", path), e);
    } finally {
      reader.close();
    }
  }

  protected boolean nextRecordReader() throws IOException {
    if (rr != null) {
      rr.close();
      rr = null;
      // Adds the length of the chunk just closed, which is idx - 1 because idx was advanced when
      // that chunk opened.
      if (idx > 0) {
        progress += split.getLength(idx - 1);
      }
    }
    if (idx == split.getNumPaths()) {
      return false;
    }
    try {
        FileSplit ms = new FileSplit(split.getPath(idx),
                split.getOffset(idx), split.getLength(idx),
                split.getLocations());
        rr = new SequenceFileRecordReader<BytesWritable, BytesWritable>(conf, ms);
        // Stripping scheme and authority leaves a bare path, which path.getFileSystem(conf)
        // resolves against the conf's default filesystem.
        setupSchemas(new Path(ms.getPath().toUri().getPath()));
    } catch (Exception e) {
      throw new IOException("failed to load next record reader", e);
    }
    ++idx;
    return true;
  }

}
