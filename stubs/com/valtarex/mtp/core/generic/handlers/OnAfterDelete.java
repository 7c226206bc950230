package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Stand-in for the host platform's handler type: the host calls it with a document after deleting it.
 */
public interface OnAfterDelete
{
  JsonNode onAfterDelete(JsonNode dataIn);
}
