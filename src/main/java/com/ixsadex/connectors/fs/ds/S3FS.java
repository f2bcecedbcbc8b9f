package com.ixsadex.connectors.fs.ds;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.connectors.fs.FS;
import com.ixsadex.connectors.fs.FSObject;
import com.ixsadex.connectors.fs.ds.config.S3Config;
import com.ixsadex.connectors.models.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.URI;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of FS which allows connections to S3
 * Note: Directory objects have reference bucketName/directoryPath/ (note the trailing '/')
 */
public class S3FS extends FS {
    private static final Logger LOG = LoggerFactory.getLogger(S3FS.class);

    /**
     * Single client built once during construction and shared by every lookup, listing and
     * S3FSObject of this instance.
     */
    private AmazonS3 service;

    /**
     * Shared by every retryer newRetryer builds; both are set in the constructor after the client
     * exists.
     */
    private WaitStrategy waitStrategy;
    private StopStrategy stopStrategy;

    public static final int BATCH = 1000; // Maximum number of keys the AWS API retrieves in one HTTP request
    /**
     * Message used to skip the metadata lookup for a bucket root, and recognised in get's catch so
     * that case is not logged as a warning.
     */
    public static final String FROM_ROOT = "Retrieving from root";
    public static final String SIG_V4_SIGNER_TYPE = "AWSS3V4SignerType";
    public static final String BUCKET_DOES_NOT_EXIST = "Bucket %s does not exist";
    public static final String DELIMITER = "/";
    public static final String RETRY_ERROR_MESSAGE = "Retryer error message: {}, on retry # {}, wait time so far {} ms";
    public static final String AWS_KEY_ERROR_MESSAGE = "An AWS Key and Secret Key must be provided unless EC2 instance credentials are to be used.";

    S3FS(DataSource ds) throws IOException {
        super(ds);

        initCredentials();

        // retryDelay is the millisecond multiplier of the exponential wait, and stopRetry, in
        // minutes, both caps a single wait and bounds total retry time; with the defaults 1000 and
        // 5, waits run about 2 s, 4 s, 8 s and so on until 5 minutes after the first attempt, when
        // retrying stops.
        int retryDelay = ds.getInt("retryDelay", Integer.valueOf("1000"));
        int stopRetry = ds.getInt("stopRetry", Integer.valueOf("5"));
        waitStrategy = WaitStrategies.exponentialWait(retryDelay, stopRetry, TimeUnit.MINUTES);
        stopStrategy = StopStrategies.stopAfterDelay(stopRetry, TimeUnit.MINUTES);
    }

    /**
     * A new retryer is built per call. Only an AmazonS3Exception whose message carries status code
     * 500 or 503 is retried; any other exception ends the call at once as an ExecutionException,
     * and passing the stop strategy raises RetryException.
     */
    private <T> Retryer<T> newRetryer() throws ExecutionException, RetryException {
        return RetryerBuilder.<T>newBuilder()
            .withWaitStrategy(waitStrategy)
            .withStopStrategy(stopStrategy)
            .retryIfException(exception -> {

                String message = exception.getMessage();
                boolean acceptedStatusCodes =  message.contains("Status Code: 500") ||  message.contains("Status Code: 503");

                return exception instanceof AmazonS3Exception && acceptedStatusCodes;
            })
            .withRetryListener(new RetryListener() {

                @Override
                public <V> void onRetry(Attempt<V> attempt) {
                    // Logs only failed attempts, with the cause, the attempt number and the
                    // elapsed milliseconds; the full stack trace goes to debug level.
                    if (attempt.hasException()) {
                        Throwable exceptionCause = attempt.getExceptionCause();
                        LOG.warn(RETRY_ERROR_MESSAGE, exceptionCause.getMessage(), attempt.getAttemptNumber(), attempt.getDelaySinceFirstAttempt());
                        LOG.debug("Retryer exception: {}", ExceptionUtils.getFullStackTrace(exceptionCause));
                    }
                }
            })
            .build();
    }

