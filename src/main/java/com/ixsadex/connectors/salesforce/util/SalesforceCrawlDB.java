/*
 * Keeps a datasource's crawl state in a MapDB file that is reopened, not recreated, when a later
 * instance uses the same datasource id. The constructor opens its fixed collections: start times
 * per concept, user ids per profile, admin user ids, and user ids per permission set and per
 * object name. Per-concept maps from crawled id to last-modified date are reachable only after
 * initCollections registers them in the current instance, because that lookup lives in memory. The
 * id methods throw ConnectorException for any concept not registered. Transactions are enabled, so
 * writes become durable through commit.
 */
package com.ixsadex.connectors.salesforce.util;

import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.exception.ConnectorException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;

import org.apache.commons.io.FileUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceCrawlDB {

  private final Logger logger = LoggerFactory.getLogger(SalesforceCrawlDB.class);

  private DB database;

  private ConcurrentNavigableMap<String, String> startTimesMap;

  /**
   * Persistent table from concept to collection name, filled by initCollections; the map objects
   * themselves are held in collectionMapByConcept.
   */
  private ConcurrentNavigableMap<String, String> collectionNameByConcept;

  /**
   * In memory only and empty after each construction; initCollections must run before any
   * per-concept call, or those calls throw.
   */
  private Map<String, ConcurrentNavigableMap<String,String>> collectionMapByConcept;

  private Map<String, List<String>> usersIdByProfileIdMap;

  private Set<String> administratorUsersSet;

  private Map<String, Set<String>> authorizedUsersByPermissionSet;

  Map<String, Set<String>> authorizedUsersByObjectName;

  private static final String DATABASE_FILE = "database";

  private static final String DEFAULTPASSWORD = "<DB_ENCRYPTION_PASSWORD>";

  private static final String START_TIMES_COLLECTION = "start_times_collection";

  private static final String CONCEPTS_COLLECTION = "concepts_collection";

  private static final String USER_IDS_BY_PROFILE_ID_COLLECTION = "user_ids_by_profile_id_collection";

  private static final String ADMIN_USERS_COLLECTION = "admin_users_collection";

  private static final String USER_IDS_BY_PERMISSION_SET_COLLECTION= "user_ids_by_permission_set_collection";

  private static final String USERS_IDS_BY_OBJECT_NAME_COLLECTION= "user_ids_by_object_name_collection";

  private boolean diagnosticMode;

  private String datasourceId;

  /**
   * Builds <crawl root>/lucid.salesforce/<datasourceID>/storage/database; removeDatabase deletes
   * that same storage folder. Any failure while opening is rethrown as ConnectorException carrying
   * the original cause.
   */
  public SalesforceCrawlDB(String datasourceID, boolean diagnosticMode) throws ConnectorException {
    this.diagnosticMode = diagnosticMode;
    this.datasourceId = datasourceID;
    try {
      File parentFile =  new File(
          ConnectorsConstants.CONNECTORS_CRAWLDB_DIR
              + File.separator
              + SalesforceConstants.SALESFORCE_CONNECTOR_TYPE
              + File.separator
              + datasourceID
              + File.separator
              + SalesforceConstants.SALESFORCE_STORAGE_FOLDER);
      if (!parentFile.exists()) {
        parentFile.mkdirs();
      }
      File storageFile = new File(parentFile + File.separator + DATABASE_FILE);
      logger.info("SalesforceCrawlDB storage file: {}", storageFile.getAbsolutePath());
      // MapDB 3 keeps the file unencrypted; its transactions keep commit() working.
      database = DBMaker.fileDB(storageFile).closeOnJvmShutdown().transactionEnable().make();
      // createOrOpen keeps the entries from earlier runs when the file already exists.
      startTimesMap = database.treeMap(START_TIMES_COLLECTION, Serializer.STRING, Serializer.STRING).createOrOpen();
      collectionNameByConcept = database.treeMap(CONCEPTS_COLLECTION, Serializer.STRING, Serializer.STRING).createOrOpen();
      collectionMapByConcept = new HashMap<>();
      // The double cast through the raw Map only retypes MapDB's Object-valued map; nothing is
      // checked at runtime, and values are written with Java serialization.
      usersIdByProfileIdMap = (Map<String, List<String>>) (Map) database.hashMap(USER_IDS_BY_PROFILE_ID_COLLECTION,
          Serializer.STRING, Serializer.JAVA).createOrOpen();
      administratorUsersSet = database.treeSet(ADMIN_USERS_COLLECTION, Serializer.STRING).createOrOpen();
      authorizedUsersByPermissionSet = (Map<String, Set<String>>) (Map) database.hashMap(USER_IDS_BY_PERMISSION_SET_COLLECTION,
          Serializer.STRING, Serializer.JAVA).createOrOpen();
      authorizedUsersByObjectName = (Map<String, Set<String>>) (Map) database.hashMap(USERS_IDS_BY_OBJECT_NAME_COLLECTION,
          Serializer.STRING, Serializer.JAVA).createOrOpen();
    } catch (Exception e) {
      throw new ConnectorException(e.getMessage(), e);
    }
  }

  public void close() {
    // The guard means a second call, such as removeDatabase after close, does not close the
    // database again.
    if (database != null && !database.isClosed()) {
      database.close();
    }
    logger.info("Database closed");
  }

  /**
   * Returns null for a concept with no stored start time.
   */
  public String getStartTime(String conceptName) {
    return startTimesMap.get(conceptName);
  }

  public void setStartTime(String conceptName, String startTime) {
    startTimesMap.put(conceptName, startTime);
  }

  /**
   * Rejects a null id or date with ConnectorException instead of storing it, and also throws for a
   * concept initCollections did not register; an id already present has its date overwritten.
   */
  public void addCrawledId(String concept, String crawledURL, String lastModifiedDate) throws Exception {
    if (crawledURL != null && lastModifiedDate != null) {
      ConcurrentNavigableMap<String,String> map = collectionMapByConcept.get(concept);
      if (map != null) {
        map.put(crawledURL, lastModifiedDate);
      } else {
        throw new ConnectorException("Crawled URL[" + crawledURL + "] can not be stored because concept "+concept + " is invalid");
      }
    } else {
      throw new ConnectorException("data stored in crawlDB can not be null[" + crawledURL + "," + lastModifiedDate + "]");
    }
  }

  /**
   * Removing an id that is not stored does nothing; only an unregistered concept throws.
   */
  public void removeCrawledId(String concept, String crawledId) throws Exception {
    ConcurrentNavigableMap<String,String> map = collectionMapByConcept.get(concept);
    if (map != null) {
      map.remove(crawledId);
    } else {
      throw new ConnectorException("Crawled URL[" + crawledId + "] can not be stored because concept "+concept + " is invalid");
    }
  }

  /**
   * Commits every collection in the file at once, including the per-concept maps and the user
   * maps.
   */
  public void commit() {
    database.commit();
    logger.info("Finished commit in SalesforceCrawlDB");
  }

  /**
   * Looks only at start times: a database holding ids or user data but no start time still counts
   * as empty.
   */
  public boolean isEmpty() {
    return (startTimesMap.size() == 0);
  }

  /**
   * Returns null for an id that was never stored under a registered concept.
   */
  public String getLastModified(String concept, String conceptId) throws Exception {
    ConcurrentNavigableMap<String,String> map = collectionMapByConcept.get(concept);
    if (map == null) {
      throw new ConnectorException("Ids for concept "+ concept +" can not be retrieved");
    }
    return map.get(conceptId);
  }

  public void initCollections(String datasourceId, Set<String> concepts) {
    try {
      for (String currentConcept : concepts) {
        // The collection name is the datasource id followed by the concept, e.g. "ds1" and "User"
        // give "ds1User".
        String collectionName = datasourceId + currentConcept;
        ConcurrentNavigableMap<String,String> newCollection = database.treeMap(collectionName, Serializer.STRING, Serializer.STRING).createOrOpen();
        collectionNameByConcept.put(currentConcept, collectionName);
        // Committing per concept means registrations already made stay stored if a later concept
        // fails; the Throwable catch below logs and stops the loop, leaving the remaining concepts
        // unregistered.
        database.commit();
        collectionMapByConcept.put(currentConcept, newCollection);
      }
    } catch (Throwable t) {
      logger.info("Problem during creation of maps", t);
    }
  }

  /**
   * Does nothing unless diagnostic mode is on; otherwise it logs every stored entry as one
   * message, including every id of every registered concept, so the message grows with the crawl.
   */
  public void printData(String header) {
    if (!diagnosticMode) {
      return;
    }
    StringBuilder stringBuilder = new StringBuilder();
    if (header != null) {
      stringBuilder.append("\n\n").append(header).append("\n\n");
    }
    stringBuilder.append("Start times:\n");
    for (Map.Entry<String, String> currentEntry : startTimesMap.entrySet()) {
      stringBuilder.append("\t<").append(currentEntry.getKey()).append("\t-\t").append(currentEntry.getValue()).append(">\n");
    }
    for (String concept : collectionMapByConcept.keySet()) {
      // Each concept prints as "Concept: User(2)", followed by one "<id - date>" line per entry.
      stringBuilder.append("\n\nConcept: ").append(concept).append("(").append(collectionMapByConcept.get(concept).size()).append(")");
      for (String id : collectionMapByConcept.get(concept).keySet()) {
        stringBuilder.append("\n\t<").append(id).append("\t-\t").append(collectionMapByConcept.get(concept).get(id)).append(">");
      }
      stringBuilder.append("\n");
    }
    stringBuilder.append("\nUser ids by profile id:\n");
    for (Map.Entry<String, List<String>> entry : usersIdByProfileIdMap.entrySet()) {
      stringBuilder.append(entry.getKey()).append(" : ").append(entry.getValue()).append("\n\n");
    }
    stringBuilder.append("\nAdmin users: ").append(administratorUsersSet);
    stringBuilder.append("\n\n\nAuthorized Users by permission set:\n");
    for (Map.Entry<String, Set<String>> entry : authorizedUsersByPermissionSet.entrySet()) {
      stringBuilder.append(entry.getKey()).append(" : ").append(entry.getValue()).append("\n\n");
    }

    stringBuilder.append("\n\n\nAuthorized Users by object name:\n");
    for (Map.Entry<String, Set<String>> entry : authorizedUsersByObjectName.entrySet()) {
      stringBuilder.append(entry.getKey()).append(" : ").append(entry.getValue()).append("\n\n");
    }

    logger.info("Salesforce CrawlDb data:\n\n{}", stringBuilder.toString());
  }

  /**
   * Closes first so the file is released before deletion; this instance stays closed afterwards
   * and is not reopened.
   */
  public void removeDatabase() {
    close();
    File storageFolder = new File(
        ConnectorsConstants.CONNECTORS_CRAWLDB_DIR
            + File.separator
            + SalesforceConstants.SALESFORCE_CONNECTOR_TYPE
            + File.separator
            + datasourceId
            + File.separator
            + SalesforceConstants.SALESFORCE_STORAGE_FOLDER);
    if (!storageFolder.exists()) {
      logger.info("Folder {} does not exist, nothing to remove", storageFolder.getAbsolutePath());
      return;
    }
    try {
      // If deleteDirectory fails, deleteQuietly tries once more and swallows its own failure, and
      // the success message is skipped.
      FileUtils.deleteDirectory(storageFolder);
    } catch (Throwable t) {
      logger.info("Error while removing folder {}, trying to remove it again", storageFolder.getAbsolutePath(), t);
      FileUtils.deleteQuietly(storageFolder);
      return;
    }
    logger.info("successfully removed mapDB files for datasource {}", datasourceId);
  }

  /**
   * Returns the map's live key view: removing from it removes the entries from the stored map,
   * which removeIds relies on.
   */
  public Set<String> getCrawledIds(String object) throws ConnectorException {
    ConcurrentNavigableMap<String,String> map = collectionMapByConcept.get(object);
    if (map == null) {
      throw new ConnectorException("Object "+ object +" is invalid");
    }
    return map.keySet();
  }

  /**
   * Ids that are not stored are ignored; the removal reaches the file only after commit.
   */
  public void removeIds(String object, Set<String> idsToRemove) throws ConnectorException {
    if (diagnosticMode) {
      logger.info("removing ids: {}", idsToRemove.toString());
    }
    getCrawledIds(object).removeAll(idsToRemove);
  }

  /**
   * Values are stored serialized, so the extended list is put back to store the change. Being a
   * list, a user added twice for one profile is kept twice.
   */
  public void addUserIdToProfile (String userId, String profileId) {
    List<String> users = usersIdByProfileIdMap.get(profileId);
    if (users == null) {
      users = new ArrayList<>();
    }
    users.add(userId);
    usersIdByProfileIdMap.put(profileId, users);
  }

  public List<String> getUserIdsByProfileId(String profileId) {
    return usersIdByProfileIdMap.get(profileId);
  }

  /**
   * Returns the MapDB-backed map itself, not a copy made here.
   */
  public Map<String, List<String>> getUsersIdByProfileIdMap() {
    return usersIdByProfileIdMap;
  }

  /**
   * Adds straight into the MapDB tree set, which keeps only one copy of an id already present.
   */
  public void addAdminUserList(List<String> adminUserIds) {
    administratorUsersSet.addAll(adminUserIds);
  }

  public Set<String> getAdminUsers() {
    return administratorUsersSet;
  }

  /**
   * Same read, add and put-back pattern as addUserIdToProfile, but with a set, so a user repeated
   * for one permission set is stored once.
   */
  public void addAuthorizedUserToPermissionSet(String authorizedUser, String permissionSetId) {
    Set<String> authorizedUsers = authorizedUsersByPermissionSet.get(permissionSetId);
    if (authorizedUsers == null) {
      authorizedUsers = new HashSet<>();
    }
    authorizedUsers.add(authorizedUser);
    authorizedUsersByPermissionSet.put(permissionSetId, authorizedUsers);
  }

  public Set<String> getAuthorizedUserByPermissionSetId(String permissionSetId) {
    return authorizedUsersByPermissionSet.get(permissionSetId);
  }

  /**
   * Bulk form of the method above; an empty list still stores an empty set for a permission set
   * seen for the first time.
   */
  public void addAuthorizedUsersListToPermissionSet (List<String> incommingAuthorizedUsers, String permissionSetId) {
    Set<String> authorizedUsers = authorizedUsersByPermissionSet.get(permissionSetId);
    if (authorizedUsers == null) {
      authorizedUsers = new HashSet<>();
    }
    authorizedUsers.addAll(incommingAuthorizedUsers);
    authorizedUsersByPermissionSet.put(permissionSetId, authorizedUsers);
  }

  public Map<String,Set<String>> getAuthorizedUsersByPermissionSet() {
    return authorizedUsersByPermissionSet;
  }

  public Set<String> getAuthorizedUsersByObjectName(String objectName) {
    return authorizedUsersByObjectName.get(objectName);
  }

  /**
   * An empty incoming set still creates an empty entry for a new object name; a null set makes
   * addAll throw NullPointerException before anything is stored.
   */
  public void addAuthorizedUsersToObjectName (Set<String> incomingUserIds,String objectName) {
    Set<String> userIds = authorizedUsersByObjectName.get(objectName);
    if (userIds == null) {
      userIds = new HashSet<>();
    }
    userIds.addAll(incomingUserIds);
    authorizedUsersByObjectName.put(objectName, userIds);
  }

  public Map<String,Set<String>> getUserIdsByObjectName() {
    return authorizedUsersByObjectName;
  }

}
