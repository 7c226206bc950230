/*
 * Runs a scheduled shutdown of one device after a UPS alarm. It first records the alarm id on the
 * UPS-to-device connection. Only when every connection that targets the device carries
 * shutdownFlag "1" does it build a protocol execute job from the device's first agent
 * identification, its protocol configuration and the first linked shutdown profile. That job runs
 * synchronously under the "shutdownrequests" distributed lock, and on success the alarm lists are
 * emptied and the flags reset. A success or failure event is raised afterwards, bad device data
 * raises an event and throws, and the scheduled job record is deleted in every outcome.
 */
package com.valtarex.taf.plugin.shutdownmgr.commands;

import com.valtarex.mtp.commons.api.db.DatabaseUtility;
import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.shutdownmgr.constants.EventType;
import com.valtarex.taf.plugin.shutdownmgr.service.CommonCommandServices;
import com.valtarex.taf.plugin.shutdownmgr.service.ShutdownEventService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

public class ExecuteShutdownCommand implements OnExecuteCommand
{
    /**
     * MessageFormat treats the quoted '{' and '}' as literal braces, so formatting with "sourceId"
     * and an id abc yields the query {"sourceId":"abc"}.
     */
    private static final String MAP_FILTER = "'{'\"{0}\":\"{1}\"'}'";
    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Autowired
    private JobService jobService;

    @Autowired
    private DistributedLockService distributedLockService;

    @Autowired
    private ShutdownEventService eventService;

    @Override
    public ObjectNode onExecuteCommand(JsonNode job)
    {
        // Read before the try so the finally block can delete the scheduled job even when
        // processing fails; a missing field gives "", which deleteScheduledJob skips.
        String scheduledJobId = job.path("scheduledJobId").asText();
        try
        {
            ObjectNode jobData = (ObjectNode) job.get("parameterData");
            DomainService deviceService = domainServiceFactory.get("devices");
            DomainService connections = domainServiceFactory.get("connections");

            String deviceId = jobData.get("deviceId").asText();
            String alarmId = jobData.get("alarmId").asText();
            JsonNode device = deviceService.getById(deviceId, null);
            String upsId = jobData.get("upsId").asText();
            // get returns null when the server section has no associatedScriptId, so the Optional
            // is empty; a present but empty id also counts as no script.
            Optional<JsonNode> scriptId = Optional.ofNullable(device.path("specificProperties").path("server").get("associatedScriptId"));
            boolean isScriptRun = false;
            if (scriptId.isPresent() && !scriptId.get().asText().isEmpty())
            {
                isScriptRun = true;
            }

            String alarmProgrammaticName = jobData.get("alarmProgrammaticName").asText();
            // Both lookups raise a SHUTDOWN_HAS_BAD_DATA event and throw when the device lacks the
            // data, so the method stops before any connection is touched.
            JsonNode agentIdentification = getAgentIdentification(device, upsId, alarmProgrammaticName);
            JsonNode protocolConfiguration = getProtocolConfiguration(device, upsId, alarmProgrammaticName);
            ArrayNode shutdownProfiles =
                    DatabaseUtility.getRelationshipsByObject(device, "targetId", "shutdownprofiletodevices", "shutdownprofiles", domainServiceFactory);


            // Only the first linked shutdown profile is consulted; when there is none, null is
            // passed in its place.
            JsonNode shutdownProfileAlarmConfiguration = CommonCommandServices.getShutdownProfileAlarmConfiguration(alarmProgrammaticName,
                    shutdownProfiles.size() == 0?null:shutdownProfiles.get(0));

            Filter filterConnections = new Filter();
            Criteria query = new Criteria();
            query.andOperator(Criteria.where("sourceId").is(upsId), Criteria.where("targetId").is(deviceId));
            filterConnections.setQuery( query.getCriteriaObject().toString());
            // Each connection with sourceId upsId and targetId deviceId gets the current alarm id
            // added and its flag raised.
            connections.forEach(filterConnections, con -> processShutdownAlarms(connections, con, alarmId));

            Filter filterServer = new Filter();
            Criteria criteriaServer = Criteria.where("targetId").is(deviceId);
            filterServer.setQuery(criteriaServer.getCriteriaObject().toString());
            // Collects the distinct shutdownFlag values over every connection that targets the
            // device, whichever UPS it comes from.
            ArrayNode shutdownFlagsStatus = connections.distinct(filterServer, "shutdownFlag");

            boolean isJobSuccessful = false;
            // Shutdown goes ahead only when "1" is the sole distinct flag value, meaning every
            // connection to the device has been flagged. With flags "1" and "0" the distinct list
            // has two entries and nothing is executed. Quotes are stripped before the comparison.
            if (shutdownFlagsStatus.size() == 1 && shutdownFlagsStatus.get(0).asText().replace("\"", "").equals("1"))
            {
                JsonNode jobRequest = createJob(shutdownProfileAlarmConfiguration, agentIdentification, protocolConfiguration, isScriptRun);
                try
                {
                    // The lock serialises execution and alarm clearing across concurrent shutdown
                    // runs; unlock sits in finally so the lock is released even when processJob
                    // throws.
                    distributedLockService.lock("shutdownrequests");
                    isJobSuccessful = processJob(device, jobRequest, upsId, alarmProgrammaticName);
                    if(isJobSuccessful)
                    {
                        // After a successful shutdown, every connection to the device, not only
                        // this UPS's, has its alarm list emptied and its flag reset.
                        connections.forEach(filterServer, con -> clearShutdownAlarms(connections, con));
                    }
                }
                finally
                {
                    distributedLockService.unlock("shutdownrequests");
                }
            }
            // Runs whether or not the flags allowed execution, so a run that is still waiting on
            // other connections also reports SHUTDOWN_FAILED.
            publishJobExecutionEvent(upsId,  device,alarmProgrammaticName,isJobSuccessful);
            return jobData;
        }
        finally
        {
            // Deletes the scheduled job record in every outcome, including thrown exceptions.
            deleteScheduledJob(scheduledJobId);
        }
    }


