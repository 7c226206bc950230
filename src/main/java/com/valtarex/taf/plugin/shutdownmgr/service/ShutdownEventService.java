/*
 * Builds a system event from an EventType template. It fills in who caused the event, when, which
 * device it concerns, and a data block about the UPS, trigger and scheduled time, then stores it
 * through the "events" domain service. The injected domainServiceFactory must be set before
 * raiseEvent is called, because it supplies both the UPS lookup and the events service.
 */
package com.valtarex.taf.plugin.shutdownmgr.service;

import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.shutdownmgr.constants.EventType;
import com.valtarex.taf.plugin.shutdownmgr.constants.ShutdownManagerConstants;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * service that can define and raise system event from Shutdown-mgr-plugin
 */
public class ShutdownEventService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownEventService.class);

	// event field names and the events service name
	private static final String TIMESTAMP = "timestamp";
	private static final String ORIGIN_ID = "originId";
	private static final String UPS_ID = "upsId";
	private static final String UPS_NAME = "upsName";
	private static final String TRIGGER = "trigger";
	private static final String EVENTS = "events";
	private static final String DATA = "data";
	private static final String RESOURCE_ID = "resourceId";
	private static final String RESOURCE_NAME = "resourceName";
	private static final String SCHEDULED_TIME = "scheduledTime";

	@Autowired
	private DomainServiceFactory domainServiceFactory;

	/**
	 * shutdown related event
	 *  @param eventType      {@code EventType}
	 * @param upsId          device contains shutdown action
	 * @param trigger        trigger name, used by shutdown complete, aborted UI effect msg
	 * @param deviceId       target device from template in resource info
	 * @param deviceName     target device name
	 * @param dateString     scheduled time
	 */
	public void raiseEvent(final EventType eventType, final String upsId, final String trigger, final String deviceId, final String deviceName, final String dateString) {
		// Fields are written into the node returned by getTemplate; no copy is made here.
		ObjectNode eventNode = eventType.getTemplate();

		// originId stays an empty string when there is no authentication in the security context
		// or its name is blank.
		String originId = "";
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null && StringUtils.isNotBlank(authentication.getName())) {
			originId = authentication.getName();
		}

		String upsName = "";
		// The lookup is skipped for blank ids and for UNDEFINED_UPS_KEY, which getUPSIdOfDevice
		// returns when a device has no power connection. Otherwise getDevice throws a NOT_FOUND
		// MtpRuntimeException if the UPS is missing or fails its category filter, and no event is
		// created.
		if (!ShutdownManagerConstants.UNDEFINED_UPS_KEY.equals(upsId) && !StringUtils.isBlank(upsId)) {
			JsonNode upsDevice = CommonCommandServices.getDevice(domainServiceFactory, upsId);
			// path gives a missing node when there is no "name" field, so upsName becomes "" and
			// is left out of the data block.
			upsName = upsDevice.path("name").asText();
		}

		// UTC timestamp
		DateTimeFormatter format = ISODateTimeFormat.dateTime();
		// The timestamp is the current instant in UTC, printed in full ISO-8601 form with
		// milliseconds.
		DateTime dateTime = new DateTime(DateTimeZone.UTC);
		eventNode
				.put(TIMESTAMP, dateTime.toString(format))
				.put(ORIGIN_ID, originId)
				.put(RESOURCE_ID, deviceId)
				.put(RESOURCE_NAME, deviceName);

		ObjectNode dataNode = JsonNodeFactory.instance.objectNode();
		// upsId is always written, even when it is blank or UNDEFINED_UPS_KEY. trigger and upsName
		// are added only when they are non-blank.
		dataNode.put(UPS_ID, upsId);
		if (StringUtils.isNotBlank(trigger)) {
			dataNode.put(TRIGGER, trigger);
		}
		if (StringUtils.isNotBlank(upsName)) {
			dataNode.put(UPS_NAME, upsName);
		}
		dataNode.put(SCHEDULED_TIME, dateString);

		// set replaces any "data" field already present in the template.
		eventNode.set(DATA, dataNode);

		// The payload is logged before create, so it still reaches the debug log if create throws.
		LOGGER.debug("About to publish Event : {}", eventNode);
		DomainService service = domainServiceFactory.get(EVENTS);
		service.create(eventNode);
		LOGGER.debug("Successfully created Event : {}", eventNode);
	}

}
