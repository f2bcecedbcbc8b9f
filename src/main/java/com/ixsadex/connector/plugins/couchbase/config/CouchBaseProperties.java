/*
 * Declares the Couchbase settings as schema-annotated getters, grouped into authentication, bucket
 * list, SSL and timeout sections, with each nested group its own Model. The annotations supply
 * titles, required flags, display order, defaults and hints. DefaultCouchbaseClient feeds the
 * auth, SSL and timeout groups into the SDK environment and cluster.
 */
package com.ixsadex.connector.plugins.couchbase.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

public interface CouchBaseProperties extends Model {

    /**
     * Required group that supplies the credentials used by open, the node list for the cluster and
     * the non-SSL bootstrap port.
     */
    @Property(
            title = "Authentication Properties",
            description = "Couchbase Authentication Properties",
            required = true,
            order = 11
    )
    AuthProperties authProp();

    /**
     * Bucket names; minItems 1 makes the schema reject an empty list.
     */
    @Property(
            title = "Couchbase buckets",
            description = "List of Couchbase Buckets.",
            required = true,
            order = 12
    )
    @ArraySchema(minItems = 1)
    List<String> buckets();

    /**
     * Within this group, only sslEnabled decides whether the keystore fields and the SSL port are
     * applied.
     */
    @Property(
            title = "SSL Properties",
            description = "Couchbase SSL Properties",
            order = 13,
            hints = {"advanced"}
    )
    SslProperties sslProp();

    /**
     * These values are handed to the SDK environment builder unchanged; according to their
     * descriptions they are in milliseconds and affect only blocking calls.
     */
    @Property(
            title = "Timeout Options",
            description = "Timeouts apply only for blocking operations",
            order = 14,
            hints = {"advanced"}
    )
    TimeoutProperties timeoutProp();

    public interface AuthProperties extends Model{
        @Property(
                title = "Couchbase username",
                description = "Couchbase username.",
                required = true,
                order = 51
        )
        @StringSchema
        String username();

        /**
         * Marked encrypted in the schema; it is read only for the authenticate call in open.
         */
        @Property(
                title = "Couchbase Password",
                description = "Couchbase Password.",
                required = true,
                order = 52
        )
        @StringSchema(encrypted = true)
        String password();

        /**
         * Passed as the node list to CouchbaseCluster.create; at least one entry is required.
         */
        @Property(
                title = "Couchbase nodes",
                description = "List of Couchbase IPs or hostnames.",
                required = true,
                order = 53
        )
        @ArraySchema(minItems = 1)
        List<String> nodes();

        /**
         * Set as bootstrapHttpDirectPort whether or not SSL is enabled; defaults to 8091.
         */
        @Property(
                title = "Config HTTP Non-Encrypted Port",
                description =
                        "The port which is used if encryption is not enabled and the client needs to bootstrap through HTTP. In general, "
                                + "there is no need to change this value (unless you run a custom Couchbase Server build during development "
                                + "or testing that runs on different ports).",
                order = 54,
                hints = { "advanced" }
        )
        @NumberSchema(defaultValue = 8091)
        Integer port();
    }

    public interface SslProperties extends Model{
        /**
         * Defaults to false, and createEnvironment also treats a null value as off.
         */
        @Property(
                title = "Enabling Encryption",
                description = "If encrypted communication should be enabled. This feature is only available against a "
                        + "Couchbase Server 3.0 EE cluster or later, and setting it to true implies you also set a value "
                        + "for sslKeystoreFile and sslKeystorePassword. Please see the Managing Connections section for more "
                        + "details on how to set it up properly.",
                order = 41
        )
        @BooleanSchema(defaultValue = false)
        Boolean sslEnabled();

        /**
         * Marked required within the SSL group, although it is applied only when sslEnabled is
         * true.
         */
        @Property(
                title = "SSL Keystore Location",
                description = "The location to the JVM keystore where the certificates are stored. - if running in multinode all nodes should have the same keystore location",
                required = true,
                order = 42
        )
        @StringSchema
        String sslKeystoreFile();

