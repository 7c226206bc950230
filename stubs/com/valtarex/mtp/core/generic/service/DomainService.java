package com.valtarex.mtp.core.generic.service;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * Stand-in for the host platform's data service of one collection of JSON documents, kept in the in-memory MongoDB
 * server of the host stand-in. Ids are strings; a filter's query is MongoDB's JSON.
 */
public class DomainService
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final JsonWriterSettings PLAIN_JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

  private final MongoDatabase database;

  private final MongoCollection<Document> collection;

  public DomainService(MongoDatabase database, MongoCollection<Document> collection)
  {
    this.database = database;
    this.collection = collection;
  }

  public String getIdProperty()
  {
    return "_id";
  }

  public JsonNode getById(String id, Filter filter)
  {
    return toJson(collection.find(Filters.and(Filters.eq("_id", id), query(filter))).first());
  }

  public Page<JsonNode> getPage(Pageable pageable, Filter filter)
  {
    FindIterable<Document> documents = collection.find(query(filter));
    if (pageable == null)
      return new PageImpl<>(toJson(documents));
    List<JsonNode> content = toJson(documents.skip(pageable.getOffset()).limit(pageable.getPageSize()));
    return new PageImpl<>(content, pageable, collection.countDocuments(query(filter)));
  }

  public void forEach(Filter filter, Consumer<JsonNode> consumer)
  {
    toJson(collection.find(query(filter))).forEach(consumer);
  }

  public ArrayNode distinct(Filter filter, String field)
  {
    ArrayNode values = JsonUtil.createArrayNode();
    for (BsonValue value : collection.distinct(field, query(filter), BsonValue.class))
      values.add(toJson(new BsonDocument("value", value).toJson(PLAIN_JSON)).get("value"));
    return values;
  }

  public JsonNode create(JsonNode node)
  {
    // stores and returns a copy, as a data service returns what it stored: the caller's node is left as it was
    ObjectNode document = ((ObjectNode) node).deepCopy();
    if (!document.hasNonNull("_id"))
      document.put("_id", new ObjectId().toHexString());
    // the host's mark of a pending job
    if ("scheduledjobs".equals(collection.getNamespace().getCollectionName()))
      document.put("active", true);
    collection.insertOne(Document.parse(document.toString()));
    // the host's alarm rule of a new alarm action rule, named after the action rule's id
    if ("alarmactionrules".equals(collection.getNamespace().getCollectionName()))
      database.getCollection("alarmrules")
          .insertOne(new Document("_id", new ObjectId().toHexString()).append("name", document.get("_id").asText()));
    return document;
  }

  public void patchUpdate(String id, JsonNode patch)
  {
    Document fields = Document.parse(patch.toString());
    fields.remove("_id");
    collection.updateOne(Filters.eq("_id", id), new Document("$set", fields));
  }

  public void delete(String id)
  {
    collection.deleteOne(Filters.eq("_id", id));
  }

  public void delete(Filter filter)
  {
    collection.deleteMany(query(filter));
  }

  private static Document query(Filter filter)
  {
    return filter == null || filter.getQuery() == null ? new Document() : Document.parse(filter.getQuery());
  }

  private static List<JsonNode> toJson(Iterable<Document> documents)
  {
    List<JsonNode> nodes = new ArrayList<>();
    documents.forEach(document -> nodes.add(toJson(document)));
    return nodes;
  }

  private static JsonNode toJson(Document document)
  {
    return document == null ? null : toJson(document.toJson(PLAIN_JSON));
  }

  private static JsonNode toJson(String json)
  {
    try
    {
      return MAPPER.readTree(json);
    }
    catch (JsonProcessingException e)
    {
      throw new UncheckedIOException(e);
    }
  }
}
