package com.ixsadex.connectors.jive.helper;

import com.google.common.base.Strings;
import com.ixsadex.connectors.jive.iterator.JiveSpaceAppliedEntitlementsIterator;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.util.JiveCrawlDB;
import com.ixsadex.connectors.jive.util.JiveLRUCache;
import com.ixsadex.connectors.jive.util.JiveUtil;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JiveDocumentWrapper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class computes the permissions (ACLs) of Jive places and contents when security trimming is enabled.
 * It also applies the permissions to the document that is going to be sent to Solr.
 */
public class JiveSecurityHelper {

  private static Logger logger = LoggerFactory.getLogger(JiveSecurityHelper.class);
  private JiveCrawlDB crawlDB;
  private JiveClientHelper clientHelper;
  private JiveContext context;

  // The key is the security group URL or the person URL of an entitlement,
  // the value is the security group name or the user name
  private Map<String, String> entitlementsCache;

  public JiveSecurityHelper(JiveCrawlDB crawlDB, JiveClientHelper clientHelper, JiveContext context) {
    this.crawlDB = crawlDB;
    this.clientHelper = clientHelper;
    this.context = context;
    // The cache is bounded at 1000 entries, so the least recently used group or person names are
    // evicted and fetched again when needed.
    entitlementsCache = new JiveLRUCache<>(1000);
  }

  public void appendAcls(Map<String, Object> objectData, JiveDocumentWrapper wrapper) {

    // When trimming is off, documents carry no ACL fields and nothing is written to the CrawlDB.
    if (!context.enableSecurityTrimming) {
      return;
    }

    String objectType = (String) objectData.get("type");
    List<String> permissions = null;
    String objectRestURL = JiveUtil.getResourcesSelfRef(objectData);
    String objectHtmlURL = JiveUtil.getResourcesHTMLRef(objectData);

    // A missing "type" makes this switch throw on the null string.
    switch (objectType) {
      // Group types (OPEN, MEMBER_ONLY) will receive the value "all" in the groupData
      // Group types (PRIVATE, SECRET) will receive their display name, for instance Programming Jive
      case "group": {
        permissions = getGroupPermissions(objectData, objectRestURL, objectHtmlURL);
        break;
      }

      // Spaces must retrieve their permissions from entitlements (and its content)
      case "space": {
        permissions = getSpacePermissions(objectRestURL);
        break;
      }

      // If the project is associated to groups, then the project will have the same permissions
      // so it must query for the parent group and copy the permissions
      // Keep in mind that Projects are only associated to Groups and Spaces
      case "project": {
        permissions = getProjectPermissions(objectData, objectRestURL, objectHtmlURL);
        break;
      }

      // If the blog is associated to groups, then the blog will have the same permissions
      // so it must query for the parent group and copy the permissions
      // Keep in mind that Blogs are only associated to Groups, Projects, and Personal
      case "blog": {
        permissions = getBlogPermissions(objectData, objectRestURL, objectHtmlURL);
        break;
      }

      // Those contents types can only be at Spaces, People, or Groups (blogs and projects)
      case "discussion":
      case "document":
      case "file":
      case "poll":
      case "post":
      case "task":
      case "video":
      case "event":
      case "idea":
      case "photo":
      // Call to action
      case "106642994":
      // Bookmarks
      case "2901": {
        // A missing visibility falls back to "place", so the content still inherits its parent's
        // permissions.
        String visibility = (String) objectData.getOrDefault("visibility", null);
        if (Strings.isNullOrEmpty(visibility)) {
          logger.warn("visibility was not found for: [{}]", objectRestURL);
          visibility = "place";
        }

        switch (visibility) {
          // No group info
          case "all":
            // People visibility is associated to people and their connections so it can not apply it here
          case "people": {
            logger.warn("visibility value not expected: [{}], content: [{}]", visibility, objectRestURL);
            break;
          }
          // No group info, the value could be Groups or "Spaces" from /place
          case "place": {
            // For "all" and "people" no permissions are set, so the document is sent without
            // acl_ss.
            String contentParent = (String) objectData.get("parent");
            permissions = getParentPermissions(contentParent, objectType, objectRestURL, objectHtmlURL);
            break;
          }
          default: {
            logger.info("Unknown visibility type: {}", visibility);
          }
        }

        break;
      }

      // Updates have the same permissions as the activity (activity -> Content), so they will have the
      // same permissions of the Parent
      // Attachments have the same permissions as the containing document (document -> attachment), so they will have the
      // same permissions of the Parent
      case "update":
      case "attachment": {
        String parentURL = (String) objectData.get("parent");
        // No content type is passed, so the parent's own permissions are used.
        permissions = getParentPermissions(parentURL, null, objectRestURL, objectHtmlURL);
        break;
      }

      // Announcements take the parent's own ("self") permissions
      case "announcement": {
        String announcementParentURL = (String) objectData.get("parent");
        // "self" selects the union of all of the parent's per-type permissions instead of a single
        // content type.
        permissions = getParentPermissions(announcementParentURL, "self", objectRestURL, objectHtmlURL);
        break;
      }

      case "person": {
        permissions = getPersonPermissions(objectData);
        break;
      }

      default: {
        logger.warn("Invalid content/place type: [{}]", objectType);
        break;
      }
    }

    if (permissions != null && !permissions.isEmpty()) {
      logger.info("Permissions for [{}]: {}", objectRestURL, permissions);
      wrapper.document.addField("acl_ss", permissions);
      // A single "fusion_admin_only" value comes from a space with no entitlements. The extra
      // field flags the document so an administrator can see that access was never granted.
      if (permissions.size() == 1 && permissions.get(0).equals("fusion_admin_only")) {
        wrapper.document.addField("fusion_admin_only_s", "Permissions retrieved from Jive are empty");
      }

      // Permissions are stored per content only when it has attachments, because attachments later
      // resolve their ACL through this content as a "content" parent.
      if (!wrapper.attachments.isEmpty()) {
        crawlDB.addContentPermission(objectRestURL, permissions);
      }
    }
  }

