/*
 * Collects the string names the shutdown manager shares with the platform: service names for
 * devices, connections, profiles, alarms and scheduled jobs; JSON field names of their records;
 * fixed values such as job states and categories; and text patterns for building filters and
 * command names. Several constants carry the same string under different names. For example,
 * SOURCE_ID, SOURCE_DIRECTION and ATTR_SOURCE_ID all hold "sourceId", so changing one leaves the
 * others as they were. The private constructor keeps the class from being instantiated.
 */
package com.valtarex.taf.plugin.shutdownmgr.constants;

public class ShutdownManagerConstants
{

  public static final String DEVICES_SERVICE = "devices";
  
  public static final String RESOURCE_ID = "resourceId";

  public static final String SOURCE_ID = "sourceId";
  
  public static final String TARGET_ID = "targetId";
  
  public static final String SHUTDOWN_FLAG = "shutdownFlag";
  
  public static final String SHUTDOWN_ALARMS = "shutdownAlarms";

  public static final String CONNECTIONS_SERVICE = "connections";
  
  public static final String POWER_CONNECTIONS_SERVICE = "powerconnections";

  public static final String SHUTDOWN_PROFILES_SERVICE = "shutdownprofiles";

  /**
   * SHUTDOWNPROFILETODEVICES_SERVICE further down holds this same service name.
   */
  public static final String SHUTDOWN_PROFILE_TO_DEVICE_SERVICE = "shutdownprofiletodevices";

  public static final String UPS_ID = "upsId";

  public static final String DEVICE_ID = "deviceId";

  public static final String DEVICE_NAME = "deviceName";

  public static final String ALARM_PROGRAMMATIC_NAME = "alarmProgrammaticName";

  public static final String ALARM_TYPE_PROGRAMMATIC_NAME = "alarmTypeProgrammaticName";

  public static final String SHUTDOWN = "shutdown";
  
  public static final String DELAY_START_TIME = "delayStartTime";
  
  public static final String ASSET_PROTOCOL_RELATIONSHIPS_SERVICE = "assetprotocolrelationships";
  
  public static final String PROTOCOL_CONFIGURATIONS_SERVICE = "protocolconfigurations";
  
  public static final String SHUTDOWN_MANAGER_PLUGIN = "shutdown-mgr";
  
  public static final String ALARMS_SERVICE = "alarms";

  public static final String ALARM_ID = "alarmId";

  public static final String ALARM_STATE = "alarmState";
  
  public static final String ALARM_RESOURCE_ID = "resourceId";

  public static final String ALARM_TYPE = "type";
  
  public static final String NAME_FIELD = "name";
  
  public static final String PARAMETER_DATA = "parameterData";
  
  public static final String SCHEDULE = "schedule";
  
  public static final String START_TIME = "startTime";
  
  public static final String SCHEDULED_JOBS_SERVICE = "scheduledjobs";
  
  public static final String CANCEL_ACTION  = "cancel";
  
  public static final String COMMAND_PROGRAMMATIC_NAME = "commandProgrammaticName";
  
  /**
   * The key is "state", not "status"; STATUS further down names a different field.
   */
  public static final String JOB_STATUS = "state";
  
  public static final String JOB_STATE_OK = "OK";
  
  public static final String JOB_STATE_EXCEPTION = "Exception";
  
  public static final String RETURNED_DATA = "returnedData";
  
  public static final String JOB_ERRORS = "errors";
  
  public static final String ERROR_MESSAGE = "message";
  
  public static final String JOB_RESULTS = "results";
  
  public static final String SCHEDULED_JOB_ID = "scheduledJobId";
  
  public static final String SHUTDOWN_PROFILE_ALARMS_CONFIGURATION = "alarmsConfiguration";
  
  public static final String ALARMS_CONFIGURATION_ALARM_PROGRAMMATIC_NAME = "alarmProgrammaticName";
  
  public static final String ALARMS_CONFIGURATION_PARAMETERS = "parameters";
  
  public static final String ALARMS_CONFIGURATION_ENABLED = "enabled";
  
  public static final String RUNNING_STATE = "runningState";
  
  public static final String LAST_SCHEDULED_JOB_ID = "lastScheduledJobId";
  
  public static final String EXECUTION_ERRORS = "executionErrors";
  
  /**
   * With {0} replaced by SHUTDOWN_MANAGER_PLUGIN, this reads "taf-plugin-shutdown-mgr.execute".
   */
  public static final String EXECUTE_COMMAND_PROGRAMMATIC_NAME = "taf-plugin-{0}.execute";
  
  public static final String PRIMARY_CATEGORY = "primaryCategoryProgrammaticName";
  
  public static final String CATEGORIES = "categories";

  public static final String AGENT_IDENTIFICATIONS = "agentIdentifications";
  
