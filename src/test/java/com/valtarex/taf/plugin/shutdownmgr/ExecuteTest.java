/*
 * Checks the executor bean that runs a due shutdown job. Before each test a shutdown of srv1 is
 * scheduled from the UPS alarm, and each test hands that stored job back to the executor. On a
 * Success answer the test expects one execute job sent to srv1's agent through the recording
 * JobService and the power connection cleared. A second UPS that is not flagged, or any other
 * answer, gives a Failed event. A server without protocol data or agent id makes the run throw and
 * gives an Exceptioned event. In every case the scheduled job is gone afterwards.
 */
package com.valtarex.taf.plugin.shutdownmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The due scheduled job has the server's agent shut the server down.
 */
class ExecuteTest extends PluginTestSupport
{
  /**
   * Id of the job stored by the set-up. runDueJob reads it back and passes it along as
   * scheduledJobId.
   */
  private String scheduledJobId;

  @BeforeEach
  void scheduleTheShutdownOfServer1()
  {
    seed(SITE);
    // The expected agent payload has only protocolProgrammaticName and address, so this underscore
    // field and _id must not reach the agent.
    factory.get("protocolconfigurations").patchUpdate("proto1", json("{_secret: 'host only'}"));
    run("shutdownCommandHandler", UPS_ALARM_JOB);
    scheduledJobId = all("scheduledjobs").get(0).path("_id").asText();
  }

  @Test
  void sendsTheShutdownToTheAgentAndClearsTheConnections()
  {
    // The executor's result names the device it acted on.
    assertEquals("srv1", runDueJob().path("deviceId").asText());

    assertEquals(1, sentJobs.size());
    // Of profile1's parameters, only forceShutdown appears in the command; delayStartTime does
    // not.
    assertEquals(json("{commandProgrammaticName: 'taf-plugin-ipm.execute', parameterData: {"
        + "agent: {identification: {agentId: 'agent1'}, protocolConfiguration: {protocolProgrammaticName: 'ipm', address: 'srv1.local'}},"
        + "data: {command: 'shutdown', parameters: [{key: 'forceShutdown', value: 'true', isScriptRun: 'true'}]}}}"),
        sentJobs.get(0));
    // After success, pc1 goes back from the flag '1' and the alarm1 entry that scheduling gave it
    // to flag '0' with no alarms.
    assertEquals(json("{_id: 'pc1', sourceId: 'ups1', targetId: 'srv1', shutdownFlag: '0', shutdownAlarms: []}"),
        get("connections", "pc1"));
    assertEquals("t_evt_app_shutdownActionSuccessful", lastEventType());
    assertEquals(0, all("scheduledjobs").size());
  }

  @Test
  void sendsNothingWhileAnotherUpsOfTheServerIsNotFlagged()
  {
    // srv1 gains a second feeding UPS whose connection is not flagged, so the executor must send
    // nothing and leave pc1 as scheduling set it.
    seed("{devices: [{_id: 'ups2', categories: ['UPS']}],"
        + "powerconnections: [{_id: 'pc3', sourceId: 'ups2', targetId: 'srv1', shutdownFlag: '0', shutdownAlarms: []}]}");

    runDueJob();

    assertTrue(sentJobs.isEmpty());
    assertEquals(json("{_id: 'pc1', sourceId: 'ups1', targetId: 'srv1', shutdownFlag: '1', shutdownAlarms: [{alarmId: 'alarm1'}]}"),
        get("connections", "pc1"));
    assertEquals("t_evt_app_shutdownActionFailed", lastEventType());
    assertEquals(0, all("scheduledjobs").size());
  }

  @Test
  void anAnswerOtherThanSuccessFailsTheShutdown()
  {
    // The recording JobService reads this field on each send, so the agent answers Failure.
    agentStatus = "Failure";

    runDueJob();

    assertEquals(1, sentJobs.size());
    // A failed shutdown leaves the connection flagged.
    assertEquals("1", get("connections", "pc1").path("shutdownFlag").asText());
    assertEquals("t_evt_app_shutdownActionFailed", lastEventType());
    assertEquals(0, all("scheduledjobs").size());
  }

  @Test
  void aServerWithoutProtocolConfigurationOrAgentIdentificationHasBadData()
  {
    // Removing srv1's only link to proto1 leaves the server without a protocol configuration.
    factory.get("assetprotocolrelationships").delete(new Filter());
    assertBadData("taf-plugin-shutdown-mgr.device.missing-protocol-configuration");

    factory.get("devices").patchUpdate("srv1", json("{agentIdentifications: []}"));
    // The first failing run deleted the scheduled job, so a new one is scheduled before the second
    // check.
    run("shutdownCommandHandler", UPS_ALARM_JOB);
    scheduledJobId = all("scheduledjobs").get(0).path("_id").asText();
    assertBadData("taf-plugin-shutdown-mgr.device.missing-agent-identification");
  }

  /**
   * Expects the run to throw with the error code as its message, with nothing sent, an Exceptioned
   * event recorded and the job deleted anyway.
   */
  private void assertBadData(String errorCode)
  {
    MtpRuntimeException e = assertThrows(MtpRuntimeException.class, this::runDueJob);

    assertEquals(errorCode, e.getMessage());
    assertTrue(sentJobs.isEmpty());
    assertEquals("t_evt_app_shutdownActionExceptioned", lastEventType());
    assertEquals(0, all("scheduledjobs").size());
  }

  // the host hands the due job to the command with its id
  private JsonNode runDueJob()
  {
    // ObjectNode.put changes the fetched node itself and returns it. The cast holds because every
    // stored job is a JSON object.
    JsonNode job = get("scheduledjobs", scheduledJobId);
    return context.getBean("shutdownExecutor", OnExecuteCommand.class)
        .onExecuteCommand(((ObjectNode) job).put("scheduledJobId", scheduledJobId));
  }

  private String lastEventType()
  {
    List<String> types = eventTypes();
    // The newest event is taken as the last one in the service's listing.
    return types.get(types.size() - 1);
  }
}
