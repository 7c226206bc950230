/*
 * Turns an alarm notification into either a scheduled shutdown or a cancelled one. The job's
 * parameterData carries only an alarm id. The alarm record is fetched from the alarms domain
 * service, and its resourceId, type name and state are copied into a fresh parameterData. That
 * parameterData goes to either the cancel command or the schedule command. Unknown alarms, or
 * alarms lacking one of those fields, are only logged, and the incoming parameterData is returned
 * in every case.
 */
package com.valtarex.taf.plugin.shutdownmgr.actions;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class ShutdownAlarmCommandAction implements OnExecuteCommand
{
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ShutdownAlarmCommandAction.class);

	@Autowired
	private DomainServiceFactory domainServiceFactory;

	@Autowired
	private ShutdownCommandAction shutdownCommand;

	@Autowired
    private CancelShutdownCommand cancelShutdownCommand;

	public ObjectNode onExecuteCommand(JsonNode job)
	{
		LOGGER.info("onExecuteCommand, params: {}", job);

		final JsonNode dataIn = job.get("parameterData");

		final DomainService alarmService = domainServiceFactory.get("alarms");
		final String alarmId = dataIn.path("alarmId").asText();

		final JsonNode alarm = alarmService.getById(alarmId, null);
		if (alarm != null)
		{
			final String deviceId = alarm.path("resourceId").asText();
			final String alarmProgrammaticName = alarm.path("alarmTypeProgrammaticName").asText();
			final String alarmState = alarm.path("alarmState").asText();

			// All three fields must be non-empty. path(...).asText() gives "" for a missing field,
			// so a missing field lands here and nothing is scheduled or cancelled.
			if (StringUtils.isEmpty(deviceId) || StringUtils.isEmpty(alarmProgrammaticName)
					|| StringUtils.isEmpty(alarmState))
			{
				LOGGER.debug("Alarm :{} is missing the {} and/or {}", alarmId, "resourceId",
						"alarmTypeProgrammaticName");
			}
			else
			{
				final ObjectNode newParams = JsonUtil.createObjectNode();
				newParams.put("deviceId", deviceId);
                newParams.put("alarmId", alarmId);
				newParams.put("alarmProgrammaticName", alarmProgrammaticName);
				// The job is deep-copied before its parameterData is replaced, so dataIn, which is
				// returned at the end, is not altered by the delegated command.
				final ObjectNode newJob = (ObjectNode) JsonUtil.deepCopyJsonNode(job);
				newJob.set("parameterData", newParams);

				// The comparison ignores case: "CLEARED" or "cleared" cancels, and any other
				// non-empty state, such as "Active", schedules a shutdown.
				if ("Cleared".equalsIgnoreCase(alarmState))
				{
                    cancelShutdownCommand.onExecuteCommand(newJob);
				}
				else
				{
					shutdownCommand.onExecuteCommand(newJob);
				}
			}

		}
		else
		{
			LOGGER.debug("Unknown alarm :{}", alarmId);
		}

		LOGGER.info("Successfull executed return :{}", dataIn);

		return (ObjectNode) dataIn;
	}

}
