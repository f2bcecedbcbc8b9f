/*
 * Converts the loosely typed maps of connector settings into MongoDB driver objects (server
 * addresses, credentials and tag sets), and builds client options whose read preference comes from
 * a MongoDBReadPreference plus tag sets. Each list-building method returns a new list in input
 * order. toTagSetList never returns null, so passing its result to configureMongoClientOptions
 * keeps the tagSetList.size() calls there from failing.
 */
package com.ixsadex.connectors.mongodb;

import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.Tag;
import com.mongodb.TagSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBUtils {

  private static final Logger logger = LoggerFactory.getLogger(MongoDBUtils.class);

  /**
   * Each map needs a String "host" and may give an Integer "port"; other value types fail the cast with
   * ClassCastException.
   */
  public static List<ServerAddress> getListServerAddress(List<Map<String,Object>> hostsList) {
    List<ServerAddress> listServerAddress = new ArrayList<>();
    for (Map<String,Object> hostPort : hostsList) {
      String host = (String)hostPort.get("host");
      Integer port = (Integer)hostPort.get("port");
      // Without a port, the single-argument driver constructor is used, which applies the driver's
      // default port.
      listServerAddress.add(port == null ? new ServerAddress(host) : new ServerAddress(host,port));
    }
    return listServerAddress;
  }

  /**
   * Each map needs String values under "username", "password" and "database"; a missing password
   * throws NullPointerException at toCharArray. The database is the second argument of
   * createCredential, the database the user is defined in.
   */
  public static List<MongoCredential> getListCredentials(List<Map<String,Object>> credentialsList) {
    List<MongoCredential> listCredentials = new ArrayList<>();
    for (Map<String,Object> credential : credentialsList) {
      String username = (String)credential.get("username");
      String password = (String)credential.get("password");
      String database = (String)credential.get("database");
      listCredentials.add(MongoCredential.createCredential(username, database, password.toCharArray()));
    }
    return listCredentials;
  }

  /**
   * The input follows TagSetProps, where each map holds a "tag_set" list of {"tag_name",
   * "tag_value"} maps. A null or empty outer list, entry or tag_set list is skipped, so
   * [{"tag_set":[{"tag_name":"dc","tag_value":"east"}]}, {"tag_set":[]}] yields one TagSet holding
   * dc=east.
   */
  public static List<TagSet> toTagSetList(List<Map<String,Object>> tagSetMapList) {
    List<TagSet> mongoTagSet = new ArrayList<>();
    if (tagSetMapList != null && !tagSetMapList.isEmpty()) {
      for (Map<String,Object> tagSetMap : tagSetMapList) {
        if (tagSetMap != null && !tagSetMap.isEmpty()) {
          List<Map<String, String>> tagsMapList = (List<Map<String, String>>) tagSetMap.get("tag_set");
          if (tagsMapList != null && !tagsMapList.isEmpty()) {
            List<Tag> tagList = new ArrayList<>();
            for (Map<String, String> tagItem : tagsMapList) {
              String tagName = tagItem.get("tag_name");
              String tagValue = tagItem.get("tag_value");
              Tag tag = new Tag(tagName, tagValue);
              tagList.add(tag);
            }
            mongoTagSet.add(new TagSet(tagList));
          }
        }
      }
      return mongoTagSet;
    } else {
      return mongoTagSet;
    }
  }

  /**
   * preference must be non-null or the switch throws NullPointerException, and tagSetList must be
   * non-null for every mode except PRIMARY. PRIMARY ignores tags; the other modes use the tagged
   * driver factory only when at least one TagSet is present.
   */
  public static MongoClientOptions configureMongoClientOptions(MongoDBReadPreference preference,
                                                               List<TagSet> tagSetList) {
    MongoClientOptions.Builder optionsBuilder = new MongoClientOptions.Builder();
    ReadPreference readPreference;
    switch (preference) {
      case PRIMARY:
        readPreference = ReadPreference.primary();
        break;
      case PRIMARY_PREFERRED:
        readPreference = tagSetList.size() >= 1 ?
            ReadPreference.primaryPreferred(tagSetList) :
            ReadPreference.primaryPreferred();
        break;
      case SECONDARY:
        readPreference = tagSetList.size() >= 1 ?
            ReadPreference.secondary(tagSetList) :
            ReadPreference.secondary();
        break;
      case SECONDARY_PREFERRED:
        readPreference = tagSetList.size() >= 1 ?
            ReadPreference.secondaryPreferred(tagSetList) :
            ReadPreference.secondaryPreferred();
        break;
      case NEAREST:
        readPreference = tagSetList.size() >= 1 ?
            ReadPreference.nearest(tagSetList) :
            ReadPreference.nearest();
        break;
      default:
        readPreference = ReadPreference.primary();
    }

    optionsBuilder.readPreference(readPreference);
    logger.info("Set readPreference: " + preference + ", with tagSetsList: " + tagSetList);

    return optionsBuilder.build();
  }

}
