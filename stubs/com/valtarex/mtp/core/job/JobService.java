package com.valtarex.mtp.core.job;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host platform's job service, the protocol plug-in and the server's agent that carry out a job:
 * it logs the job and answers as an agent that did it.
 */
public class JobService
{
  private static final Logger LOGGER = LoggerFactory.getLogger(JobService.class);

  public JsonNode executeJobSynchronously(JsonNode job)
  {
    LOGGER.info("job sent to the agent: {}", job);
    ObjectNode result = JsonNodeFactory.instance.objectNode();
    result.with("returnedData").with("data").put("status", "Success");
    return result;
  }
}
