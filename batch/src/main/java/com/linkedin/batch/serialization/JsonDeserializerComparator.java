/*
 * Sorts map output keys either as raw bytes or, once setConf has switched the JSON mode on, by
 * decoding each key with one shared JsonTypeSerializer and comparing the decoded objects through
 * the recursive compareObjects. Both compare overloads choose their path from whether the
 * serializer was built, so setConf must run before any comparison for the JSON order to apply.
 */
package com.linkedin.batch.serialization;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

import voldemort.serialization.json.JsonTypeSerializer;

/**
 * Orders BytesWritable keys by their decoded JSON values (schema in json.schema) when
 * use.json.comparator is on: records field by field in schema order, then numbers, strings and
 * lists; null comes first.
 */
public class JsonDeserializerComparator extends WritableComparator implements Configurable {

    private Configuration conf;
    /**
     * Stays null until setConf sees use.json.comparator set to true, and null sends every
     * comparison down the byte-order path.
     */
    private JsonTypeSerializer serializer;

    public JsonDeserializerComparator() {
        super(BytesWritable.class);
    }

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
        if (conf.getBoolean("use.json.comparator", false))
            serializer = new JsonTypeSerializer(conf.get("json.schema"));
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    @Override
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
        // Without a serializer the serialized forms are compared as unsigned bytes, with the
        // 4-byte length prefix included.
        if (serializer == null)
            return compareBytes(b1, s1, l1, b2, s2, l2);
        // A serialized BytesWritable is its 4-byte length, then its bytes.
        int n1 = readInt(b1, s1), n2 = readInt(b2, s2);
        // Example: a key serialized as 00 00 00 03 followed by three bytes gives n1 = 3, and the
        // copy starts at s1 + 4 so the length prefix is skipped.
        byte[] k1 = new byte[n1], k2 = new byte[n2];
        System.arraycopy(b1, s1 + 4, k1, 0, n1);
        System.arraycopy(b2, s2 + 4, k2, 0, n2);
        return compareObjects(serializer.toObject(k1), serializer.toObject(k2));
    }

    @Override
    @SuppressWarnings("rawtypes")
    public int compare(WritableComparable a, WritableComparable b) {
        if (serializer == null)
            return a.compareTo(b);
        return compareObjects(serializer.toObject(((BytesWritable) a).get()), serializer.toObject(((BytesWritable) b).get()));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compareObjects(Object a, Object b) {
        // Nulls sort first: (null, x) gives -1, (x, null) gives 1, and two nulls are equal.
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Map) {
            // Copying both maps into a TreeMap visits their entries in sorted key order, and the
            // values are compared pair by pair until the first difference.
            Iterator<Map.Entry> i = new TreeMap((Map) a).entrySet().iterator();
            Iterator<Map.Entry> j = new TreeMap((Map) b).entrySet().iterator();
            while (i.hasNext() && j.hasNext()) {
                int c = compareObjects(i.next().getValue(), j.next().getValue());
                if (c != 0)
                    return c;
            }
            // When all shared entries are equal, the map with entries left sorts after: {a:1}
            // against {a:1, b:2} gives Boolean.compare(false, true) = -1.
            return Boolean.compare(i.hasNext(), j.hasNext());
        }
        if (a instanceof List) {
            List la = (List) a, lb = (List) b;
            for (int k = 0; k < Math.min(la.size(), lb.size()); k++) {
                int c = compareObjects(la.get(k), lb.get(k));
                if (c != 0)
                    return c;
            }
            // With an equal common prefix the length decides, so [1, 2] sorts before [1, 2, 3].
            return Integer.compare(la.size(), lb.size());
        }
        // Only the type of a picks the branch: integral numbers compare as longs, which keeps
        // large long values exact, and Double or Float compare as doubles.
        if (a instanceof Number && !(a instanceof Double || a instanceof Float))
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof byte[])
            return compareBytes((byte[]) a, 0, ((byte[]) a).length, (byte[]) b, 0, ((byte[]) b).length);
        // Anything else, such as a string, uses its own compareTo; byte arrays were already
        // handled above in unsigned byte order.
        return ((Comparable) a).compareTo(b);
    }
}
