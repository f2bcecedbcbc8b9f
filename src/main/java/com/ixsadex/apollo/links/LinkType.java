/*
 * The two kinds of link from one resource to another.
 */
package com.ixsadex.apollo.links;

public enum LinkType {
  DependsOn, RelatesTo
}
