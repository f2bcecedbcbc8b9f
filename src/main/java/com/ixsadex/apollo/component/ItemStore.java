/*
 * Stores typed items as ZooKeeper nodes under one base path, turning them into bytes with the
 * writer and back with the reader. A read returns the node's version with the item, and putItem
 * can take that version back so a replace is rejected if the node changed in between. A missing
 * node reads as absent, lists as empty and deletes without error. Other failures become
 * ItemStoreException, and reader failures ItemDeserializationException.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.store.ItemWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * Items kept in ZooKeeper, one node per item under the store's path, in the form that the writer
 * gives and the reader takes.
 */
public class ItemStore<T> implements ItemReadStore<T> {

  private final CuratorFramework curator;
  private final MetricRegistry metrics;
  private final String path;
  private final ItemReader<T> reader;
  private final ItemWriter<T> writer;

  public ItemStore(CuratorComponent curator, MetricRegistry metrics, String path, ItemReader<T> reader,
      ItemWriter<T> writer) {
    this.curator = curator.getCurator();
    this.metrics = metrics;
    this.path = path;
    this.reader = reader;
    this.writer = writer;
  }

  private String nodePath(String id) {
    return path + "/" + id;
  }

  @Override
  public ItemAndVersion<T> getItem(String id) throws ItemStoreException {
    // The Stat takes the node's version in the same read as the data, so the two match.
    Stat stat = new Stat();
    byte[] bytes;
    try {
      bytes = curator.getData().storingStatIn(stat).forPath(nodePath(id));
    } catch (KeeperException.NoNodeException e) {
      return ItemAndVersion.absent();
    } catch (Exception e) {
      throw new ItemStoreException("Could not read item " + id + " from " + path, e);
    }
    try {
      // Only an IOException from the reader is mapped here.
      return new ItemAndVersion<>(reader.read(bytes), stat.getVersion());
    } catch (IOException e) {
      throw new ItemStoreException.ItemDeserializationException("Could not read item " + id + " from " + path, e);
    }
  }

  @Override
  public List<T> getItems() throws ItemStoreException {
    List<T> items = new ArrayList<>();
    // An item deleted between listing and reading comes back absent and is skipped instead of
    // failing the call.
    for (String id : listItems()) {
      ItemAndVersion<T> item = getItem(id);
      if (item.isPresent()) {
        items.add(item.get());
      }
    }
    return items;
  }

  @Override
  public List<String> listItems() throws ItemStoreException {
    try {
      List<String> ids = new ArrayList<>(curator.getChildren().forPath(path));
      // Sorting gives callers a stable order, since ZooKeeper doesn't order children.
      Collections.sort(ids);
      return ids;
    } catch (KeeperException.NoNodeException e) {
      return Collections.emptyList();
    } catch (Exception e) {
      throw new ItemStoreException("Could not list the items of " + path, e);
    }
  }

  @Override
  public boolean hasItem(String id) throws ItemStoreException {
    try {
      return curator.checkExists().forPath(nodePath(id)) != null;
    } catch (Exception e) {
      throw new ItemStoreException("Could not look up item " + id + " in " + path, e);
    }
  }

  /**
   * Creates the item or replaces it, whichever version it has.
   */
  public void putItem(String id, T item) throws ItemStoreException {
    // Existence decides between create and replace; version -1 lets the replace overwrite any
    // stored version.
    putItem(id, item, -1, !hasItem(id));
  }

  /**
   * Creates a new item, or replaces the existing one if it still has the given version (-1 for any).
   */
  public void putItem(String id, T item, int version, boolean create) throws ItemStoreException {
    try {
      byte[] bytes = writer.write(item);
      if (create) {
        // Fails if the node already exists; missing parents, including the base path, are created.
        curator.create().creatingParentsIfNeeded().forPath(nodePath(id), bytes);
      } else {
        // With a version other than -1, ZooKeeper rejects the write unless the node still has that
        // version, and the rejection surfaces as ItemStoreException.
        curator.setData().withVersion(version).forPath(nodePath(id), bytes);
      }
      // The meter, named from the class and the store path, counts successful writes only, since
      // it is marked after the write.
      metrics.meter(MetricRegistry.name(ItemStore.class, path, "writes")).mark();
    } catch (Exception e) {
      throw new ItemStoreException("Could not store item " + id + " in " + path, e);
    }
  }

  public void deleteItem(String id) throws ItemStoreException {
    try {
      // Deletes whatever version is stored; a missing item is a no-op.
      curator.delete().forPath(nodePath(id));
    } catch (KeeperException.NoNodeException e) {
      return;
    } catch (Exception e) {
      throw new ItemStoreException("Could not delete item " + id + " from " + path, e);
    }
  }
}