  public List<String> getGroupPermissions(String groupRestURL) {
    Map<String, Object> groupPlaceData = null;
    try {
      groupPlaceData = clientHelper.getObject(groupRestURL, null, false);
    } catch (Throwable t) {
      logger.error("Problem while querying URL: [" + groupRestURL + "]", t);
      return null;
    }
    String groupHtmlURL = JiveUtil.getResourcesHTMLRef(groupPlaceData);

    // A failed fetch returns null above, so callers must handle null permissions.
    return getGroupPermissions(groupPlaceData, groupRestURL, groupHtmlURL);
  }

  private List<String> getGroupPermissions(Map<String, Object> groupData, String groupRestURL, String groupHtmlURL) {
    // The CrawlDB is checked first, so the group data is only interpreted when the group has never
    // been stored.
    List<String> permissions = crawlDB.getPlacePermissions(groupRestURL, null);
    if (permissions == null) {
      permissions = getAndStoreGroupPermissions(groupData, groupRestURL, groupHtmlURL);
    }
    return permissions;
  }

  /**
   * Retrieves the group permissions and store them in the CrawlDB
   *
   * @param groupData    place (group) data
   * @param groupRestURL group URL
   * @param groupHtmlURL group HTML URL
   * @return A list with the group permission
   */
  private List<String> getAndStoreGroupPermissions(Map<String, Object> groupData, String groupRestURL, String groupHtmlURL) {
    String groupType = (String) groupData.get("groupType");
    List<String> groupPermissions = new ArrayList<>();

    // Any other group type leaves the list empty. It is still stored, and appendAcls then adds no
    // field.
    switch (groupType) {
      // OPEN and MEMBER_ONLY does not have access restrictions so all will be the permission value
      case "OPEN":
      case "MEMBER_ONLY": {
        groupPermissions.add("all");
        break;
      }
      // PRIVATE and SECRET have access restrictions so the group display name will be the permission value
      case "PRIVATE":
      case "SECRET": {
        String groupDisplayName = (String) groupData.get("displayName");
        if (groupDisplayName != null) {
          groupPermissions.add(groupDisplayName);
        } else {
          logger.warn("No group display name for: [{},{}]", groupRestURL, groupHtmlURL);
        }
        break;
      }
    }

    // Permissions are stored for the group itself and for each content type to crawl
    crawlDB.addGroupPermission(groupRestURL, groupPermissions);
    // Copies are stored per crawled content type, so lookups keyed by content type also resolve
    // for groups.
    for (String contentType : context.contentsToCrawl) {
      crawlDB.addGroupContentTypePermission(groupRestURL, contentType, groupPermissions);
    }
    crawlDB.commit();

    return groupPermissions;
  }

