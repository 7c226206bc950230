/*
 * Pairs each overall status with a status type, communication or alarm, and a display name, and
 * finds a constant from a type and name pair.
 */
package com.valtarex.taf.plugin.shutdownmgr.constants;

public enum OverallStatus
{

  COMMUNICATON_PATH_DOWN("communication", "CommunicationPathDown"),

  ATTEMPTING_TO_COMMUNICATE("communication", "CommunicationAttempt"),

  COMMUNICATION_LOST("communication", "NotCommunicating"),

  CRITICAL("alarm", "Critical"),

  WARNING("alarm", "Warning"),

  NORMAL("alarm", "Normal");

  private final String type;

  private final String name;

  OverallStatus(String type, String name)
  {
    this.type = type;
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String getType()
  {
    return type;
  }

  /**
   * Both strings are compared ignoring case, so ("ALARM", "critical") gives CRITICAL. No match,
   * including a null value, returns null.
   */
  public static OverallStatus getEnum(String type, String value)
  {
    for (OverallStatus v : values())
      if ((v.getName().equalsIgnoreCase(value)) && (v.getType().equalsIgnoreCase(type)))
        return v;

    return null;
  }
}
