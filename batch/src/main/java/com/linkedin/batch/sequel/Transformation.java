package com.linkedin.batch.sequel;

import java.io.Serializable;
import java.util.Map;

import voldemort.serialization.json.JsonTypeDefinition;

/**
 * An immutable function that transforms a collection (generally a Map<String, Object>) to another collection of
 * the same type
 */
public interface Transformation extends Serializable {
  
  /**
   * Returns the schema of transform's output for the given input schema; the job uses it to build
   * the key and output serializers.
   */
  public JsonTypeDefinition getType(JsonTypeDefinition input);

  /**
   * Apply transform to input returning a new output won't change the input
   * 
   * @param input
   * @return output
   */
  public Map<String, Object> transform(Map<String, Object> input);

}
