package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

/**
 * The end of a fetcher's fetch, made by its context.
 */
public class FetchResult {
}