  /**
   * Query the space entitlements (if they exist) and return the entitlements that have
   * read permissions. The permissions includes the parent.
   *
   * @param spaceRestURL the space url
   * @return the entitlements that have read permissions
   */
  private List<String> getSpacePermissions(String spaceRestURL) {
    // Check if the CrawlDB has the space data
    List<String> permissions = crawlDB.getPlacePermissions(spaceRestURL, null);
    if (permissions != null) {
      return permissions;
    }

    permissions = getAndStoreEntitlements(spaceRestURL);
    return permissions;
  }

  /**
   * Queries the space entitlements and store them in the CrawlDB
   *
   * @param spaceRestURL Url of the space
   * @return the list of permissions associated to the space
   */
  private List<String> getAndStoreEntitlements(String spaceRestURL) {
    int count = 0;
    Map<String, List<String>> spacePermissions = retrieveSpacePermissions(spaceRestURL);
    // A set is used so that a group or user granted on several content types appears only once in
    // the union.
    Set<String> temporalSpacePermissions = new HashSet<>();

    for (Map.Entry<String, List<String>> currentEntry : spacePermissions.entrySet()) {
      crawlDB.addSpacePermission(spaceRestURL, currentEntry.getKey(), currentEntry.getValue());
      temporalSpacePermissions.addAll(currentEntry.getValue());
    }

    List<String> permissions = new ArrayList<>(temporalSpacePermissions);
    if (!permissions.isEmpty()) {
      // "self" holds the union over all content types, deduplicated by the set. For example,
      // document:[A, B] and poll:[B] give self [A, B], in no guaranteed order. Announcements read
      // this key.
      crawlDB.addSpacePermission(spaceRestURL, "self", permissions);
    }
    crawlDB.commit();
    return permissions;
  }

  /**
   * Query the space entitlements according to content type. If the space does not have entitlements
   * then fusion_admin_only will be the permission value.
   *
   * @param spaceRestURL Url of the space
   * @return entitlements according to content type
   */
  private Map<String, List<String>> retrieveSpacePermissions(String spaceRestURL) {
    try {
      String appliedEntitlementsURL = spaceRestURL + "/appliedEntitlements";
      JiveSpaceAppliedEntitlementsIterator entitlementsIterator = new JiveSpaceAppliedEntitlementsIterator(clientHelper, context, appliedEntitlementsURL);
      Map<String, List<String>> response = new HashMap<>();

      while (entitlementsIterator.hasNext()) {
        List<Map<String, Object>> entitlementsList = entitlementsIterator.next();
        for (Map<String, Object> currentEntitlement : entitlementsList) {
          Map.Entry<String, String> permission = getPermission(currentEntitlement);

          if (permission == null) {
            continue;
          }

          List<String> permissionsList = response.get(permission.getKey());
          if (permissionsList == null) {
            permissionsList = new ArrayList<>();
            response.put(permission.getKey(), permissionsList);
          }
          permissionsList.add(permission.getValue());
        }
      }

      // Space does not have any entitlement, that means that this is a locked space and the user
      // should set the permission for the space, otherwise the content won't be searchable
      if (response.isEmpty()) {
        // Every content type gets the marker, so per-type lookups from child contents still find a
        // value instead of null.
        for (String contentType : JiveConstants.ALL_CONTENT_TYPES) {
          response.put(contentType, Arrays.asList(new String[]{"fusion_admin_only"}));
        }
      }

      return response;
    } catch (Throwable t) {
      logger.error("Error while processing applied entitlements for [" + spaceRestURL + "]", t);
      // On any failure the error is rethrown, so no entries are stored and the place is not
      // indexed without permissions.
      throw new RuntimeException("Error while processing applied entitlements for [" + spaceRestURL + "]", t);
    }
  }

