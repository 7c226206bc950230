/*
 * Holds the string constants used to build the default shutdown rule and the default alarm
 * notification rule: their names and comments, the JSON attribute keys, and a few fixed values. It
 * has no behaviour; callers read the public static fields directly.
 */
package com.valtarex.taf.plugin.shutdownmgr.model;

/**
 * Property keys for alarm rules
 */
public class ShutdownAlarmRuleProperties {
	// default shutdown rule
	public static final String VAL_NAME_SHUTDOWN = "Default Shutdown rule";

	//alarm notification rule
	public static final String VAL_NAME_NOTIFICA = "Default Alarm Notification rule";

	// common for 2 type rules
	public static final String ATT_COMMENT = "comment";
	/**
	 * This holds the same text as VAL_NAME_SHUTDOWN but is a separate constant, so changing the
	 * rule's name leaves its comment unchanged.
	 */
	public static final String VAL_COMMENT_SHUTDOWN = "Default Shutdown rule";

	public static final String VAL_COMMENT_NOTIFICA = "Default Alarm Notification rule";

	public static final String ATTR_CONDITION = "condition";
	public static final String ATTR_ALARMSTATE = "alarmState";
	public static final String VAL_ALARM_STATE = "Active";
	/**
	 * This key differs from ShutdownProperties.ATTR_ALARM_PROG_NAME ("alarmProgrammaticName"), so
	 * the two constants cannot be used in place of each other.
	 */
	public static final String ATTR_ALARM_PROG_NAME = "alarmTypeProgrammaticName";
	public static final String ATTR_ANY = "any";

	public static final String ATTR_SPECIFIC = "specific";
	public static final String ATTR_RES_ID = "resourceId";

	public static final String ATTR_ACTION = "action";
	/**
	 * The value equals the key string held by ATTR_ACTION.
	 */
	public static final String VAL_ACTION = "action";
	public static final String ATTR_TYPE = "type";

	public static final String ATTR_PARAMS = "parameters";
	public static final String ATTR_KEY = "key";
	public static final String ATTR_VALUE = "value";
	public static final String VAL_ACTIONID = "actionId";
	public static final String  VAL_ALM_ACTIONID  = "alarmActionRuleId";

	protected ShutdownAlarmRuleProperties() {
		// Utility class; can not be instantiated
	}

}
