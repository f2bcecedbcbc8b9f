/*
 * Exposes S3 buckets as a filesystem: get resolves an s3 URI into a file or folder object, and
 * folder objects page through their children with continuation-token listings. The AmazonS3 client
 * built in the constructor is shared by every lookup, listing and content fetch, including those
 * made by the inner S3FSObject and its iterator. Keys ending in "/" are skipped as folder markers,
 * and the common prefixes of a "/"-delimited listing become directory entries. An object's content
 * is fetched on the first open or content-type call and then cached.
 */
package com.ixsadex.connectors.fs.ds;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ixsadex.connectors.fs.FS;
import com.ixsadex.connectors.fs.FSObject;
import com.ixsadex.connectors.models.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3FS extends FS {
  private final static Logger LOG = LoggerFactory.getLogger(S3FS.class);

  /**
   * Assigned once in initCredentials during construction; every S3 call in this class goes through
   * it.
   */
  private AmazonS3 service;

  /**
   * Maximum keys per listing page; larger folders are read over several requests.
   */
  public final static int BATCH = 1000;
  /**
   * Sentinel message: get throws it for the bucket root to jump into the listing fallback, and
   * compares against it to avoid logging a warning in that case.
   */
  public final static String FROM_ROOT = "Retrieving from root";
  public final static String SIG_V4_SIGNER_TYPE = "AWSS3V4SignerType";
  public final static String BUCKET_DOES_NOT_EXIST = "Bucket %s does not exist";
  public final static String DELIMITER = "/";

  S3FS(DataSource fsds) throws IOException {
    super(fsds);
    initCredentials();
  }

  /**
   * Builds the client from the data source's username and password. Any failure while building it,
   * including a bad region name, is rethrown as an IOException.
   */
  private void initCredentials() throws IOException {
    final String accessKey = fsds.getString("username");
    final String secretKey = fsds.getString("password");
    final Boolean useSigv4 = fsds.getBoolean(S3Type.USE_AWS_SIGNATURE_V4);
    final AWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
    try {
      // With signature V4 the signer is overridden and the configured region is set explicitly;
      // otherwise the client uses its default configuration.
      if (useSigv4) {
        final String awsRegion = fsds.getString(S3Type.AWS_REGION);
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setSignerOverride(SIG_V4_SIGNER_TYPE);
        service =  new AmazonS3Client(awsCredentials, clientConfiguration);
        service.setRegion(RegionUtils.getRegion(awsRegion));
      } else {
        service = new AmazonS3Client(awsCredentials);
      }
    } catch (Throwable e) {
      throw new IOException(e);
    }
  }

  /**
   * Helper to invoke listObjectsV2 and paginate though nested dirs
   * @throws AmazonClientException
   */
  public List<S3FSObject> listS3Objects(ListObjectsV2Request request) throws AmazonClientException {
    return listS3Objects(request, null);
  }

  /**
   * Fetches one page only. The request is modified in place, so calling again with the same
   * request returns the next page. isTruncated is only ever cleared, never set, so the caller must
   * start it as true.
   */
  public List<S3FSObject> listS3Objects(ListObjectsV2Request request, AtomicBoolean isTruncated) throws AmazonClientException {
    ListObjectsV2Result result = service.listObjectsV2(request);
    List<S3ObjectSummary> objects = result.getObjectSummaries();
    List<String> commonPrefixes = result.getCommonPrefixes();
    if(isTruncated != null && ! result.isTruncated())
      isTruncated.set(false);

    // Updating (continuation) token for next request
    String token = result.getNextContinuationToken();
    // Storing the token on the request is what makes the next call continue where this page
    // stopped.
    request.setContinuationToken(token);
    LOG.info("Updating token to: {}", token);
    List<S3FSObject> responseWrapper = new ArrayList<>();
    for (S3ObjectSummary storageObject : objects) {
      // skip pseudo "folders"
      if (!storageObject.getKey().endsWith(DELIMITER)) {
        // Files carry the size and last-modified time from the listing; directories use the
        // three-argument constructor and get 0 for both.
        responseWrapper.add(new S3FSObject(request.getBucketName(),
            storageObject.getKey(),
            false,
            storageObject.getSize(), storageObject.getLastModified().getTime()));
      }
    }
    // Checking commonPrefixes for directories
    for (String commonPrefix : commonPrefixes) {
      responseWrapper.add(new S3FSObject(request.getBucketName(), commonPrefix, true));
    }
    return responseWrapper;
  }

  @Override
  public FSObject get(String path) throws IOException {
    URI uri = null;
    try {
      uri = new URI(path, false);
    } catch (Throwable use) {
      throw new IOException(use);
    }
    String bucketName = uri.getHost();
    // Checking if bucket exists
    try{
      if (!service.doesBucketExist(bucketName)) {
        throw new IOException(String.format(BUCKET_DOES_NOT_EXIST, bucketName));
      }
    } catch(IOException e) {
        throw e;
    }
    String s3Bucket = bucketName;
    String objectKey = uri.getPath();
    String folderKey = objectKey;
    // Checking objectKey for folders
    if(objectKey.length() > 0) {
      // The leading "/" is stripped, so "/dir/file" becomes "dir/file", with "dir/file/" kept as
      // its folder key; a bare bucket URI leaves an empty key that means the root.
      objectKey = objectKey.substring(1);
      folderKey = objectKey;
      if(!objectKey.equals("") && !objectKey.endsWith(DELIMITER)) { // it could be a "directory" object
        // Every non-root folder key gets a trailing "/", used by the listing fallback below.
        folderKey += DELIMITER;
      }
    }
    S3ObjectSummary s3Object = null;
    try {
      LOG.info("Get root object from bucket: {}, path: {}", s3Bucket, objectKey);
      if (objectKey.equals("")) {
        // The root will throw an exception on getObjectMetadata - retrieve from root and return proper class type
        throw new AmazonClientException(FROM_ROOT);
      } else {
        ObjectMetadata objectMetadata = service.getObjectMetadata(s3Bucket, objectKey);
        s3Object = new S3ObjectSummary();
        s3Object.setSize(objectMetadata.getContentLength());
        s3Object.setLastModified(objectMetadata.getLastModified());
      }
    } catch (AmazonClientException firstS3ServiceException) {
      // Any metadata failure, such as a missing key, falls through to the folder check below
      // rather than failing at once.
      if(!firstS3ServiceException.getMessage().equals(FROM_ROOT)) {
        LOG.warn("Error when getting object", firstS3ServiceException);
      }
      try {
        // Lists with the folder key as prefix, so "a/b" is probed as "a/b/"; only the first page
        // is read.
        ListObjectsV2Request request = buildRequest(bucketName, folderKey);
        List<S3FSObject> response = listS3Objects(request);
          // A non-empty listing means the key is used as a prefix, so a folder object is returned
          // even though no object exists at that exact key.
          if (response.size() > 0) {
          //It could be a pseudo-"folder", so returning a folder object
          return new S3FSObject(s3Bucket, folderKey, true);
        }
      } catch(AmazonClientException thirdS3ServiceException) {
        LOG.error("Error when trying to handle pseudo-folders", thirdS3ServiceException);
      }
    }
    // Reached when neither the metadata lookup nor the listing found anything, including an empty
    // bucket root.
    if(s3Object == null) {
      throw new IOException("Could not get FSObject");
    }
    // An object whose content length is zero or less is reported as a directory.
    return new S3FSObject(s3Bucket, objectKey, s3Object.getSize() <= 0, s3Object.getSize(),
        s3Object.getLastModified().getTime());
  }

  /**
   * Builds a list object request with bucket, prefix and delimiter set
   */
  public ListObjectsV2Request buildRequest(String bucketName, String objectKey) {
    // The "/" delimiter keeps the listing to one level: deeper keys are folded into common
    // prefixes.
    ListObjectsV2Request request = new ListObjectsV2Request()
        .withBucketName(bucketName)
        .withMaxKeys(BATCH).withPrefix(objectKey)
        .withDelimiter(DELIMITER);
    return request;
  }

  /**
   * Each call sends a fresh GET; S3FSObject caches the result.
   */
  public S3Object getS3Object(String bucket, String key) {
     return service.getObject(bucket, key);
  }

  @Override
  public void close() {}

  /**
   * Holds the bucket and key of one entry; size and time are 0 when it was built as a directory.
   */
  class S3FSObject extends FSObject {
    private String bucket;
    private String objectKey;
    private S3Object s3Object;

    S3FSObject(String bucket, String objectKey, boolean directory) {
      this(bucket, objectKey, directory, 0, 0);
    }

    S3FSObject(String bucket, String objectKey, boolean directory, long size, long lastModified) {
      this.bucket = bucket;
      this.objectKey = objectKey;
      this.directory = directory;
      this.size = size;
      this.lastModified = lastModified;
      name = objectKey;
      uri = "s3://" + bucket + "/" + objectKey;
      acls = EMPTY_ACLS;
    }

    /**
     * Walks this directory's children page by page, sharing one request so each fetch continues
     * from the previous continuation token.
     */
    class S3FSIterator implements Iterator<FSObject> {
      private Iterator<S3FSObject> iterator;
      private ListObjectsV2Request request;
      private AtomicBoolean isTruncated;

      public S3FSIterator() {
        request = buildRequest(bucket, objectKey);
        // Starts as true so hasNext may fetch more pages; listS3Objects clears it once a page
        // reports no truncation.
        isTruncated = new AtomicBoolean(true);
        // The first page is fetched here, so a listing failure surfaces when iterator() is called.
        makeRequest();
      }

      private void makeRequest() {
        List<S3FSObject> response = listS3Objects(request, isTruncated);
        iterator = response.iterator();
      }

      @Override
      public boolean hasNext() {
        boolean result = iterator.hasNext();
        // When the current page is used up but more pages remain, the next page is fetched. A
        // failed fetch is logged and iteration ends with false.
        if (!result && isTruncated.get()) {
          try {
            makeRequest();
            return iterator.hasNext();
          } catch (Throwable t) {
            LOG.error("Error retrieving content batch: " + t.getMessage(), t);
          }
        }
        return result;
      }

      @Override
      public FSObject next() {
        return iterator.next();
      }

      @Override
      public void remove() {
        iterator.remove();
      }
    }

    /**
     * Used to return an iterable of children if FSObject is a directory
     */
    @Override
    public Iterable<FSObject> getChildren() throws IOException {
      // Files have no children, so callers get null rather than an empty iterable.
      if (!directory) {
        return null;
      }
      try {
        // Each call to iterator() creates a new S3FSIterator and so restarts the listing from the
        // first page.
        return new Iterable<FSObject>() {
          @Override
          public Iterator<FSObject> iterator() {
            return new S3FSIterator();
          }
        };
      } catch(AmazonClientException e) {
        throw new IOException(e);
      }
    }

    /**
     * Returns an open input stream from the object
     */
    @Override
    public InputStream open() throws IOException {
      // Directories have no content stream and return null.
      if(directory) {
        return null;
      } else {
        return obtainS3Object().getObjectContent();
      }
    }

    /**
     * Return the mime-type for this object
     */
    @Override
    public String getContentType() {
      try {
        S3Object s3Object = obtainS3Object();
        if(s3Object == null) return "*/*";
        ObjectMetadata metadata = s3Object.getObjectMetadata();
        if (metadata == null) return "*/*";
        return metadata.getContentType();
      } catch (IOException e) {
        LOG.warn("Could not get the metadata for " + getUri());
      }
      return "*/*";
    }

    /**
     * Returns the cached S3Object or retrieves a new reference
     */
    private S3Object obtainS3Object() throws IOException {
      // After the first successful fetch, later calls reuse the same S3Object and so read from its
      // content stream.
      if (s3Object != null) {
        return s3Object;
      }
      try {
        s3Object = getS3Object(bucket, objectKey);
        return s3Object;
      } catch (AmazonClientException e) {
        throw new IOException(e);
      }
    }
  }
}
