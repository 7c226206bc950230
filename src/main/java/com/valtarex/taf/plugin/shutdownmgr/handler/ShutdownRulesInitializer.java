/*
 * Makes sure a built-in, enabled alarm action rule exists that points at the default shutdown
 * action set and fires when any of the default alarms is active on any resource. The rule is found
 * by its fixed name. If that search returns an empty list, the action set's id is looked up by
 * name and a new rule is created; otherwise the first matching rule is reused. The rule's id then
 * selects an alarm rule whose name equals that id, and that alarm rule's name and comment are
 * overwritten; errors are logged at debug level and null is returned.
 */
package com.valtarex.taf.plugin.shutdownmgr.handler;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.shutdownmgr.constants.ShutdownManagerConstants;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.mongodb.core.query.Criteria;

public class ShutdownRulesInitializer implements OnPluginInitialization {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownRulesInitializer.class);

    @Autowired
    private DomainServiceFactory factory;

    @Override
    public JsonNode onPluginInitialization(final JsonNode dataIn) {
        try {
            // The services are fetched inside the try, so a failure getting them is logged rather
            // than thrown.
            final DomainService actionRules = this.factory.get("alarmactionrules");
            final DomainService alarmRules = this.factory.get("alarmrules");

            LOGGER.debug("inside ShutdownRulesInitializer");

            final Page<JsonNode> actionRulesPage = findAlarmActionRuleByName(actionRules,
                    "taf-plugin-shutdown-mgr.AlarmActionRule.defaultshutdownrule.name");

            ObjectNode defaultActionRule = null;
            final DomainService actionsets = this.factory.get("actionsets");

            if (actionRulesPage.getContent() != null && actionRulesPage.getContent().isEmpty()) {
                // The name matches the set ShutdownActionSetInitializer creates; when no set by
                // that name is found, getActionSetId's empty default becomes the rule's actionId.
                final String actionsetId = getActionSetId(actionsets,
                        "taf-plugin-shutdown-mgr.actionType.defaultshutdownset.name");

                defaultActionRule = createDefaultShutdownRule(actionRules, actionsetId,
                        "taf-plugin-shutdown-mgr.AlarmActionRule.defaultshutdownrule.name",
                        ShutdownManagerConstants.DEFAULT_ALARMS);
            } else {
                // With more than one rule of that name, the first in page order is used.
                defaultActionRule = (ObjectNode) actionRulesPage.getContent().get(0);

            }

            final String defaultShutdownActionRuleId = defaultActionRule.path("_id").asText();

            // This runs on every initialization, whether the rule was just created or already
            // existed, so the alarm rule's name and comment are reset each time.
            updateAlarmRuleNameComment(alarmRules, defaultShutdownActionRuleId, "Default Shutdown rule",
                    "Default Shutdown rule");

            LOGGER.debug("Default shut down alarm action rule created");
        } catch (final Exception e) {
            LOGGER.debug("Error Creating default shutdown rule", e);
        }
        return null;
    }

    private Page<JsonNode> findAlarmActionRuleByName(final DomainService actionRules, final String actionRuleName) {
        final Filter filter = new Filter();
        final Criteria criteria = Criteria.where("name").is(actionRuleName);
        filter.setQuery(criteria.getCriteriaObject().toString());
        LOGGER.debug("filter query is :" + filter.getQuery());

        return actionRules.getPage(null, filter);
    }

    // Looks up the alarm rule named after the given action rule id and sets its name and comment.
    private void updateAlarmRuleNameComment(final DomainService alarmRules,
            final String defaultShutdownActionRuleId, final String ruleName, final String ruleComment) {
        final Filter alarmFilter = new Filter();
        // Alarm rules are matched by a name equal to the action rule's _id, not by the rule's own
        // name, and only the first match is changed.
        final Criteria alarmCriteria = Criteria.where("name").is(defaultShutdownActionRuleId);
        alarmFilter.setQuery(alarmCriteria.getCriteriaObject().toString());
        LOGGER.debug("filter query is :" + alarmFilter.getQuery());

        final Page<JsonNode> alarmRulesPage = alarmRules.getPage(null, alarmFilter);

        LOGGER.debug("alarm rules results are :" + alarmRulesPage.getContent());
        if (alarmRulesPage.getContent() != null && !alarmRulesPage.getContent().isEmpty()) {
            final ObjectNode defaultShutdownAlarmRule = (ObjectNode) alarmRulesPage.getContent().get(0);
            final String defaultShutdownAlarmRuleId = defaultShutdownAlarmRule.path("_id").asText();

            defaultShutdownAlarmRule.put("name", ruleName);
            defaultShutdownAlarmRule.put("comment", ruleComment);
            // The whole fetched document, with name and comment replaced, is sent as the patch
            // rather than just the two changed fields.
            alarmRules.patchUpdate(defaultShutdownAlarmRuleId, defaultShutdownAlarmRule);
        }
    }

    /**
     * Returns the _id of the first set with the given name, or the initial empty value when the
     * content list is null or empty.
     */
    private String getActionSetId(final DomainService actionsets, final String actionsetName) {
        String actionSetId = "";
        final Filter filter = new Filter();
        final Criteria criteria = Criteria.where("name").is(actionsetName);
        filter.setQuery(criteria.getCriteriaObject().toString());
        LOGGER.debug("filter query is :" + filter.getQuery());

        final Page<JsonNode> actionsetsPage = actionsets.getPage(null, filter);

        LOGGER.debug("actionsets results are :" + actionsetsPage.getContent());
        if (actionsetsPage.getContent() != null && !actionsetsPage.getContent().isEmpty()) {
            actionSetId = actionsetsPage.getContent().get(0).path("_id").asText();
        }
        return actionSetId;
    }

    private ObjectNode createDefaultShutdownRule(final DomainService actionRules, final String actionsetId,
            final String actionRuleName, final String... alarmNames) {
        final ObjectNode defaultShutdownActionRule = JsonUtil.createObjectNode();

        defaultShutdownActionRule.put("name", actionRuleName);
        defaultShutdownActionRule.put("builtIn", true);
        defaultShutdownActionRule.put("actionId", actionsetId);

        final ObjectNode alarmProgNames = JsonUtil.createObjectNode();

        // With no alarm names the condition matches any alarm type; with names X and Y it becomes
        // {"any":false,"specific":["X","Y"]}.
        if (alarmNames.length == 0) {
            alarmProgNames.put("any", true);
        } else {
            alarmProgNames.put("any", false);
            // The method reference's receiver is evaluated once, so putArray creates a single
            // specific array and each name is appended to it in order.
            Arrays.asList(alarmNames).forEach(alarmProgNames.putArray("specific")::add);
        }

        // The rule matches only alarms in the Active state, and on any resource.
        final ObjectNode condition = JsonUtil.createObjectNode();
        condition.put("alarmState", "Active");
        condition.set("alarmTypeProgrammaticName", alarmProgNames);
        final ObjectNode resourceId = JsonUtil.createObjectNode();
        resourceId.put("any", true);
        condition.set("resourceId", resourceId);
        defaultShutdownActionRule.set("condition", condition);

        defaultShutdownActionRule.put("enabled", true);

        return (ObjectNode) actionRules.create(defaultShutdownActionRule);
    }

}