  /**
   * Get a pair of the content type (file, place, event, etc) and the permission (group name,
   * user name, etc). The returned permission is only for groups and users.
   *
   * @param entitlementData entitlement information
   * @return pair of the content type and the permission
   */
  private Map.Entry<String, String> getPermission(Map<String, Object> entitlementData) {
    try {
      // A missing "read" flag is treated as no read access, so the entitlement is skipped.
      Boolean hasReadAccess = entitlementData.get("read") != null ? (Boolean) entitlementData.get("read") : false;
      if (!hasReadAccess) {
        // If no access, there is not a need to get permission information
        return null;
      }
      String objectType = (String) entitlementData.get("objectType");
      String permissionName = null;
      String securityGroupURL = (String) entitlementData.get("securityGroup");
      String personURL = (String) entitlementData.get("person");

      // Will ask for the security group or the user data (according to the null values of securityGroupURL and personURL).
      // Results will be cached in entitlementsCache (key = personURL or securityGroupURL) so group and user data do not have to be
      // retrieved again.
      if (securityGroupURL != null) {
        // The cache is keyed by the security group or person URL and is shared across all spaces.
        // A name that resolves to null is cached as null, so it is looked up again every time.
        permissionName = entitlementsCache.get(securityGroupURL);
        if (permissionName == null) {
          Map<String, Object> securityGroup = clientHelper.getObject(securityGroupURL, null, false);
          permissionName = (String) securityGroup.get("name");
          entitlementsCache.put(securityGroupURL, permissionName);
        } else {
          logger.debug("Skipping request to: [{}], entitlement data found in cache: [{}]", securityGroupURL, permissionName);
        }
      } else if (personURL != null) {
        permissionName = entitlementsCache.get(personURL);
        if (permissionName == null) {
          Map<String, Object> person = clientHelper.getObject(personURL, null, false);
          // This assumes the person payload carries a "jive" map. Any exception here is caught
          // below and the entitlement is dropped.
          Map<String, Object> jiveMap = (Map<String, Object>) person.get("jive");
          permissionName = (String) jiveMap.get("username");
          entitlementsCache.put(personURL, permissionName);
        } else {
          logger.debug("Skipping request to: [{}], entitlement data found in cache: [{}]", personURL, permissionName);
        }
      } else {
        // This is not expected to happen
        logger.warn("Can not find security group or person fields");
      }

      // An entitlement without an object type, or whose name could not be resolved, is dropped
      // rather than stored under a null key.
      if (objectType == null || permissionName == null) {
        return null;
      }

      return new AbstractMap.SimpleEntry<>(objectType, permissionName);

    } catch (Throwable t) {
      logger.error("Error while processing applied entitlement", t);
    }

    return null;
  }

  /**
   * Querys the parent data and store its permissions (project permissions are the same of the parent)
   *
   * @param projectRestURL project url
   * @return the list of the project permissions
   */
  private List<String> getProjectPermissions(String projectRestURL) {
    Map<String, Object> projectPlaceData;
    try {
      projectPlaceData = clientHelper.getObject(projectRestURL, null, false);
    } catch (Throwable t) {
      logger.error("Problem while querying URL: [" + projectRestURL + "]", t);
      return null;
    }

    String groupHtmlURL = JiveUtil.getResourcesHTMLRef(projectPlaceData);
    return getAndStoreProjectPermissions(projectPlaceData, projectRestURL, groupHtmlURL);
  }

  /**
   * Get project permission from CrawlDB if they exist, otherwise get and store project permissions
   *
   * @param projectData place data
   * @param projectRestURL place url
   * @param projectHtmlURL HTML url
   * @return the project permissions
   */
  private List<String> getProjectPermissions(Map<String, Object> projectData, String projectRestURL, String projectHtmlURL) {
    List<String> permissions = crawlDB.getPlacePermissions(projectRestURL, null);
    if (permissions == null) {
      permissions = getAndStoreProjectPermissions(projectData, projectRestURL, projectHtmlURL);
    }
    return permissions;
  }

