/*
 * Lists outcomes of a device shutdown, each carrying a display string.
 */
package com.valtarex.taf.plugin.shutdownmgr.constants;

import com.fasterxml.jackson.databind.node.TextNode;

public enum ShutdownState
{
  SKIPPED("Skipped"),

  SHUTDOWN_ON_CONDITION("ShutdownOnCondition"),

  CONDITION_NOT_MET("ConditionNotMet"),
  
  FAILED("Failed"),

  TIMED_OUT("TImedOut"),

  SHUTDOWN_SUCCESSFUL("ShutdownSuccessful"),
  
  CANCELLED("Cancelled");

  private String state;

  ShutdownState(String shutdownState)
  {
    state = shutdownState;
  }

  /**
   * Returns the display string, not the constant name, e.g. "ShutdownOnCondition"; toTextNode
   * wraps the same string in a new Jackson TextNode.
   */
  public String toString()
  {
    return state;
  }
  
  public TextNode toTextNode()
  {
    return new TextNode(state);
  }

}
