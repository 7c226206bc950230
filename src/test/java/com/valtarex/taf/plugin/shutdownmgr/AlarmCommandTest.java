/*
 * Checks the alarm command bean, which gets a job naming only an alarm id and looks that alarm up
 * in the alarms service. An Active alarm schedules a shutdown with the alarm's resource as the
 * UPS. A Cleared alarm cancels what was scheduled. An unknown id, or an alarm without a state,
 * changes nothing.
 */
package com.valtarex.taf.plugin.shutdownmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The alarm command schedules or cancels as the alarm's state says.
 */
class AlarmCommandTest extends PluginTestSupport
{
  /**
   * Only the alarm id is given, so the device and the alarm type must come from the stored alarm
   * document.
   */
  private static final String ALARM_JOB = "{parameterData: {alarmId: 'alarm1'}}";

  @Test
  void anActiveAlarmSchedulesTheShutdown()
  {
    seed(SITE);
    seed("{alarms: [{_id: 'alarm1', resourceId: 'ups1', alarmTypeProgrammaticName: 'alm_bat_low', alarmState: 'Active'}]}");

    // The command answers with the job's parameterData unchanged.
    assertEquals(json("{alarmId: 'alarm1'}"), run("shutdownAlarmCommandHandler", ALARM_JOB));

    assertEquals(1, all("scheduledjobs").size());
    // In SITE, srv1 is the only server fed by ups1 that has a profile, so its job is the only one.
    // upsId comes from the alarm's resourceId and deviceName from the server document.
    assertEquals(json("{deviceId: 'srv1', deviceName: 'Server 1', upsId: 'ups1', alarmId: 'alarm1',"
        + " alarmProgrammaticName: 'alm_bat_low'}"), all("scheduledjobs").get(0).path("parameterData"));
  }

  @Test
  void aClearedAlarmCancelsInsteadOfScheduling()
  {
    seed(SITE);
    seed("{alarms: [{_id: 'alarm1', resourceId: 'ups1', alarmTypeProgrammaticName: 'alm_bat_low', alarmState: 'Active'}]}");
    run("shutdownAlarmCommandHandler", ALARM_JOB);
    // The patch flips the stored state, so the second run sees Cleared and cancels, leaving a
    // Scheduled event followed by a Cancelled one.
    factory.get("alarms").patchUpdate("alarm1", json("{alarmState: 'Cleared'}"));

    run("shutdownAlarmCommandHandler", ALARM_JOB);

    assertEquals(0, all("scheduledjobs").size());
    assertEquals(List.of("t_evt_app_shutdownActionScheduled", "t_evt_app_shutdownActionCancelled"), eventTypes());
  }

  @Test
  void anUnknownOrIncompleteAlarmDoesNothing()
  {
    seed(SITE);
    // alarm2 has no alarmState and alarm1 is not seeded, so the two runs cover an incomplete alarm
    // and an unknown one.
    seed("{alarms: [{_id: 'alarm2', resourceId: 'ups1', alarmTypeProgrammaticName: 'alm_bat_low'}]}");

    run("shutdownAlarmCommandHandler", ALARM_JOB);
    run("shutdownAlarmCommandHandler", "{parameterData: {alarmId: 'alarm2'}}");

    assertEquals(0, all("scheduledjobs").size());
    assertEquals(0, all("events").size());
  }
}
