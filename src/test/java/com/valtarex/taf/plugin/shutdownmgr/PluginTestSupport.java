/*
 * Base class of the plug-in tests. Before each test it builds a new Spring context from the host
 * and plug-in configurations, adding a JobService that records every job it is sent and answers
 * with agentStatus. After each test it closes that context. Tests seed documents from relaxed
 * JSON, run a command bean by name on a job, call the initializers, and read the services back
 * through the DomainServiceFactory taken from the context.
 */
package com.valtarex.taf.plugin.shutdownmgr;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.mtp.host.HostConfiguration;
import com.valtarex.taf.plugin.shutdownmgr.config.PluginConfiguration;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Loads the plug-in as the host does, beside the host stand-ins, with a JobService that records the jobs it is sent.
 */
abstract class PluginTestSupport
{
  /**
   * Lets the test JSON use single quotes and unquoted field names, as SITE does; json() parses
   * every test string with it.
   */
  private static final JsonMapper MAPPER = JsonMapper.builder()
      .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES, JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES).build();

  /** a UPS feeding two servers; srv1 has a protocol configuration and a profile for alm_bat_low */
  static final String SITE = "{devices: ["
      + "{_id: 'ups1', name: 'UPS 1', categories: ['UPS']},"
      + "{_id: 'srv1', name: 'Server 1', categories: ['SERVER'], agentIdentifications: [{agentId: 'agent1'}],"
      + " specificProperties: {server: {associatedScriptId: 'script1'}}},"
      + "{_id: 'srv2', name: 'Server 2', categories: ['SERVER'], agentIdentifications: [{agentId: 'agent2'}]}],"
      + "powerconnections: [{_id: 'pc1', sourceId: 'ups1', targetId: 'srv1', shutdownFlag: '0', shutdownAlarms: []},"
      + "{_id: 'pc2', sourceId: 'ups1', targetId: 'srv2', shutdownFlag: '0', shutdownAlarms: []}],"
      + "protocolconfigurations: [{_id: 'proto1', protocolProgrammaticName: 'ipm', address: 'srv1.local'}],"
      + "assetprotocolrelationships: [{sourceId: 'srv1', targetId: 'proto1'}],"
      + "shutdownprofiles: [{_id: 'profile1', alarmsConfiguration: [{alarmProgrammaticName: 'alm_bat_low', parameters: ["
      + "{key: 'delayStartTime', value: '10'}, {key: 'forceShutdown', value: 'true'}]}]}],"
      + "shutdownprofiletodevices: [{sourceId: 'profile1', targetId: 'srv1'}]}";

  /** the job of the alarm alm_bat_low raised on ups1, for the schedule and cancel commands */
  static final String UPS_ALARM_JOB = "{parameterData: {deviceId: 'ups1', alarmProgrammaticName: 'alm_bat_low', alarmId: 'alarm1'}}";

  protected AnnotationConfigApplicationContext context;

  protected DomainServiceFactory factory;

  /**
   * Filled in call order by the JobService override. JUnit 5 creates a new test instance for each
   * method by default, so the list starts empty in every test.
   */
  protected final List<JsonNode> sentJobs = new ArrayList<>();

  /**
   * Read on every send, so a test may change it before running the executor.
   */
  protected String agentStatus = "Success";

  @BeforeEach
  void startPlugin()
  {
    context = new AnnotationConfigApplicationContext();
    context.register(HostConfiguration.class, PluginConfiguration.class);
    // Registered before refresh, so this recording JobService is in place when the context starts
    // and is available under the name jobService.
    context.registerBean("jobService", JobService.class, () -> new JobService()
    {
      @Override
      public JsonNode executeJobSynchronously(JsonNode job)
      {
        sentJobs.add(job);
        // Every job gets the same answer. After a test sets agentStatus to Failure, the answer is
        // {returnedData: {data: {status: 'Failure'}}}.
        return json("{returnedData: {data: {status: '" + agentStatus + "'}}}");
      }
    });
    // Beans can be fetched only after refresh, so the factory is read after it.
    context.refresh();
    factory = context.getBean(DomainServiceFactory.class);
  }

  @AfterEach
  void stopPlugin()
  {
    context.close();
  }

  /** stores the documents of each service named in the JSON object */
  protected void seed(String services)
  {
    // Each top-level field names a service and holds an array of documents, created in array
    // order. For example, {devices: [a, b]} creates a and then b in devices, and an empty array
    // creates nothing.
    json(services).fields().forEachRemaining(
        service -> service.getValue().forEach(document -> factory.get(service.getKey()).create(document)));
  }

  protected void initialize()
  {
    // Calls every OnPluginInitialization bean with an empty object. Calling initialize twice is
    // how a second start is simulated.
    context.getBeansOfType(OnPluginInitialization.class).values()
        .forEach(initializer -> initializer.onPluginInitialization(JsonUtil.createObjectNode()));
  }

  protected ObjectNode run(String bean, String job)
  {
    // getBean throws Spring's BeanNotOfRequiredTypeException if the named bean is not an
    // OnExecuteCommand.
    return context.getBean(bean, OnExecuteCommand.class).onExecuteCommand(json(job));
  }

  protected List<JsonNode> all(String service)
  {
    // A null pageable and a null filter return every document of the service in one page.
    return factory.get(service).getPage(null, null).getContent();
  }

  protected JsonNode get(String service, String id)
  {
    // The DomainService here returns null when no document has the id.
    return factory.get(service).getById(id, null);
  }

  protected List<String> eventTypes()
  {
    // One type per event, in the order the events service lists them.
    return all("events").stream().map(event -> event.path("type").asText()).collect(Collectors.toList());
  }

  protected static JsonNode json(String text)
  {
    try
    {
      return MAPPER.readTree(text);
    }
    catch (IOException e)
    {
      // Wrapping the checked exception lets json() be used in lambdas and static initializers
      // without a throws clause.
      throw new UncheckedIOException(e);
    }
  }
}
