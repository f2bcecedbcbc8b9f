/*
 * Maps read-preference text from the connector settings onto a fixed set of modes; toString
 * returns the lowercase label that create matches against.
 */
package com.ixsadex.connectors.mongodb;

import org.codehaus.jackson.annotate.JsonCreator;

public enum MongoDBReadPreference {
  PRIMARY("primary"),
  PRIMARY_PREFERRED("primary preferred"),
  SECONDARY("secondary"),
  SECONDARY_PREFERRED("secondary preferred"),
  NEAREST("nearest");

  private final String name;

  MongoDBReadPreference(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Jackson uses this during deserialization; the match is exact and case-sensitive, so null or
   * unmatched text such as "Primary" yields PRIMARY instead of an error.
   */
  @JsonCreator
  public static MongoDBReadPreference create (String name) {
    for(MongoDBReadPreference readPreference : MongoDBReadPreference.values()) {
      if(readPreference.toString().equals(name)) {
        return readPreference;
      }
    }
    return PRIMARY;
  }
}
