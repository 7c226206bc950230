package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the host platform's handler type: the host calls it for a command, and for a scheduled job that is due.
 */
public interface OnExecuteCommand
{
  ObjectNode onExecuteCommand(JsonNode job);
}
