/*
 * Handles a command that schedules a shutdown. It reads the device id, alarm type name and alarm
 * id from the job's parameterData, passes them to the schedule service, and returns that
 * parameterData object.
 */
package com.valtarex.taf.plugin.shutdownmgr.actions;

import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.taf.plugin.shutdownmgr.service.ShutdownScheduleService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ShutdownCommandAction implements OnExecuteCommand
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownCommandAction.class);

	@Autowired
	private ShutdownScheduleService shutdownScheduleService;

	public ObjectNode onExecuteCommand(JsonNode job)
	{
		LOGGER.debug("onExecuteCommand, params: {}", job);
        JsonNode jobData = job.get("parameterData");
        String deviceId = jobData.path("deviceId").asText();
        String alarmProgrammaticName = jobData.path("alarmProgrammaticName").asText();
        // Unlike the cancel command, a missing alarmId becomes an empty string here, not an absent
        // value.
        String alarmId = jobData.path("alarmId").asText();
        shutdownScheduleService.scheduleShutdown(deviceId, alarmProgrammaticName, alarmId);

		return (ObjectNode) jobData;
	}

}
