/*
 * Records a typed, directed relation from a subject resource to an object resource; it can't be
 * changed once made, and is made only through create.
 */
package com.ixsadex.apollo.links;

import com.ixsadex.apollo.names.FusionResource;

/**
 * A relation from one resource to another.
 */
public class Link {

  private final FusionResource subject;
  private final FusionResource object;
  private final LinkType type;

  private Link(FusionResource subject, FusionResource object, LinkType type) {
    this.subject = subject;
    this.object = object;
    this.type = type;
  }

  public static Link create(FusionResource subject, FusionResource object, LinkType type) {
    return new Link(subject, object, type);
  }

  public FusionResource getSubject() {
    return subject;
  }

  public FusionResource getObject() {
    return object;
  }

  public LinkType getType() {
    return type;
  }

  @Override
  public String toString() {
    // Subject, type and object, separated by spaces, each as its own toString gives it.
    return subject + " " + type + " " + object;
  }
}