    /**
     * Uses static keys from the username and password settings, or the default provider chain when
     * use_instance_creds is set. It applies the SigV4 signer when use_sigv4 is set and targets the
     * configured region, falling back to S3Config's default when that is empty.
     */
    private void initCredentials() throws IOException {
        String accessKey = fsds.getString("username");
        String secretKey = fsds.getString("password");

        Boolean useSigv4 = fsds.getBoolean(S3Type.USE_AWS_SIGNATURE_V4);
        Boolean useInstanceCreds = fsds.getBoolean("use_instance_creds");
        ClientConfiguration clientConfiguration = new ClientConfiguration();

        String awsRegion = fsds.getString(S3Type.AWS_REGION);
        if (awsRegion == null || awsRegion.isEmpty()) {
            awsRegion = S3Config.AWS_DEFAULT_REGION;
        }

        // AWS4 requires additional configuration
        if (useSigv4) {
            clientConfiguration.setSignerOverride(SIG_V4_SIGNER_TYPE);
        }

        try {
            if (!useInstanceCreds) {
                // AWS key and secret key are required unless EC2 instance credentials are used
                if (accessKey == null || secretKey == null || accessKey.isEmpty() || secretKey.isEmpty()) {
                    throw new IOException(AWS_KEY_ERROR_MESSAGE);
                }

                AWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);

                // AWS4 requires a region
                if (useSigv4) {

                    service = located(AmazonS3ClientBuilder.standard()
                        .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                        .withClientConfiguration(clientConfiguration), awsRegion)
                        .build();

                } else {

                    // Without SigV4 the client also gets forced global bucket access, so a bucket
                    // outside the configured region can still be reached with static keys.
                    service = located(AmazonS3ClientBuilder.standard()
                        .withCredentials(new AWSStaticCredentialsProvider(awsCredentials)), awsRegion)
                        .withForceGlobalBucketAccessEnabled(true)
                        .build();
                }

            } else {
                // Use credentials provided by instance role to connect to S3

                if (useSigv4) {

                    service = located(AmazonS3ClientBuilder.standard()
                        .withCredentials(DefaultAWSCredentialsProviderChain.getInstance())
                        .withClientConfiguration(clientConfiguration), awsRegion)
                        .build();

                } else {

                    // Global bucket access lets a bucket in another region be reached through the
                    // configured region's client.
                    service = located(AmazonS3ClientBuilder.standard()
                        .withCredentials(DefaultAWSCredentialsProviderChain.getInstance()), awsRegion)
                        .withForceGlobalBucketAccessEnabled(true)
                        .build();
                }
            }
        } catch (Exception e) {
            // Every failure is wrapped, so the missing-key IOException arrives nested inside
            // another IOException.
            throw new IOException(e);
        }
    }

    /**
     * The region, or, when the setting {@value ConfigurationComponent#S3_ENDPOINT} names an S3
     * server, that server (with path-style access).
     */
    private static AmazonS3ClientBuilder located(AmazonS3ClientBuilder builder, String region) {
        // Read from JVM system properties on each client build, not from the data source, so it
        // applies to every S3FS built while it is set.
        String endpoint = System.getProperty(ConfigurationComponent.S3_ENDPOINT);
        if (endpoint == null || endpoint.isEmpty()) {
            return builder.withRegion(region);
        }
        return builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region))
            .withPathStyleAccessEnabled(true);
    }

    /**
     * Lists one page without reporting whether more pages remain.
     */
    public List<S3FSObject> listS3Objects(ListObjectsV2Request request) throws AmazonClientException, ExecutionException, RetryException {
        return listS3Objects(request, null);
    }

    /**
     * Fetches one page for the request with retry, then writes the next continuation token back
     * into the request, so calling again with the same request returns the following page.
     * isTruncated is only ever cleared, when S3 reports the last page; the iterator starts it at
     * true. Objects come first, then each common prefix becomes a directory with size and time 0.
     */
    public List<S3FSObject> listS3Objects(ListObjectsV2Request request, AtomicBoolean isTruncated) throws AmazonClientException, ExecutionException, RetryException {
        ListObjectsV2Result result = this.<ListObjectsV2Result>newRetryer().call(() -> {
            return service.listObjectsV2(request);
        });

        List<S3ObjectSummary> objects = result.getObjectSummaries();
        List<String> commonPrefixes = result.getCommonPrefixes();

        if (isTruncated != null && !result.isTruncated()) {
            isTruncated.set(false);
        }

        String token = result.getNextContinuationToken();
        request.setContinuationToken(token);
        LOG.info("Updating token to: {}", token);

        List<S3FSObject> responseWrapper = new ArrayList<>();
        for (S3ObjectSummary storageObject : objects) {
            // Keys ending in '/' are directory markers: under prefix a/, the marker a/ itself is
            // skipped while a/x.txt is kept as a file.
            if (!storageObject.getKey().endsWith(DELIMITER)) {
                responseWrapper.add(new S3FSObject(request.getBucketName(), storageObject.getKey(), false,
                    storageObject.getSize(), storageObject.getLastModified().getTime()));
            }
        }
        for (String commonPrefix : commonPrefixes) {
            responseWrapper.add(new S3FSObject(request.getBucketName(), commonPrefix, true));
        }
        return responseWrapper;
    }

    @Override
    public FSObject get(String path) throws IOException {
        URI uri;
        try {
            // The path string is parsed as unescaped text.
            uri = new URI(path, false);
        } catch (Exception e) {
            throw new IOException(e);
        }

        String bucketName = uri.getHost();
        try {
            Boolean exists = this.<Boolean>newRetryer().call(() -> {
                return service.doesBucketExist(bucketName);
            });
            if (!exists) {
                throw new IOException(String.format(BUCKET_DOES_NOT_EXIST, bucketName));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }

        String s3Bucket = bucketName;
        String objectKey = uri.getPath();
        // fileKey is the key without the leading slash and without an added '/', kept for the
        // plain-file fallback.
        String fileKey = objectKey.isEmpty() ? objectKey : objectKey.substring(1);
        if (objectKey.length() > 0){
            // Drops the leading slash and appends a trailing one, so "/a/b" becomes "a/b/". A
            // file path is looked up as a directory-style key first, then by its plain key.
            objectKey = objectKey.substring(1);
            if (!objectKey.isEmpty() && !objectKey.endsWith(DELIMITER)) {
                objectKey += DELIMITER;
            }
        }

        /*
         * Non-empty keys without the trailing '/' get one appended.
         * Object is fetched with a ListobjectsV2Request when not found as a file and a directory object is returned
         * if objects are returned.
         */
        S3ObjectSummary s3Object = null;
        try {
            LOG.info("Get root object from bucket: {}, path: {}", s3Bucket, objectKey);
            if (objectKey.isEmpty()) {
                // Get call cannot be made to root, throw an exception
                throw new AmazonClientException(FROM_ROOT);
            }
            // objectKey is reassigned above, so the lambda cannot capture it; this builder is an
            // effectively final copy the lambda can read.
            StringBuilder objectKeyBuilder = new StringBuilder(objectKey);
            ObjectMetadata objectMetadata = this.<ObjectMetadata>newRetryer().call(() -> {
                return service.getObjectMetadata(s3Bucket, objectKeyBuilder.toString());
            });

            s3Object = new S3ObjectSummary();
            s3Object.setSize(objectMetadata.getContentLength());
            s3Object.setLastModified(objectMetadata.getLastModified());

        } catch (Exception firstS3ServiceException) {

            // Exception is ok as long as we find pseudo-directories
            if (!firstS3ServiceException.getMessage().equals(FROM_ROOT)) {
                LOG.warn("Error when getting object", firstS3ServiceException);
            }

            try {
                /*
                 * Query with the delimiter to be able to find directory objects.
                 * Returns a directory object if any objects are found.
                 */
                ListObjectsV2Request request = buildRequest(bucketName, objectKey);
                List<S3FSObject> response = listS3Objects(request);

                // Only the first page is checked, and a single child is enough to treat the prefix
                // as a directory.
                if (response.size() > 0){
                    return new S3FSObject(s3Bucket, objectKey, true);
                }

                // Skipped when the path was empty or already ended in '/', since both keys are
                // then equal and the lookup would repeat the marker lookup.
                if (!fileKey.equals(objectKey)) {
                    ObjectMetadata fileMetadata = this.<ObjectMetadata>newRetryer().call(() -> {
                        return service.getObjectMetadata(s3Bucket, fileKey);
                    });
                    return new S3FSObject(s3Bucket, fileKey, false, fileMetadata.getContentLength(),
                        fileMetadata.getLastModified().getTime());
                }

            } catch (Exception thirdS3ServiceException) {
                // Errors here are only logged; with s3Object still null, the method ends in the
                // IOException below.
                LOG.error("Error when trying to handle pseudo-folders", thirdS3ServiceException);
            }
        }

        if (s3Object == null) {
            throw new IOException("Could not get FSObject");
        }

        // Reached only when the marker key exists; a size of 0 or less makes it a directory, so an
        // empty marker object a/b/ yields a directory named a/b/.
        return new S3FSObject(s3Bucket, objectKey, s3Object.getSize() <= 0, s3Object.getSize(), s3Object.getLastModified().getTime());
    }

    /**
     * The '/' delimiter makes S3 return only direct children: with prefix a/, the key a/x.txt
     * comes back as an object, while a/c/y.txt shows up only as the common prefix a/c/. Each page
     * holds at most BATCH keys.
     */
    public ListObjectsV2Request buildRequest(String bucketName, String objectKey) {
        return new ListObjectsV2Request()
            .withBucketName(bucketName)
            .withMaxKeys(BATCH).withPrefix(objectKey)
            .withDelimiter(DELIMITER);
    }

    /**
     * Retried fetch of the whole object; the result carries the object's content stream.
     */
    public S3Object getObject(String bucket, String key) throws ExecutionException, RetryException {
        return this.<S3Object>newRetryer().call(() -> {
            return service.getObject(bucket, key);
        });
    }

    /**
     * Nothing is released here; the shared client is left open.
     */
    @Override
    public void close() {
        // No-op
    }

    /**
     * Being an inner class, each instance uses the enclosing S3FS's client and retry settings.
     * Directories built from listings have keys ending in '/', with size 0 and lastModified 0.
     */
    class S3FSObject extends FSObject {
        private String bucket;
        private String objectKey;
        private S3Object s3Object;

        S3FSObject(String bucket, String objectKey, boolean isDirectory) {
            this(bucket, objectKey, isDirectory, 0, 0);
        }

        S3FSObject(String bucket, String objectKey, boolean isDirectory, long size, long lastModified) {
            this.bucket = bucket;
            this.objectKey = objectKey;
            this.directory = isDirectory;
            this.size = size;
            this.lastModified = lastModified;
            this.name = objectKey;
            this.uri = "s3://" + bucket + "/" + objectKey;
            this.acls = EMPTY_ACLS;
        }

        /**
         * Walks the listing under the enclosing object's key lazily, one page at a time: a page is
         * fetched only when the queue is empty and isTruncated, which starts true so the first
         * hasNext always lists, is still set.
         */
        class S3FSIterator implements Iterator<FSObject> {
            private ListObjectsV2Request request;
            private AtomicBoolean isTruncated;
            private Queue<FSObject> queue;
            private FSObject next;

            public S3FSIterator() {
                this.request = buildRequest(bucket, objectKey);
                this.isTruncated = new AtomicBoolean(true);

                this.queue = new LinkedList<>();
            }

            /**
             * hasNext polls the element itself and next only returns it, so callers must call
             * hasNext exactly once before each next. A second hasNext skips an element, and next
             * without hasNext returns the previous element or null.
             */
            @Override
            public boolean hasNext() {
                // A failed page fetch is logged and rethrown unchecked, so the iteration does not
                // end as if the listing were complete.
                if (queue.isEmpty() && isTruncated.get()) {
                    try {
                        List<S3FSObject> response = listS3Objects(request, isTruncated);

                        queue.addAll(response);

                        // Clears only the page list; the queue already holds the objects.
                        response.clear();

                    } catch (Exception e) {
                        LOG.error("Error when getting list S3 objects", e);
                        throw new RuntimeException(e);
                    }
                }

                next = queue.poll();
                return next != null;
            }

            @Override
            public FSObject next() {
                return next;
            }

            @Override
            public void remove() {
                queue.remove();
            }
        }

        /**
         * Files have no children and get null. Each call to iterator() starts a new listing from
         * the first page, so every pass queries S3 again.
         */
        @Override
        public Iterable<FSObject> getChildren() throws IOException {
            if (!this.directory) {
                return null;
            }

            return () -> new S3FSIterator();
        }

        /**
         * Directories get null. For files, the object is fetched once and cached, so later calls
         * read the content stream of that same cached object.
         */
        @Override
        public InputStream open() throws IOException {
            if (this.directory) {
                return null;
            }

            return getS3Object().getObjectContent();
        }

        @Override
        public String getContentType() {
            try {
                ObjectMetadata metadata = getS3ObjectMetadata();
                if (metadata == null) {
                    return "*/*";
                }

                return metadata.getContentType();

            } catch (IOException e) {
                LOG.warn("Could not get the metadata for {}, Error message: {}", this.getUri(), e.getMessage());
                LOG.debug("Exception on getContentType(): {}", ExceptionUtils.getFullStackTrace(e));
            }

            return "*/*";
        }

        /**
         * The fetched object is cached in s3Object, and getS3ObjectMetadata then reuses it instead
         * of making another request.
         */
        private S3Object getS3Object() throws IOException {
            if (s3Object == null) {
                try {
                    s3Object = S3FS.this.getObject(this.bucket, this.objectKey);
                } catch (Exception t) {
                    LOG.error("Error when getting s3 object", t);
                    throw new IOException(t);
                }
            }
            return s3Object;
        }

        /**
         * Reuses the cached object's metadata, or else fetches only the metadata, leaving no
         * content stream open.
         */
        private ObjectMetadata getS3ObjectMetadata() throws IOException {
            if (s3Object != null) {
                return s3Object.getObjectMetadata();
            }
            try {
                // An explicit type argument needs a qualifier, and a plain this would name the
                // S3FSObject, so the outer instance is written out.
                return S3FS.this.<ObjectMetadata>newRetryer().call(() -> {
                    return service.getObjectMetadata(this.bucket, this.objectKey);
                });
            } catch (Exception t) {
                throw new IOException(t);
            }
        }
    }
}
