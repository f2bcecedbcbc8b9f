/*
 * Crawls the configured Couchbase buckets in two levels. A fetch with no id emits one non-leaf
 * candidate per configured bucket, tagged with type and bucket metadata. A later fetch of such a
 * candidate reads that metadata to choose the bucket or document branch. The bucket branch walks
 * the bucket through the client and emits a leaf candidate for each existing document or a delete
 * for a missing one, and the document branch loads one document and emits its fields or a delete.
 * start opens the client that fetch relies on, and stop closes it.
 */
package com.ixsadex.connector.plugins.couchbase.fetcher;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.plugins.couchbase.client.CouchBaseClient;
import com.ixsadex.connector.plugins.couchbase.config.CouchBaseConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CouchBaseContentFetcher implements ContentFetcher {
  private static final Logger logger = LoggerFactory.getLogger(CouchBaseContentFetcher.class);
  private static final String TYPE_FIELD = "_couchbase_type";
  private static final String BUCKET_ID_FIELD = "_couchbase_bucket_id";
  private static final String DOCUMENT_ID_FIELD = "_couchbase_document_id";
  /**
   * Used alike for leaf candidates, emitted documents and deletes, so a document keeps one id
   * across both levels; bucket "users" and document "42" give "users-42".
   */
  private static final String CANDIDATE_ID = "%s-%s"; // bucketId-documentId
  private final CouchBaseClient client;
  private final List<String> buckets; // configured in connector

  @Inject
  public CouchBaseContentFetcher(CouchBaseClient client, CouchBaseConfig config) {
    this.client = client;
    this.buckets = config.properties().buckets();
  }

  @Override
  public StartResult start(StartContext context) {
    try {
      // A failed open is only logged, so start still returns a normal result and the failure
      // surfaces later inside fetch.
      client.open();
    } catch (IOException e) {
      logger.warn("Problem opening couchbase client", e);
    }
    return context.newResult();
  }

  @Override
  public StopResult stop(StopContext context) {
    if(client != null) {
      try {
        client.close();
      } catch (Exception e) {
        logger.warn("Problem closing", e);
      }
    }
    return context.newResult();
  }

  @Override
  public FetchResult fetch(FetchContext ctx) {
    FetchInput fetchInput = ctx.getFetchInput();
    logger.debug("Received input: {}", fetchInput);

    // No id marks the root call; each candidate emitted here is named by the bare bucket name and
    // comes back through the id branch with TYPE_FIELD set to BUCKET.
    if (!fetchInput.hasId()) {
      logger.info("fetchInput is null");
      for (String bucket : buckets) {
        logger.info("emitting bucket: {}", bucket);
        ctx.newCandidate(bucket)
            .withIsLeafNode(false)
            .metadata(metadata -> {
              metadata.setString(TYPE_FIELD, TYPE.BUCKET.toString());
              metadata.setString(BUCKET_ID_FIELD, bucket);
            })
            .emit();
      }
    } else { // an id exists: handle it as a bucket or a document
      try {
        switch (getInputType(fetchInput)) {
          case BUCKET:
            handleBucket(ctx, fetchInput);
            break;
          case DOC:
            handleDocument(ctx, fetchInput);
            break;
          case UNKNOWN:
            ctx.newError(fetchInput.getId(), "no couchbase type found").emit();
            break;
        }
      } catch (RuntimeException ex) {
        ctx.newError(fetchInput.getId(), String.format("Item=%s failed with error=%s", fetchInput.getId(), ex.getMessage())).emit();
      }
    }
    return ctx.newResult();
  }

  void handleBucket(FetchContext ctx, FetchInput fetchInput) {
    Optional<String> bucket = getBucketField(fetchInput);

    if (bucket.isPresent()) {
      String bucketName = bucket.get();
      client.withBucket(bucketName, doc -> {
        if (doc.exists()) {
          ctx.newCandidate(String.format(CANDIDATE_ID, bucketName, doc.getId()))
              .withIsLeafNode(true)
              .metadata(metadata -> {
                metadata.setString(TYPE_FIELD, TYPE.DOC.toString());
                metadata.setString(BUCKET_ID_FIELD, bucketName);
                metadata.setString(DOCUMENT_ID_FIELD, doc.getId());
              })
              .emit();
        } else {
          // This deletes the combined bucket-document id of the missing document.
          ctx.newDelete(String.format(CANDIDATE_ID, bucketName, doc.getId())).emit();
        }
      });
    } else {
      // A bucket-typed input without BUCKET_ID_FIELD is reported as an error, not crawled.
      ctx.newError(fetchInput.getId(), "no couchbase bucket found").emit();
    }
  }

  void handleDocument(FetchContext ctx, FetchInput fetchInput) {
    Optional<String> bucket = getBucketField(fetchInput);
    Optional<String> document = getDocumentIdField(fetchInput);

    if (bucket.isPresent()) {
      String bucketName = bucket.get();
      // Candidates from handleBucket carry DOCUMENT_ID_FIELD; when it is absent, the input id
      // itself is taken as the document id.
      String documentId = document.orElseGet(fetchInput::getId);
      client.withDocument(bucketName, documentId, doc -> {
        if (doc.exists()) {
          // The type, bucket and id fields are put before the document's own fields, and
          // ImmutableMap's builder rejects a duplicate key at build, so a document field with one
          // of these names ends as an error through fetch's catch.
          ctx.newDocument(String.format(CANDIDATE_ID, bucketName, documentId))
              .withFields(ImmutableMap.<String, Object>builder()
                  .put(TYPE_FIELD, TYPE.DOC.toString())
                  .put(BUCKET_ID_FIELD, bucketName)
                  .put(DOCUMENT_ID_FIELD, documentId)
                  .putAll(doc.getFields())
                  .build())
              .emit();
        } else {
          ctx.newDelete(String.format(CANDIDATE_ID, bucketName, documentId)).emit();
        }
      });
    } else {
      ctx.newError(fetchInput.getId(), "no couchbase bucket found").emit();
    }
  }

  /**
   * Missing metadata, a missing type, or a value naming no constant all yield UNKNOWN; valueOf is
   * case-sensitive, so "bucket" gives UNKNOWN.
   */
  private TYPE getInputType(FetchInput input) {
    if (input.getMetadata() != null) {
      Map<String, Object> metadata = input.getMetadata();
      logger.info("input {}-{}", input.getId(), metadata);
      if (metadata.get(TYPE_FIELD) != null) {
        String type = (String) metadata.get(TYPE_FIELD);
        try {
          return TYPE.valueOf(type);
        } catch (IllegalArgumentException ex) {
          logger.warn("UNKNOWN couchbase type {}", type, ex);
        }
      }
    }
    return TYPE.UNKNOWN;
  }

  private Optional<String> getBucketField(FetchInput input) {
    return getFieldFromMetadata(input, BUCKET_ID_FIELD);
  }

  private Optional<String> getDocumentIdField(FetchInput input) {
    return getFieldFromMetadata(input, DOCUMENT_ID_FIELD);
  }

  private Optional<String> getFieldFromMetadata(FetchInput input, String field) {
    if (input.getMetadata() != null) {
      Map<String, Object> metadata = input.getMetadata();
      logger.info("input {}-{}", input.getId(), metadata);
      if (metadata.get(field) != null) {
        // A non-string value throws ClassCastException on this cast, which fetch turns into an
        // error.
        return Optional.of((String) metadata.get(field));
      }
    }
    return Optional.empty();
  }

  /**
   * BUCKET and DOC are written into TYPE_FIELD with toString and read back with valueOf, so
   * renaming a constant stops candidates emitted under the old name from matching.
   */
  enum TYPE {BUCKET, DOC, UNKNOWN}
}
