/*
 * Checks the cancel command, which takes the same job text as the schedule command. For a server
 * it deletes the scheduled job and records a Cancelled event. For a UPS it takes the alarm off
 * each power connection of that UPS and resets a connection's shutdownFlag to '0' once its
 * shutdownAlarms list is empty. It deletes only the jobs of that alarm and raises events only for
 * jobs that were still active.
 */
package com.valtarex.taf.plugin.shutdownmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Cancelling the scheduled shutdowns of an alarm.
 */
class CancelTest extends PluginTestSupport
{
  @Test
  void cancelsTheScheduledShutdownOfAServer()
  {
    seed(SITE);
    // One job text both schedules and cancels, so the cancel finds the job by device and alarm.
    String scheduleJob = "{parameterData: {deviceId: 'srv1', alarmProgrammaticName: 'alm_bat_low', alarmId: 'alarm1'}}";
    run("shutdownCommandHandler", scheduleJob);

    run("cancelShutdownCommand", scheduleJob);

    assertEquals(0, all("scheduledjobs").size());
    // Index 1, because the schedule run already wrote the Scheduled event at index 0.
    JsonNode event = all("events").get(1);
    assertEquals("t_evt_app_shutdownActionCancelled", event.path("type").asText());
    assertEquals("srv1", event.path("resourceId").asText());
    assertEquals("alm_bat_low", event.path("data").path("trigger").asText());
  }

  @Test
  void takesTheAlarmOffTheUpsConnectionsAndResetsTheFlagWhenNoneIsLeft()
  {
    seed(SITE);
    // pc1 still holds alarm2 after the cancel, so its flag stays '1'. pc2 held only alarm1, so it
    // ends with an empty list and flag '0'.
    factory.get("connections").patchUpdate("pc1",
        json("{shutdownFlag: '1', shutdownAlarms: [{alarmId: 'alarm1'}, {alarmId: 'alarm2'}]}"));
    factory.get("connections").patchUpdate("pc2", json("{shutdownFlag: '1', shutdownAlarms: [{alarmId: 'alarm1'}]}"));

    run("cancelShutdownCommand", UPS_ALARM_JOB);

    assertEquals(json("{_id: 'pc1', sourceId: 'ups1', targetId: 'srv1', shutdownFlag: '1', shutdownAlarms: [{alarmId: 'alarm2'}]}"),
        get("connections", "pc1"));
    assertEquals(json("{_id: 'pc2', sourceId: 'ups1', targetId: 'srv2', shutdownFlag: '0', shutdownAlarms: []}"),
        get("connections", "pc2"));
  }

  @Test
  void deletesTheMatchingJobsAndReportsOnlyActiveOnes()
  {
    seed(SITE);
    // Linking srv2 to profile1 as well makes each UPS run schedule both servers. The two runs
    // leave four jobs: srv1 and srv2 for alarm1, and srv1 and srv2 for alarm2.
    seed("{shutdownprofiletodevices: [{sourceId: 'profile1', targetId: 'srv2'}]}");
    run("shutdownCommandHandler", UPS_ALARM_JOB);
    run("shutdownCommandHandler", "{parameterData: {deviceId: 'ups1', alarmProgrammaticName: 'alm_bat_low', alarmId: 'alarm2'}}");
    Filter srv2Alarm1 = new Filter();
    srv2Alarm1.setQuery("{'parameterData.deviceId': 'srv2', 'parameterData.alarmId': 'alarm1'}");
    String srv2JobId = factory.get("scheduledjobs").getPage(null, srv2Alarm1).getContent().get(0).path("_id").asText();
    // An inactive job of the cancelled alarm must still be deleted, but it must raise no event.
    factory.get("scheduledjobs").patchUpdate(srv2JobId, json("{active: false}"));
    // Emptying the events leaves only what the cancel writes.
    factory.get("events").delete(new Filter());

    run("cancelShutdownCommand", UPS_ALARM_JOB);

    List<JsonNode> jobs = all("scheduledjobs");
    // Both alarm1 jobs are gone, the inactive one included, and only the two alarm2 jobs remain.
    assertEquals(2, jobs.size());
    jobs.forEach(job -> assertEquals("alarm2", job.path("parameterData").path("alarmId").asText()));
    assertEquals(List.of("t_evt_app_shutdownActionCancelled"), eventTypes());
    assertEquals("srv1", all("events").get(0).path("resourceId").asText());
  }
}
