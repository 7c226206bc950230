/*
 * Holds the string keys of the plugin's error conditions, each prefixed "taf-plugin-shutdown-mgr."
 * like the display-name keys in Constants; the private constructor prevents instances.
 */
package com.valtarex.taf.plugin.shutdownmgr.constants;

public class ShutdownManagerErrors
{
  public static final String DEVICE_NOT_SCHEDULED_FOR_SHUTDOWN = "taf-plugin-shutdown-mgr.device-not-scheduled-for-shutdown";
  
  public static final String CANNOT_CANCEL_SHUTDOWN_IN_PROGRESS = "taf-plugin-shutdown-mgr.device-shutdown.shutdown-in-progress";
  
  public static final String MISSING_PROTOCOL_CONFIGURATION = "taf-plugin-shutdown-mgr.device.missing-protocol-configuration";
  
  public static final String MISSING_AGENT_IDENTIFICATION = "taf-plugin-shutdown-mgr.device.missing-agent-identification";
  
  public static final String MISSING_OR_INCOMPATIBLE_DEVICE = "taf-plugin-shutdown-mgr.device.not-found-or-incompatible";
  
  private ShutdownManagerErrors()
  {
    // defeat construction
  }
}
