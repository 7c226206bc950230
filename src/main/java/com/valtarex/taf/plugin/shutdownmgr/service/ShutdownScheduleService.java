/*
 * Schedules and cancels delayed device shutdown jobs in response to alarms. scheduleShutdown
 * checks that the alarming device exists. If it is in a shutdown category, it also collects every
 * server fed by it over power connections. Each collected device whose shutdown profile has an
 * enabled entry for the alarm gets a job in the "scheduledjobs" service and a SHUTDOWN_SCHEDULED
 * event. cancelScheduleShutdown deletes matching jobs and raises SHUTDOWN_CANCELLED for active
 * ones; for a shutdown-category device with an alarm id, it first strips that alarm from its
 * outgoing connections. Cancellation queries the parameterData fields that scheduling writes, so
 * both sides must use the same keys.
 */
package com.valtarex.taf.plugin.shutdownmgr.service;

import com.valtarex.mtp.commons.api.db.DatabaseUtility;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.shutdownmgr.constants.EventType;
import com.valtarex.taf.plugin.shutdownmgr.constants.OverallStatus;
import com.valtarex.taf.plugin.shutdownmgr.constants.ShutdownManagerConstants;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;
import org.springframework.util.Assert;

public class ShutdownScheduleService {
    /**
     * Query restricting device lookups to records whose categories match SERVER, UPS or anything
     * containing PDU; getDevice applies it so other device kinds are reported as not found.
     */
    private static final String CATEGORIES_REGEX_FILTER = "{'categories':{$regex: 'SERVER|UPS|.*PDU'}}";
    private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownScheduleService.class);

    private DomainServiceFactory factory;
    private ShutdownEventService eventService;

    /**
     * Both collaborators are required; a null argument fails here instead of on first use.
     */
    public ShutdownScheduleService(DomainServiceFactory factory, ShutdownEventService eventService) {
        Assert.notNull(factory);
        Assert.notNull(eventService);
        this.factory = factory;
        this.eventService = eventService;
    }

    public void scheduleShutdown(String deviceId, String alarmProgrammaticName, String alarmId) {

        LOGGER.debug("BEGIN scheduleShutdown: upsOrServerId={},alarmProgrammaticName={},alarmId={}", deviceId, alarmProgrammaticName, alarmId);

        DomainService scheduledJobsService = factory.get("scheduledjobs");

        JsonNode device = getDevice(factory, deviceId);
        // Keyed by device id, so a device reached twice is scheduled only once; the alarming
        // device itself is always included.
        Map<String, JsonNode> devicesToShutdown = new HashMap<>();
        devicesToShutdown.put(deviceId, device);

        // # If the current device starting the shutdown process is a UPS or PDU, seek out a list of all Servers
        // # and issue a scheduledJob to shutdown each server based on its individual shutdown configuration.
        if (CommonCommandServices.isDeviceSpecifiedCategory(device, ShutdownManagerConstants.SHUTDOWN_CATEGORIES)) {
            LOGGER.debug("scheduleShutdown: id={} is {}", deviceId, getFieldValue(device, "primaryCategoryProgrammaticName"));
            devicesToShutdown.putAll(getAttachedDevicesToShutdown(deviceId, getFieldValue(device, "primaryCategoryProgrammaticName")));
        }

        // The alarming device's id is passed as upsId for every job, including the job for that
        // device itself. HashMap order is unspecified, so jobs are created in no fixed order.
        for (String toShutdownId : devicesToShutdown.keySet()) {
            scheduleShutdown(alarmProgrammaticName, alarmId, scheduledJobsService, devicesToShutdown, deviceId, toShutdownId);
        }
    }

    /**
     * upsId is the device that raised the alarm and deviceId the one to shut down. No job is
     * created when the device has no profile, the profile has no entry for the alarm, or that
     * entry is disabled.
     */
    private void scheduleShutdown(String alarmProgrammaticName, String alarmId, DomainService scheduledJobsService,
            Map<String, JsonNode> devicesToShutdown, String upsId, String deviceId) {

        LOGGER.info("scheduleShutdown: check shutdown schedule information for server id={}", deviceId);

        JsonNode shutdownProfile = getShutdownProfile(factory, deviceId);

        if (shutdownProfile != null) {

            JsonNode alarmConfiguration = CommonCommandServices.getShutdownProfileAlarmConfiguration(alarmProgrammaticName, shutdownProfile);

            // A configuration without an "enabled" field counts as enabled.
            if (alarmConfiguration != null && alarmConfiguration.path("enabled").asBoolean(true)) {

                JsonNode device = devicesToShutdown.get(deviceId);

                // # If configured to shutdown in response to the alarm, schedule a job to shutdown
                ObjectNode scheduledJob = JsonNodeFactory.instance.objectNode();
                // cancelScheduleShutdown matches jobs by this exact command name, so both must
                // change together.
                scheduledJob.put("commandProgrammaticName", MessageFormat.format("taf-plugin-{0}.execute", "shutdown-mgr"));
                // with() creates the parameterData object on first call and returns the same
                // object afterwards, so all five parameters land in one object.
                scheduledJob.with("parameterData").put("deviceId", deviceId);
                scheduledJob.with("parameterData").put("deviceName", device.path("name").asText());
                scheduledJob.with("parameterData").put("upsId", upsId);
                scheduledJob.with("parameterData").put("alarmId", alarmId);
                scheduledJob.with("parameterData").put("alarmProgrammaticName", alarmProgrammaticName);
                String dateString = getScheduledJobTimeParameterValue(alarmConfiguration);
                scheduledJob.with("schedule").put("startTime", dateString);
                LOGGER.info("scheduleShutdown: schedule new job{}", scheduledJob);
                scheduledJobsService.create(scheduledJob);
                // The event carries the same start-time string stored in the job, so audit and
                // schedule agree.
                eventService.raiseEvent(EventType.SHUTDOWN_SCHEDULED, upsId, alarmProgrammaticName, deviceId, device.path("name").asText(), dateString);
            }
            else {
                LOGGER.info("scheduleShutdown: no alarm configuration or the configuration is not enabled for server id={} and alarm={}", deviceId,
                    alarmProgrammaticName);
            }

        }
        else {
            LOGGER.info("scheduleShutdown: no shutdown profile for server id={}", deviceId);
        }

    }

    /**
     * Keeps only downstream devices that are servers; other device types on the connections are
     * skipped. The category argument does not affect the result.
     */
    private Map<String, JsonNode> getAttachedDevicesToShutdown(String upsId, String category) {
        Map<String, JsonNode> devicesToShutdown = new HashMap<>();
        // # Get a list of all Devices that are downstream of the current device
        ArrayNode attachedDevices = DatabaseUtility.getRelationshipsById(upsId, "sourceId", "powerconnections", "devices",
            factory);

        for (JsonNode attachedDevice : attachedDevices) {

            // # If downstream device is not a server then ignore
            if (!CommonCommandServices.isDeviceSpecifiedCategory(attachedDevice, "SERVER")) {
                continue;
            }
            String attachedServerId = getFieldValue(attachedDevice, "_id");
            DatabaseUtility.getRelationshipsById(attachedServerId, "targetId", "powerconnections",
                "devices", factory);
            devicesToShutdown.put(attachedServerId, attachedDevice);
        }
        return devicesToShutdown;
    }

    /**
     * Returns false at the first device of the given category, other than upsId itself, that
     * reports a normal status. It returns true when none does, including for an empty list.
     */
    private boolean allUpstreamDevicesAreInAbnormalState(String attachedDeviceId, String upsId,
            ArrayNode upstreamDevices, String category) {
        for (JsonNode upstreamDevice : upstreamDevices) {
            if (!upsId.equals(getFieldValue(upstreamDevice, "_id"))
                    && CommonCommandServices.isDeviceSpecifiedCategory(upstreamDevice, category)) {
                if (isNormal(upstreamDevice)) {
                    LOGGER.info("scheduleShutdown: {} id={} is in normal state for server id={}", category,
                        getFieldValue(upstreamDevice, "_id"), attachedDeviceId);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A device with no status object makes getFieldValue dereference null. The
     * NullPointerException is caught and the device is treated as not normal.
     */
    private boolean isNormal(JsonNode device) {
        try {
            return OverallStatus.NORMAL == OverallStatus.getEnum("alarm",
                getFieldValue(device.get("status"), "overallStatusActual"));
        }
        catch (NullPointerException e) {
            LOGGER.error("Failed to determine device status for {}", device);
            return false;
        }
    }

    /**
     * Without an alarm id, every job for the alarm name on that device is removed and no
     * connection is touched.
     */
    public void cancelScheduleShutdown(String upsOrServerId, String alarmProgrammaticName, Optional<String> alarmId) {

        LOGGER.debug("BEGIN cancelScheduleShutdown: upsOrServerId={},alarmProgrammaticName={},alarmId={}", upsOrServerId, alarmProgrammaticName, alarmId);

        DomainService scheduledJobsService = factory.get("scheduledjobs");
        DomainService connections = factory.get("connections");
        JsonNode upsOrServer = getDevice(factory, upsOrServerId);

        // Category decides which job field to match: a UPS-type device cancels jobs it triggered
        // (upsId); any other device cancels only its own jobs (deviceId).
        boolean isUPS = false;
        if (CommonCommandServices.isDeviceSpecifiedCategory(upsOrServer, ShutdownManagerConstants.SHUTDOWN_CATEGORIES)) {
            LOGGER.debug("cancelScheduleShutdown: upsOrServerId={} is {}", upsOrServerId,
                getFieldValue(upsOrServer, "primaryCategoryProgrammaticName"));
            isUPS = true;
        }

        if (isUPS) {
            Filter filterConnections = new Filter();
            Criteria queryConnections = Criteria.where("sourceId").is(upsOrServerId);
            filterConnections.setQuery(queryConnections.getCriteriaObject().toString());
            // Each power connection leaving this device drops the alarm from its shutdownAlarms
            // list.
            alarmId.ifPresent(s -> connections.forEach(filterConnections,
                (con) -> {
                    processShutdownAlarms(connections, con, s);
                }));
        }

        Filter filter = new Filter();
        Criteria query = Criteria.where("commandProgrammaticName").is(MessageFormat.format("taf-plugin-{0}.execute", "shutdown-mgr"));

        if (isUPS) {
            query = query.and("parameterData.upsId").is(upsOrServerId).and("parameterData.alarmProgrammaticName").is(alarmProgrammaticName);
        }
        else {
            query = query.and("parameterData.deviceId").is(upsOrServerId).and("parameterData.alarmProgrammaticName").is(alarmProgrammaticName);
        }

        if (alarmId.isPresent()) {
            query = query.and("parameterData.alarmId").is(alarmId.get());
        }

        filter.setQuery(query.getCriteriaObject().toString());

        // The job is deleted before its fields are read for the event. The event uses the
        // in-memory copy, so the order is harmless.
        scheduledJobsService.forEach(filter, (scheduler) -> {
            final String schedulerId = scheduler.get(scheduledJobsService.getIdProperty()).asText();
            LOGGER.info("cancelScheduleShutdown: delete scheduled job{}", schedulerId);
            scheduledJobsService.delete(schedulerId);
            // Only jobs flagged active raise a cancellation event; a missing flag reads as false.
            if (scheduler.path("active").asBoolean()) {
                final String upsId = scheduler.path("parameterData").path("upsId").asText();
                final String deviceId = scheduler.path("parameterData").path("deviceId").asText();
                final String deviceName = scheduler.path("parameterData").path("deviceName").asText();
                final String dateString = scheduler.path("schedule").path("startTime").asText();
                LOGGER.info("cancelScheduleShutdown: send audit event for cancelation for upsId={},deviceId={},deviceName={},date={} ", upsId,
                    deviceId, deviceName, dateString);
                eventService.raiseEvent(EventType.SHUTDOWN_CANCELLED, upsId, alarmProgrammaticName, deviceId, deviceName, dateString);
            }
        });

    }

    /**
     * Returns null for an absent field; a field holding JSON null yields the text "null".
     */
    private String getFieldValue(JsonNode node, String field) {
        JsonNode fieldNode = node.get(field);
        return fieldNode == null ? null : fieldNode.asText();
    }

    // #
    // # Returns the ISO start time for the shutdown job: now (UTC) plus the configured delayStartTime
    // # in seconds (default 60, at least 2)
    // #
    protected String getScheduledJobTimeParameterValue(JsonNode alarmConfiguration) {

        // A missing or non-numeric delayStartTime falls back to 60.
        int delay = getAlarmConfigurationParameterValue("delayStartTime", alarmConfiguration).asInt(60);

        DateTime date = new DateTime(DateTimeZone.UTC);
        // Worked example: delay 30 gives now+30s; delay 1, 0 or negative gives now+2s.
        if (delay >= 2) {
            date = date.plus(TimeUnit.SECONDS.toMillis(delay));
        }
        else {
            date = date.plus(TimeUnit.SECONDS.toMillis(2L));
        }

        DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
        return date.toString(formatter);
    }

    // #
    // # Returns a Shutdown Profile for the current device. Returns null if no profile is found
    // #
    protected JsonNode getShutdownProfile(DomainServiceFactory factory, String deviceId) {
        // The first related profile wins when a device is linked to several.
        ArrayNode shutdownProfiles = DatabaseUtility.getRelationshipsById(deviceId, "targetId", "shutdownprofiletodevices",
            "shutdownprofiles", factory);
        return shutdownProfiles.size() == 0 ? null : shutdownProfiles.get(0);
    }

    /**
     * Throws a NOT_FOUND MtpRuntimeException, carrying the id as a message argument, for an
     * unknown id or a device outside the regex categories. Callers never receive null.
     */
    protected JsonNode getDevice(DomainServiceFactory factory, String deviceId) {
        // # Make sure that the given id is a valid id for a device with the categories of server, ups or pdu
        DomainService devicesService = factory.get("devices");
        Filter filter = new Filter();
        filter.setQuery(CATEGORIES_REGEX_FILTER);
        JsonNode device = devicesService.getById(deviceId, filter);
        if (device == null) {
            throw new MtpRuntimeException(null, HttpStatus.NOT_FOUND, "taf-plugin-shutdown-mgr.device.not-found-or-incompatible",
                new Object[] { deviceId });
        }

        return device;
    }

    /**
     * Parameters are a list of key/value objects; the first entry whose key matches exactly is
     * used. An absent list or key yields MissingNode, so callers' asInt/asText defaults apply.
     */
    private JsonNode getAlarmConfigurationParameterValue(String parameterName, JsonNode alarmConfiguration) {
        Optional<JsonNode> param = StreamSupport.stream(
            Spliterators.spliteratorUnknownSize(alarmConfiguration.path("parameters").elements(), Spliterator.ORDERED | Spliterator.IMMUTABLE), false)
            .filter(p -> parameterName.equals(p.path("key").asText())).findFirst();

        return param.isPresent() ? param.get().path("value") : MissingNode.getInstance();
    }

    /**
     * Rebuilds the connection's shutdownAlarms keeping only entries whose alarmId differs from the
     * given one, ignoring case. Only alarmId is copied into each kept entry. Example: [A1, a2, A3]
     * with "A2" becomes [A1, A3].
     */
    private void processShutdownAlarms(DomainService connections, JsonNode con, String alarmId) {
        ObjectNode connection = (ObjectNode) con;
        final String connectionId = connection.get("_id").asText();

        ObjectNode alarmArray = JsonNodeFactory.instance.objectNode();
        ArrayNode alarms = alarmArray.putArray("shutdownAlarms");

        // withArray returns an empty array when the field is absent, so the Optional is always
        // present. An empty or missing list still leads to an empty patch below.
        Optional<ArrayNode> shutdownAlarms = Optional.ofNullable(connection.withArray("shutdownAlarms"));
        if (shutdownAlarms.isPresent() && shutdownAlarms.get().size() != 0) {
            ArrayNode oldAlarms = shutdownAlarms.get();

            if (oldAlarms.isArray()) {
                for (JsonNode oldAlarm : oldAlarms) {
                    String id = oldAlarm.get("alarmId").asText();
                    if (!id.equalsIgnoreCase(alarmId)) {
                        ObjectNode keptAlarm = JsonNodeFactory.instance.objectNode();
                        keptAlarm.put("alarmId", oldAlarm.get("alarmId").asText());
                        alarms.add(keptAlarm);
                    }
                }
            }
        }
        // The list is always written back, even when nothing was removed.
        connections.patchUpdate(connectionId, alarmArray);

        // When no alarms remain, a flag of "1" is reset to "0". The connection must carry
        // shutdownFlag here.
        if (alarmArray.withArray("shutdownAlarms").size() == 0) {
            ObjectNode patchConnection = JsonNodeFactory.instance.objectNode();
            String shutdownFlag = connection.get("shutdownFlag").asText();
            if (shutdownFlag.equals("1")) {
                patchConnection.put("shutdownFlag", "0");
                connections.patchUpdate(connectionId, patchConnection);
            }
        }
    }

}
