/*
 * Lets tests build job input and check job output without handling serialization by hand. write
 * encodes objects with one JsonTypeSerializer per schema into a single uncompressed sequence file.
 * read opens every data file in a directory and decodes it with the schemas from that file's own
 * header, and values, record and properties shape the fixtures.
 */
package com.linkedin.batch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;

import voldemort.serialization.json.JsonTypeSerializer;

/**
 * Test helper: writes and reads JSON sequence files (BytesWritable pairs with key.schema and
 * value.schema metadata) and job properties files.
 */
public class JsonFiles {

    /** Writes the key/value pairs to one sequence file. */
    public static void write(String file, String keySchema, String valueSchema, Object... keysAndValues) throws IOException {
        Configuration conf = new Configuration();
        SequenceFile.Metadata meta = new SequenceFile.Metadata();
        // The schemas are stored in the header under the same key.schema and value.schema names
        // that JsonSequenceFileInputFormat reads.
        meta.set(new Text("key.schema"), new Text(keySchema));
        meta.set(new Text("value.schema"), new Text(valueSchema));
        JsonTypeSerializer keys = new JsonTypeSerializer(keySchema), values = new JsonTypeSerializer(valueSchema);
        Path path = new Path(file);
        SequenceFile.Writer writer = SequenceFile.createWriter(path.getFileSystem(conf), conf, path, BytesWritable.class, BytesWritable.class,
                                                               SequenceFile.CompressionType.NONE, null, null, meta);
        // keysAndValues alternates key and value, so (1, "a", 2, "b") writes two records, and an
        // odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2)
            writer.append(new BytesWritable(keys.toBytes(keysAndValues[i])), new BytesWritable(values.toBytes(keysAndValues[i + 1])));
        writer.close();
    }

    /** Reads every pair of the data files in the directory, each decoded with its file's schemas. */
    public static List<Map.Entry<Object, Object>> read(String dir) throws IOException {
        Configuration conf = new Configuration();
        FileSystem fs = new Path(dir).getFileSystem(conf);
        List<Map.Entry<Object, Object>> pairs = new ArrayList<Map.Entry<Object, Object>>();
        for (FileStatus status : fs.listStatus(new Path(dir))) {
            String name = status.getPath().getName();
            // The same underscore and dot rule as HadoopUtils.shouldPathBeIgnored skips markers
            // such as _SUCCESS.
            if (name.startsWith("_") || name.startsWith("."))
                continue;
            SequenceFile.Reader reader = new SequenceFile.Reader(fs, status.getPath(), conf);
            // Each file is decoded with its own header schemas, so files with different schemas
            // can sit in one directory.
            JsonTypeSerializer keys = new JsonTypeSerializer(reader.getMetadata().get(new Text("key.schema")).toString());
            JsonTypeSerializer values = new JsonTypeSerializer(reader.getMetadata().get(new Text("value.schema")).toString());
            // The two writables are refilled by each next call, so every pair is decoded before
            // the following record is read.
            BytesWritable key = new BytesWritable(), value = new BytesWritable();
            while (reader.next(key, value))
                pairs.add(new SimpleEntry<Object, Object>(keys.toObject(key.get()), values.toObject(value.get())));
            reader.close();
        }
        // Pairs follow the order in which the files were listed and the order of records inside
        // each file.
        return pairs;
    }

    /** The values of the pairs in the directory. */
    public static List<Object> values(String dir) throws IOException {
        List<Object> values = new ArrayList<Object>();
        // Only values are kept, in the same order that read returns them.
        for (Map.Entry<Object, Object> pair : read(dir))
            values.add(pair.getValue());
        return values;
    }

    /** A record from alternating names and values. */
    public static Map<String, Object> record(Object... namesAndValues) {
        Map<String, Object> record = new HashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            record.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return record;
    }

    /** Writes a properties file from lines of key=value. */
    public static String properties(File dir, String name, String... lines) throws IOException {
        File file = new File(dir, name);
        FileWriter writer = new FileWriter(file);
        // The lines are joined with newlines and end with one, and an existing file with the same
        // name is overwritten.
        writer.write(String.join("\n", Arrays.asList(lines)) + "\n");
        writer.close();
        // Returns the path built from dir and name.
        return file.getPath();
    }
}
