/*
 * Defines the Web connector type. It names the crawl controller and fetcher classes, lists the
 * fetcher properties and how they are grouped, and fixes global static properties. It builds the
 * configuration schema from WebConfig's annotations and suggests a starting configuration from a
 * bare URL. Validation first gives every configured credential row an id, then defers to the base
 * type.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.models.DataSource;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.http.HttpCredentialsHelper;
import crawler.fetch.impl.http.WebCrawlController;
import crawler.fetch.impl.http.WebFetcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Connector type that will crawl over web resources
 */
public class WebAndaType extends AndaType {

    public WebAndaType() {
        super("Web", "Connector for websites and web-based content resources.", "Web");
    }

    @Override
    public String getCrawlControllerClassName() {
        return WebCrawlController.class.getName();
    }

    @Override
    public Class<? extends Fetcher> getFetcherClass() {
        return WebFetcher.class;
    }

    @Override
    public String[] getFetcherProperties() {
        // A new array is built on each call, so a caller may change the result without affecting
        // later calls.
        return new String[] {"sitemapURLs", "addedHeaders", "bulkStartLinks", "respectMetaEquivRedirects", "allowCircularRedirects", "maxSizeBytes",
                "timeoutMS", "requestRetryCount", "obeyRobotsDelay", "discardLinkURLQueries", "discardLinkURLAnchors", "followCanonicalTags",
                "canonicalTagsRedirectLimit", "index_items_discarded"};
    }

    @Override
    public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {
        // Double-brace initialization makes an anonymous LinkedHashMap subclass whose insertion
        // order fixes the group order: Crawl Authorization, Crawler ID, Document Parsing,
        // Javascript Evaluation. Being non-static, it holds a reference to this WebAndaType.
        return new LinkedHashMap<String, String[]>() {{
            put("Crawl Authorization", new String[] {
                    "proxy",
                    "allowAllCertificates",
                    "useIpAddressForSslConnections",
                    "obeyRobots", "obeyRobotsMeta",
                    "obeyLinkNofollow",
                    "maintainCookies",
                    "accessTokenConfig",
                    "basicAuth",
                    "digestAuth",
                    "ntlmAuth",
                    "formAuth",
                    "samlAuth",
                    "credentialsFile",
                    "kerberosEnabled",
                    "kerberosLoginContextName",
                    "kerberosSpn",
                    "kerberosPrincipal",
                    "kerberosKeytabFile",
                    "kerberosKeytabBase64",
                    "kerberosPassword"
            });

            put("Crawler ID", new String[] {
                    "userAgentName",
                    "userAgentEmail",
                    "userAgentWebAddr"
            });

            put("Document Parsing", new String[] {
                    "appendTrailingSlashToLinks",
                    "defaultCharSet",
                    "obeyCharSet",
                    "defaultMIMEType",
                    "filteringRootTags",
                    "scrapeLinksBeforeFiltering",
                    "includeTags",
                    "includeTagClasses",
                    "includeTagIDs",
                    "includeSelectors",
                    "excludeTags",
                    "excludeTagClasses",
                    "excludeTagIDs",
                    "excludeSelectors",
                    "tagFields",
                    "tagIDFields",
                    "tagClassFields",
                    "selectorFields",
                    "customLinkSelectors",
            });


            put("Javascript Evaluation", new String[] {
                    "crawlJS",
                    "jsEnabledAuth",
                    "jsPageLoadTimeout",
                    "jsScriptTimeout",
                    "jsAjaxTimeout",
                    "useHighPerfJsEval",
                    "headlessBrowser",
                    "takeScreenshot",
                    "screenshotFullscreen",
                    "viewportWidth",
                    "viewportHeight",
                    "deviceScreenFactor",
                    "simulateMobile",
                    "mobileScreenWidth",
                    "mobileScreenHeight",
                    "chromeBinaryPath",
                    "chromeExtraCommandLineArgs",
                    "extraLoadTimeMs",
                    "extraPageLoadDeltaChars"
            });
        }};
    }

    @Override
    public Map<String, Object> getGlobalStaticProperties() {
        return new HashMap<String, Object>() {
            {
                // Only http and https URIs are accepted as legal schemes.
                put("legalURISchemes", new String[]{"http", "https"});
                put("reevaluateCrawlDBOnStart", false);
            }
        };
    }