        @Property(
                title = "SSL Keystore Password",
                description = "The password of the JVM keystore where the certificates are stored.",
                required = true,
                order = 43
        )
        @StringSchema(encrypted = true)
        String sslKeystorePassword();

        /**
         * Becomes bootstrapHttpSslPort only when SSL is enabled; defaults to 18091.
         */
        @Property(
                title = "Config HTTP Encrypted Port",
                description =
                        "The port which is used if encryption is not enabled and the client needs to bootstrap through HTTP. In general, "
                                + "there is no need to change this value (unless you run a custom Couchbase Server build during development "
                                + "or testing that runs on different ports).",
                order = 44
        )
        @NumberSchema(defaultValue = 18091)
        Integer sslPort();
    }

    public interface TimeoutProperties extends Model{
        /**
         * Default 2500 ms; it covers blocking key lookups such as the bucket.get call in
         * withDocument.
         */
        @Property(
                title = "Key-Value Timeout",
                description =
                        "The Key/Value default timeout is used on all blocking operations which are performed on a specific key if not "
                                + "overridden by a custom timeout. It does not affect asynchronous operations. This includes all commands "
                                + "like get(), getFromReplica() and all mutation commands. (default 2500ms)",
                order = 21
        )
        @NumberSchema(defaultValue = 2500)
        Long kvTimeout();

        /**
         * Default 75000 ms; set as the query timeout, which bounds the N1QL id listing in
         * withBucket.
         */
        @Property(
                title = "Query Timeout",
                description =
                        "The Search timeout is used on all FTS operations if not overridden by a custom timeout. It does not affect "
                                + "asynchronous operations. Note that it is set to such a high timeout compared to key/value since it can "
                                + "affect hundreds or thousands of rows. (default 75000ms)",
                order = 22
        )
        @NumberSchema(defaultValue = 75000)
        Long queryTimeout();

        /**
         * Default 5000 ms; it applies when a bucket is opened, which here happens on the first
         * cache load for that name.
         */
        @Property(
                title = "Connect Timeout",
                description =
                        "The connect timeout is used when a Bucket is opened and if not overridden by a custom timeout. It does not "
                                + "affect asynchronous operations. If you feel the urge to change this value to something higher, there is a "
                                + "good chance that your network is not properly set up. Opening a bucket should in practice not take longer "
                                + "than a second on a reasonably fast network. (default 5000ms)",
                order = 23
        )
        @NumberSchema(defaultValue = 5000)
        Long connectTimeout();

        /**
         * Default 25000 ms; it bounds the bucket closes and the cluster disconnect that close
         * performs.
         */
        @Property(
                title = "Disconnect Timeout",
                description =
                        "The disconnect timeout is used when a Cluster is disconnected or a Bucket is closed synchronously and if not "
                                + "overridden by a custom timeout. It does not affect asynchronous operations. A timeout is applied here always "
                                + "to make sure that your code does not get stuck at shutdown. 25 seconds should provide enough room to drain "
                                + "all outstanding operations properly, but make sure to adapt this timeout to fit your application requirements. (default 25000ms)",
                order = 24
        )
        @NumberSchema(defaultValue = 25000)
        Long disconnectTimeout();

        /**
         * Default 75000 ms; according to its description it covers BucketManager calls, such as
         * the primary index creation done on each bucket load.
         */
        @Property(
                title = "Management Timeout",
                description =
                        "The management timeout is used on all synchronous BucketManager and ClusterManager operations and if not "
                                + "overridden by a custom timeout. It set to a quite high timeout because some operations might take a longer "
                                + "time to complete (for example flush). (default 75000ms)",
                order = 35
        )
        @NumberSchema(defaultValue = 75000)
        Long managementTimeout();

        /**
         * Declared Integer, unlike the Long type of the other timeouts; default 1000 ms, applied
         * to the socket connect itself.
         */
        @Property(
                title = "Socket Connect Timeout",
                description = "The amount of time the SDK will wait on the socket connect until an error is raised and handled. (default 1000ms)",
                order = 36
        )
        @NumberSchema(defaultValue = 1000)
        Integer socketConnectTimeout();

    }
}
