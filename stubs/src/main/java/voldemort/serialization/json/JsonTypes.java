// Stand-in for Voldemort's JSON type schema (not served by any registry): only the members this project calls.
package voldemort.serialization.json;

/** The primitive types of a JSON type schema, by their schema names. */
public enum JsonTypes {
    BOOLEAN("boolean"), STRING("string"), INT8("int8"), INT16("int16"), INT32("int32"), INT64("int64"),
    FLOAT32("float32"), FLOAT64("float64"), DATE("date"), BYTES("bytes");

    private final String display;

    JsonTypes(String display) {
        this.display = display;
    }

    public String toDisplay() {
        return display;
    }

    public static JsonTypes fromDisplay(String name) {
        for (JsonTypes t : values())
            if (t.display.equals(name))
                return t;
        throw new IllegalArgumentException("Unknown type name: " + name);
    }
}
