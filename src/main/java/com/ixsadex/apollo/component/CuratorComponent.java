/*
 * Each instance owns one Curator client, started when it is built, shared through getCurator and
 * closed by close.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * The service's connection to ZooKeeper, where it keeps its data sources, history and checkpoints.
 */
@Singleton
public class CuratorComponent implements AutoCloseable {

  private final CuratorFramework curator;

  @Inject
  public CuratorComponent(ConfigurationComponent configuration) {
    this(configuration.getZkConnect());
  }

  public CuratorComponent(String connectString) {
    // Retries failed ZooKeeper operations up to 5 times, sleeping 200 ms at first and longer after
    // each retry.
    curator = CuratorFrameworkFactory.newClient(connectString, new ExponentialBackoffRetry(200, 5));
    curator.start();
  }

  public CuratorFramework getCurator() {
    return curator;
  }

  @Override
  public void close() {
    curator.close();
  }
}
