// Stand-in for Voldemort's JSON type schema (not served by any registry): only the members this project calls.
package voldemort.serialization.json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import voldemort.serialization.Serializer;

/**
 * Binary form driven by a schema: each value is a presence byte (0 = null) followed by the value;
 * records write their fields in the schema's sorted order, lists and strings/bytes an int length.
 * Equal objects give equal bytes; toObject ignores bytes after the value.
 */
public class JsonTypeSerializer implements Serializer<Object> {

    private final JsonTypeDefinition typeDef;

    public JsonTypeSerializer(JsonTypeDefinition typeDef) {
        this.typeDef = typeDef;
    }

    public JsonTypeSerializer(String schemaText) {
        this(JsonTypeDefinition.fromJson(schemaText));
    }

    @Override
    public byte[] toBytes(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(object, typeDef.getType(), new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public Object toObject(byte[] bytes) {
        try {
            return read(typeDef.getType(), new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new IllegalArgumentException("Bytes do not match schema " + typeDef, e);
        }
    }

    private static void write(Object o, Object type, DataOutputStream out) throws IOException {
        // Every value of every type gets its own presence byte here, while Voldemort's serializer
        // marks a null with a reserved value of that type, such as the minimum int, so bytes
        // written by this stub do not match Voldemort's format.
        out.writeByte(o == null ? 0 : 1);
        if (o == null)
            return;
        if (type instanceof Map) {
            Map<?, ?> record = (Map<?, ?>) o;
            for (Map.Entry<?, ?> field : ((Map<?, ?>) type).entrySet())
                write(record.get(field.getKey()), field.getValue(), out);
        } else if (type instanceof List) {
            List<?> list = (List<?>) o;
            out.writeInt(list.size());
            for (Object element : list)
                write(element, ((List<?>) type).get(0), out);
        } else {
            switch ((JsonTypes) type) {
                case BOOLEAN: out.writeBoolean((Boolean) o); break;
                case STRING: writeBytes(o.toString().getBytes(StandardCharsets.UTF_8), out); break;
                case INT8: out.writeByte(((Number) o).byteValue()); break;
                case INT16: out.writeShort(((Number) o).shortValue()); break;
                case INT32: out.writeInt(((Number) o).intValue()); break;
                case INT64: out.writeLong(((Number) o).longValue()); break;
                case FLOAT32: out.writeFloat(((Number) o).floatValue()); break;
                case FLOAT64: out.writeDouble(((Number) o).doubleValue()); break;
                case DATE: out.writeLong(((Date) o).getTime()); break;
                case BYTES: writeBytes((byte[]) o, out); break;
            }
        }
    }

    private static void writeBytes(byte[] b, DataOutputStream out) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static Object read(Object type, DataInputStream in) throws IOException {
        if (in.readByte() == 0)
            return null;
        if (type instanceof Map) {
            Map<String, Object> record = new HashMap<String, Object>();
            for (Map.Entry<?, ?> field : ((Map<?, ?>) type).entrySet())
                record.put((String) field.getKey(), read(field.getValue(), in));
            return record;
        }
        if (type instanceof List) {
            int size = in.readInt();
            List<Object> list = new ArrayList<Object>(size);
            for (int i = 0; i < size; i++)
                list.add(read(((List<?>) type).get(0), in));
            return list;
        }
        switch ((JsonTypes) type) {
            case BOOLEAN: return in.readBoolean();
            case STRING: return new String(readBytes(in), StandardCharsets.UTF_8);
            case INT8: return in.readByte();
            case INT16: return in.readShort();
            case INT32: return in.readInt();
            case INT64: return in.readLong();
            case FLOAT32: return in.readFloat();
            case FLOAT64: return in.readDouble();
            case DATE: return new Date(in.readLong());
            default: return readBytes(in);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }
}
