// Stand-in for the workflow scheduler's Props (not served by any registry): only the members this
// project calls. Keys not found here are looked up in the parent.
package azkaban.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Props {

    private final Props parent;
    private final Map<String, String> values = new HashMap<String, String>();

    public Props() {
        this(null);
    }

    public Props(Props parent) {
        this.parent = parent;
    }

    public String get(String key) {
        if (values.containsKey(key))
            return values.get(key);
        return parent == null ? null : parent.get(key);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key) || (parent != null && parent.containsKey(key));
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Number value) {
        values.put(key, value.toString());
    }

    public String getString(String key) {
        if (!containsKey(key))
            throw new IllegalArgumentException("Missing required property '" + key + "'");
        return get(key);
    }

    public String getString(String key, String defaultValue) {
        return containsKey(key) ? get(key) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        return containsKey(key) ? Integer.parseInt(get(key).trim()) : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        return containsKey(key) ? Long.parseLong(get(key).trim()) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return containsKey(key) ? Boolean.parseBoolean(get(key).trim()) : defaultValue;
    }

    /** Sizes such as 10g, 512m or 64k, or plain bytes. */
    public long getBytes(String key, long defaultValue) {
        if (!containsKey(key))
            return defaultValue;
        String value = get(key).trim().toLowerCase();
        int shift = "kmgt".indexOf(value.charAt(value.length() - 1)) + 1;
        if (shift > 0)
            value = value.substring(0, value.length() - 1).trim();
        return Long.parseLong(value) << (10 * shift);
    }

    public List<String> getStringList(String key) {
        return getStringList(key, ",");
    }

    public List<String> getStringList(String key, String separator) {
        return getStringList(key, new ArrayList<String>(), separator);
    }

    public List<String> getStringList(String key, List<String> defaultValue) {
        return getStringList(key, defaultValue, ",");
    }

    private List<String> getStringList(String key, List<String> defaultValue, String separator) {
        if (!containsKey(key))
            return defaultValue;
        List<String> list = new ArrayList<String>();
        for (String item : Arrays.asList(get(key).split(separator)))
            if (item.trim().length() > 0)
                list.add(item.trim());
        return list;
    }
}
