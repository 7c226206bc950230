/*
 * Creates a default shutdown profile on first plugin initialization and links it to server
 * devices. The profile is looked up by its localized name. Only when that search returns an empty
 * list is a new profile built with a per-alarm delay configuration and stored. Each device in the
 * SERVER category that has no profile link yet then gets a link to the new profile. If the profile
 * already exists, nothing is created and no servers are linked; errors are logged at error level
 * and null is returned.
 */
package com.valtarex.taf.plugin.shutdownmgr.handler;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.i18n.TafI18n;
import com.valtarex.taf.plugin.shutdownmgr.constants.ShutdownManagerConstants;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.mongodb.core.query.Criteria;

public class ShutdownProfileInitializer implements OnPluginInitialization {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownProfileInitializer.class);
    @Autowired
    private DomainServiceFactory factory;

    @Autowired
    private TafI18n i18n;

    @Override
    public ObjectNode onPluginInitialization(final JsonNode dataIn) {
        final DomainService profiles = this.factory.get("shutdownprofiles");
        try {
            LOGGER.debug("inside ShutdownProfileInitializer");

            Filter filter = new Filter();
            // The lookup and the stored name below come from the same i18n key and fallback text,
            // so both must resolve to the same string for a later run to find this profile rather
            // than create another.
            final Criteria criteria = Criteria.where("name").is(i18n.getString("taf-plugin-shutdown-mgr.ShutdownProfile.defaultshutdownprofile.name", null, "Default Shutdown Profile"));
            filter.setQuery(criteria.getCriteriaObject().toString());
            LOGGER.debug("filter query is :" + filter.getQuery());
            Page<JsonNode> profilePage = profiles.getPage(null, filter);

            ObjectNode defaultShutdownProfile = null;
            // A null content list skips creation the same way a found profile does.
            if (profilePage.getContent() != null && profilePage.getContent().size() == 0) {

                defaultShutdownProfile = JsonUtil.createObjectNode();
                defaultShutdownProfile.put("name", i18n.getString("taf-plugin-shutdown-mgr.ShutdownProfile.defaultshutdownprofile.name", null, "Default Shutdown Profile"));
                defaultShutdownProfile.put("description",
                        i18n.getString("taf-plugin-shutdown-mgr.ShutdownProfile.defaultshutdownprofile.description", null, "Default Shutdown Configuration for servers"));

                final ArrayNode alarms = getDefaultAlarmsConfiguration();

                defaultShutdownProfile.set("alarmsConfiguration", alarms);

                JsonNode defaultShutdownProfileResult = profiles.create(defaultShutdownProfile);

                // The _id is read from the record returned by create, so each link's sourceId
                // carries the stored id.
                String profileId = defaultShutdownProfileResult.get("_id").asText();
                LOGGER.debug("created profile with id  :" + profileId);

                DomainService devices = factory.get("devices");

                filter = new Filter();
                // A literal query string, not a Criteria, selects the devices whose categories
                // match SERVER.
                filter.setQuery("{'categories':'SERVER'}");
                LOGGER.debug("device query is :" + filter.getQuery());
                Page<JsonNode> serversPage = devices.getPage(null, filter);
                if (serversPage.getContent() != null && serversPage.getContent().size() > 0) {
                    LOGGER.debug("found servers :" + serversPage.getContent().size());
                    DomainService relationshipService = this.factory.get("shutdownprofiletodevices");

                    for (JsonNode server : serversPage.getContent()) {
                        filter = new Filter();
                        // Links are looked up by targetId alone, so a server already tied to any
                        // profile, not only this one, is skipped.
                        final Criteria targetCriteria = Criteria.where("targetId").is(server.path("_id").asText());
                        filter.setQuery(targetCriteria.getCriteriaObject().toString());
                        Page<JsonNode> targetPage = relationshipService.getPage(null, filter);

                        // link the server only if it has no shutdown profile yet
                        if (targetPage.getContent() != null && targetPage.getContent().size() == 0) {
                            LOGGER.debug("create relationship for server :" + server.path("_id").asText());
                            ObjectNode relationship = JsonUtil.createObjectNode();
                            relationship.put("sourceId", profileId);
                            relationship.put("targetId", server.path("_id").asText());
                            relationshipService.create(relationship);
                        }
                    }
                }

            }

        } catch (final Exception e) {
            LOGGER.error("Error Creating default shutdown profile", e);
        }
        return null;
    }

    /**
     * Builds one entry per name in DEFAULT_ALARMS, in array order, each with a single
     * delayStartTime parameter set to DEFAULT_ALARM_DELAY; for names A and B the result is
     * [{alarmProgrammaticName:A, parameters:[{key:delayStartTime, value:DEFAULT_ALARM_DELAY}]}]
     * followed by the same shape for B.
     */
    private ArrayNode getDefaultAlarmsConfiguration() {
        final ArrayNode alarms = JsonUtil.createArrayNode();
        Arrays.asList(ShutdownManagerConstants.DEFAULT_ALARMS).forEach(alarmName -> {
            final ObjectNode alarm = JsonUtil.createObjectNode();
            alarm.put("alarmProgrammaticName", alarmName);

            ArrayNode params = JsonUtil.createArrayNode();

            ObjectNode delay = JsonUtil.createObjectNode();
            delay.put("key", "delayStartTime");
            delay.put("value", ShutdownManagerConstants.DEFAULT_ALARM_DELAY);
            params.add(delay);

            alarm.set("parameters", params);
            alarms.add(alarm);
        });

        return alarms;
    }

}
