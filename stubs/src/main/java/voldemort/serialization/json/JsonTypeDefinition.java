// Stand-in for Voldemort's JSON type schema (not served by any registry): only the members this project calls.
package voldemort.serialization.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A schema tree: a JsonTypes, a one-element List of the element type, or a record Map of field
 * name to type (kept sorted by name, which fixes the field order of the binary form).
 * Text form: {'id':'int32', 'tags':['string']}, single or double quotes.
 */
public class JsonTypeDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object type;

    public JsonTypeDefinition(Object type) {
        this.type = normalize(type);
    }

    private static Object normalize(Object type) {
        if (type instanceof JsonTypes)
            return type;
        if (type instanceof List) {
            List<?> list = (List<?>) type;
            if (list.size() != 1)
                throw new IllegalArgumentException("A list type needs exactly one element type: " + list);
            List<Object> copy = new ArrayList<Object>(1);
            copy.add(normalize(list.get(0)));
            return copy;
        }
        if (type instanceof Map) {
            Map<String, Object> copy = new TreeMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) type).entrySet())
                copy.put((String) e.getKey(), normalize(e.getValue()));
            return copy;
        }
        throw new IllegalArgumentException("Not a type: " + type);
    }

    public static JsonTypeDefinition fromJson(String text) {
        if (text == null)
            throw new IllegalArgumentException("No schema text");
        Parser p = new Parser(text);
        Object type = p.type();
        p.skipSpace();
        if (p.pos != text.length())
            throw new IllegalArgumentException("Trailing text in schema: " + text);
        return new JsonTypeDefinition(type);
    }

    public Object getType() {
        return type;
    }

    /** The record of just the given fields. */
    public JsonTypeDefinition projectionType(String... fields) {
        Map<String, Object> projected = new TreeMap<String, Object>();
        for (String field : fields)
            projected.put(field, subtype(field).getType());
        return new JsonTypeDefinition(projected);
    }

    /** The type of one field of this record. */
    public JsonTypeDefinition subtype(String field) {
        if (!(type instanceof Map))
            throw new IllegalArgumentException("Not a record type: " + this);
        Object sub = ((Map<?, ?>) type).get(field);
        if (sub == null)
            throw new IllegalArgumentException("No field '" + field + "' in " + this);
        return new JsonTypeDefinition(sub);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        format(type, b);
        return b.toString();
    }

    private static void format(Object type, StringBuilder b) {
        if (type instanceof JsonTypes) {
            b.append('\'').append(((JsonTypes) type).toDisplay()).append('\'');
        } else if (type instanceof List) {
            b.append('[');
            format(((List<?>) type).get(0), b);
            b.append(']');
        } else {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) type).entrySet()) {
                b.append(sep).append('\'').append(e.getKey()).append("':");
                format(e.getValue(), b);
                sep = ", ";
            }
            b.append('}');
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JsonTypeDefinition && type.equals(((JsonTypeDefinition) o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    /** Recursive descent over the schema text. */
    private static class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
                pos++;
        }

        char peek() {
            skipSpace();
            if (pos >= s.length())
                throw new IllegalArgumentException("Unexpected end of schema: " + s);
            return s.charAt(pos);
        }

        void expect(char c) {
            if (peek() != c)
                throw new IllegalArgumentException("Expected '" + c + "' at " + pos + " in schema: " + s);
            pos++;
        }

        String quoted() {
            char q = peek();
            if (q != '\'' && q != '"')
                throw new IllegalArgumentException("Expected a quoted name at " + pos + " in schema: " + s);
            int end = s.indexOf(q, pos + 1);
            if (end < 0)
                throw new IllegalArgumentException("Unclosed quote in schema: " + s);
            String name = s.substring(pos + 1, end);
            pos = end + 1;
            return name;
        }

        Object type() {
            char c = peek();
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<Object>(1);
                list.add(type());
                expect(']');
                return list;
            }
            if (c == '{') {
                pos++;
                Map<String, Object> record = new TreeMap<String, Object>();
                if (peek() == '}') {
                    pos++;
                    return record;
                }
                while (true) {
                    String name = quoted();
                    expect(':');
                    record.put(name, type());
                    if (peek() != ',')
                        break;
                    pos++;
                }
                expect('}');
                return record;
            }
            return JsonTypes.fromDisplay(quoted());
        }
    }
}
