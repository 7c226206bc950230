/*
 * Checks what the OnPluginInitialization beans store when the plug-in starts. They store one
 * shutdown action with a cancel hook, a default action set holding it, and a default alarm action
 * rule on that set whose alarm rule gets a fixed name and comment. They also store a default
 * profile for three alarm types and link it to each server that has no profile. An action or
 * action rule that already exists under the expected name is updated instead of duplicated, so a
 * second start adds nothing.
 */
package com.valtarex.taf.plugin.shutdownmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What the initializers seed when the plug-in starts.
 */
class StartTest extends PluginTestSupport
{
  @Test
  void createsTheDefaultShutdownActionAndActionSet()
  {
    initialize();

    List<JsonNode> actions = all("actions");
    assertEquals(1, actions.size());
    JsonNode action = actions.get(0);
    assertEquals("taf-plugin-shutdown-mgr.actionType.shutdown.name", action.path("name").asText());
    assertEquals("taf-plugin-shutdown-mgr.shutdownAlarm", action.path("commandProgrammaticName").asText());
    // The placeholder text is stored as given and is not filled in at start.
    assertEquals("${alarm._id}", action.path("template").path("alarmId").asText());
    // asBoolean gives false for a missing field, so this fails when the hook is absent.
    assertTrue(action.path("hasCancelHook").asBoolean());
    List<JsonNode> actionSets = all("actionsets");
    assertEquals(1, actionSets.size());
    assertEquals("taf-plugin-shutdown-mgr.actionType.defaultshutdownset.name", actionSets.get(0).path("name").asText());
    // The action set refers to the action by its generated _id.
    assertEquals(json("['" + action.path("_id").asText() + "']"), actionSets.get(0).path("actions"));
  }

  @Test
  void setsTheCancelHookOnAnExistingActionThatLacksIt()
  {
    // The action is seeded by name without hasCancelHook. The start must patch the flag onto it
    // instead of creating a second action.
    seed("{actions: [{_id: 'action1', name: 'taf-plugin-shutdown-mgr.actionType.shutdown.name'}]}");

    initialize();

    assertEquals(1, all("actions").size());
    assertTrue(get("actions", "action1").path("hasCancelHook").asBoolean());
    // The new default action set points at the existing action1.
    assertEquals("action1", all("actionsets").get(0).path("actions").path(0).asText());
  }

  @Test
  void createsTheDefaultAlarmActionRuleOnTheDefaultActionSet()
  {
    initialize();

    List<JsonNode> rules = all("alarmactionrules");
    assertEquals(1, rules.size());
    JsonNode rule = rules.get(0);
    assertEquals("taf-plugin-shutdown-mgr.AlarmActionRule.defaultshutdownrule.name", rule.path("name").asText());
    // actionId holds the action set's id, not the action's.
    assertEquals(all("actionsets").get(0).path("_id").asText(), rule.path("actionId").asText());
    // The rule matches only Active alarms of the three listed types, on any resource.
    assertEquals(json("{alarmState: 'Active', alarmTypeProgrammaticName: {any: false,"
        + " specific: ['alm_bat_low', 'alm_bat_discharging', 'l_alm_sys_loadOnBat']}, resourceId: {any: true}}"),
        rule.path("condition"));
    List<JsonNode> alarmRules = all("alarmrules");
    // Creating the action rule through DomainService also stores an alarm rule named after the
    // rule's id. The start must leave exactly one alarm rule and rename it.
    assertEquals(1, alarmRules.size());
    assertEquals("Default Shutdown rule", alarmRules.get(0).path("name").asText());
    assertEquals("Default Shutdown rule", alarmRules.get(0).path("comment").asText());
  }

  @Test
  void namesAndCommentsTheAlarmRuleOfAnExistingActionRule()
  {
    // Seeding rule1 through create stores its alarm rule, named rule1, ahead of alarmRule2. The
    // start must rename that first alarm rule and leave alarmRule2 as it was.
    seed("{alarmactionrules: [{_id: 'rule1', name: 'taf-plugin-shutdown-mgr.AlarmActionRule.defaultshutdownrule.name'}],"
        + "alarmrules: [{_id: 'alarmRule2', name: 'other'}]}");

    initialize();

    assertEquals(1, all("alarmactionrules").size());
    JsonNode alarmRule = all("alarmrules").get(0);
    assertEquals("Default Shutdown rule", alarmRule.path("name").asText());
    assertEquals("Default Shutdown rule", alarmRule.path("comment").asText());
    assertEquals(json("{_id: 'alarmRule2', name: 'other'}"), get("alarmrules", "alarmRule2"));
  }

  @Test
  void createsTheDefaultProfileAndLinksOnlyServersWithoutProfile()
  {
    seed(SITE);

    initialize();

    List<JsonNode> profiles = all("shutdownprofiles");
    assertEquals(2, profiles.size());
    // Index 1, because profile1 from SITE was stored first.
    JsonNode profile = profiles.get(1);
    assertEquals("Default Shutdown Profile", profile.path("name").asText());
    // Each of the three alarm types gets only delayStartTime '30'.
    assertEquals(json("[{alarmProgrammaticName: 'alm_bat_low', parameters: [{key: 'delayStartTime', value: '30'}]},"
        + "{alarmProgrammaticName: 'alm_bat_discharging', parameters: [{key: 'delayStartTime', value: '30'}]},"
        + "{alarmProgrammaticName: 'l_alm_sys_loadOnBat', parameters: [{key: 'delayStartTime', value: '30'}]}]"),
        profile.path("alarmsConfiguration"));
    List<JsonNode> links = all("shutdownprofiletodevices");
    // srv1 keeps its profile1 link, only srv2 gets a new link, and ups1 is not a server, so it
    // gets none.
    assertEquals(2, links.size());
    assertEquals("profile1", links.get(0).path("sourceId").asText());
    assertEquals(profile.path("_id").asText(), links.get(1).path("sourceId").asText());
    assertEquals("srv2", links.get(1).path("targetId").asText());
  }

  @Test
  void aSecondStartCreatesNothingNew()
  {
    seed(SITE);
    initialize();

    // The second start on the same data must leave every count as the first start left it.
    initialize();

    assertEquals(1, all("actions").size());
    assertEquals(1, all("actionsets").size());
    assertEquals(1, all("alarmactionrules").size());
    assertEquals(2, all("shutdownprofiles").size());
    assertEquals(2, all("shutdownprofiletodevices").size());
  }
}