    /**
     * Finds the asset-to-protocol relationship whose sourceId is the device id, fetching a page of
     * at most two and using the first. It then loads the referenced protocol configuration and
     * returns it without private fields.
     */
    private JsonNode getProtocolConfiguration(JsonNode asset, String upsId, String alarmProgrammaticName)
    {
        String assetId = asset.get("_id").asText();
        Filter filter = new Filter();
        filter.setQuery(MessageFormat
                .format(MAP_FILTER, "sourceId", assetId));

        DomainService assetProtocolRelationships = domainServiceFactory.get("assetprotocolrelationships");
        Page<JsonNode> page = assetProtocolRelationships.getPage(new PageRequest(0, 2),
                filter);

        // handleFailure always throws, so the iterator below is reached only when the page holds
        // at least one relationship.
        if (!page.hasContent())
        {
            //Raise an event
            String errorCode = "taf-plugin-shutdown-mgr.device.missing-protocol-configuration";
            MtpRuntimeException e = new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, errorCode, new Object[]{assetId});
            handleFailure(asset,upsId, EventType.SHUTDOWN_HAS_BAD_DATA,alarmProgrammaticName, e);
        }

        String protocolConfigurationId = page.iterator().next().get("targetId").asText();
        DomainService protocolConfigurations  = domainServiceFactory.get("protocolconfigurations");
        return JsonUtil.copyWithoutPrivateFields((ObjectNode) protocolConfigurations.getById(protocolConfigurationId, null));
    }

    /**
     * Builds {commandProgrammaticName, parameterData:{agent:{identification,
     * protocolConfiguration}, data:{command:"shutdown", parameters:[...]}}}. with(...) creates
     * each nested object on first use and returns the existing one afterwards. A
     * protocolProgrammaticName of snmp gives the command taf-plugin-snmp.execute.
     */
    private JsonNode createJob(JsonNode shutdownProfileAlarmConfiguration, JsonNode agentIdentification, JsonNode protocolConfiguration, boolean isScriptRun)
    {
        String protocolProgrammaticName = protocolConfiguration.get("protocolProgrammaticName").asText();
        ObjectNode job = JsonNodeFactory.instance.objectNode();
        job.set("commandProgrammaticName", new TextNode(MessageFormat.format("taf-plugin-{0}.execute", protocolProgrammaticName)));
        job.with("parameterData").with("agent")
                .set("identification", agentIdentification);
        job.with("parameterData").with("agent")
                .set("protocolConfiguration", protocolConfiguration);
        job.with("parameterData").with("data")
                .set("command", new TextNode("shutdown"));

        ArrayNode parameters = JsonNodeFactory.instance.arrayNode();
        ObjectNode forceShutdown = JsonNodeFactory.instance.objectNode();
        forceShutdown.set("key", new TextNode("forceShutdown"));
        // When the alarm configuration has no forceShutdown parameter, the MissingNode from
        // getParameterValue turns into the default "false".
        forceShutdown.set("value", new TextNode(getParameterValue("forceShutdown",shutdownProfileAlarmConfiguration).asText("false")));

        // The script flag travels inside the forceShutdown entry as the string "true" or "false".
        if(isScriptRun)
        {
            forceShutdown.set("isScriptRun", new TextNode("true"));
        }
        else{
            forceShutdown.set("isScriptRun", new TextNode("false"));
        }

        parameters.add(forceShutdown);
        job.with("parameterData").with("data")
                .set("parameters", parameters);
        return job;
    }


    /**
     * Returns the device's first agent identification; an absent or empty agentIdentifications
     * array has size 0, which raises SHUTDOWN_HAS_BAD_DATA and throws.
     */
    private JsonNode getAgentIdentification(JsonNode asset, String upsId, String alarmProgrammaticName)
    {
        JsonNode identifications = asset.path("agentIdentifications");
        if(identifications.size() == 0)
        {
            String errorCode = "taf-plugin-shutdown-mgr.device.missing-agent-identification";
            MtpRuntimeException e = new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, errorCode, new Object[]{asset.get("_id").asText()});
            handleFailure(asset,upsId, EventType.SHUTDOWN_HAS_BAD_DATA,alarmProgrammaticName, e);
        }
        return identifications.get(0);

    }


    /**
     * Runs the job and waits for its result. It returns true only when the first returnedData
     * found anywhere in the result holds that status, and an MtpRuntimeException raises
     * SHUTDOWN_HAS_BAD_DATA and is rethrown through handleFailure.
     */
    private boolean processJob(JsonNode device, JsonNode job, String upsId, String alarmProgrammaticName)
    {
        try
        {
            JsonNode jobResult = jobService.executeJobSynchronously(job);
            Optional<JsonNode> returnedData = Optional.ofNullable(jobResult.findValue("returnedData"));
            //successful only when returnedData.data.status is "Success"
            return returnedData.isPresent() && "Success".equals(returnedData.get().path("data").path("status").asText());
        }
        catch (MtpRuntimeException e)
        {
            handleFailure(device, upsId, EventType.SHUTDOWN_HAS_BAD_DATA, alarmProgrammaticName, e);
        }
        return false;
    }


    /**
     * Formats the current instant in UTC as ISO 8601 with milliseconds; it serves as the timestamp
     * of every raised event.
     */
    private String generateCurrentTimeInUTC()
    {
        DateTime date = new DateTime(DateTimeZone.UTC);
        DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
        return date.toString(formatter);
    }

    /**
     * The alarm type name is passed as the event's trigger; device id and name fall back to ""
     * when missing.
     */
    private void publishJobExecutionEvent(String upsId,JsonNode device , String trigger, boolean isSuccessful)
    {
        if(isSuccessful)
        {
            eventService.raiseEvent(EventType.SHUTDOWN_SUCCESSFUL,upsId, trigger, device.path("_id").asText(), device.path("name").asText(),generateCurrentTimeInUTC());
        }
        else
        {
            eventService.raiseEvent(EventType.SHUTDOWN_FAILED,upsId, trigger, device.path("_id").asText(), device.path("name").asText(),generateCurrentTimeInUTC());
        }
    }

    /**
     * Raises the given event for the device and then rethrows e, so callers never continue past a
     * call to it.
     */
    private void handleFailure(JsonNode device, String upsId, EventType eventType, String alarmProgrammaticName, RuntimeException e)
    {
        eventService.raiseEvent(eventType,upsId, alarmProgrammaticName, device.path("_id").asText(), device.path("name").asText(),generateCurrentTimeInUTC());
        throw e;
    }

    private void deleteScheduledJob(String scheduledJobId)
    {
        if(!StringUtils.isBlank(scheduledJobId))
        {
            DomainService scheduledJobsService = domainServiceFactory.get("scheduledjobs");
            scheduledJobsService.delete(scheduledJobId);
        }
    }

    /**
     * Scans the configuration's parameters array in order and returns the value of the first entry
     * whose key equals parameterName, or a MissingNode when none matches or the array is absent.
     */
    private JsonNode getParameterValue(String parameterName, JsonNode alarmConfiguration) {
        Optional<JsonNode> param =
                StreamSupport.stream(Spliterators.spliteratorUnknownSize(
                        alarmConfiguration.path("parameters").elements(),
                        Spliterator.ORDERED | Spliterator.IMMUTABLE), false)
                        .filter(p -> parameterName.equals(p.path("key").asText()))
                        .findFirst();
        return param.isPresent() ? param.get().path("value") : MissingNode.getInstance();
    }

    /**
     * Rewrites the connection's shutdownAlarms as a list of {alarmId} objects. Each existing id is
     * copied, dropping any other fields, and the current id is appended only if no existing id
     * matches it ignoring case. With existing [A, B], alarm b leaves [A, B] and alarm C gives [A,
     * B, C].
     */
    private void processShutdownAlarms(DomainService connections, JsonNode con, String alarmId)
    {
        ObjectNode connection = (ObjectNode) con;

        String connectionId = connection.get("_id").asText();
        ObjectNode alarmArray = JsonNodeFactory.instance.objectNode();
        ObjectNode alarm = JsonNodeFactory.instance.objectNode();
        ArrayNode alarms = alarmArray.putArray("shutdownAlarms");
        alarm.put("alarmId", alarmId);
        Optional<ArrayNode> shutdownAlarms = Optional.ofNullable(connection.withArray("shutdownAlarms"));

        if (shutdownAlarms.isPresent() && shutdownAlarms.get().size() != 0)
        {
            boolean isNewAlarm = true;
            ArrayNode oldAlarms = shutdownAlarms.get();

            if (oldAlarms.isArray())
            {

                for (final JsonNode oldAlarm : oldAlarms)
                {
                    String id = oldAlarm.get("alarmId").asText();

                    if (id.equalsIgnoreCase(alarmId))
                    {
                        isNewAlarm = false;
                    }
                    ObjectNode keptAlarm = JsonNodeFactory.instance.objectNode();
                    keptAlarm.put("alarmId", oldAlarm.get("alarmId").asText());
                    alarms.add(keptAlarm);
                }
            }
            if (isNewAlarm)
            {
                alarms.add(alarm);
            }
        }
        else
        {
            alarms.add(alarm);
        }

        // The whole rebuilt list is sent in a single patch as the connection's shutdownAlarms.
        connections.patchUpdate(connectionId, alarmArray);

        if(alarmArray.withArray("shutdownAlarms").size() != 0)
        {
            ObjectNode patchConnection = JsonNodeFactory.instance.objectNode();
            // The flag is read from the connection as it was fetched, before the patch above, and
            // is raised only from "0" to "1"; any other value is left alone.
            String shutdownFlag = connection.get("shutdownFlag").asText();
            if (shutdownFlag.equals("0"))
            {
                patchConnection.put("shutdownFlag", "1");
                connections.patchUpdate(connectionId, patchConnection);
            }
        }
    }


    /**
     * Empties the connection's shutdownAlarms and, when its flag is "1", sets it back to "0", so
     * the next alarm round starts again from no recorded alarms.
     */
    private void clearShutdownAlarms(DomainService connections,JsonNode connection)
    {
        String connectionId = connection.get("_id").asText();
        ObjectNode alarmArray = JsonNodeFactory.instance.objectNode();
        ObjectNode patchConnection = JsonNodeFactory.instance.objectNode();
        alarmArray.putArray("shutdownAlarms");
        connections.patchUpdate(connectionId, alarmArray);
        String shutdownFlag = connection.get("shutdownFlag").asText();
        if(shutdownFlag.equals("1"))
        {
            patchConnection.put("shutdownFlag", "0");
            connections.patchUpdate(connectionId,patchConnection);
        }
    }
}
