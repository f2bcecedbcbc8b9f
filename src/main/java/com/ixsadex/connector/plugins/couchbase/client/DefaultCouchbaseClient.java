/*
 * Reads Couchbase through its Java SDK. The constructor builds an environment from the SSL, port
 * and timeout settings and creates a cluster on the configured nodes; open then authenticates with
 * the username and password. Buckets are opened lazily through a Guava LoadingCache keyed by
 * bucket name, which also creates a primary index on first load and closes buckets when they are
 * removed. withBucket lists document ids with a N1QL query and withDocument does a key lookup;
 * both report a nonexistent bucket as a single item whose exists is false. close invalidates the
 * cache, then disconnects the cluster and shuts down the environment.
 */
package com.ixsadex.connector.plugins.couchbase.client;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.CouchbaseCluster;
import com.couchbase.client.java.document.JsonDocument;
import com.couchbase.client.java.document.json.JsonObject;
import com.couchbase.client.java.env.DefaultCouchbaseEnvironment;
import com.couchbase.client.java.error.BucketDoesNotExistException;
import com.couchbase.client.java.query.N1qlQueryResult;
import com.couchbase.client.java.query.N1qlQueryRow;
import com.couchbase.client.java.query.Select;
import com.couchbase.client.java.query.Statement;
import com.couchbase.client.java.query.dsl.Expression;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.connector.plugins.couchbase.config.CouchBaseProperties.AuthProperties;
import com.ixsadex.connector.plugins.couchbase.config.CouchBaseProperties.SslProperties;
import com.ixsadex.connector.plugins.couchbase.config.CouchBaseProperties.TimeoutProperties;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Couchbase connector to fetch records from couchbase.
 * Implements AutoCloseable to close the cluster connection gracefully.
 *
 * Represents a Couchbase client.
 */
public class DefaultCouchbaseClient implements CouchBaseClient {
  private static final Logger logger = LoggerFactory.getLogger(DefaultCouchbaseClient.class);
  private final Cluster cluster;
  /**
   * Not final because createCluster assigns it while the constructor runs; close uses it to shut
   * the environment down.
   */
  private DefaultCouchbaseEnvironment environment;
  private final AuthProperties authProperties;

  private final LoadingCache<String, Bucket> bucketCache;

  public DefaultCouchbaseClient(
          AuthProperties authProperties,
          TimeoutProperties timeoutProperties,
          SslProperties sslProperties
  ) {
    // createEnvironment only returns a builder; createCluster builds it, stores the result in
    // environment and creates the cluster, so the inner call must run first.
    this.cluster = createCluster(authProperties, createEnvironment(authProperties, timeoutProperties, sslProperties));
    this.authProperties = authProperties;
    // The cache loader needs the cluster, so the cache is created last, and no bucket is opened
    // until the first lookup.
    this.bucketCache = getBucketCache(cluster);
  }

  @Override
  public void open()
      throws IOException {
    // The constructor does not apply credentials; they are set here on the shared cluster through
    // which later bucket opens go.
    this.cluster.authenticate(authProperties.username(), authProperties.password());
  }

  @Override
  public void withBucket(String bucketId, Consumer<CouchBaseBucketItem> process) {
    final Optional<Bucket> optionalBucket = getBucket(bucketId);

    // A nonexistent bucket still produces exactly one callback, and that item's id is the
    // requested bucket name rather than a document id.
    if(!optionalBucket.isPresent()){
      process.accept(new CouchBaseBucketItem() {
        @Override
        public boolean exists() {
          return false;
        }

        @Override
        public String getId() {
          return bucketId;
        }
      });
      return;
    }
    final Bucket bucket = optionalBucket.get();

    // select to get only the id
    String expression = String.format("META(`%s`).id", bucketId);
    // For a bucket named travel this builds SELECT META(`travel`).id FROM `travel`, so each result
    // row is a JSON object with a single id field.
    final Statement statement = Select.select(expression).from(Expression.i(bucketId));

    final N1qlQueryResult result = bucket.query(statement);
    // A failed query aborts the whole listing with a RuntimeException that carries the server
    // errors; no items reach process before it is thrown.
    if (!result.finalSuccess()) {
      throw new RuntimeException("Could not list documents of bucket " + bucketId + ": " + result.errors());
    }
    for (final N1qlQueryRow row : result) {
      // Each row becomes one item with exists true, handed to process in the order the result
      // iterates.
      process.accept(new CouchBaseBucketItem() {
        @Override
        public boolean exists() {
          return true;
        }

        @Override
        public String getId() {
          // The id is read from the row each time getId is called rather than being captured up
          // front.
          final JsonObject rowObject = row.value();
          return rowObject.getString("id");
        }
      });
    }
  }

