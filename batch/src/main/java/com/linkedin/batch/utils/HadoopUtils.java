package com.linkedin.batch.utils;

import azkaban.common.utils.Props;

import com.linkedin.batch.serialization.JsonSchema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;

import voldemort.serialization.json.JsonTypeDefinition;

/**
 * Helpers shared by the Hadoop jobs.
 */
public class HadoopUtils {

    /** The conf key under which a serialized object travels with a job to its tasks. */
    public static final String SERIALIZED_OBJECT = "hadoop.utils.serialized.object";

    /**
     * Copies each named prop into the conf. A missing prop throws, naming it.
     */
    public static void copyInRequiredProps(Props props, Configuration conf, String... names) {
        for (String name : names) {
            if (!props.containsKey(name))
                throw new IllegalArgumentException("Missing required property '" + name + "'");
            conf.set(name, props.getString(name));
        }
    }

    /**
     * The jar file the class was loaded from, or null when it was not loaded from a jar.
     */
    public static String findContainingJar(Class<?> clazz, ClassLoader loader) {
        String classFile = clazz.getName().replace('.', '/') + ".class";
        try {
            for (Enumeration<URL> urls = loader.getResources(classFile); urls.hasMoreElements();) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    String path = url.getPath();
                    path = path.substring(path.startsWith("file:") ? 5 : 0, path.indexOf('!'));
                    return URLDecoder.decode(path, "UTF-8");
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Serializes the object into the conf, so that every task of the job can read it back.
     */
    public static void setSerializableInCache(Configuration conf, Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            conf.set(SERIALIZED_OBJECT, Base64.getEncoder().encodeToString(bytes.toByteArray()));
        } catch (IOException e) {
            throw new RuntimeException("Could not serialize " + object, e);
        }
    }

    /**
     * The object set by setSerializableInCache, or null when none was set.
     */
    public static Object readSerializableFromCache(Configuration conf) {
        String encoded = conf.get(SERIALIZED_OBJECT);
        if (encoded == null)
            return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(encoded))) {
                @Override
                protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    try {
                        return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            };
            return in.readObject();
        } catch (Exception e) {
            throw new RuntimeException("Could not read the serialized object", e);
        }
    }

    /**
     * Appends the tag as 4 bytes after the value.
     */
    public static void appendTag(BytesWritable writable, int tag) {
        int length = writable.getLength();
        writable.setSize(length + 4);
        ByteBuffer.wrap(writable.get(), length, 4).putInt(tag);
    }

    /**
     * The tag held in the last 4 bytes of the value.
     */
    public static int readTag(BytesWritable writable) {
        return ByteBuffer.wrap(writable.get(), writable.getLength() - 4, 4).getInt();
    }

    /**
     * Names starting with _ or . are not data (_logs, _SUCCESS, .crc files).
     */
    public static boolean shouldPathBeIgnored(Path path) {
        return path.getName().startsWith("_") || path.getName().startsWith(".");
    }

    /**
     * The directories at or under the path that directly hold data files accepted by the filter
     * (which may be null).
     */
    public static List<String> getLowestLevelDirectories(FileSystem fs, Path path, PathFilter filter) throws IOException {
        List<String> directories = new ArrayList<String>();
        boolean holdsData = false;
        FileStatus[] statuses = fs.listStatus(path);
        if (statuses == null)
            return directories;
        for (FileStatus status : statuses) {
            if (shouldPathBeIgnored(status.getPath()) || (filter != null && !filter.accept(status.getPath())))
                continue;
            if (status.isDir())
                directories.addAll(getLowestLevelDirectories(fs, status.getPath(), filter));
            else
                holdsData = true;
        }
        if (holdsData)
            directories.add(path.toString());
        return directories;
    }

    /**
     * The key.schema and value.schema metadata of the sequence files at or under the path, read
     * from the first one. With checkSameSchema every file must carry the same schemas.
     */
    public static JsonSchema getSchemaFromPath(FileSystem fs, Path path, boolean checkSameSchema) throws IOException {
        JsonSchema schema = null;
        List<FileStatus> files = new ArrayList<FileStatus>(Arrays.asList(fs.listStatus(path)));
        for (int i = 0; i < files.size(); i++) {
            FileStatus file = files.get(i);
            if (shouldPathBeIgnored(file.getPath()))
                continue;
            if (file.isDir()) {
                files.addAll(Arrays.asList(fs.listStatus(file.getPath())));
                continue;
            }
            SequenceFile.Reader reader = new SequenceFile.Reader(fs, file.getPath(), fs.getConf());
            SequenceFile.Metadata meta = reader.getMetadata();
            reader.close();
            JsonSchema found = new JsonSchema(JsonTypeDefinition.fromJson(meta.get(new Text("key.schema")).toString()),
                                              JsonTypeDefinition.fromJson(meta.get(new Text("value.schema")).toString()));
            if (schema == null)
                schema = found;
            if (!checkSameSchema)
                return schema;
            if (!schema.getKeyType().equals(found.getKeyType()) || !schema.getValueType().equals(found.getValueType()))
                throw new IllegalStateException("The files under " + path + " have different schemas");
        }
        if (schema == null)
            throw new IllegalArgumentException("No JSON sequence file found under " + path);
        return schema;
    }

    /**
     * Keeps the newest keep entries of the directory, by name, and deletes the rest. A missing
     * directory is left alone.
     */
    public static void cleanupOlderVersions(FileSystem fs, Path dir, int keep) throws IOException {
        FileStatus[] statuses = fs.listStatus(dir);
        if (statuses == null)
            return;
        Arrays.sort(statuses);
        for (int i = 0; i < statuses.length - keep; i++)
            fs.delete(statuses[i].getPath(), true);
    }
}