  /**
   * Retrieves the parent data to store the project permissions.
   * If the parent is a group then the project permissions are permissions of the group.
   * If the parent is a Space then the project permissions are the Space permissions.
   * @param projectData place data
   * @param projectRestURL place url
   * @param projectHtmlURL http url
   * @return the list of permissions of the project
   */
  private List<String> getAndStoreProjectPermissions(Map<String, Object> projectData, String projectRestURL, String projectHtmlURL) {
    String parentURL = (String) projectData.get("parent");
    if (parentURL == null) {
      logger.warn("Parent was not found for project: [{},{}]", projectRestURL, projectHtmlURL);
      return null;
    }

    List<String> permissions = crawlDB.getPlacePermissions(parentURL, null);
    // The parent was already crawled, so all of its per-type entries are copied onto the project
    // and the parent link is recorded.
    if (permissions != null) {
      crawlDB.addProjectParent(projectRestURL, parentURL);
      clonePermissions(projectRestURL, parentURL, "project");
      crawlDB.commit();
      return permissions;
    }

    // When ACL are enabled, project parent (A group or a space), will store their permissions when the space or group is crawled.
    // This situation only occurs when the parent was not yet crawled.
    Map<String, Object> parentData = clientHelper.getObject(parentURL, null, false);
    String parentType = (String) parentData.get("type");
    if (parentType == null) {
      logger.warn("Parent type was not found for project: [{},{}]", projectRestURL, projectHtmlURL);
      return null;
    }

    switch (parentType) {
      // Group types (OPEN, MEMBER_ONLY) will receive the value "all" in the groupData
      // Group types (PRIVATE, SECRET) will receive their display name, Like Programming Jive
      case "group": {
        permissions = getGroupPermissions(parentURL);
        break;
      }

      // Spaces must retrieve their permissions from entitlements (and its content)
      case "space": {
        permissions = getSpacePermissions(parentURL);
        break;
      }
    }

    // The parent permissions are now stored, so they are cloned onto the project and the parent
    // link is recorded.
    crawlDB.addProjectParent(projectRestURL, parentURL);
    if (permissions != null) {
      clonePermissions(projectRestURL, parentURL, "project");
    }
    crawlDB.commit();
    return permissions;
  }

  /**
   * Querys the parent data and store its permissions (blog permissions are the same of the parent)
   *
   * @param blogRestURL blog url
   * @return the list of the blog permissions
   */
  private List<String> getBlogPermissions(String blogRestURL) {
    Map<String, Object> blogPlaceData = null;
    try {
      blogPlaceData = clientHelper.getObject(blogRestURL, null, false);
    } catch (Throwable t) {
      logger.error("Problem while querying URL: [" + blogRestURL + "]", t);
      return null;
    }

    String blogHtmlURL = JiveUtil.getResourcesHTMLRef(blogPlaceData);
    return getAndStoreBlogPermissions(blogPlaceData, blogRestURL, blogHtmlURL);
  }

  /**
   * Get blog permission from CrawlDB if they exist, otherwise get and store blog permissions
   *
   * @param blogData place data
   * @param blogRestURL place url
   * @param blogHtmlURL HTML url
   * @return the blog permissions
   */
  private List<String> getBlogPermissions(Map<String, Object> blogData, String blogRestURL, String blogHtmlURL) {
    List<String> permissions = crawlDB.getPlacePermissions(blogRestURL, null);
    if (permissions == null) {
      permissions = getAndStoreBlogPermissions(blogData, blogRestURL, blogHtmlURL);
    }
    return permissions;
  }

