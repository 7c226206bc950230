/*
 * Typed commands and scheduled jobs all run on the one scheduler thread, so they never overlap,
 * and each result or error prints as one JSON line. A typed line splits into at most three words
 * (the verb, the service or bean name, then the rest as JSON), and blank lines are skipped.
 */
package com.valtarex.mtp.host;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterDelete;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.shutdownmgr.config.PluginConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example host: stands in for the host platform that loads the plug-in. It starts the plug-in's context beside the
 * host stand-ins, loads the seed file named by its first argument, runs the plug-in's initializers, then takes typed
 * commands from standard input and, as the host's scheduler, runs the scheduled jobs that are due.
 */
public final class ExampleHost
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  // the host's registry of the plug-in's commands
  private static final Map<String, String> COMMANDS = Map.of("taf-plugin-shutdown-mgr.execute", "shutdownExecutor");

  private ExampleHost()
  {
  }

  public static void main(String[] args) throws Exception
  {
    try (AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(HostConfiguration.class, PluginConfiguration.class))
    {
      DomainServiceFactory factory = context.getBean(DomainServiceFactory.class);
      if (args.length > 0)
        MAPPER.readTree(new File(args[0])).fields().forEachRemaining(
            service -> service.getValue().forEach(document -> factory.get(service.getKey()).create(document)));
      for (OnPluginInitialization initializer : context.getBeansOfType(OnPluginInitialization.class).values())
        initializer.onPluginInitialization(JsonUtil.createObjectNode());

      ScheduledExecutorService host = Executors.newSingleThreadScheduledExecutor();
      host.scheduleWithFixedDelay(() -> runDueJobs(context, factory), 1, 1, TimeUnit.SECONDS);
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line = input.readLine(); line != null && !"quit".equals(line.trim()); line = input.readLine())
      {
        String[] words = line.trim().split("\\s+", 3);
        if (!words[0].isEmpty())
          host.submit(() -> print(() -> execute(context, factory, words))).get();
      }
      host.shutdownNow();
    }
  }

  private static JsonNode execute(AnnotationConfigApplicationContext context, DomainServiceFactory factory,
      String[] words) throws Exception
  {
    switch (words[0])
    {
      case "create":
        return factory.get(words[1]).create(MAPPER.readTree(words[2]));
      case "list":
        return JsonUtil.createArrayNode().addAll(factory.get(words[1]).getPage(null, null).getContent());
      case "delete":
        DomainService service = factory.get(words[1]);
        JsonNode deleted = service.getById(words[2], null);
        service.delete(words[2]);
        if ("shutdownprofiles".equals(words[1]) && deleted != null)
          return context.getBean(OnAfterDelete.class).onAfterDelete(deleted);
        return deleted;
      case "run":
        return context.getBean(words[1], OnExecuteCommand.class).onExecuteCommand(MAPPER.readTree(words[2]));
      default:
        throw new IllegalArgumentException("commands: create, list, delete, run, quit");
    }
  }

  // runs each scheduled job whose start time has come, as the host's scheduler does
  private static void runDueJobs(AnnotationConfigApplicationContext context, DomainServiceFactory factory)
  {
    Filter due = new Filter();
    due.setQuery(JsonUtil.createObjectNode().set("schedule.startTime", JsonUtil.createObjectNode()
        .put("$lte", new DateTime(DateTimeZone.UTC).toString(ISODateTimeFormat.dateTime()))).toString());
    factory.get("scheduledjobs").forEach(due, job -> print(() -> context
        .getBean(COMMANDS.get(job.path("commandProgrammaticName").asText()), OnExecuteCommand.class)
        .onExecuteCommand(((ObjectNode) job).put("scheduledJobId", job.path("_id").asText()))));
  }

  // prints one line of JSON for a result, or for an error
  private static void print(Callable<JsonNode> action)
  {
    try
    {
      System.out.println(action.call());
    }
    catch (Exception e)
    {
      System.out.println(JsonUtil.createObjectNode().put("error", String.valueOf(e.getMessage())));
    }
  }
}
