/*
 * Checks the schedule command. For a server it stores one execute job due the profile's
 * delayStartTime seconds from now and records a Scheduled event. For a UPS it schedules each
 * server the UPS feeds that has an enabled profile entry for the alarm. For an unknown device, or
 * one in another category such as SWITCH, it throws. A delay under two seconds is raised to two,
 * and a missing delay gives sixty.
 */
package com.valtarex.taf.plugin.shutdownmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Scheduling a shutdown for a device and the servers that a UPS feeds.
 */
class ScheduleTest extends PluginTestSupport
{
  @Test
  void schedulesTheShutdownOfAServerAfterItsDelay()
  {
    seed(SITE);

    // The server itself is the device here, so the job's upsId is srv1 too.
    run("shutdownCommandHandler", "{parameterData: {deviceId: 'srv1', alarmProgrammaticName: 'alm_bat_low', alarmId: 'alarm1'}}");

    List<JsonNode> jobs = all("scheduledjobs");
    assertEquals(1, jobs.size());
    JsonNode job = jobs.get(0);
    assertEquals("taf-plugin-shutdown-mgr.execute", job.path("commandProgrammaticName").asText());
    assertEquals(json("{deviceId: 'srv1', deviceName: 'Server 1', upsId: 'srv1', alarmId: 'alarm1',"
        + " alarmProgrammaticName: 'alm_bat_low'}"), job.path("parameterData"));
    // profile1 sets delayStartTime '10', so the start must lie more than 8 and at most 10 seconds
    // ahead.
    assertDelay(10, job);
    JsonNode event = all("events").get(0);
    assertEquals("t_evt_app_shutdownActionScheduled", event.path("type").asText());
    assertEquals("srv1", event.path("resourceId").asText());
    // The event's scheduledTime is the same value as the job's startTime.
    assertEquals(job.path("schedule").path("startTime"), event.path("data").path("scheduledTime"));
  }

  @Test
  void aMissingOrIncompatibleDeviceIsNotFound()
  {
    seed("{devices: [{_id: 'switch1', categories: ['SWITCH']}]}");

    // "nope" does not exist and "switch1" exists only as a SWITCH; both must give the same error
    // code as the message.
    for (String deviceId : new String[] { "nope", "switch1" })
    {
      MtpRuntimeException e = assertThrows(MtpRuntimeException.class, () -> run("shutdownCommandHandler",
          "{parameterData: {deviceId: '" + deviceId + "', alarmProgrammaticName: 'alm_bat_low', alarmId: 'alarm1'}}"));
      assertEquals("taf-plugin-shutdown-mgr.device.not-found-or-incompatible", e.getMessage());
    }
  }

  @Test
  void aUpsAlarmSchedulesOnlyAttachedServersWithAnEnabledConfiguration()
  {
    seed(SITE);
    // switch1 is fed by ups1 and linked to profile1 but is not a server. srv2's profile2 lists the
    // alarm with enabled false. So srv1 is the only server left to schedule.
    seed("{devices: [{_id: 'switch1', name: 'Switch', categories: ['SWITCH']}],"
        + "powerconnections: [{sourceId: 'ups1', targetId: 'switch1', shutdownFlag: '0'}],"
        + "shutdownprofiles: [{_id: 'profile2', alarmsConfiguration: [{alarmProgrammaticName: 'alm_bat_low', enabled: false}]}],"
        + "shutdownprofiletodevices: [{sourceId: 'profile1', targetId: 'switch1'}, {sourceId: 'profile2', targetId: 'srv2'}]}");

    run("shutdownCommandHandler", UPS_ALARM_JOB);

    List<JsonNode> jobs = all("scheduledjobs");
    assertEquals(1, jobs.size());
    assertEquals("srv1", jobs.get(0).path("parameterData").path("deviceId").asText());
    // For a UPS alarm, upsId is the alarm's device rather than the server.
    assertEquals("ups1", jobs.get(0).path("parameterData").path("upsId").asText());
    JsonNode event = all("events").get(0);
    assertEquals("ups1", event.path("data").path("upsId").asText());
    assertEquals("UPS 1", event.path("data").path("upsName").asText());
  }

  @Test
  void aDelayUnderTwoSecondsGivesTwoAndNoDelayGivesSixty()
  {
    seed(SITE);
    // srv2 gets profile 'short' with a delay of 1, and srv3 gets profile 'unset' with no
    // parameters. srv1 keeps profile1's 10 seconds, so three jobs are expected.
    seed("{devices: [{_id: 'srv3', name: 'Server 3', categories: ['SERVER']}],"
        + "powerconnections: [{sourceId: 'ups1', targetId: 'srv3', shutdownFlag: '0'}],"
        + "shutdownprofiles: [{_id: 'short', alarmsConfiguration: [{alarmProgrammaticName: 'alm_bat_low',"
        + " parameters: [{key: 'delayStartTime', value: '1'}]}]},"
        + "{_id: 'unset', alarmsConfiguration: [{alarmProgrammaticName: 'alm_bat_low'}]}],"
        + "shutdownprofiletodevices: [{sourceId: 'short', targetId: 'srv2'}, {sourceId: 'unset', targetId: 'srv3'}]}");

    run("shutdownCommandHandler", UPS_ALARM_JOB);

    Map<String, JsonNode> jobs = new HashMap<>();
    all("scheduledjobs").forEach(job -> jobs.put(job.path("parameterData").path("deviceId").asText(), job));
    assertEquals(3, jobs.size());
    // The delay of 1 is raised to 2, so the start must lie more than 0 and at most 2 seconds
    // ahead.
    assertDelay(2, jobs.get("srv2"));
    assertDelay(60, jobs.get("srv3"));
  }

  /**
   * Passes when the start lies more than seconds minus 2 and at most seconds from now. For 60,
   * that accepts 58001 to 60000 ms.
   */
  private static void assertDelay(long seconds, JsonNode job)
  {
    Instant start = Instant.parse(job.path("schedule").path("startTime").asText());
    long millis = Duration.between(Instant.now(), start).toMillis();
    // Instant.now is read after the job was stored, so the measured time can only be at or below
    // the delay. The two-second slack covers the time spent between scheduling and this check.
    assertTrue(millis > (seconds - 2) * 1000 && millis <= seconds * 1000, "starts in " + millis + " ms");
  }
}
