package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

/**
 * The end of a fetcher's start, made by its context.
 */
public class StartResult {
}
