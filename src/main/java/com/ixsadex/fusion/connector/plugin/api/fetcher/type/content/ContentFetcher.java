/*
 * Declares the plug-in side of a fetch job. Start and stop default to returning the fresh result
 * their context makes, so a fetcher need only implement fetch. Each fetch gets a FetchContext that
 * supplies its input, a result to return, a string cache and one emitter factory per kind of
 * output, each keyed by item id. The builders these factories return are filled by chained calls
 * and end with emit.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.DeleteItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.ErrorItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.SkipItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.DeleteAccessControlItem;

import java.io.InputStream;
import java.util.function.Supplier;

/**
 * A plug-in's fetcher. The host starts it once per job, calls fetch for the crawl's root (an input
 * without id) and for every candidate emitted, then stops it.
 */
public interface ContentFetcher {

  /**
   * The default only returns the context's new result, so a fetcher that needs no setup can leave
   * start out; stop works the same way.
   */
  default StartResult start(StartContext context) {
    return context.newResult();
  }

  FetchResult fetch(FetchContext context);

  default StopResult stop(StopContext context) {
    return context.newResult();
  }

  interface StartContext {
    StartResult newResult();
  }

  interface StopContext {
    StopResult newResult();
  }

  /**
   * One fetch: its input, and the emitters of what it finds.
   */
  interface FetchContext {
    FetchInput getFetchInput();

    FetchResult newResult();

    CacheManager<String> cache();

    Candidate.Emitter newCandidate(String id);

    Document.Emitter newDocument(String id);

    /**
     * The supplier overload returns Content.Emitter, whose emit declares no checked exception,
     * while the stream overload returns ContentEmitter, whose emit declares ContentEmitException.
     */
    Content.Emitter newContent(String id, Supplier<InputStream> content);

    Content.ContentEmitter newContent(String id, InputStream content);

    ErrorItem.Emitter newError(String id);

    ErrorItem.Emitter newError(String id, String message);

    DeleteItem.Emitter newDelete(String id);

    Checkpoint.Emitter newCheckpoint(String id);

    SkipItem.Emitter newSkip(String id);

    AccessControlItem.Emitter newAccessControl(String id);

    DeleteAccessControlItem.Emitter newDeleteAccessControlItem(String id);
  }
}