  public static final String SPECIFIC_PROPERTIES = "specificProperties";
  
  public static final String SERVER = "server";
  
  public static final String SCRIPT_ID = "associatedScriptId";
  
  public static final String SERVER_SHUTDOWN_FLAG = "serverShutdownFlag";
  
  /**
   * These direction constants hold the same field names as SOURCE_ID and TARGET_ID.
   */
  public static final String SOURCE_DIRECTION = "sourceId";
  
  public static final String TARGET_DIRECTION = "targetId";
  
  public static final String DEVICES = "devices";
  
  public static final String AGENT = "agent";
  
  public static final String IDENTIFICATION = "identification";
  
  public static final String PROTOCOL_CONFIGURATION = "protocolConfiguration";
  
  public static final String DATA = "data";
  
  public static final String COMMAND = "command";
  
  public static final String PARAMETER_KEY = "key";
  
  public static final String PARAMETER_VALUE = "value";
  
  public static final String FORCE_SHUTDOWN = "forceShutdown";
  
  public static final String IS_SCRIPT_RUN = "isScriptRun";

  public static final String RUN = "run";

  public static final String DONT_RUN = "dont_run";
  
  public static final String TIMEOUT_KEY = "timeout";
  
  public static final String ADDRESS = "address";
  
  public static final String PARAMETERS = "parameters";
  
  public static final String PROTOCOL_PROGRAMMATIC_NAME = "protocolProgrammaticName";
  
  public static final String STATUS = "status";
  
  public static final String STATUS_MESSAGE = "statusMessage";
  
  public static final String COMMAND_SUCCESS = "Success";
  
  public static final String UNDEFINED_UPS_KEY = "999999999999999999999999";
  
  /**
   * SERVER is not in this list; it has its own constant, SERVER_CATEGORY, which has the same value
   * as VAL_CATEGORY_SERVER.
   */
  public static final String[] SHUTDOWN_CATEGORIES = {"UPS", "RACK_UPS", "FLOOR_UPS", "PDU", "RACK_PDU"};
  
  public static final String SERVER_CATEGORY = "SERVER";

  /**
   * In MessageFormat syntax the quoted braces are literal, so formatting with ("upsId", "abc")
   * gives {"upsId":"abc"}, a one-entry JSON object.
   */
  public static final String MAP_FILTER = "'{'\"{0}\":\"{1}\"'}'";
  
  public static final String SHUTDOWN_SERVICE_KEY = "shutdownrequests";
  
  /**
   * Under MessageFormat the doubled quotes become single quotes, so formatting with ("deviceId",
   * "d1") gives [?(@.deviceId=='d1')]. That is a JSONPath filter selecting elements whose field
   * equals the value.
   */
  public static final String JSON_QUERY_FILTER = "[?(@.{0}==''{1}'')]";
  
  public static final String PRODUCT_MAPPINGS = "productmonitoringmappings";
  
  public static final String PROD_MAP_ALARMS_ACTION = "getupsalarmtypes";
  
  public static final String ATTR_PROG_NAME = "programmaticName";
  
  public static final String DEFAULT_ALARM_DELAY = "30";
  
  public static final String DEVICE = "devices";
  
  public static final String SHUTDOWNPROFILETODEVICES_SERVICE ="shutdownprofiletodevices"; 
  
  /**
   * If there are no user-configured alarms, use the following list of defaults:
   *
   * <ul>
   * <li>alm_bat_low</li>
   * <li>alm_bat_discharging</li>
   * <li>l_alm_sys_loadOnBat</li>
   * </ul>
   */
  public static final String[] DEFAULT_ALARMS = {
                                                 "alm_bat_low",
                                                 "alm_bat_discharging",
                                                 "l_alm_sys_loadOnBat"
  };

  /**
   * ATTR_SOURCE_ID, ATTR_TARGET_ID and ATTR_CATEGORIES repeat the values of SOURCE_ID, TARGET_ID
   * and CATEGORIES above.
   */
  public static final String ATTR_SOURCE_ID = "sourceId";

  public static final String ATTR_TARGET_ID = "targetId";

  public static final String VAL_CATEGORY_SERVER = "SERVER";

  public static final String ATTR_CATEGORIES = "categories";

  public static final String QUERY_RESULT_ALARMTYPES = "alarmtypes";

  /**
   * These severity values match the display names of OverallStatus.CRITICAL and WARNING.
   */
  public static final String VAL_SEVERITY_CRITICAL = "Critical";

  public static final String VAL_SEVERITY_WARNING = "Warning";

  public static final String ATTR_EFFECTIVE_SEVERITY_PROGRAMMATIC_NAME = "effectiveSeverityProgrammaticName";

  public static final String ATTR_SCHEDULER_ACTIVE = "active";
  
  private ShutdownManagerConstants()
  {
    // Make this class un-creatable
  }
}
