package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

/**
 * The end of a fetcher's stop, made by its context.
 */
public class StopResult {
}
