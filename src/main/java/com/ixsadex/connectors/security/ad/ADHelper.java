package com.ixsadex.connectors.security.ad;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up in Active Directory, over LDAP, the security identifiers (SIDs) that a user's access is
 * checked against: the user's own, its primary group's and those of the groups that it belongs to,
 * directly or through other groups. The groups come from the user's constructed "tokenGroups"
 * attribute or, when that is not read, from the groups whose "member" holds the user (and so on up);
 * once {@link #readGroups()} has read all groups, from those. The SIDs found can be cached per user.
 */
public class ADHelper {

  private static final Logger LOG = LoggerFactory.getLogger(ADHelper.class);

  public static final String DEFAULT_USER_FILTER = "(&(objectclass=user)(sAMAccountName={0}))";
  public static final String DEFAULT_GROUP_FILTER = "(&(objectclass=group))";
  public static final String OBJECT_SID = "objectSid";
  public static final String TOKEN_GROUPS = "tokenGroups";
  public static final String PRIMARY_GROUP_ID = "primaryGroupID";
  public static final String MEMBER = "member";

  private final String url;
  private final String principal;
  private final String credentials;
  private String userBaseDn;
  private String groupBaseDn;
  private String userFilter = DEFAULT_USER_FILTER;
  private String allGroupsFilter = DEFAULT_GROUP_FILTER;
  private String authenticationType = "simple";
  private String initialContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
  private String referral = "follow";
  private Integer readTimeout;
  private Integer connectTimeout;
  private boolean readTokenGroups = true;
  /**
   * Null until enableCache. Keys are lower-case user names.
   */
  private Cache<String, Set<String>> sidsCache;
  /**
   * The SID of each group, and the groups that each member belongs to, by lower-case DN.
   */
  private Map<String, String> groupSids;
  private Map<String, List<String>> memberOf;

  /**
   * The principal is a user name of the form user@domain; the base DNs default to the domain's
   * (user@example.com gives DC=example,DC=com).
   */
  public ADHelper(String url, String principal, String credentials) {
    this.url = url;
    this.principal = principal;
    this.credentials = credentials;
  }

  public void enableCache(int maxSize, int expirationSeconds) {
    sidsCache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationSeconds, TimeUnit.SECONDS)
        .build();
  }

  /**
   * The user's SIDs; none for a user that the directory does not hold. The user may be given as
   * name, name@domain or DOMAIN\name.
   */
  public Set<String> getSidsForUser(String user) throws NamingException {
    String name = user.contains("\\") ? user.substring(user.lastIndexOf('\\') + 1) : user.split("@")[0];
    Set<String> sids = null == sidsCache ? null : sidsCache.getIfPresent(name.toLowerCase());
    if (null == sids) {
      sids = lookUp(name);
      if (null != sidsCache) {
        // The empty set for an unknown user is cached too, so a user added later stays unknown
        // until the entry expires.
        sidsCache.put(name.toLowerCase(), sids);
      }
    }
    // A copy is returned, so callers cannot change the cached set.
    return new HashSet<>(sids);
  }

  private Set<String> lookUp(String name) throws NamingException {
    Set<String> sids = new LinkedHashSet<>();
    DirContext ctx = connect();
    try {
      // The name is passed as a filter argument for {0}, which JNDI encodes, instead of being
      // pasted into the filter.
      NamingEnumeration<SearchResult> users = ctx.search(getUserBaseDn(), userFilter, new Object[] {name},
          controls(OBJECT_SID, PRIMARY_GROUP_ID));
      if (!users.hasMore()) {
        return sids;
      }
      SearchResult user = users.next();
      // Only the first matching user is used.
      users.close();
      String userSid = sid(user.getAttributes().get(OBJECT_SID).get());
      sids.add(userSid);
      Attribute primaryGroup = user.getAttributes().get(PRIMARY_GROUP_ID);
      if (null != primaryGroup) {
        // The primary group's SID is the user's domain part plus the RID: S-1-5-21-1-2-3-1105 with
        // primaryGroupID 513 gives S-1-5-21-1-2-3-513.
        sids.add(userSid.substring(0, userSid.lastIndexOf('-') + 1) + primaryGroup.get());
      }
      String dn = user.getNameInNamespace();
      if (null != groupSids) {
        addCachedGroups(dn, sids, new HashSet<>());
      } else if (readTokenGroups) {
        // tokenGroups is read from the user entry itself; it holds the nested groups already.
        Attribute tokenGroups = ctx.getAttributes(dn, new String[] {TOKEN_GROUPS}).get(TOKEN_GROUPS);
        for (int i = 0; null != tokenGroups && i < tokenGroups.size(); i++) {
          sids.add(sid(tokenGroups.get(i)));
        }
      } else {
        addGroups(ctx, dn, sids, new HashSet<>());
      }
      return sids;
    } finally {
      ctx.close();
    }
  }

  /**
   * seen holds lower-case group DNs, so nested cycles end. Recursion is as deep as the nesting.
   */
  private void addGroups(DirContext ctx, String memberDn, Set<String> sids, Set<String> seen) throws NamingException {
    NamingEnumeration<SearchResult> groups = ctx.search(getGroupBaseDn(), "(&" + allGroupsFilter + "(member={0}))",
        new Object[] {memberDn}, controls(OBJECT_SID));
    while (groups.hasMore()) {
      SearchResult group = groups.next();
      if (seen.add(group.getNameInNamespace().toLowerCase())) {
        sids.add(sid(group.getAttributes().get(OBJECT_SID).get()));
        addGroups(ctx, group.getNameInNamespace(), sids, seen);
      }
    }
  }

  private void addCachedGroups(String memberDn, Set<String> sids, Set<String> seen) {
    // Keys and listed group DNs are lower case, as readGroups stored them.
    for (String group : memberOf.getOrDefault(memberDn.toLowerCase(), List.of())) {
      if (seen.add(group)) {
        sids.add(groupSids.get(group));
        addCachedGroups(group, sids, seen);
      }
    }
  }

  /**
   * Reads all groups and their members, so that users' groups are found without asking the
   * directory. When that fails, users' groups are still looked up one by one.
   */
  public void readGroups() {
    // The maps are filled locally and assigned only on success, so a failed read leaves the
    // previous state and lookups keep working.
    Map<String, String> sids = new HashMap<>();
    Map<String, List<String>> members = new HashMap<>();
    try {
      readGroups(sids, members);
    } catch (NamingException e) {
      LOG.warn("Could not read the groups of {}: {}", url, e.toString());
      return;
    }
    groupSids = sids;
    memberOf = members;
  }

  private void readGroups(Map<String, String> sids, Map<String, List<String>> members) throws NamingException {
    DirContext ctx = connect();
    try {
      NamingEnumeration<SearchResult> groups = ctx.search(getGroupBaseDn(), allGroupsFilter, controls(OBJECT_SID, MEMBER));
      while (groups.hasMore()) {
        SearchResult group = groups.next();
        String dn = group.getNameInNamespace().toLowerCase();
        sids.put(dn, sid(group.getAttributes().get(OBJECT_SID).get()));
        Attribute member = group.getAttributes().get(MEMBER);
        for (int i = 0; null != member && i < member.size(); i++) {
          // Member DNs are lower-cased to match the lookup in addCachedGroups. Groups listed as
          // members chain upward the same way.
          members.computeIfAbsent(String.valueOf(member.get(i)).toLowerCase(), m -> new ArrayList<>()).add(dn);
        }
      }
    } finally {
      ctx.close();
    }
  }

  private DirContext connect() throws NamingException {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_AUTHENTICATION, authenticationType);
    if (null != principal) {
      env.put(Context.SECURITY_PRINCIPAL, principal);
      // Missing credentials are sent as an empty password.
      env.put(Context.SECURITY_CREDENTIALS, null == credentials ? "" : credentials);
    }
    env.put(Context.REFERRAL, referral);
    // Makes these attributes arrive as byte[], which sid() casts to.
    env.put("java.naming.ldap.attributes.binary", OBJECT_SID + " " + TOKEN_GROUPS);
    if (null != readTimeout) {
      // Both JNDI LDAP timeouts are in milliseconds.
      env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(readTimeout));
    }
    if (null != connectTimeout) {
      env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(connectTimeout));
    }
    return new InitialDirContext(env);
  }

  private static SearchControls controls(String... attributes) {
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    controls.setReturningAttributes(attributes);
    return controls;
  }

  /**
   * The text form (S-1-5-21-...) of a binary SID: revision, number of sub-authorities, a 48-bit
   * big-endian authority and the 32-bit little-endian sub-authorities.
   */
  static String sid(Object value) {
    // The array needs 8 + 4 × count bytes. Example: 01 01 00 00 00 00 00 05 15 00 00 00 gives
    // S-1-5-21. Sub-authorities are built in a long, so they are never negative.
    byte[] bytes = (byte[]) value;
    long authority = 0;
    for (int i = 2; i < 8; i++) {
      authority = (authority << 8) | (bytes[i] & 0xFF);
    }
    StringBuilder sid = new StringBuilder("S-").append(bytes[0] & 0xFF).append('-').append(authority);
    for (int i = 0; i < (bytes[1] & 0xFF); i++) {
      long sub = 0;
      for (int b = 3; b >= 0; b--) {
        sub = (sub << 8) | (bytes[8 + 4 * i + b] & 0xFF);
      }
      sid.append('-').append(sub);
    }
    return sid.toString();
  }

  private String getUserBaseDn() {
    if (null != userBaseDn) {
      return userBaseDn;
    }
    String domain = null == principal || !principal.contains("@") ? "" : principal.substring(principal.indexOf('@') + 1);
    // "example.com" gives "DC=example,DC=com". Without a domain the base is "".
    return domain.isEmpty() ? "" : "DC=" + domain.replace(".", ",DC=");
  }

  private String getGroupBaseDn() {
    return null != groupBaseDn ? groupBaseDn : getUserBaseDn();
  }

  /**
   * Null restores the base derived from the principal's domain.
   */
  public void setUserBasedn(String userBaseDn) {
    this.userBaseDn = userBaseDn;
  }

  public void setGroupBaseDn(String groupBaseDn) {
    this.groupBaseDn = groupBaseDn;
  }

  public void setAllGroupsFilter(String allGroupsFilter) {
    this.allGroupsFilter = allGroupsFilter;
  }

  public void setUserFilter(String userFilter) {
    this.userFilter = userFilter;
  }

  public void setAuthenticationType(String authenticationType) {
    this.authenticationType = authenticationType;
  }

  public void setInitialContextFactory(String initialContextFactory) {
    this.initialContextFactory = initialContextFactory;
  }

  public void setReferral(String referral) {
    this.referral = referral;
  }

  public void setReadTimeout(Integer readTimeout) {
    this.readTimeout = readTimeout;
  }

  public void setConnectTimeout(Integer connectTimeout) {
    this.connectTimeout = connectTimeout;
  }

  /**
   * A null Boolean throws NullPointerException on unboxing.
   */
  public void setReadTokenGroups(Boolean readTokenGroups) {
    this.readTokenGroups = readTokenGroups;
  }
}
