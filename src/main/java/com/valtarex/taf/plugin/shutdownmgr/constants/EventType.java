/*
 * Maps each shutdown event kind to a programmatic name and builds an audit event template for it
 * from a JSON resource on the classpath. The mappings are read once, when the enum class
 * initialises, and every constant shares them. getTemplate looks up the constant's entry and
 * copies its severity and message into a new object, together with a fixed category and the type.
 */
package com.valtarex.taf.plugin.shutdownmgr.constants;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.fge.jackson.JsonLoader;

import java.io.IOException;
import java.net.URL;

public enum EventType
{
  SHUTDOWN_FAILED("t_evt_app_shutdownActionFailed"),

  SHUTDOWN_SCHEDULED("t_evt_app_shutdownActionScheduled"),

  SHUTDOWN_CANCELLED("t_evt_app_shutdownActionCancelled"),

  SHUTDOWN_SUCCESSFUL("t_evt_app_shutdownActionSuccessful"),
  
  SHUTDOWN_HAS_BAD_DATA("t_evt_app_shutdownActionExceptioned");

  private static final ObjectNode shutdownEventMappings;

  private static final String TYPE = "type";
  private static final String SEVERITY_PROGRAMMATIC_NAME = "severityProgrammaticName";
  private static final String MESSAGE = "message";
  private static final String CATEGORY = "category";

  private static final String CATEGORY_AUDIT = "Audit";

  /**
   * A read failure is rethrown unchecked, so class initialisation fails and no EventType constant
   * can be used.
   */
  static
  {
    try
    {
      URL mappingsURL = EventType.class.getClassLoader().getResource("events/shutdown_event_mappings.json");
      shutdownEventMappings = (ObjectNode) JsonLoader.fromURL(mappingsURL);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Could not load resources for event generation.", e);
    }
  }

  private String eventProgrammaticName;

  EventType(String eventProgrammaticName)
  {
    this.eventProgrammaticName = eventProgrammaticName;
  }

  public ObjectNode getTemplate()
  {
    // ObjectNode.with adds an empty object when the entry is absent, so an unmapped name yields
    // JSON null severity and message rather than an exception.
    ObjectNode eventInformation = shutdownEventMappings.with(eventProgrammaticName);
    
    // programmatic names set in json
    ObjectNode template = JsonNodeFactory.instance.objectNode();
    template.put(CATEGORY, CATEGORY_AUDIT);
    template.put(TYPE, eventProgrammaticName);
    template.set(SEVERITY_PROGRAMMATIC_NAME, eventInformation.get(SEVERITY_PROGRAMMATIC_NAME));
    template.set(MESSAGE, eventInformation.get(MESSAGE));

    return template;
  }

}
