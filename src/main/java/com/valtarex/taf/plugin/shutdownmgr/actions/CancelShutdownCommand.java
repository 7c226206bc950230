/*
 * Handles a command that cancels a pending shutdown. It reads the device id, alarm type name and
 * optional alarm id from the job's parameterData, passes them to the schedule service's cancel
 * call, and returns that same parameterData object.
 */
package com.valtarex.taf.plugin.shutdownmgr.actions;

import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.taf.plugin.shutdownmgr.service.ShutdownScheduleService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CancelShutdownCommand implements OnExecuteCommand
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CancelShutdownCommand.class);
    @Autowired
    private ShutdownScheduleService shutdownScheduleService;

    @Override
    public ObjectNode onExecuteCommand(JsonNode job)
    {
        LOGGER.info("onExecuteCommand, params: {}", job);
        JsonNode jobData = job.get("parameterData");
        String deviceId = jobData.path("deviceId").asText();
        String alarmProgrammaticName = jobData.path("alarmProgrammaticName").asText();
        // asText(null) yields null when alarmId is absent, so the service receives an empty
        // Optional rather than an empty string; deviceId and alarmProgrammaticName fall back to ""
        // instead.
        String alarmId = jobData.path("alarmId").asText(null);
        shutdownScheduleService.cancelScheduleShutdown(deviceId, alarmProgrammaticName, Optional.ofNullable(alarmId));
        return (ObjectNode)jobData;
    }
}
