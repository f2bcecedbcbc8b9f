/*
 * Fetches items from CMIS repositories over the AtomPub binding and turns them into crawl Content.
 * init must run first: it reads the config, builds a size-bounded cache holding one session per
 * repository id, sets the single start link to the link separator and fails unless every listed
 * repository yields a session. fetch either expands that virtual root into the root folders of all
 * repositories, or unfurls a link into repository and object id and loads the object with its
 * ACLs. Unchanged non-folder objects are skipped by modification time and ACL signature, and the
 * rest go to document, folder, relationship or policy handling. Shared helpers add property,
 * policy, ACL and allowable-action fields.
 */
package com.ixsadex.connectors.anda.cmis.impl;

import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.CrawlItemException;
import crawler.common.CrawlPhase;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.splitter.Splitter;
import crawler.fetch.Fetcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Policy;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.Relationship;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CMISFetcher implements Fetcher {

    private static Logger log = LoggerFactory.getLogger(CMISFetcher.class);

    /**
     * Add acl information field (to be indexed on the target index by the target connector).
     */
    public static final String ACL_FIELD_NAME = "acls_ss";
    /**
     * Separator used to break the cmis permissions into some ace and permission.
     */
    public static final String CMIS_ACL_SEPARATOR = "__";
    /**
     * Character used to replace ":" on the permission just to keep the convention of no using ;"_" on
     * permission names.
     */
    public static final char CMIS_PERM_REPLACE_CHAR = '_';

    /**
     * Upper bound for integer properties stored as long; values at or above it are kept as text.
     */
    private static final BigInteger LONG_MAX_VALUE = new BigInteger(String.valueOf(Long.MAX_VALUE));

    /**
     * Decimal properties strictly below this are stored as double, others as their string form.
     */
    public static final BigDecimal DOUBLE_MAX_VALUE = new BigDecimal(Double.MAX_VALUE);
    /**
     * Integer properties strictly below this are stored as int, so exactly Integer.MAX_VALUE is
     * stored as a long.
     */
    public static final BigInteger INTEGER_MAX_VALUE = new BigInteger(String.valueOf(Integer.MAX_VALUE));

    /**
     * Cmis endpoint.
     */
    private String connectionUrl;
    /**
     * Cmis session factory object.
     */
    private SessionFactory sessionFactory;

    /**
     * Cache sessions for each repository.
     */
    LoadingCache<String, Session> sessionCache;

    /**
     * Base cxn config params.
     */
    private Map<String, String> baseCMISConfigParams;

    /**
     * Zero or negative turns the size limit off; a positive value caps both the declared stream
     * length and the bytes actually read.
     */
    private int maxSizeBytes;

    /**
     * Context with ACLs included, passed to every object and root-folder lookup so getAcl has data
     * to return.
     */
    private OperationContext aclContext;
    /**
     * True when the global enable_security_trimming key has any value; drives both the ACL
     * signature and the acls_ss field.
     */
    private boolean securityTrimmingEnabled;

    /**
     * May be null; when set, it decides which documents are containers to split into embedded
     * items.
     */
    private Splitter splitter;
    /**
     * Kept from init so the splitter can be given the full configuration.
     */
    private crawler.common.config.CrawlConfig.View config;

    /**
     * Returns one of four results: a root listing with a link per child of every repository root,
     * Content.DELETED, an "Unmodified" content that keeps the caller's signature, or a full
     * content carrying fields, links and, for documents, raw bytes.
     */
    @Override
    public Content fetch(String id, long lastModified, String signature) throws Exception {
        log.debug("fetching id {}", id);

        // Check if this is the virtual root link (containing all of repositories)
        if (id.equals(CMISHelper.LINK_SEPARATOR)) {
            // The root result has last-modified 0, and the children of all repositories are
            // gathered into this one Content.
            Content result = new Content(id, 0, signature, "Repository");

            // Repositories are listed with the base parameters, which carry no repository id.
            List<Repository> repositories = sessionFactory.getRepositories(baseCMISConfigParams);

            for (Repository r : repositories) {

                String repoId = r.getId();
                // A cache miss runs the loader built in init, and a loader failure leaves fetch as
                // an exception.
                Session sess = sessionCache.get(repoId);
                if (sess == null) {
                    sess = r.createSession();
                    sessionCache.put(repoId, sess);

                }

                if (sess == null) {
                    log.error("Warning, can't create a session for repo {}", repoId);
                    throw new Exception("Unable to create a session for repository: " + r.getName() + " Id: " + r.getId());
                }

                // The root is loaded with aclContext so processAcls below can read its ACL.
                Folder root = sess.getRootFolder(aclContext);
                // Adds the root path, its parents and one link per child, which later fetch calls
                // unfurl.
                processFolder(root, result, repoId);

                // Adding some more fields to this response
                // Universal name | optional path | object id            cmis documentLink:
                // |somerepoName||objectid

                Map<String, Object> additionalProperties = new HashMap<>();
                // Root-level properties, policies, ACLs and actions are gathered per repository
                // and added to the same result.
                addCommonProperties(root, additionalProperties);
                processPolicies(root, additionalProperties);
                processAcls(root, additionalProperties);
                processAllowableActions(root, additionalProperties);
                addAdditionalProperties(result, additionalProperties);
            }
            return result;

        } else {
            // The id has the form "|repoId|paths|objectId"; unfurlLink throws CrawlItemException
            // unless splitting on "|" gives exactly four parts.
            LinkStructure structure = CMISHelper.unfurlLink(id);

            Session session = sessionCache.get(structure.repoId);
            if (session == null || structure.objectId == null) {
                throw new CrawlItemException("Unable to establish a connection to the repository for " + id, CrawlPhase.FETCH);
            }

            // Get sessions and the object which is the basis for this cmis item

            CmisObject obj;
            try {
                // A missing object is treated like a null one and reported as deleted.
                obj = session.getObject(structure.objectId, aclContext);
            } catch (CmisObjectNotFoundException e) {
                obj = null;
            }
            if (obj == null) {
                // This must have been deleted
                return Content.DELETED;
            }

            String currentSignature = null;
            // Without trimming currentSignature stays null, and the unchanged check below then
            // ignores the stored signature.
            if (securityTrimmingEnabled) {
                currentSignature = CMISHelper.buildSignature(getCurrentAcls(obj));
                log.debug("Signatures for document {} - currentSignature: {} - oldSignature: {}", id, currentSignature, signature);
            }

            long objLastModified = obj.getLastModificationDate().getTimeInMillis();

            // Folders skip the unchanged shortcut, so their child links are sent again on every
            // crawl.
            if (!(obj instanceof Folder)) {
                // We treat folders a little different and process them even if they haven't changed
                if ((objLastModified == lastModified) && (currentSignature == null || currentSignature.equals(signature))) {
                    if (obj instanceof Document) {
                        Document doc = (Document) obj;
                        // The link is rebuilt from the object's current sorted paths; if it no
                        // longer equals the requested id, for example after a move, or the
                        // document is not the latest version, this id is reported deleted.
                        if (!id.equals(CMISHelper.createLink(structure.repoId, obj)) || !doc.isLatestVersion()) {
                            return Content.DELETED;
                        }
                    }
                    // Keeps the incoming signature, since the ACL hash matched it or was not
                    // computed.
                    return new Content(id, objLastModified, signature, "Unmodified");
                }
            }

            // Starts with no raw bytes and the freshly computed signature, which is null when
            // trimming is off.
            Content result = new Content(id, objLastModified, currentSignature, (byte[]) null);

            if (obj instanceof Document) {
                Document doc = (Document) obj;
                // Same link and version check as in the unchanged branch, repeated because changed
                // documents do not pass through it.
                if (!id.equals(CMISHelper.createLink(structure.repoId, obj)) || !doc.isLatestVersion()) {
                    return Content.DELETED;
                }
                processDocument(doc, result);
            } else if (obj instanceof Folder) {
                Folder folder = (Folder) obj;
                // Folders only need their link to match, since version checks do not apply to
                // them.
                if (!id.equals(CMISHelper.createLink(structure.repoId, obj))) {
                    return Content.DELETED;
                }
                processFolder(folder, result, structure.repoId);
            } else if (obj instanceof Relationship) {
                Relationship relationship = (Relationship) obj;
                processRelationship(relationship, result);
            } else if (obj instanceof Policy) {
                Policy policy = (Policy) obj;
                processPolicy(policy, result);
            } else {
                // Objects of any other type keep an empty result except for the additional
                // properties added below.
                log.warn("Unable to handle object of type: " + obj.getType());
            }

            // Only if not discarding, keep adding info

            if (result.getDiscardMessage() == null) {
                // processDocument sets a discard message for oversized or container documents, and
                // such results get no extra fields.
                addAdditionalProperties(result, getAdditionalProperties(obj));
            }

            return result;
        }
    }

    /**
     * The same map is handed to the splitter, so embedded items carry their container's
     * properties.
     */
    private Map<String, Object> getAdditionalProperties(CmisObject object) {
        Map<String, Object> additionalProperties = new HashMap<>();
        addCommonProperties(object, additionalProperties);
        processPolicies(object, additionalProperties);
        processAcls(object, additionalProperties);
        processAllowableActions(object, additionalProperties);
        return additionalProperties;
    }

    /**
     * Each value is added as it is, so a list built by addValue goes in as one list value.
     */
    private void addAdditionalProperties(Content result, Map<String, Object> additionalProperties) {
        for (Map.Entry<String, Object> entry : additionalProperties.entrySet()) {
            result.addFieldValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Every action returned is kept under "action".
     */
    protected void processAllowableActions(CmisObject obj, Map<String, Object> additionalProperties) {
        // May be null when the repository returns no allowable actions; otherwise each action's
        // wire value is added.
        AllowableActions actions = obj.getAllowableActions();
        if (actions != null) {
            for (Action action : actions.getAllowableActions()) {
                addValue(additionalProperties, "action", action.value());
            }
        }
    }

    /**
     * As with actions, every policy name is kept under "policy".
     */
    protected void processPolicies(CmisObject obj, Map<String, Object> additionalProperties) {
        // May be null; each policy's name is added, so duplicates become a list.
        List<Policy> policies = obj.getPolicies();
        if (policies != null) {
            for (Policy policy : policies) {
                addValue(additionalProperties, "policy", policy.getName());
            }
        }
    }

    /**
     * Puts the value under the key, or adds it to the values already there.
     */
    @SuppressWarnings("unchecked")
    private static void addValue(Map<String, Object> properties, String key, Object value) {
        // The first value is stored as it is and a second turns it into an ArrayList; for example
        // "a" then "b" gives ["a", "b"], and a third value is appended to that list.
        properties.merge(key, value, (old, added) -> {
            List<Object> values = old instanceof ArrayList ? (List<Object>) old : new ArrayList<>(List.of(old));
            values.add(added);
            return values;
        });
    }

    /**
     * The ACL list goes under acls_ss only with security trimming on.
     */
    protected void processAcls(CmisObject obj, Map<String, Object> additionalProperties) {
        if (securityTrimmingEnabled) {
            additionalProperties.put(ACL_FIELD_NAME, getCurrentAcls(obj));
        }
    }

    /**
     * Each ACE becomes principal id plus "__cmis_read", whatever permissions it holds, and colons
     * become underscores; for example "dom:user1" gives "dom_user1__cmis_read". The ACL is present
     * because objects are loaded with aclContext.
     */
    private List<String> getCurrentAcls(CmisObject cmisObject) {
        Acl acl = cmisObject.getAcl();
        List<String> acls = acl.getAces().stream()
                .map(ace -> ace.getPrincipalId() + CMIS_ACL_SEPARATOR + "cmis_read")
                .map(processedAce -> processedAce.replace(':', CMIS_PERM_REPLACE_CHAR))
                .collect(Collectors.toList());
        // Add the acl to the entities list
        log.debug("Element {} has the acls {}", cmisObject.getId(), acls);
        return acls;
    }

    /**
     * Stores the object id under alfrescoID and each property value under its property id,
     * converted by type, with multi-valued properties gathered through addValue.
     */
    protected void addCommonProperties(CmisObject obj, Map<String, Object> additionalProperties) {

        // TODO: Descide what to do when there is more than one identifier: SubPath, path, name, etc.
        // Putting alfrescoID by now.
        additionalProperties.put("alfrescoID", obj.getId());

        // Get properties
        Property<?> property;
        // Multi-valued properties keep all their values.
        for (Object propertyObject : obj.getProperties())
            switch ((property = (Property<?>) propertyObject).getType()) {
                // Calendar values are stored as java.util.Date.
                case DATETIME:
                    for (Object val : property.getValues()) {
                        addValue(additionalProperties, property.getId(), ((Calendar) val).getTime());
                    }
                    break;
                case DECIMAL:
                    for (Object val : property.getValues()) {
                        BigDecimal bigDecimal = (BigDecimal) val;
                        // For example 12.5 becomes the double 12.5, while a value not below
                        // Double.MAX_VALUE is stored as a string.
                        if (bigDecimal.compareTo(DOUBLE_MAX_VALUE) == -1) {
                            addValue(additionalProperties, property.getId(), bigDecimal.doubleValue());
                        } else {
                            addValue(additionalProperties, property.getId(), val.toString());
                        }
                    }
                    break;
                case INTEGER:
                    for (Object val : property.getValues()) {
                        BigInteger bigInt = (BigInteger) val;
                        // For example 5 becomes an int, 3000000000 a long, and a value at or above
                        // Long.MAX_VALUE a string.
                        if (bigInt.compareTo(INTEGER_MAX_VALUE) == -1) {
                            addValue(additionalProperties, property.getId(), bigInt.intValue());
                        } else if (bigInt.compareTo(LONG_MAX_VALUE) == -1) {
                            addValue(additionalProperties, property.getId(), bigInt.longValue());
                        } else {
                            addValue(additionalProperties, property.getId(), val.toString());
                        }
                    }
                    break;
                // All other property types are added unchanged.
                default:
                    for (Object val : property.getValues()) {
                        addValue(additionalProperties, property.getId(), val);
                    }
            }
    }

    /**
     * The path field gets the policy's whole list of paths as one value.
     */
    private void processPolicy(Policy policy, Content result) {
        result.addFieldValue("policy_text", policy.getPolicyText());
        result.addFieldValue("path", policy.getPaths());
    }

    /**
     * Stores the id and name of both ends of the relationship.
     */
    protected void processRelationship(Relationship relationship, Content result) {
        result.addFieldValue("sourceId", relationship.getSource().getId());
        result.addFieldValue("sourceName", relationship.getSource().getName());
        result.addFieldValue("targetId", relationship.getTarget().getId());
        result.addFieldValue("targetName", relationship.getTarget().getName());
    }

    /**
     * Parents are numbered from 0 in the order returned, such as parent_0_name and parent_0_id,
     * and each child becomes a link holding the repository id, its sorted paths and its object id,
     * which is how the crawl moves down the tree.
     */
    protected void processFolder(Folder folder, Content result, String repoId) {
        result.addFieldValue("path", folder.getPath());
        int i = 0;
        List<Folder> parents = folder.getParents();
        if (parents != null) {
            for (Folder parent : parents) {
                result.addFieldValue("parent_" + i + "_name", parent.getName());
                result.addFieldValue("parent_" + i + "_id", parent.getId());
                ++i;
            }
        }
        ItemIterable<CmisObject> children = folder.getChildren();
        if (children != null) {
            for (CmisObject child : children) {
                result.addLink(CMISHelper.createLink(repoId, child));
            }
        }
    }

    /**
     * Reads the content stream into raw bytes unless it is too large or a container, then records
     * the stream's MIME type, length, file name and the document paths; a discard returns early
     * and skips the path field.
     */
    protected void processDocument(Document doc, Content result) throws Exception {
        log.info("Processing document id {} named: {} on paths: {}", doc.getId(), doc.getName(), doc.getPaths());
        // Try to process the content stream if we should

        ContentStream contentStream = doc.getContentStream();
        if (contentStream != null) {
            // checking if the content stream is within the maximumSize
            long contentLength = contentStream.getLength();
            // The declared length is checked first, and lengths above Integer.MAX_VALUE are
            // rejected because the bytes must fit in one byte array.
            if ((maxSizeBytes > 0 && contentLength > maxSizeBytes) || contentLength > Integer.MAX_VALUE) {
                result.setDiscardMessage("Document too large");
                return;
            }

            /************************************************************************
             * Check if this is a documents container and split it into items if necessary.
             ************************************************************************/
            if (null != splitter && splitter.shouldSplit(result.getID(), contentStream.getMimeType())) {
                // Don't index original Container
                result.setDiscardMessage("Container");
                // The container is discarded and replaced by the splitter's embedded items, each
                // given this document's additional properties.
                result.setEmbeddedContent(
                        splitter.split(result.getID(), contentStream.getMimeType(), getSplitterInputStreamCallable(contentStream.getStream()), config.getFullConfig(), getAdditionalProperties
                                (doc)));
                return;
            }

            // Reads in 16 KB chunks into a buffer that starts at 32 KB.
            int readSize = 16384;

            ByteArrayOutputStream baos = new ByteArrayOutputStream(2 * readSize);
            byte[] buffer = new byte[readSize];
            int read;
            try (InputStream stream = contentStream.getStream()) {
                // IOUtils.read fills the buffer until it is full or the stream ends and returns 0
                // at end of stream. The size is checked again after each chunk because the
                // declared length may be unknown, and try-with-resources closes the stream even on
                // the early return.
                while ((read = IOUtils.read(stream, buffer)) != 0) {
                    baos.write(buffer, 0, read);
                    if (maxSizeBytes > 0 && baos.size() > maxSizeBytes) {
                        result.setDiscardMessage("Document too large");
                        return;
                    }
                }
            }
            log.debug("Read {} bytes for {}", baos.size(), doc.getName());

            // Raw content is set only once the whole stream has been read within the limit.
            result.setRawContent(baos.toByteArray());
            result.addFieldValue("cmis_mime_type", contentStream.getMimeType());
            result.addFieldValue("cmis_stream_length", contentStream.getLength());
            result.addFieldValue("fileName", contentStream.getFileName());
        } else {
            log.debug("Document {} doesn't have a content stream", doc.getId());
        }

        // Add the path information

        result.addFieldValue("path", doc.getPaths());


    }

    /**
     * The order matters: the factory, base parameters and session cache must exist before
     * validateConnection uses them.
     */
    @Override
    public void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException {
        this.config = config;

        connectionUrl = config.getString("cmis_repo_url");
        // Any non-null value turns trimming on, including "false".
        securityTrimmingEnabled = config.getGlobal("enable_security_trimming") != null;

        // Get session factory
        if (sessionFactory == null) {
            sessionFactory = SessionFactoryImpl.newInstance();
        }

        // Setup connection info

        baseCMISConfigParams = new HashMap<>();
        // Every session uses the AtomPub binding with the configured user, password and URL.
        baseCMISConfigParams.put("org.apache.chemistry.opencmis.user", config.getString("cmis_username"));
        baseCMISConfigParams.put("org.apache.chemistry.opencmis.password", config.getString("cmis_password"));
        baseCMISConfigParams.put("org.apache.chemistry.opencmis.binding.atompub.url", connectionUrl);
        baseCMISConfigParams.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.ATOMPUB.value());

        // Defaults to 5 and falls back to 5 when below 1; the cache evicts sessions beyond this
        // count.
        int cacheSize = config.getInteger("cmis_session_cache_size", 5);
        if (cacheSize < 1) {
            cacheSize = 5;
        }
        sessionCache = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .build(new CacheLoader<String, Session>() {
                    @Override
                    public Session load(String key) throws Exception {

                        // Copies the base parameters so each repository gets its own repository id
                        // without changing the shared map.
                        Map<String, String> clonedParams = new HashMap<>(baseCMISConfigParams);
                        clonedParams.put("org.apache.chemistry.opencmis.session.repository.id", key);

                        return sessionFactory.createSession(clonedParams);
                    }
                });

        // Including ACLs lets getAcl return data for signatures and acls_ss.
        aclContext = new OperationContextImpl();
        aclContext.setIncludeAcls(true);

        // Max Size

        maxSizeBytes = config.getInteger("maxSizeBytes");

        // Initial starting root
        config.setGlobalStringArray("startLinks", new String[]{CMISHelper.LINK_SEPARATOR});

        // May be null, which turns splitting off in processDocument.
        splitter = config.getSplitter();

        // Fails init unless at least one repository is found and each one yields a session.
        validateConnection(baseCMISConfigParams);
    }

    /**
     * Does nothing, so sessions in the cache are not closed here.
     */
    @Override
    public void shutdown() {
    }

    /**
     * Checks the URL hook, a non-empty user and password, and a cache size of at least 1, and
     * makes no connection; unlike init, a cache size below 1 is rejected instead of reset to 5.
     */
    public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
        String connectionUrl = config.getString("cmis_repo_url");
        validateConnectionURL(connectionUrl);

        Map<String, String> configParams = new HashMap<>();
        configParams.put("org.apache.chemistry.opencmis.binding.atompub.url", connectionUrl);

        String user = config.getString("cmis_username");
        if (Strings.isNullOrEmpty(user)) {
            throw new CrawlConfigException("cmis_username", "Please specify a user");
        }
        configParams.put("org.apache.chemistry.opencmis.user", user);

        String pass = config.getString("cmis_password");
        if (Strings.isNullOrEmpty(pass)) {
            throw new CrawlConfigException("cmis_password", "Please specify a password");
        }
        configParams.put("org.apache.chemistry.opencmis.password", pass);

        int cacheSize = config.getInteger("cmis_session_cache_size", 5);
        if (cacheSize < 1) {
            throw new CrawlConfigException("cmis_session_cache_size", "Cache size must be greater than 0");
        }

    }

    /**
     * Loading each repository's session through the cache also fills it; with more repositories
     * than the cache size, earlier sessions may be evicted and created again on fetch.
     */
    private void validateConnection(Map<String, String> configParams) throws ComponentInitException {

        List<Repository> repositories = sessionFactory.getRepositories(configParams);

        if (repositories == null || repositories.isEmpty()) {
            throw new ComponentInitException("Unable to find any CMIS repositories at connection url: " + connectionUrl);
        }

        for (Repository repository : repositories) {
            String repoId = repository.getId();
            Session session = null;
            try {
                session = sessionCache.get(repoId);
            } catch (ExecutionException e) {
                // The failure is only logged, and the null session then triggers the init error
                // below.
                log.warn("Problem creating session", e);
            }
            if (session == null) {
                throw new ComponentInitException("Unable to establish session to " + repoId + " with connection url: " + connectionUrl);
            }

        }
    }

    /**********************************************************************
     * Hook for additional validation of the connection url, called from validateConfig.
     **********************************************************************/
    protected void validateConnectionURL(String connectionUrl) throws CrawlConfigException {
    }

    /**
     * Every call returns the same already-opened stream, so the splitter can read it only once.
     */
    private Callable<InputStream> getSplitterInputStreamCallable(InputStream fileStream) {
        return new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                return ((fileStream));
            }
        };
    }

}
