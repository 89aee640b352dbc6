package com.linkedin.batch.serialization;

import voldemort.serialization.json.JsonTypeDefinition;

/**
 * The key and value schemas of a JSON sequence file, as held in its metadata.
 */
public class JsonSchema {

    private final JsonTypeDefinition keyType;
    private final JsonTypeDefinition valueType;

    public JsonSchema(JsonTypeDefinition keyType, JsonTypeDefinition valueType) {
        this.keyType = keyType;
        this.valueType = valueType;
    }

    public JsonTypeDefinition getKeyType() {
        return keyType;
    }

    public JsonTypeDefinition getValueType() {
        return valueType;
    }

}
