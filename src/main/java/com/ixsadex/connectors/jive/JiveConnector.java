/*
 * Connector for a Jive datasource that clears a datasource's crawl state and builds per-user query
 * filters for security trimming. reset deletes the datasource's on-disk crawl storage, sends a
 * delete-by-query for its indexed documents through the pipeline, then runs the superclass reset.
 * buildSecurityFilter first checks a cache keyed by user and then by datasource id. On a miss it
 * starts a client, reads the user and their roles, and has generateFilters append OR-joined acl_ss
 * clauses for groups, the username and role-dependent fixed values. Any failure returns an
 * uncached filter that matches only documents without an acl_ss value.
 */
package com.ixsadex.connectors.jive;

import com.google.inject.Provider;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.iterator.JiveSecurityGroupIterator;
import com.ixsadex.connectors.jive.iterator.JiveSocialGroupIterator;
import com.ixsadex.connectors.jive.util.JiveLRUCache;
import com.ixsadex.connectors.jive.util.JiveUtil;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterConstants;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveConnector extends Connector {
    private final Logger logger = LoggerFactory.getLogger(JiveConnector.class);
    /**
     * Outer key is the subject's principal and inner key is the datasource id, so one user keeps a
     * separate filter per datasource.
     */
    private Map<String, Map<String,SecurityFilter>> filtersCache;
    private final Provider<JiveClient> clientProvider;

    @Inject
    public JiveConnector(Provider<JiveClient> clientProvider) {
        this.clientProvider = clientProvider;
        // The synchronized wrapper guards each single get or put on the outer map; the inner
        // HashMaps have no wrapper.
        filtersCache = Collections.synchronizedMap(new JiveLRUCache<>(100));
    }

    @Override
    public void reset(String dsID) throws Exception {
        logger.info("Removing  crawlDB of datasouce: {}", dsID);
        DataSource ds = getDataSource(dsID);
        // Layout is CONNECTORS_CRAWLDB_DIR/lucid.jive/<dsID>/storage, the same path the listener
        // deletes on datasource removal.
        File datasourceCrawlDBDirectory = new File(ConnectorsConstants.CONNECTORS_CRAWLDB_DIR + File.separator + "lucid.jive"
                + File.separator + dsID + File.separator + "storage");
        logger.info("Removing the crawldb for datasource '{}': [ {} ]", dsID, datasourceCrawlDBDirectory.getCanonicalPath());
        // An exception here leaves reset before the index delete and super.reset run.
        FileUtils.deleteDirectory(datasourceCrawlDBDirectory);

        try{
            // The nested field query selects documents whose _lw_data_source_s equals the id; for
            // dsID "jive1" it becomes _query_:{!field f='_lw_data_source_s' v='jive1'}.
            String deleteQuery = String.format("_query_:{!field f='_lw_data_source_s' v='%s'}", dsID);
            logger.info("Query to delete documents of datasource {}: {}", dsID, deleteQuery);
            PipelineDocument deleteDocument = PipelineDocument.newDeleteByQuery(deleteQuery, true);
            getPipeline().process(deleteDocument, null, ds);
        }
        catch (Throwable t){
            // An index delete failure is only logged, so the superclass reset still runs
            // afterwards.
            logger.info("Documents of datasource {} were not deleted from Solr index", dsID, t);
        }

        super.reset(dsID);
    }

    public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) {
        String user = subject.getPrincipal();

        logger.info("Building security trimming for ds: {} and user: {}", ds.getType(), user);

        // verify if exist a cached filter
        SecurityFilter securityFilter = null;
        Map<String,SecurityFilter> dataSourceSecurityFilter = filtersCache.get(user);
        if(dataSourceSecurityFilter != null){
            // Both levels must hit before the cached filter is reused; a user cached for another
            // datasource still goes through a full build.
            securityFilter = dataSourceSecurityFilter.get(ds.getId());
        }
        if (securityFilter != null){
            logger.info("Security filter for user {} was found in cache: {}",user, securityFilter.toString());
            return securityFilter;
        }

        StringBuilder filter = new StringBuilder();

        JiveService jiveService = null;

        try {
            JiveContext context = JiveUtil.createContext(ds);

            // Each cache miss gets a fresh client from the provider, started with this
            // datasource's context.
            JiveClient jiveClient = clientProvider.get();
            jiveClient.start(context);

            jiveService = new JiveService(jiveClient, context, context.enableSecurityTrimming);

            // With q.op=OR the space-separated clauses appended later are alternatives, so a
            // document matching any one ACL value passes the filter.
            filter.append("{!lucene q.op=OR} ");

            if ( context.useOAuth ) {
                // With OAuth the token is fetched before the user and role calls that need it.
                jiveService.getAccessToken();
            }
            Map<String, Object> userMap = jiveService.getUser(user);
            Map<String, Object> jiveMap = (Map<String, Object>) userMap.get("jive");
            // The username comes from the nested "jive" map; if that map is absent, the cast or
            // lookup throws and the catch below supplies the fallback filter.
            String username = (String) jiveMap.get("username");

            String userId = (String) userMap.get("id");

            // Roles are looked up by the numeric-style id from the user record, not by the
            // principal name.
            Map<String, Object> userRoles = jiveService.getUserRoles(userId);
            // Helper without crawl DB or job, used only by the group iterators
            JiveClientHelper clientHelper = new JiveClientHelper(jiveClient, null, context, null, jiveService);
            generateFilters(username, userMap, filter, clientHelper, context, userRoles);
        }
        catch(Throwable t){
            // fall back to a filter matching only documents without ACLs
            logger.error("Error while generating security filter for user: " + user, t);
            // The partly built filter is discarded so no half list of groups reaches the caller.
            filter = new StringBuilder();
            filter.append("{!lucene q.op=OR} ");
            filter.append("-acl_ss").append(":*");

            // This fallback is returned without caching, so the next call for the same user tries
            // the Jive lookup again; the finally block still stops the service first.
            return new SecurityFilter(filter.toString());

        }finally {
            if ( jiveService != null ){
                // Runs on success and on the fallback return, so the client started above is
                // stopped on every path that created the service.
                jiveService.stop();
            }
        }

        // cache the new filter
        securityFilter = new SecurityFilter(filter.toString());
        // The inner map is read again rather than reused from the lookup above; when absent, a new
        // one is created and stored under the user.
        dataSourceSecurityFilter = filtersCache.get(user);
        if(dataSourceSecurityFilter == null){
            dataSourceSecurityFilter = new HashMap<>();
        }
        dataSourceSecurityFilter.put(ds.getId(), securityFilter);
        filtersCache.put(user, dataSourceSecurityFilter);

        logger.info("Security filter for user {}: {}", user, securityFilter.toString());

        return securityFilter;
    }

    /**
     * Appends clauses in a fixed order: social groups, security groups, username, then values
     * chosen by contributor type and the manageUsers role. Each value is trimmed and escaped, and
     * each clause except the last one is followed by a space.
     */
    private void generateFilters(String username, Map<String, Object> userMap, StringBuilder filter, JiveClientHelper clientHelper, JiveContext jiveContext, Map<String, Object> userRoles) throws Exception{
        String userId = (String) userMap.get("id");
        // Filtering by social group which the user is a member
        JiveSocialGroupIterator socialGroupIterator = new JiveSocialGroupIterator(clientHelper, jiveContext, userId);
        // Each next call yields a whole page of group entries rather than a single group.
        while ( socialGroupIterator.hasNext() ){
            List<Map<String, Object>> resultList = socialGroupIterator.next();

            for(Map<String, Object> currentGroup: resultList){
                // Social group entries wrap the group under a "group" key; null or empty display
                // names are skipped.
                Map<String,Object> groupMap = (Map<String,Object>)currentGroup.get("group");
                String displayName = (String)groupMap.get("displayName");
                if ( displayName != null && !displayName.isEmpty()){
                    logger.info("Social group found: [{}]", displayName);
                    filter.append(fieldFilter("acl_ss", displayName.trim())).append(" ");
                }
            }
        }

        //Filtering by security Group which the user is a member.
        JiveSecurityGroupIterator securityGroupIterator = new JiveSecurityGroupIterator(clientHelper, jiveContext, userId);
        while ( securityGroupIterator.hasNext() ){
            List<Map<String, Object>> resultList = securityGroupIterator.next();
            for(Map<String, Object> currentGroup: resultList){
                // Security group entries carry the name at top level, unlike the nested social
                // group entries.
                String name = (String)currentGroup.get("name");
                if ( name != null && !name.isEmpty()){
                    logger.info("Security group found: [{}]", name);
                    filter.append(fieldFilter("acl_ss", name.trim())).append(" ");
                }
            }
        }

        // Add the unique username to the filter
        filter.append(fieldFilter("acl_ss", username.trim())).append(" ");

        // If the jive map or its externalContributor flag is missing, the filter stops at groups
        // and username, with none of the fixed values.
        Map<String, Object> jiveMap = (Map<String, Object>) userMap.get("jive");
        if ( jiveMap == null ){
            logger.warn("Can not find jive map for user: [{}]", userId);
            return;
        }
        if (!jiveMap.containsKey("externalContributor")){
            logger.warn("Can not find externalContributor attribute for user: [{}]", userId);
            return;
        }
        // Unboxing throws if the key exists with a null value, which the caller turns into the
        // fallback filter.
        boolean externalContributor = (Boolean)jiveMap.get("externalContributor");
        // External contributors get only their user id added, not the shared registered, guest or
        // all values.
        if ( externalContributor ){
            // add the userID as filter
            filter.append(fieldFilter("acl_ss", userId)).append(" ");
        }
        else{
            // standard user or admin
            // so add predefined filters
            filter.append(fieldFilter("acl_ss", "All Registered Users")).append(" ");
            filter.append(fieldFilter("acl_ss", "All Guest Users")).append(" ");
            filter.append(fieldFilter("acl_ss", "all")).append(" ");

            // Without a manageUsers entry the user still gets the three shared values and
            // personal_blog, but not standard.
            if ( !userRoles.containsKey("manageUsers") ){
                logger.warn("Can not find manage user role for user: [{}]", userId);
            }
            else{
                boolean manageUser = (Boolean)userRoles.get("manageUsers");

                // Users with manageUsers true also get external and fusion_admin_only; for example
                // an admin ends with all three shared values, external, fusion_admin_only,
                // standard and personal_blog.
                if ( manageUser ){
                    // user is admin so the following ACLs are added
                    filter.append(fieldFilter("acl_ss", "external")).append(" ");
                    filter.append(fieldFilter("acl_ss", "fusion_admin_only")).append(" ");
                }

                // added for every user whose manage role is known
                filter.append(fieldFilter("acl_ss", "standard")).append(" ");
            }

            // Last clause on this branch, so no trailing space is appended.
            filter.append(fieldFilter("acl_ss", "personal_blog"));
        }
    }

    /**
     * escapeQueryChars backslash-escapes Lucene syntax and whitespace, so "All Registered Users"
     * stays a single term (All\ Registered\ Users) inside the OR query.
     */
    public static String fieldFilter(String fieldName, String fieldValue){
        return String.format(SecurityFilterConstants.FIELD_FORMAT, fieldName, ClientUtils.escapeQueryChars(fieldValue));
    }
}
