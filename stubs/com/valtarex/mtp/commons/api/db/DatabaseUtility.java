package com.valtarex.mtp.commons.api.db;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Stand-in for the host platform's relationship look-ups.
 */
public final class DatabaseUtility
{
  private DatabaseUtility()
  {
  }

  /**
   * The targetService documents at the other end of each relationship whose direction field (sourceId or targetId)
   * is the id.
   */
  public static ArrayNode getRelationshipsById(String id, String direction, String relationshipService,
      String targetService, DomainServiceFactory factory)
  {
    String otherEnd = "sourceId".equals(direction) ? "targetId" : "sourceId";
    DomainService targets = factory.get(targetService);
    Filter filter = new Filter();
    filter.setQuery(JsonUtil.createObjectNode().put(direction, id).toString());
    ArrayNode result = JsonUtil.createArrayNode();
    factory.get(relationshipService).forEach(filter, relationship -> {
      JsonNode target = targets.getById(relationship.path(otherEnd).asText(), null);
      if (target != null)
        result.add(target);
    });
    return result;
  }

  public static ArrayNode getRelationshipsByObject(JsonNode object, String direction, String relationshipService,
      String targetService, DomainServiceFactory factory)
  {
    return getRelationshipsById(object.path("_id").asText(), direction, relationshipService, targetService, factory);
  }
}
