package com.valtarex.mtp.core.generic.data.repository;

/**
 * Stand-in for the host platform's filter: a MongoDB query in JSON.
 */
public class Filter
{
  private String query;

  public String getQuery()
  {
    return query;
  }

  public void setQuery(String query)
  {
    this.query = query;
  }
}
