/*
 * Lists device running states, each carrying the string that toString returns, and parses such
 * strings back to constants through a lookup map.
 */
package com.valtarex.taf.plugin.shutdownmgr.constants;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public enum RunningState
{
  POWERED_OFF("PoweredOff"),

  SCHEDULED("Scheduled"),

  SHUTDOWN_IN_PROGRESS("ShutdownInProgress"),

  TIMED_OUT("TimedOut"),

  FAILED("FAILED"),

  POWERED_ON("PoweredOn");

  private String state;
  
  private static final Map<String, RunningState> stateMap;
  
  /**
   * The map is keyed by toString, which is the carried string, not the constant name. So
   * "PoweredOff" resolves to POWERED_OFF, but "POWERED_OFF" does not. FAILED is the only constant
   * whose string equals its name.
   */
  static
  {
    stateMap = new HashMap<String, RunningState>(values().length);
    
    for (RunningState state : values())
      stateMap.put(state.toString(), state);
    
  }
      

  private RunningState(String state)
  {
    this.state = state;
  }

  public static RunningState getRunningState(JsonNode runningState)
  {
    if (runningState == null)
      throw new IllegalArgumentException("Node provided is null.");
    return getRunningState(runningState.asText());
  }
  
  /**
   * Lookup is case-sensitive. An unknown string, including null, throws IllegalArgumentException
   * instead of returning null.
   */
  public static RunningState getRunningState(String runningState)
  {
    RunningState state = stateMap.get(runningState);
    if (state == null)
      throw new IllegalArgumentException("Provided state " + runningState + " is not a legal running state.");
    return state;
  }

  @Override
  public String toString()
  {
    return state;
  }

}
