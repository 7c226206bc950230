/*
 * Registers the shutdown manager's Spring beans under fixed names: command actions, a shutdown
 * executor, a cancel command, three initializers, a profile handler, an event service and a
 * schedule service. Every bean but the schedule service is built with its no-argument constructor,
 * so any wiring those objects need happens outside these methods. The schedule service is the one
 * bean assembled from others. Spring passes it a DomainServiceFactory taken from the surrounding
 * context, plus the event service bean defined here, which therefore must be created first.
 */
package com.valtarex.taf.plugin.shutdownmgr.config;

import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.shutdownmgr.actions.CancelShutdownCommand;
import com.valtarex.taf.plugin.shutdownmgr.actions.ShutdownAlarmCommandAction;
import com.valtarex.taf.plugin.shutdownmgr.actions.ShutdownCommandAction;
import com.valtarex.taf.plugin.shutdownmgr.commands.ExecuteShutdownCommand;
import com.valtarex.taf.plugin.shutdownmgr.handler.ShutdownActionSetInitializer;
import com.valtarex.taf.plugin.shutdownmgr.handler.ShutdownProfileHandler;
import com.valtarex.taf.plugin.shutdownmgr.handler.ShutdownProfileInitializer;
import com.valtarex.taf.plugin.shutdownmgr.handler.ShutdownRulesInitializer;
import com.valtarex.taf.plugin.shutdownmgr.service.ShutdownEventService;
import com.valtarex.taf.plugin.shutdownmgr.service.ShutdownScheduleService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PluginConfiguration
{
  /**
   * The name attribute, not the method name, is the bean id, so a lookup by name must use the
   * string given here. This one registers a ShutdownCommandAction as "shutdownCommandHandler".
   */
  @Bean(name = "shutdownCommandHandler")
  public ShutdownCommandAction getShutdownCommandHandler()
  {
    return new ShutdownCommandAction();
  }

  @Bean(name = "shutdownAlarmCommandHandler")
  public ShutdownAlarmCommandAction getShutdownAlarmCommandAction()
  {
    return new ShutdownAlarmCommandAction();
  }

  @Bean(name = "shutdownExecutor")
  public ExecuteShutdownCommand getShutdownCommand()
  {
    return new ExecuteShutdownCommand();
  }

  /**
   * If building the event service throws, Spring reports a bean creation failure, and the schedule
   * service that takes this bean as an argument cannot be created either.
   */
  @Bean(name = "shutdownEventService")
  public ShutdownEventService getEventService() throws IOException
  {
    return new ShutdownEventService();
  }

  @Bean(name = "cancelShutdownCommand")
  public CancelShutdownCommand getShutdownCancelCommand()
  {
    return new CancelShutdownCommand();
  }

  @Bean(name = "shutdownActionSetInit")
  public ShutdownActionSetInitializer getShutdownActionSetInitializer()
  {
    return new ShutdownActionSetInitializer();
  }

  @Bean(name = "shutdownRulesInit")
  public ShutdownRulesInitializer getShutdownRulesInitializer()
  {
    return new ShutdownRulesInitializer();
  }

  @Bean(name = "shutdownProfileInit")
  public ShutdownProfileInitializer getShutdownProfileInitializer()
  {
    return new ShutdownProfileInitializer();
  }

  @Bean(name = "shutdownProfileHandler")
  public ShutdownProfileHandler getShutdownProfileHandler()
  {
    return new ShutdownProfileHandler();
  }

  @Bean(name = "shutdownScheduleService")
  @Autowired
  public ShutdownScheduleService getShutdownScheduleService(DomainServiceFactory domainServiceFactory, ShutdownEventService shutdownEventService)
  {
    return new ShutdownScheduleService(domainServiceFactory, shutdownEventService);
  }
}
