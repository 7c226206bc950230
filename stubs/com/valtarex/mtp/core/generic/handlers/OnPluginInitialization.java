package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Stand-in for the host platform's handler type: the host calls it once when the plug-in starts.
 */
public interface OnPluginInitialization
{
  JsonNode onPluginInitialization(JsonNode dataIn);
}
