/*
 * Validates a MongoDB data source and supplies its schema and config suggestions. validate first
 * checks the host, credential and tag-set properties in that order and stops at the first step
 * that reports errors. It then builds a MongoClient, with or without credentials, and probes it by
 * listing databases. When enabled, it also checks read access to the configured databases and to
 * the "local" database for oplog use. The helper checks share only the errors list they append to,
 * and the client is closed in a finally block whenever one was created.
 */
package com.ixsadex.connectors.mongodb;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.mongodb.config.MongoDBConfig;
import com.ixsadex.connectors.mongodb.suggester.MongoDBSuggesterUtils;
import com.ixsadex.connectors.suggester.Suggester;
import com.ixsadex.connectors.utils.StringUtils;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoTimeoutException;
import com.mongodb.ServerAddress;
import com.mongodb.Tag;
import com.mongodb.TagSet;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBItemType extends DataSourceType {

    private static final Logger logger = LoggerFactory.getLogger(MongoDBItemType.class);

    public MongoDBItemType() {
        super("Database", "Crawl a MongoDB database. For recrawls, the crawler can use the oplog in MongoDB to discover new content and updates to existing content (updated or removed documents). If a full re-synchronization is required, it can be done by selecting the option and starting the crawl again.",  "MongoDB");
    }

    /**
     * Adds nothing; the full schema is produced by getSchema from MongoDBConfig.
     */
    @Override
    protected void addConnectorSpecificSchema() {
   }

   /**
    * Validates the data source properties and checks the connection and access to the MongoDB servers.
    */
   @Override
    public List<ValidationError> validate(DataSource ds) {
       // Base-class validation runs first, and any errors it finds are returned before a server is
       // contacted.
       List<ValidationError> errors = super.validate(ds);
       if (!(errors.isEmpty())) {
           return errors;
       }
       MongoClient mongoServer = null;
       String collections = (String) ds.getProperty("collections");
       List<Map<String, Object>> hostsList = (List<Map<String, Object>>) ds.getProperty("list_hosts");
       List<Map<String, Object>> credentialsList = (List<Map<String, Object>>) ds.getProperty("list_credentials");
       // Each check returns as soon as errors exist, so a caller sees failures from only one
       // stage, and no client is built from invalid properties.
       checkHostProperties(hostsList, errors);
       if (!errors.isEmpty()) {return errors;}
       // Besides validating, this can write a random id into credential rows that lack one, so the
       // row maps must be mutable.
       checkCredentialsProperties(credentialsList, errors);
       if (!errors.isEmpty()) {return errors;}
       List<Map<String, Object>> tagSetMapList = (List<Map<String, Object>>) ds.getProperty("tag_set_list");
       checkTagSetList(tagSetMapList, errors);
       if (!errors.isEmpty()) { return errors; }
       // Conversion happens only after checkTagSetList has rejected null tag names and values.
       List<TagSet> mongoTagSetList = MongoDBUtils.toTagSetList(tagSetMapList);
       MongoDBReadPreference readPreference = MongoDBReadPreference.create(ds.getString("read_preferences"));
       MongoClientOptions options = MongoDBUtils.configureMongoClientOptions(readPreference, mongoTagSetList);
       // This only logs a warning; validation goes on, because a primary read preference ignores
       // tag sets.
       if (tagSetMapList != null && !tagSetMapList.isEmpty() && MongoDBReadPreference.PRIMARY.equals(readPreference)) {
           logger.warn("ReadPreference 'primary' is selected, the list of Tag Sets will not be used");
       }
       try {
           List<ServerAddress> listServerAddress = MongoDBUtils.getListServerAddress(hostsList);
           // A null or empty credential list selects an unauthenticated client; any rows present
           // select the credentialed client.
           if (credentialsList == null || (credentialsList != null && credentialsList.isEmpty())) {
               mongoServer = new MongoClient(listServerAddress, options);
               checkConnection(mongoServer, hostsList, errors);
               if (!errors.isEmpty()) {return errors;}
               // Access is probed only when verify_access is present and parses as true;
               // "anonymous" is just the user label shown in error messages.
               if (ds.getProperty("verify_access") != null && StringUtils.getBoolean(ds.getProperty("verify_access"))) {
                   checkAccess(collections, mongoServer, "anonymous", errors);
                   if (!errors.isEmpty()) {
                       return errors;
                   }
               }
               logger.info("MongoClient created without credentials");
           } else  {
               List<MongoCredential> listCredentials = MongoDBUtils.getListCredentials(credentialsList);
               mongoServer = new MongoClient(listServerAddress, listCredentials, options);
               checkConnection(mongoServer, hostsList, errors);
               if (!errors.isEmpty()) {return errors;}
               if (ds.getProperty("verify_access") != null && StringUtils.getBoolean(ds.getProperty("verify_access"))) {
                   // The user label is the list's toString, for example "[u1, u2]", and is built
                   // from the credentials the client actually holds.
                   List<String> users = this.getUsersFomCredentials(mongoServer.getCredentialsList());
                   checkAccess(collections, mongoServer, users.toString(), errors);
                   if (!errors.isEmpty()) {
                       return errors;
                   }
               }
               logger.info("MongoClient created with credentials");
           }
           // Oplog support requires listing the collections of the "local" database; failing that
           // adds an error but does not return early.
           boolean oplog = ds.getBoolean("process_oplog");
           if (oplog && !hasCollectionsReadAccess(mongoServer, "local")) {
               errors.add(new ValidationError("properties.process_oplog", oplog, "Not enough permissions to access the oplog"));
           }
           logger.info("Mongodb Connector will work with the following MongoClientOptions: {} and  ReadPreferences: {}",
                   mongoServer.getMongoClientOptions(), mongoServer.getReadPreference());
       } catch (Throwable ex) {
           errors.add(new ValidationError("properties.host", hostsList, "value.not.allowed", ex));
           return errors;
       } finally {
           // The client is null when construction threw, so there is nothing to close.
           if (mongoServer != null) {
               mongoServer.close();
           }
       }
       return errors;
   }

    /**
     * A "*.*" anywhere in the value switches to a single list-all-databases probe. Otherwise each
     * comma-separated entry must contain a dot, and the first entry without one adds an error and
     * stops the loop.
     */
    private void checkAccess(String collections, MongoClient mongoServer, String username, List<ValidationError> errors){

        if (collections.indexOf("*.*") != -1) {
            checkAccessToAllDatabases(mongoServer, username, errors);
            return;
        }

        for (String databaseAndCollection : collections.split(",")) {
            if (databaseAndCollection.indexOf(".") == -1) {
                errors.add(new ValidationError("properties.collections", databaseAndCollection, "value.not.allowed",
                        new Exception("Value in property 'collections': '" + databaseAndCollection + "' is incorrect")));
                return;
            }
            // Only the part before the first dot is used and nothing is trimmed. For example,
            // "sales.orders,sales.items" probes "sales" twice, and " sales.items" probes " sales".
            String database = databaseAndCollection.split("\\.")[0];
            checkAccessToReadCollections(database, mongoServer, username, errors);
        }


    }

    /**
     * A failed probe is reported against the username property, with the label naming every
     * configured user.
     */
    private void checkAccessToReadCollections(String databaseName, MongoClient mongoServer, String username, List<ValidationError> errors) {
        if (!hasCollectionsReadAccess(mongoServer, databaseName)) {
            errors.add(new ValidationError("properties.username", username, "value.not.allowed",
                    new Exception("Users " + username + " do not have permissions to read collections on database: " + databaseName)));
        }
    }

    /**
     * Starting iteration is what sends the list-databases command, so any failure here, whether
     * from permissions or otherwise, is recorded as a credential error.
     */
    public void checkAccessToAllDatabases(MongoClient mongoServer, String username, List<ValidationError> errors) {
        try {
            mongoServer.listDatabases().iterator();
        } catch (Throwable ex) {
            String message = "Users: " + username + " does not have permissions to list all existent databases";
            logger.error(message, ex);
            errors.add(new ValidationError("properties.list_credentials", mongoServer.getCredentialsList(), message, ex));
        }
    }

    /**
     * Works the same way for a single database: any throwable while listing collections is logged
     * and reported as no access.
     */
    private boolean hasCollectionsReadAccess(MongoClient mongoServer, String databaseName) {
        try {
            MongoDatabase database = mongoServer.getDatabase(databaseName);
            database.listCollectionNames().iterator();
        } catch (Throwable ex) {
            logger.error("Exception trying to list collections from database: " + databaseName, ex);
            return false;
        }
        return true;
    }

    /**
     * Collects the user names in the order of the credential list.
     */
    private List<String> getUsersFomCredentials(List<MongoCredential> credentialsList) {
        List<String> users = new ArrayList<>();
        for (MongoCredential credential : credentialsList) { users.add(credential.getUserName());}
        return users;
    }

    /**
     * Only MongoTimeoutException counts as a connection failure. Its message text is sliced to
     * build per-host or per-user detail, so these steps depend on the driver's message format.
     */
    private void checkConnection(MongoClient mongoServer, List<Map<String, Object>> hostsList, List<ValidationError> errors) {
        try {
            mongoServer.listDatabases().iterator();
        } catch (Throwable ex) {
            if (ex instanceof MongoTimeoutException) {
                logger.error("Exception connecting to Mongo Server:", ex);
                String message = ex.getMessage();
                if (message.contains("MongoSocketOpenException") || message.contains("UnknownHostException")) {
                    String errorMessage = "Connection refused at hosts:" + hostsList;
                    // Keeps the text from the last "servers=[" up to the last "]", then splits it
                    // on "address"; every piece after the first describes one server.
                    message = message.substring(message.lastIndexOf("servers=["), message.lastIndexOf("]"));
                    String[] hostExceptions = message.split("address");
                    StringBuilder exceptionMessage = new StringBuilder();

                    for (int i = 1; i < hostExceptions.length; i++) {
                        String exceptionAddress = hostExceptions[i];
                        // The host slice starts at "=" and ends at the first comma, so appending
                        // it after "host" gives "host=..." in the detail line.
                        String host = exceptionAddress.substring(exceptionAddress.indexOf("="), exceptionAddress.indexOf(","));
                        // The exception slice runs from "exception" through the first closing
                        // brace, inclusive.
                        String exception = exceptionAddress.substring(exceptionAddress.indexOf("exception"), exceptionAddress.indexOf("}")+1);
                        String cause = exceptionAddress.substring(exceptionAddress.indexOf("caused by"), exceptionAddress.lastIndexOf("}"));
                        exceptionMessage.append("\nhost" + host + " refused with " + exception + ", " + cause);

                    }
                    errors.add(new ValidationError("properties.host", hostsList, errorMessage, new Exception(exceptionMessage.toString(), ex)));

                } else if (message.contains("MongoSecurityException")) {
                    List<String> users = this.getUsersFomCredentials(mongoServer.getCredentialsList());
                    String errorMessage = "Authentication failed with users " + users + ", check if credentials are correct";
                    if (message.contains("userName")) {
                        String securityException = message.substring(message.indexOf("MongoSecurityException"), message.lastIndexOf("caused by"));
                        // The slice keeps the "userName=" prefix and runs up to "source="; the
                        // database slice likewise keeps "source=" and runs up to "password=".
                        String usersFailed = securityException.substring(securityException.indexOf("userName="), securityException.indexOf("source="));
                        String database = securityException.substring(securityException.indexOf("source="), securityException.indexOf("password="));
                        errorMessage = "Authentication failed for user  " + usersFailed + " on database " + database + "check if credentials are correct";
                    }
                    // The cause detail runs from the last "caused by" to the last closing brace.
                    message = message.substring(message.lastIndexOf("caused by"), message.lastIndexOf("}"));
                    errors.add(new ValidationError("properties.host", users, errorMessage,
                            new Exception(message, ex)));
                } else {
                    // Timeouts without a recognised cause get the generic host error.
                    errors.add(new ValidationError("properties.host", hostsList, "value.not.allowed", ex));
                }
            } else {
                // Non-timeout throwables are treated as a working connection; they are only
                // logged, and validation continues.
                logger.info("Not problems with connection and authentication");
                logger.warn(ex.getMessage());
            }
        }

    }

    /**
     * A null or empty host list is a single error. The first blank host stops the loop, while a
     * missing port adds one error per row and the loop continues.
     */
    private void checkHostProperties(List<Map<String, Object>> hostsList, List<ValidationError> errors) {
        if (hostsList == null || (hostsList != null && hostsList.isEmpty())) {
            errors.add(new ValidationError("properties.list_credentials", hostsList, "At least one 'host:port' is required in the 'Hosts' list."));
            return;
        }
        for (Map<String, Object> hostPort : hostsList) {
            String host = (String) hostPort.get("host");
            if (host == null || (host != null && host.isEmpty())) {
                errors.add(new ValidationError("properties.list_credentials", hostsList, "'Host' property must not be empty."));
                return;
            } else {
                Object port = hostPort.get("port");
                if (port == null) {
                    logger.error("Property 'port' must not be null");
                    errors.add(new ValidationError("properties.port", port, "value.not.integer", new Exception("Property 'port' must not be null")));
                }
            }
        }
    }

    private void checkCredentialsProperties(List<Map<String, Object>> credentialsList, List<ValidationError> errors) {
        // A null list means no authentication is configured and is accepted.
        if (credentialsList == null) { return;}
        for (Map<String, Object> credential : credentialsList) {
            Object credentialId = credential.get("id");
            if (credentialId == null) {
                credential.put("id", UUID.randomUUID().toString());
            }
            String username = (String) credential.get("username");
            String password = (String) credential.get("password");
            String database = (String) credential.get("database");
            // The null checks come first, so isEmpty is reached only when all three values are
            // non-null; the first incomplete row ends the check.
            if ((database == null || username == null || password == null)  || (database.isEmpty() || username.isEmpty() || password.isEmpty())) {
                errors.add(new ValidationError("properties.list_credentials", credentialsList, "There are empty/incomplete rows in the credential list. Delete row if authentication is not required"));
                return;
            }
        }
    }

    private void checkTagSetList(List<Map<String, Object>> tagSetMapList, List<ValidationError> errors) {
        // Null or empty lists, tag-set maps and tag lists are skipped, so they never add errors.
        if (tagSetMapList == null || tagSetMapList.isEmpty()) return;
        for (Map<String, Object> tagSetMap : tagSetMapList) {
            if (tagSetMap == null || tagSetMap.isEmpty()) continue;
            List<Map<String, String>> tagsMapList = (List<Map<String, String>>) tagSetMap.get("tag_set");
            if (tagsMapList == null || tagsMapList.isEmpty()) continue;
            List<Tag> tagList = new ArrayList<Tag>();
            for (Map<String, String> tagItem : tagsMapList) {
                String tagName = tagItem.get("tag_name");
                String tagValue = tagItem.get("tag_value");
                // The first tag with a null name or value stops the whole check, leaving any later
                // tag sets unexamined.
                if (tagName == null) {
                    errors.add(new ValidationError("properties.tag_name", tagName, "tag_name can not be null"));
                    return;
                } else if (tagValue == null) {
                    errors.add(new ValidationError("properties.tag_value", tagValue, "tag_value can not be null"));
                    return;
                }
                Tag tag = new Tag(tagName, tagValue);
                tagList.add(tag);
            }
            try {
                // Building the TagSet validates the tags
                new TagSet(tagList);
            } catch (Throwable e) {
                // The exception's message becomes the error text, and later tag sets are not
                // checked.
                errors.add(new ValidationError("properties.tag_set", tagList, e.getMessage()));
                return;
            }
        }
    }

    public ObjectType getSchema(){
        // The schema is generated by reflecting over MongoDBConfig on each call.
        return SchemaGenerator.processObject(MongoDBConfig.class);
    }

    @Override
    public boolean canHandleInput(String input) {
        // Delegates to the MONGODB suggestion predicate to decide whether the input looks like a
        // MongoDB source.
        return Suggester.DataSourceSuggestionChecker.MONGODB.test(input);
    }

    @Override
    public DataSource suggestDSConfig(String input, String dataSourceType) {
        // Builds a suggested DataSource from the input, using the schema from getSchema.
        return MongoDBSuggesterUtils.createDataSourceFrominput(input, dataSourceType, getSchema());
    }
}
