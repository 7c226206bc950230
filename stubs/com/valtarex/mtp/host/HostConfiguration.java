/*
 * All data lives only in the in-memory backend, so it is lost when the context closes and shuts
 * the server down.
 */
package com.valtarex.mtp.host;

import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.i18n.TafI18n;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the host platform: the services it hands to the plug-in's context, over an in-memory MongoDB server
 * bound to a free loopback port.
 */
@Configuration
public class HostConfiguration
{
  @Bean(destroyMethod = "shutdownNow")
  public MongoServer mongoServer()
  {
    return new MongoServer(new MemoryBackend());
  }

  @Bean(destroyMethod = "close")
  public MongoClient mongoClient(MongoServer mongoServer)
  {
    return MongoClients.create(mongoServer.bindAndGetConnectionString());
  }

  @Bean
  public DomainServiceFactory domainServiceFactory(MongoClient mongoClient)
  {
    return new DomainServiceFactory(mongoClient.getDatabase("host"));
  }

  @Bean
  public JobService jobService()
  {
    return new JobService();
  }

  @Bean
  public DistributedLockService distributedLockService()
  {
    return new DistributedLockService();
  }

  @Bean
  public TafI18n tafI18n()
  {
    return new TafI18n();
  }
}
