package com.ixsadex.connectors.azure;

/**
 * Thrown when an item is denied by a filter and should not be indexed.
 */
public class AzureFilterDeniedException extends Exception {
}
