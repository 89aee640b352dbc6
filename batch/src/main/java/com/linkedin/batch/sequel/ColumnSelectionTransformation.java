/*
 * Keeps only a fixed list of columns from each row: getType asks the input schema for its
 * projection onto those columns, and transform builds a new map holding just those columns.
 * Together they let callers declare both the narrowed schema and the narrowed rows.
 */
package com.linkedin.batch.sequel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import voldemort.serialization.json.JsonTypeDefinition;

/**
 * A transformation that only passes through a core set of columns, ignoring the other columns
 */
public class ColumnSelectionTransformation implements Transformation {

    private final static long serialVersionUID = 1;

    private final List<String> columnNames;

    public ColumnSelectionTransformation(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    @Override
    public JsonTypeDefinition getType(JsonTypeDefinition inputType) {
        return inputType.projectionType(columnNames.toArray(new String[columnNames.size()]));
    }

    @Override
    public Map<String, Object> transform(Map<String, Object> input) {
        Map<String, Object> m = new HashMap<String, Object>(columnNames.size());
        // A listed column that the input row lacks is still put, with a null value, so every
        // output map has exactly the listed keys.
        for (String name : columnNames)
            m.put(name, input.get(name));
        return m;
    }

}
