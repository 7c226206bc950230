package com.valtarex.mtp.commons.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the host platform's JSON helpers.
 */
public final class JsonUtil
{
  private JsonUtil()
  {
  }

  public static ObjectNode createObjectNode()
  {
    return JsonNodeFactory.instance.objectNode();
  }

  public static ArrayNode createArrayNode()
  {
    return JsonNodeFactory.instance.arrayNode();
  }

  public static JsonNode deepCopyJsonNode(JsonNode node)
  {
    return node.deepCopy();
  }

  /**
   * A copy without the fields whose names begin with '_'.
   */
  public static ObjectNode copyWithoutPrivateFields(ObjectNode node)
  {
    ObjectNode copy = node.deepCopy();
    node.fieldNames().forEachRemaining(name -> {
      if (name.startsWith("_"))
        copy.remove(name);
    });
    return copy;
  }
}