  /**
   * Retrieves the parent data to store the blog permissions.
   * If the parent is a group then the blog permissions are permissions of the group.
   * If the parent is a Space then the blog permissions are the Space permissions.
   * If the parent is a people then the blog permissions are "personal_blog".
   * If the parent is a project then the blog permissions are the project permissions.
   * @param blogData place data
   * @param blogRestURL place url
   * @param blogHtmlURL http url
   * @return the list of permissions of the blog
   */
  private List<String> getAndStoreBlogPermissions(Map<String, Object> blogData, String blogRestURL, String blogHtmlURL) {
    String parentURL = (String) blogData.get("parent");
    if (parentURL == null) {
      logger.warn("Parent was not found for blog: [{},{}]", blogRestURL, blogHtmlURL);
      return null;
    }

    List<String> permissions = crawlDB.getPlacePermissions(parentURL, null);
    if (permissions != null) {
      crawlDB.addBlogParent(blogRestURL, parentURL);
      clonePermissions(blogRestURL, parentURL, "blog");
      crawlDB.commit();
      return permissions;
    }

    // The stored parent type is tried first to avoid a REST request. The server is queried only
    // when the parent is unknown.
    String parentType = crawlDB.getParentType(parentURL);
    if (parentType == null) {
      Map<String, Object> parentData = clientHelper.getObject(parentURL, null, false);
      parentType = (String) parentData.get("type");
      if (parentType == null) {
        logger.warn("Parent type was not found for blog: [{},{}]", blogRestURL, blogHtmlURL);
        return null;
      }
    }

    switch (parentType) {
      // Group types (OPEN, MEMBER_ONLY) will receive the value "all" in the groupData
      // Group types (PRIVATE, SECRET) will receive their display name, Like Programming Jive
      case "group": {
        permissions = crawlDB.getPlacePermissions(parentURL, null);
        if (permissions == null) {
          permissions = getGroupPermissions(parentURL);
        }
        break;
      }

      // Spaces must retrieve their permissions from entitlements (and its content)
      case "space": {
        permissions = crawlDB.getPlacePermissions(parentURL, null);
        if (permissions == null) {
          permissions = getSpacePermissions(parentURL);
        }
        break;
      }

      // Project permissions are parent permissions
      case "project": {
        // A project parent is always re-fetched from the server, with no CrawlDB check first.
        permissions = getProjectPermissions(parentURL);
        break;
      }

      case "person": {
        // Blogs under a person get the fixed "personal_blog" value instead of inherited
        // permissions.
        permissions = Arrays.asList(new String[]{"personal_blog"});
        crawlDB.addPersonalBlogPermission(blogRestURL, permissions);
        crawlDB.commit();
        break;
      }

      default: {
        logger.warn("Invalid Blog parent type: [{}]", parentType);
      }
    }

    if (permissions != null && !parentType.equals("person")) {
      clonePermissions(blogRestURL, parentURL, "blog");
    }

    // The parent link is recorded even when no permissions were found.
    crawlDB.addBlogParent(blogRestURL, parentURL);
    crawlDB.commit();
    return permissions;
  }

  /**
   * Retrieves person permission
   *
   * @param objectData object data to process
   * @return the person permissions
   */
  private List<String> getPersonPermissions(Map<String, Object> objectData) {
    Map<String, Object> jiveMap = (Map<String, Object>) objectData.get("jive");
    if (jiveMap == null) {
      logger.warn("Can not find jive data");
      return null;
    }

    // Without the flag the person gets no ACL at all rather than defaulting to "standard".
    if (!jiveMap.containsKey("externalContributor")) {
      logger.info("Can not find externalContributor field");

      return null;
    }

    // The key is known to be present here. A null value would fail on unboxing.
    boolean externalContributor = (Boolean) jiveMap.get("externalContributor");
    List<String> response = new ArrayList<>();

    // External Contributors are users from other communities that have connections with the people in the community.
    if (externalContributor) {
      // External contributors get "external" plus their own id when present, so they are
      // distinguished from "standard" members.
      response.add("external");
      String userId = (String) objectData.get("id");
      if (!Strings.isNullOrEmpty(userId)) {
        response.add(userId);
      }
    } else {
      response.add("standard");
    }

    return response;
  }

  /**
   * Retrieve the parent data to get its permissions.
   *
   * @param parentRestURL Parent REST URL
   * @param contentType   type of the content to document
   * @param contentRestURL content URL
   * @param contentHtmlURL content HTML URL
   * @return The parent permissions
   */
  private List<String> getParentPermissions(String parentRestURL, String contentType, String contentRestURL, String contentHtmlURL) {
    // An empty parent string is treated like a missing one.
    if (parentRestURL == null || parentRestURL.isEmpty()) {
      logger.warn("Parent field was not found for: [{},{}]", contentRestURL, contentHtmlURL);

      return null;
    }

    // The parent type is read only from the CrawlDB. If the parent has not been crawled yet, the
    // content gets no permissions.
    String parentType = crawlDB.getParentType(parentRestURL);
    if (parentType == null) {
      logger.warn("Parent type was not found for: [{},{}]", contentRestURL, contentHtmlURL);

      return null;
    }

    List<String> permissions = null;
    switch (parentType) {
      // Group types (OPEN, MEMBER_ONLY) will receive the value "all" in the groupData
      // Group types (PRIVATE, SECRET) will receive their display name
      case "group": {
        // Group permissions are the same for every content type, so the place-level entry (null
        // type) is used.
        permissions = crawlDB.getPlacePermissions(parentRestURL, null);
        break;
      }
      // Spaces must retrieve their permissions from entitlements (permission is entitlement display name)
      case "space":
      case "project":
      // Permission are same than contents inside of blog parent
      case "blog": {
        // Entitlements are stored per content type and are looked up under "document" for files
        // and photos; a null content type (updates, attachments) takes the place's own permissions.
        if ("file".equals(contentType) || "photo".equals(contentType)) {
          // Files and photos use the document entitlements
          logger.debug("File entitlements query will be replaced by document entitlements, file content: [{},{}]", contentRestURL, contentHtmlURL);
          contentType = "document";
        }
        permissions = crawlDB.getPlacePermissions(parentRestURL, contentType);
        break;
      }
      // Person and content parents provide their own stored permissions,
      // attachment permissions are the same as document permissions
      case "person":
      case "content": {
        permissions = crawlDB.getPlacePermissions(parentRestURL, null);
        break;
      }
    }

    return permissions;
  }

