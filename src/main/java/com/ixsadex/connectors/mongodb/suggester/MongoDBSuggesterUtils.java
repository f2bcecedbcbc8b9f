package com.ixsadex.connectors.mongodb.suggester;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.models.DataSource;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MongoDBSuggesterUtils {

    public static DataSource createDataSourceFrominput(String input, String dataSourceType, ObjectType schema) {
        DataSource dataSource = new DataSource(dataSourceType, "lucid.mongodb", schema);
        MongoClientURI uri = new MongoClientURI(input);
        // A constructor never yields null, so this return is never taken; a malformed string
        // throws from the constructor instead.
        if (null == uri) return dataSource;

        // Credentials and hosts are filled in before the fixed properties; neither helper touches
        // those keys.
        getCredentials(dataSource, uri);
        getHosts(dataSource, uri);

        String database = (uri.getDatabase() == null) ? "*" : uri.getDatabase();
        String collection = (uri.getCollection() == null) ? "*" : uri.getCollection();
        String mongoCollection = database + '.' + collection;
        dataSource.setProperty("collections", mongoCollection);
        dataSource.setProperty("process_oplog", true);
        dataSource.setProperty("verify_access", false);

        return dataSource;
    }

    /**
     * Get the host and the port for a dataSource from
     * a URI mongo connection string.
     * @param dataSource the source we are completing with host and ports
     * @param uri the mongo connection string
     */
    private static void getHosts(DataSource dataSource, MongoClientURI uri) {
        List<String> hosts = uri.getHosts();
        if (null == hosts) return;

        List<Map<String, Object>> listHosts = new ArrayList<>();
        // Each entry keeps only the text before the first colon as its host name, and its own
        // port. A host without a port, an IPv6 literal or any host with more than one colon splits
        // into other than two parts and falls back to 27017.
        for (String host:hosts) {
            String[] splitHost = host.split(":");
            int hostPort = 27017;
            if (splitHost.length == 2) {
                try {
                    hostPort = Integer.parseInt(splitHost[1]);
                } catch (NumberFormatException e) {
                    hostPort = 27017;
                }
            }
            Map<String, Object> property = new HashMap<>();
            property.put("host", splitHost[0]);
            property.put("port", hostPort);
            listHosts.add(property);
        }

        dataSource.setProperty("list_hosts", listHosts);
    }

    /**
     * Extracts credentials from the URI source. It created the credentials
     * in the dataSource if there are credentials in the source mongo URI.
     * @param dataSource the mongo dataSource to complete with credentials
     * @param uri the source containing the credentials
     */
    private static void getCredentials(DataSource dataSource, MongoClientURI uri) {
        // Nothing is added when the URI carries no user, so "list_credentials" is then left unset.
        MongoCredential credentials = uri.getCredentials();
        if (null == credentials) return;

        List<Map<String, String>> listCredentials = new ArrayList<>();
        Map<String, String> property = new HashMap<>();
        property.put("username", credentials.getUserName());
        // The source is the authentication database, which may differ from the database named in
        // the URI path.
        property.put("database", credentials.getSource());
        if (credentials.getPassword() != null) {
            property.put("password", new String(credentials.getPassword()));
        }
        listCredentials.add(property);
        dataSource.setProperty("list_credentials", listCredentials);
    }
}
