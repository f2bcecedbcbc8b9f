package com.ixsadex.apollo.names;

/**
 * The kinds of the platform's resources that a property may name.
 */
public enum FusionResourceType {
  BLOB
}