  public boolean hasNewPermissions(Map<String, Object> placeData, String placeRestURL) {

    String objectType = (String) placeData.get("type");
    // A place with nothing stored is compared as an empty list. On a first crawl, any non-empty
    // new permissions differ in size and so report a change.
    List<String> oldPermissions = crawlDB.getPlacePermissions(placeRestURL, null) == null
            ? Collections.EMPTY_LIST : crawlDB.getPlacePermissions(placeRestURL, null);
    List<String> newPermissions;

    try {
      switch (objectType) {
        // Group types (OPEN, MEMBER_ONLY) will receive the value "all" in the groupData
        // Group types (PRIVATE, SECRET) will receive their display name, Like Programming Jive
        case "group": {
          String groupHtmlURL = JiveUtil.getResourcesHTMLRef(placeData);
          // The getAndStore variants are called instead of the cached lookups, so the permissions
          // are re-fetched and overwritten in the CrawlDB rather than read back from it.
          newPermissions = getAndStoreGroupPermissions(placeData, placeRestURL, groupHtmlURL);
          break;
        }
        // Spaces must retrieve their permissions from entitlements (and its content)
        case "space": {
          newPermissions = getAndStoreEntitlements(placeRestURL);
          break;
        }
        // Projects replicate the permission of their parent
        case "project": {
          newPermissions = getAndStoreProjectPermissions(placeData, placeRestURL, JiveUtil.getResourcesHTMLRef(placeData));
          break;
        }
        case "blog": {
          newPermissions = getAndStoreBlogPermissions(placeData, placeRestURL, JiveUtil.getResourcesHTMLRef(placeData));
          break;
        }
        default: {
          logger.warn("Invalid object type: [{}]", objectType);
          return false;
        }
      }
    } catch (Exception e) {
      // The failure is recorded under "re_crawl_place" before rethrowing, so the place can be
      // picked up again even though the caller sees the exception.
      crawlDB.addHierarchyFailedRequest(placeRestURL, "re_crawl_place");
      throw e;
    }

    if (oldPermissions == null || newPermissions == null) {
      return false;
    }

    if (oldPermissions.size() == newPermissions.size()) {
      // Equal sizes plus every old value found in the new list counts as unchanged. For example,
      // old [a, b] and new [b, a] gives false, while old [a, b] and new [a, c] gives true. A
      // difference in size alone always reports a change.
      return !oldPermissions.stream().allMatch(permissions -> newPermissions.contains(permissions));
    }
    return true;
  }

  /**
   * Clone the permissions to placeRestURL (When the place was not crawled yet) from the parent permissions
   * @param placeRestURL place to clone the permissions
   * @param parentURL parent url
   * @param placeType place type (project, blog)
   */
  private void clonePermissions(String placeRestURL, String parentURL, String placeType) {
    // Every content-type entry of the parent, including "self", is copied onto the child place.
    Map<String, List<String>> allPermissions = crawlDB.getAllPermissions(parentURL);
    if (allPermissions == null || allPermissions.isEmpty()) {
      logger.warn("No permissions found for parent URL: [{}], placeURL: [{}]", parentURL, placeRestURL);
      return;
    }

    allPermissions.forEach((contentType, permissions) -> {
      switch (placeType) {
        case "project": {
          crawlDB.addProjectPermission(placeRestURL, contentType, permissions);
          break;
        }
        case "blog": {
          crawlDB.addBlogPermission(placeRestURL, contentType, permissions);
          break;
        }
        // An unknown place type logs once per parent entry and stores nothing.
        default: {
          logger.warn("Cannot clone permissions for place type: [{}]", placeType);
          break;
        }
      }
    });

    crawlDB.commit();
  }
}
