package com.valtarex.mtp.core.generic.service;

import com.mongodb.client.MongoDatabase;

import java.util.Map;

/**
 * Stand-in for the host platform's data services: one a name, each a collection of the in-memory MongoDB database.
 */
public class DomainServiceFactory
{
  // names that are views of another collection
  private static final Map<String, String> VIEWS = Map.of("powerconnections", "connections", "commandactions", "actions");

  private final MongoDatabase database;

  public DomainServiceFactory(MongoDatabase database)
  {
    this.database = database;
  }

  public DomainService get(String name)
  {
    return new DomainService(database, database.getCollection(VIEWS.getOrDefault(name, name)));
  }
}