    @Override
    protected String[] getLinkDiscoveryProps() {
        // These and the following protected overrides each return a fresh array of property names
        // for one group defined by the base type.
        String[] extraProps = new String[] {
                "sitemapURLs",
                "addedHeaders",
                "bulkStartLinks",
                "restrictToTree",
                "restrictToTreeAllowSubdomains",
                "restrictToTreeUseHostAndPath",
                "restrictToTreeIgnoredHostPrefixes",
                "respectMetaEquivRedirects",
                "allowCircularRedirects",
        };
        return extraProps;
    }

    @Override
    protected String[] getLimitDocumentsProps() {
        String[] extraProps = new String[]{
                "depth",
                "maxItems",
                "includeExtensions",
                "includeRegexes",
                "excludeExtensions",
                "excludeRegexes",
                "maxSizeBytes",
                "addFileMetadata",
        };
        return extraProps;
    }

    @Override
    protected String[] getCrawlPerformanceProps() {
        int index = 0;
        // The size is the base list plus three, and super is called twice, so both calls must
        // return the same length or the index overruns. With a base length of 4, the array has 7
        // slots: base names at 0–3, then timeoutMS, obeyRobotsDelay and requestRetryCount at 4–6.
        String[] props = new String[3+super.getCrawlPerformanceProps().length];
        for(String prop : super.getCrawlPerformanceProps()) {
            props[index++] = prop;
        }
        props[index++] = "timeoutMS";
        props[index++] = "obeyRobotsDelay";
        props[index++] = "requestRetryCount";
        return props;
    }

    @Override
    protected String[] getRecrawlRulesProps() {
        String[] extraProps = new String[] {
                "refreshAll",
                "refreshStartLinks",
                "refreshErrors",
                "sitemap_incremental_crawling",
                "refreshOlderThan",
                "refreshIDPrefixes",
                "refreshIDRegexes",
                "refreshScript",
                "forceRefresh",
                "forceRefreshClearSignatures",
                "delete",
                "delete404",
                "deleteErrorsAfter",
        };
        return extraProps;
    }

    @Override
    protected String[] getCrawlHistoryProps() {
        String[] extraProps = new String[]{
                "discardLinkURLQueries",
                "discardLinkURLAnchors",
                "retainOutlinks",
                "aliasExpiration",
                "crawlDBType",
                "commitAfterItems",
                "indexCrawlDBToSolr",
        };
        return extraProps;
    }

    @Override
    public List<ValidationError> validate(DataSource ds) {
        // Ids are filled before base validation runs, so validation already sees complete
        // credential rows; validate therefore mutates the data source.
        runConnectorSpecificVerification(ds);
        return super.validate(ds);
    }

    @Override
    public ObjectType getSchema() {
        // The schema is generated from WebConfig's annotations, in the same way BasicAuthConfig's
        // fields become schema properties.
        return SchemaGenerator.processObject(WebConfig.class);
    }

    @Override
    public DataSource suggestDSConfig(String input, String dataSourceType) {
        // The id is "lucid." followed by the requested type, and the properties are built against
        // this type's schema.
        DataSource dataSource = new DataSource(dataSourceType, "lucid." + dataSourceType, getSchema());
        if (!input.startsWith("http")) {
            input = "http://" + input;
        }
        // The input becomes the sole start link.
        dataSource.setProperty("startLinks", Collections.singletonList(input));
        return dataSource;
    }

    @Override
    public void runConnectorSpecificVerification(DataSource ds) {
        // give every configured credential row an id
        for (String authTypes : HttpCredentialsHelper.AUTH_TYPE_FIELD_NAMES) {
            // Credential lists are stored under the "f." prefix plus each auth field name; absent
            // lists are skipped.
            if(ds.getProperty("f." + authTypes) != null) {
                List auth = (List) ds.getProperty("f." + authTypes);
                // Every element must be a mutable Map, because rows are cast and then changed in
                // place; a non-Map element throws ClassCastException.
                for (Object element : auth) {
                    Map credentialRow = (Map)element;
                    Object credentialId = credentialRow.get("id");
                    if(credentialId == null) {
                        // An id is assigned only when it is missing or null, so existing ids
                        // survive repeated validation unchanged.
                        credentialRow.put("id", UUID.randomUUID().toString());
                    }
                }
            }
        }
        // Base verification runs after all rows have ids.
        super.runConnectorSpecificVerification(ds);
    }
}
