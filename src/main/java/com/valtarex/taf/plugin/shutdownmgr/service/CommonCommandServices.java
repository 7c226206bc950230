package com.valtarex.taf.plugin.shutdownmgr.service;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.shutdownmgr.constants.ShutdownManagerConstants;
import com.valtarex.taf.plugin.shutdownmgr.model.ShutdownProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.StreamSupport;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;

/**
 * common services shared by other services
 */
public class CommonCommandServices {

	/**
	 * The pattern is unanchored, so any category containing SERVER or UPS, or ending in PDU after
	 * any prefix, passes. getDevice sends it with the id lookup and reports a null result as not
	 * found or incompatible.
	 */
	private static final String CATEGORIES_REGEX_FILTER = "{'categories':{$regex: 'SERVER|UPS|.*PDU'}}";

	private CommonCommandServices() {
		// Utility class; can not be instantiated
	}

	/**
	 * Matching ignores case. The device must carry a "categories" field, because a missing one
	 * gives null to the loop. No target categories always yields false.
	 */
	public static boolean isDeviceSpecifiedCategory(final JsonNode device, final String... targetCategories) {
		Set<String> specifiedCategories = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		specifiedCategories.addAll(Arrays.asList(targetCategories));

		for (JsonNode category : device.get("categories")) {
			if (specifiedCategories.contains(category.asText())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * find the UPS the device is connected to
	 *
	 * @param domainServiceFactory factory of domain services
	 * @param deviceId             id of the powered device
	 * @return id of the source UPS, or the default UPS id if there is no power connection
	 */
	public static String getUPSIdOfDevice(final DomainServiceFactory domainServiceFactory, final String deviceId) {
		Filter filter = new Filter();
		// escape the id so it can not break out of the JSON query string
		String safeDeviceId = deviceId == null ? null : deviceId.replace("\\", "\\\\").replace("\"", "\\\"");
		// MessageFormat treats text in single quotes as literal, so '{' and '}' produce real
		// braces. For id abc the query is {"targetId":"abc"}.
		filter.setQuery(MessageFormat.format("'{'\"{0}\":\"{1}\"'}'", "targetId", safeDeviceId));
		DomainService powerConnectionsService = domainServiceFactory.get("powerconnections");
		Page<JsonNode> page = powerConnectionsService.getPage(new PageRequest(0, 2), filter);
		// Only the first connection's sourceId is used, even when several match.
		if (page.getTotalElements() > 0) {
			return page.iterator().next().get("sourceId").asText();
		}

		// ShutdownEventService checks for this marker to skip the UPS name lookup.
		return ShutdownManagerConstants.UNDEFINED_UPS_KEY;
	}

	public static JsonNode getDevice(final DomainServiceFactory domainServiceFactory, final String id) {
		ObjectNode dataIn = JsonNodeFactory.instance.objectNode();
		dataIn.put("deviceId", id);

		return getDevice(domainServiceFactory, dataIn);

	}

	/**
	 * dataIn must contain "deviceId"; a missing field fails on asText.
	 */
	public static JsonNode getDevice(final DomainServiceFactory domainServiceFactory, final JsonNode dataIn) {
		final JsonNode deviceId = dataIn.get("deviceId");

		DomainService devicesService = domainServiceFactory.get("devices");
		Filter filter = new Filter();
		filter.setQuery(CATEGORIES_REGEX_FILTER);

		JsonNode device = devicesService.getById(deviceId.asText(), filter);

		if (device == null) {
			throw new MtpRuntimeException(null, HttpStatus.NOT_FOUND,
					"taf-plugin-shutdown-mgr.device.not-found-or-incompatible", new Object[]{deviceId.asText()});
		}

		return device;
	}

	/**
	 * retrieve a shutdown profile's configuration for an alarm's programmaticName
	 *
	 * @param alarmProgrammaticName programmatic name of the alarm
	 * @param shutdownProfile       shutdown profile to search, may be null
	 * @return the matching alarm configuration, or null if there is none
	 */
	public static JsonNode getShutdownProfileAlarmConfiguration(final String alarmProgrammaticName, final JsonNode shutdownProfile) {
		if (shutdownProfile == null) {
			return null;
		}

		// path() yields an empty node when the field is absent, so the result is null rather than
		// an error. The first match wins. alarmProgrammaticName must be non-null once any
		// configuration exists.
		Optional<JsonNode> configResult = StreamSupport.stream(shutdownProfile.path(ShutdownProperties.ATTR_ALARMS_CONFIGURATION).spliterator(), false)
				.filter(configuration -> alarmProgrammaticName.equals(configuration.path(ShutdownProperties.ATTR_ALARM_PROG_NAME).asText()))
				.findFirst();

		if (configResult.isPresent()) {
			return configResult.get();
		}

		return null;
	}

}
