/*
 * Names a platform resource by a kind string and an id. Only the static factories can build one,
 * so the kind is always one of the fixed strings. Equality compares the "kind:id" simple name, and
 * hashCode hashes kind and id apart. No fixed kind contains a colon, so equal simple names mean
 * equal kind and id, and the two methods agree.
 */
package com.ixsadex.apollo.names;

import java.util.Objects;

/**
 * A named resource of the platform: its kind and its id.
 */
public class FusionResource {

  private final String kind;
  private final String id;

  private FusionResource(String kind, String id) {
    this.kind = kind;
    this.id = id;
  }

  public static FusionResource datasource(String id) {
    return new FusionResource("datasource", id);
  }

  public static FusionResource indexPipeline(String id) {
    return new FusionResource("index-pipeline", id);
  }

  public static FusionResource parser(String id) {
    return new FusionResource("parser", id);
  }

  public static FusionResource collection(String id) {
    return new FusionResource("collection", id);
  }

  public static FusionResource blob(String id) {
    return new FusionResource("blob", id);
  }

  /**
   * The kind and id, as in "datasource:ds1".
   */
  public String getSimpleName() {
    // For example, datasource("ds1") gives "datasource:ds1"; equals and toString both rely on this
    // text.
    return kind + ":" + id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FusionResource && getSimpleName().equals(((FusionResource) o).getSimpleName());
  }

  @Override
  public int hashCode() {
    return Objects.hash(kind, id);
  }

  @Override
  public String toString() {
    return getSimpleName();
  }
}
