/*
 * Makes sure a built-in shutdown action and a built-in action set holding it exist when the plugin
 * initializes. The action is found by its fixed name or created, and it is flagged with a cancel
 * hook if it lacks one. The set is then created around the action's id only if no set with its
 * fixed name is found. Every write is preceded by a lookup by name, so repeated runs reuse
 * existing records instead of adding copies, and any exception is logged at debug level and
 * swallowed.
 */
package com.valtarex.taf.plugin.shutdownmgr.handler;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.mongodb.core.query.Criteria;

public class ShutdownActionSetInitializer implements OnPluginInitialization {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownActionSetInitializer.class);

    @Autowired
    private DomainServiceFactory factory;

    @Override
    public JsonNode onPluginInitialization(final JsonNode dataIn) {
        // These services are fetched before the try, so a failure here is not caught by the
        // handler below.
        final DomainService actions = this.factory.get("actions");
        final DomainService actionsets = this.factory.get("actionsets");
        final DomainService commandactions = this.factory.get("commandactions");
        try {
            LOGGER.debug("inside ShutdownActionSetInitializer");
            final ObjectNode defaultShutdownAction = getDefaultShutDownAction(actions, commandactions);

            String defaultShutdownActionId = defaultShutdownAction.path("_id").asText();
            LOGGER.debug("default shutdown action found :" + defaultShutdownActionId);

            // asBoolean yields false both for a stored false and for a missing field, so either
            // case sends a patch carrying just this one flag.
            if (!defaultShutdownAction.path("hasCancelHook").asBoolean()) {
                final ObjectNode patchActions = JsonNodeFactory.instance.objectNode();
                patchActions.put("hasCancelHook", true);
                actions.patchUpdate(defaultShutdownActionId, patchActions);
            }

            // The lookup uses the same fixed name that createDefaultActionSet writes, which keeps
            // later runs from creating a second set.
            final Page<JsonNode> actionsetsPage = findActionSet(actionsets,
                    "taf-plugin-shutdown-mgr.actionType.defaultshutdownset.name");
            if (actionsetsPage.getContent() == null || actionsetsPage.getContent().isEmpty()) {
                createDefaultActionSet(actionsets, defaultShutdownActionId);
            }

        } catch (final Exception e) {
            LOGGER.debug("Error Creating default shutdown action set", e);
        }
        // Null is returned on success and on a caught failure alike.
        return null;

    }

    /**
     * The name-equality Criteria is turned into query text through its criteria document, and the
     * whole page is returned for the caller to inspect its content list.
     */
    private Page<JsonNode> findActionSet(final DomainService actionsets, final String actionSetName) {
        final Filter filter = new Filter();
        final Criteria criteria = Criteria.where("name").is(actionSetName);
        filter.setQuery(criteria.getCriteriaObject().toString());
        LOGGER.debug("filter query is :" + filter.getQuery());

        final Page<JsonNode> actionsetsPage = actionsets.getPage(null, filter);

        LOGGER.debug("actionsets results are :" + actionsetsPage.getContent());
        return actionsetsPage;
    }

    /**
     * Ids are appended to the actions array in argument order, so the single id "a1" yields
     * actions ["a1"]; the set is built-in, runs its actions in sequence and carries on after a
     * failed one.
     */
    private void createDefaultActionSet(final DomainService actionsets, final String... actionsIds) {
        final ObjectNode defaultShutdownActionSet = JsonUtil.createObjectNode();
        final ArrayNode actionsArrayNode = JsonUtil.createArrayNode();
        Arrays.asList(actionsIds).forEach(actionsArrayNode::add);
        defaultShutdownActionSet.put("name",
                "taf-plugin-shutdown-mgr.actionType.defaultshutdownset.name");
        defaultShutdownActionSet.put("executeSequentially", true);
        defaultShutdownActionSet.put("builtIn", true);
        defaultShutdownActionSet.put("continueAfterFailure", true);
        defaultShutdownActionSet.set("actions", actionsArrayNode);

        LOGGER.debug("creating action set");
        actionsets.create(defaultShutdownActionSet);

        LOGGER.debug("created action set");
    }

    /**
     * Returns the first action carrying the shutdown name key, or creates one through the
     * commandactions service when the actions lookup comes back empty.
     */
    private ObjectNode getDefaultShutDownAction(final DomainService actions, final DomainService commandactions) {
        final Filter filter = new Filter();
        final Criteria criteria = Criteria.where("name")
                .is("taf-plugin-shutdown-mgr.actionType.shutdown.name");
        filter.setQuery(criteria.getCriteriaObject().toString());
        LOGGER.debug("filter query is :" + filter.getQuery());

        final Page<JsonNode> defaultShutdownActionsPage = actions.getPage(null, filter);

        ObjectNode defaultShutdownAction;

        if (defaultShutdownActionsPage.getContent().isEmpty()) {
            defaultShutdownAction = JsonUtil.createObjectNode();
            defaultShutdownAction.put("name", "taf-plugin-shutdown-mgr.actionType.shutdown.name");
            defaultShutdownAction.put("builtIn", true);
            defaultShutdownAction.put("classification", "taf-plugin-shutdown-mgr.actionType.shutdown");
            defaultShutdownAction.put("commandProgrammaticName", "taf-plugin-shutdown-mgr.shutdownAlarm");
            defaultShutdownAction.put("delay", 0);
            defaultShutdownAction.put("hasCancelHook", true);
            final ObjectNode alarmId = JsonUtil.createObjectNode();
            // The "${alarm._id}" text is stored in the template as written; nothing here
            // substitutes it.
            alarmId.put("alarmId", "${alarm._id}");
            defaultShutdownAction.set("template", alarmId);
            // The record returned by create replaces the local node, so the caller reads the
            // stored _id from it; the cast needs the service to return an object node.
            defaultShutdownAction = (ObjectNode) commandactions.create(defaultShutdownAction);
        } else {
            // When several actions share the name, only the first in page order is used.
            defaultShutdownAction = (ObjectNode) defaultShutdownActionsPage.getContent().get(0);
        }
        return defaultShutdownAction;
    }

}
