/*
 * Gathers the string constants for the shutdown system's JSON. These cover collection names,
 * attribute keys, and dotted keys prefixed with taf-plugin-shutdown-mgr. They also cover the
 * default names, descriptions and alarms for the built-in action, the action sets, the alarm
 * action rules and the shutdown profile. CommonCommandServices reads ATTR_ALARMS_CONFIGURATION and
 * ATTR_ALARM_PROG_NAME from here to find a profile's configuration entry for an alarm.
 */
package com.valtarex.taf.plugin.shutdownmgr.model;

/**
 * Property keys for json nodes to interact with shutdown system
 */
public class ShutdownProperties {

	/**
	 * ACTIONS and ATTR_ACTIONS both hold "actions", so changing one does not change the other.
	 */
	public static final String ACTIONS = "actions";
	public static final String ACTIONSETS = "actionsets";
	public static final String COMMAND_ACTIONS = "commandactions";
	public static final String BUILT_IN = "builtIn";

	public static final String ALARM_RULES = "alarmrules";

	public static final String SHUTDOWN_PROFILES = "shutdownprofiles";
	public static final String ALARM_ACTION_RULES = "alarmactionrules";

	public static final String ATTR_NAME = "name";

	//action
	public static final String DEFAULT_SHUTDOWN_ACTION_NAME_KEY = "taf-plugin-shutdown-mgr.actionType.shutdown.name";
	public static final String DEFAULT_SHUTDOWN_ACTION_DESCRIPTION_KEY = "taf-plugin-shutdown-mgr.actionType.shutdown.description";
	public static final String DEFAULT_SHUTDOWN_ACTION_SET_NAME_KEY = "taf-plugin-shutdown-mgr.actionType.defaultshutdownset.name";
	public static final String DEFAULT_SHUTDOWN_ACTION_SET_DESCRIPTION_KEY = "taf-plugin-shutdown-mgr.actionType.defaultshutdownset.description";

	/**
	 * This holds the same text as VAL_ACTION_DESC, but each constant can be changed on its own.
	 */
	public static final String DEFAULT_SHUTDOWN_ACTION = "Default Shutdown Action";

	public static final String ATTR_DESCRIPTION = "description";
	public static final String ATTR_EXECUTE_SEQ = "executeSequentially";
	public static final String ATTR_CONTINUE_FAIL = "continueAfterFailure";
	public static final String ATTR_ACTIONS = "actions";

	/**
	 * Each set's name and description constants hold identical text, as separate values.
	 */
	public static final String VAL_ACTION_SET_SHUTDOWN_NAME = "Default Shutdown Action Set";
	public static final String VAL_ACTION_SET_SHUTDOWN_DESC = "Default Shutdown Action Set";
	public static final String VAL_ACTION_SET_NOTIFICA_NAME = "Default Alarm Notification Action Set";
	public static final String VAL_ACTION_SET_NOTIFICA_DESC = "Default Alarm Notification Action Set";

	public static final String ATTR_CLASSIFICATION = "classification";
	public static final String ATTR_COMMAND_PROGNAME = "commandProgrammaticName";
	public static final String ATTR_DELAY = "delay";
	/**
	 * These are two distinct keys, "delay" and "delayStartTime"; code that reads one will not see
	 * a value stored under the other.
	 */
	public static final String ATTR_SHUTDOWN_DELAY = "delayStartTime";
	public static final String ATTR_CANCEL_HOOK = "hasCancelHook";

	public static final String VAL_ACTION_DESC = "Default Shutdown Action";
	public static final String VAL_CLASSIFICATION = "taf-plugin-shutdown-mgr.actionType.shutdown";
	public static final String VAL_COMMAND_PROGNAME = "taf-plugin-shutdown-mgr.shutdownAlarm";
	public static final String ATTR_TEMPLATE = "template";
	public static final String ATTR_ALARMID = "alarmId";
	public static final String VAL_ALARMID = "${alarm._id}";
	public static final String ATTR_ACTIONID = "actionId";

	public static final String ATTR_DEVICEIDS = "deviceIds";

	// default alarm rules
	public static final String ATTR_ALARM_PROG_NAME = "alarmProgrammaticName";
	/**
	 * CommonCommandServices matches entries of a profile's alarmsConfiguration array on the
	 * "alarmProgrammaticName" field. It returns the first entry whose value equals the alarm's
	 * name exactly.
	 */
	public static final String ATTR_ENABLED = "enabled";
	public static final String ATTR_PARAMETERS = "parameters";

	public static final String DEFAULT_SHUTDOWN_RULE_NAME_KEY = "taf-plugin-shutdown-mgr.AlarmActionRule.defaultshutdownrule.name";

	/**
	 * The capital "R" differs from ShutdownAlarmRuleProperties.VAL_NAME_SHUTDOWN ("Default
	 * Shutdown rule"), so an exact string comparison treats the two names as different.
	 */
	public static final String VAL_ACTIONRULE_SHUTDOWN_NAME = "Default Shutdown Rule";
	public static final String VAL_ACTIONRULE_NOTIFICA_NAME = "Default Alarm Notification Rule";
	public static final String VAL_ACTIONRULE_DEVICEIDS = "{{deviceId}}";
	public static final String VAL_ALARM_LOW_BAT = "alm_bat_low";

	public static final String VAL_ALARM_ON_BAT = "l_alm_sys_loadOnBat";

	// profile
	public static final String DEFAULT_SHUTDOWN_PROFILE_NAME_KEY="taf-plugin-shutdown-mgr.ShutdownProfile.defaultshutdownprofile.name";
	public static final String DEFAULT_SHUTDOWN_PROFILE_DESCRIPTION_KEY ="taf-plugin-shutdown-mgr.ShutdownProfile.defaultshutdownprofile.description";

	public static final String DEFAULT_PROFILE_NAME = "Default Shutdown Profile";
	public static final String DEFAULT_PROFILE_DESC = "Default Shutdown Configuration for servers";

	//default alarms for profile
	public static final String[] DEFAULT_ALARMS = {"alm_mms_lowBatt", "alm_mms_onBatt", "alm_bat_discharging"};
	/**
	 * This array runs in parallel with DEFAULT_ALARMS by index: "alm_mms_lowBatt" pairs with "30",
	 * and the other two alarms pair with "120". Keep both arrays the same length and in the same
	 * order when editing.
	 */
	public static final String[] DEFAULT_ALARM_DELAYS = {"30", "120", "120"};

	public static final String ATTR_ALARMS_CONFIGURATION="alarmsConfiguration";

	/**
	 * These hold the same strings as ShutdownAlarmRuleProperties.ATTR_KEY and ATTR_VALUE.
	 */
	public static final String PARAM_KEY = "key";
	public static final String PARAM_VALUE = "value";

	public static final String DEFAULT_EMAIL_ACTION = "Default Email Action";

	protected ShutdownProperties() {
		// Utility class; can not be instantiated
	}

}
