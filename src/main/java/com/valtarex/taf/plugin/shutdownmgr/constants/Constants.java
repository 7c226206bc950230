/*
 * Holds shared string constants for overall-status lookups and the dotted keys naming the default
 * shutdown action, action set and automation rule.
 */
package com.valtarex.taf.plugin.shutdownmgr.constants;

public class Constants
{

  public static final String ATTR_OVERALL_STATUS_ACTUAL = "overallStatusActual";

  /**
   * These values equal the type strings of OverallStatus, so getEnum(ALARM_STATUS, "warning")
   * returns WARNING.
   */
  public static final String COMMUNICATION_STATUS = "communication";
  public static final String ALARM_STATUS = "alarm";

  /*
   * Default action header names
   */
  public static final String DEFAULT_ACTION_SHUTDOWN_NAME = "taf-plugin-shutdown-mgr.actionType.shutdown.name";
  public static final String DEFAULT_ACTION_SET_SHUTDOWN_NAME = "taf-plugin-shutdown-mgr.actionType.defaultshutdownset.name";
  public static final String DEFAULT_AUTOMATION_RULE_SHUTDOWN_NAME = "taf-plugin-shutdown-mgr.AlarmActionRule.defaultshutdownrule.name";
}