  @Override
  public void withDocument(String bucketId, String docId, Consumer<CouchBaseDocumentItem> process) {
    final Optional<Bucket> optionalBucket = getBucket(bucketId);

    if(!optionalBucket.isPresent()){
      process.accept(new CouchBaseDocumentItem() {
        @Override
        public boolean exists() {
          return false;
        }

        @Override
        public Map<String, Object> getFields() {
          return Collections.emptyMap();
        }
      });
      return;
    }

    final Bucket bucket = optionalBucket.get();

    // A missing key leaves doc null, and the item then reports false from exists and an empty map
    // from getFields.
    final JsonDocument doc = bucket.get(docId);

    process.accept(new CouchBaseDocumentItem() {
      @Override
      public boolean exists() {
        return doc != null;
      }

      @Override
      public Map<String, Object> getFields() {
        if(!exists()){
          return Collections.emptyMap();
        }
        final JsonObject docData = doc.content();
        // Converts the document's JSON content into a Map of field names to values.
        return docData.toMap();
      }
    });
  }

  @Override
  public boolean testLogin(String bucketId) {
    try {
      // Loading through the cache opens the bucket and creates its primary index, so a bad login
      // or nonexistent bucket surfaces here, and the method either returns true or throws. Checked
      // loader failures are rewrapped below, while unchecked ones such as
      // BucketDoesNotExistException propagate as UncheckedExecutionException.
      bucketCache.get(bucketId);
    } catch (ExecutionException e) {
      throw new RuntimeException("Could not load bucket instance " + bucketId, e.getCause());
    }
    return true;
  }

  /**
   * Maps a nonexistent bucket to an empty Optional so callers can report it as an item; every
   * other load failure becomes a RuntimeException that carries the underlying cause.
   */
  private Optional<Bucket> getBucket(String bucketId){
    try {
      // fetch an already opened instance or open it
      return Optional.ofNullable(bucketCache.get(bucketId));
    } catch (UncheckedExecutionException e) {
      if(e.getCause() instanceof BucketDoesNotExistException){
        logger.info("bucket {} does not exits.", bucketId);
        return Optional.empty();
      }
      throw new RuntimeException("Could not load bucket instance " + bucketId, e.getCause());
    } catch (ExecutionException e) {
      throw new RuntimeException("Could not load bucket instance " + bucketId, e.getCause());
    }
  }

  @Override
  public void close() throws Exception {
    // Invalidation fires the removal listener, which closes each cached bucket before the cluster
    // it belongs to is disconnected.
    bucketCache.invalidateAll();
    if(cluster != null){
      cluster.disconnect();
    }
    if(environment != null){
      environment.shutdown();
    }
  }

  /**
   * Returns the unbuilt builder so that createCluster can build it and keep the resulting
   * environment for shutdown.
   */
  private DefaultCouchbaseEnvironment.Builder createEnvironment(AuthProperties authProperties,
                                                                TimeoutProperties timeoutProperties,
                                                                SslProperties sslProperties) {
    final DefaultCouchbaseEnvironment.Builder env = DefaultCouchbaseEnvironment.builder();

    // using ssl
    if (Boolean.TRUE.equals(sslProperties.sslEnabled())){
      env
        .sslEnabled(true)
        .sslKeystoreFile(sslProperties.sslKeystoreFile())
        .sslKeystorePassword(sslProperties.sslKeystorePassword())
        .bootstrapHttpSslPort(sslProperties.sslPort()); // The default SSL port 18091
    } else {
      env.sslEnabled(false);
    }

    // port and timeout values
    env
      .bootstrapHttpDirectPort(authProperties.port())
      .kvTimeout(timeoutProperties.kvTimeout())
      .connectTimeout(timeoutProperties.connectTimeout())
      .disconnectTimeout(timeoutProperties.disconnectTimeout())
      .managementTimeout(timeoutProperties.managementTimeout())
      .queryTimeout(timeoutProperties.queryTimeout())
      .socketConnectTimeout(timeoutProperties.socketConnectTimeout());

    // Timeout values pass through unchanged, and the plain HTTP bootstrap port is set whether or
    // not SSL is on.
    return env;
  }

  private CouchbaseCluster createCluster(AuthProperties authProperties,
                               DefaultCouchbaseEnvironment.Builder env) {

    // Stores the built environment as a side effect so close can shut it down; only the cluster is
    // returned.
    environment = env.build();
    return CouchbaseCluster.create(environment, authProperties.nodes());
  }

  /**
   * No size limit or expiry is configured, so a bucket stays open once loaded until close
   * invalidates the cache.
   */
  private LoadingCache<String, Bucket> getBucketCache(Cluster cluster) {
    // buckets are closed when they leave the cache
    return CacheBuilder.newBuilder()
            .removalListener((RemovalNotification<String, Bucket> notification) -> {
      // Closes every bucket removed from the cache for any reason, including explicit
      // invalidation.
      if (notification != null && notification.getValue() != null) {
        notification.getValue().close();
      }
    })
    .build(
            new CacheLoader<String, Bucket>() {
              @Override
              public Bucket load(String bucketId) throws Exception {
                // Runs once per bucket name; if openBucket throws, nothing is cached and the next
                // lookup tries again.
                final Bucket bucket = cluster.openBucket(bucketId);
                // Creates the primary index that the N1QL listing in withBucket relies on. The
                // first flag tolerates an existing index, and the second builds the index
                // immediately instead of deferring it.
                bucket.bucketManager().createN1qlPrimaryIndex(true, false);
                logger.info("Adding Bucket {} to the cache", bucketId);
                return bucket;
              }
            });
  }
}
