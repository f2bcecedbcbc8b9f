/*
 * Describes the Active Directory settings for security trimming as a schema. Each setting has a
 * key, a title and a description constant, plus a private field whose annotations carry that key
 * and text along with a validation pattern or bounds and a default value. The key constants match
 * the keys SambaSecurityFilter reads from the enable_security_trimming property map when it builds
 * an ADHelper. The fields hold no logic of their own; their annotations are what describe the
 * schema.
 */
package com.ixsadex.connectors.smb2.type;

import com.ixsadex.apollo.pipeline.schema.Annotations;

public class ADSecurityTrimmingProps {
    /**
     * These keys are the exact map keys SambaSecurityFilter looks up. ad_url is the one setting it
     * requires, and it returns no filter when that key is null.
     */
    public static final String AD_URL = "ad_url";
    public static final String AD_URL_TITLE = "Active Directory URL";
    public static final String AD_URL_DESCRIPTION = "Fully qualified URL of the LDAP or AD server where user information is stored, in the format: 'ldap:://hostname:389' or 'ldap://hostname:636'.";

    /**
     * Principal and credentials are passed unchecked to the ADHelper constructor alongside the
     * URL.
     */
    public static final String AD_PRINCIPAL = "ad_user_principal_name";
    public static final String AD_PRINCIPAL_TITLE = "AD User Principal";
    public static final String AD_PRINCIPAL_DESCRIPTION = "A User Principal with permissions to access the Active Directory server in the format user@domain. ";

    public static final String AD_CREDENTIALS = "ad_credentials";
    public static final String AD_CREDENTIALS_TITLE = "AD credentials";
    public static final String AD_CREDENTIALS_DESCRIPTION = "A password for the User Principal.";

    /**
     * Both filter keys reach the helper only when non-blank, so an empty value keeps ADHelper's
     * built-in filter.
     */
    public static final String AD_USER_FILTER = "ad_user_filter";
    public static final String AD_USER_FILTER_TITLE = "AD user filter";
    public static final String AD_USER_FILTER_DESCRIPTION = "Valid LDAP filter to find user objects in Active Directory, such as '(&(objectclass=user)(sAMAccountName={0}))'.";

    public static final String AD_GROUP_FILTER = "ad_group_filter";
    public static final String AD_GROUP_FILTER_TITLE = "AD group filter";
    public static final String AD_GROUP_FILTER_DESCRIPTION = "Valid LDAP filter to find group objects in Active Directory, such as '(&(objectclass=group))'.";

    /**
     * Base DNs follow the same rule as the filters: blank values are skipped and the helper keeps
     * its own search base.
     */
    public static final String AD_USER_BASE_DN = "ad_user_base_dn";
    public static final String AD_USER_BASE_DN_TITLE = "AD user base DN";
    public static final String AD_USER_BASE_DN_DESCRIPTION = "Active Directory node or directory where user objects reside.";

    public static final String AD_GROUP_BASE_DN = "ad_group_base_dn";
    public static final String AD_GROUP_BASE_DN_TITLE = "AD group base DN";
    public static final String AD_GROUP_BASE_DN_DESCRIPTION = "Active Directory node or directory where group objects reside.";

    /**
     * When true, SambaSecurityFilter calls readGroups once as it builds the helper for a data
     * source, not on each query.
     */
    public static final String AD_CACHE_GROUPS = "ad_cache_groups";
    public static final String AD_CACHE_GROUPS_TITLE = "Cache AD groups";
    public static final String AD_CACHE_GROUPS_DESCRIPTION = "Set to true to enable caching of the Active Directory group hierarchy to speed up security trimming processes.";

    /**
     * These three keys configure the per-helper SIDs cache; size and expiration are read only when
     * this flag is true.
     */
    public static final String ENABLE_SIDS_CACHE = "enable_SIDs_cache";
    public static final String ENABLE_SIDS_CACHE_TITLE = "Cache user SIDs";
    public static final String ENABLE_SIDS_CACHE_DESCRIPTION = "Set to true to cache user SIDs to reduce the number of Active Directory requests.";

    public static final String MAX_CACHE_SIZE = "max_cache_size";
    public static final String MAX_CACHE_SIZE_TITLE = "Maximum SIDS cache size";
    public static final String MAX_CACHE_SIZE_DESCRIPTION = "Maximum number of items to store in the SIDS cache before refreshing. The default is 100 items.";

    public static final String CACHE_EXPIRATION_TIME = "cache_element_expiration_time";
    public static final String CACHE_EXPIRATION_TIME_TITLE = "SIDS cache expiration time";
    public static final String CACHE_EXPIRATION_TIME_DESCRIPTION = "Time in seconds to store items in the caches. The default is 7200 seconds (2 hours).";

    /**
     * SambaSecurityFilter only ever switches this option off, calling setReadTokenGroups(false)
     * when the value reads as false.
     */
    public static final String AD_READ_TOKEN_GROUPS = "ad_read_token_groups";
    public static final String AD_READ_TOKEN_GROUPS_TITLE = "Read AD token groups";
    public static final String AD_READ_TOKEN_GROUPS_DESCRIPTION = "Set to true to read groups using TOKEN_GROUPS. Only applied if 'Cache AD groups' is disabled.";

    /**
     * Context factory, authentication and referral are forwarded to the matching ADHelper setters
     * only when non-blank.
     */
    public static final String AD_CONTEXT_FACTORY = "ad_context_factory";
    public static final String AD_CONTEXT_FACTORY_TITLE = "AD context factory";
    public static final String AD_CONTEXT_FACTORY_DESCRIPTION = "The classname of the context factory to use to create the initial context.";

    public static final String AD_SECURITY_AUTH = "ad_security_authentication";
    public static final String AD_SECURITY_AUTH_TITLE = "AD security authentication";
    public static final String AD_SECURITY_AUTH_DESCRIPTION = "The type of security authentication to use.";

    public static final String AD_REFERRAL = "ad_referral";
    public static final String AD_REFERRAL_TITLE = "AD referral";
    public static final String AD_REFERRAL_DESCRIPTION = "The method for processing referrals encountered by the service provider.";

    /**
     * Both timeouts are read with Integer.parseInt on the string form of the value and set only
     * when the key is present.
     */
    public static final String AD_READ_TIMEOUT = "ad_read_timeout";
    public static final String AD_READ_TIMEOUT_TITLE = "AD read timeout";
    public static final String AD_READ_TIMEOUT_DESCRIPTION = "Time in milliseconds for reading responses from Active Directory. Default is 5000 ms.";
    public static final String AD_CONNECT_TIMEOUT = "ad_connect_timeout";
    public static final String AD_CONNECT_TIMEOUT_TITLE = "AD connect timeout";
    public static final String AD_CONNECT_TIMEOUT_DESCRIPTION = "Time in milliseconds for connecting to Active Directory. Default is 3000 ms.";



    // Active Directory properties
    @Annotations.SchemaProperty( name = AD_URL,
        title = AD_URL_TITLE,
        description = AD_URL_DESCRIPTION)
    @Annotations.StringProperty(pattern = "ldaps?://.+")
    private String adUrl;


    @Annotations.SchemaProperty( name = AD_PRINCIPAL,
        title = AD_PRINCIPAL_TITLE,
        description = AD_PRINCIPAL_DESCRIPTION)
    @Annotations.StringProperty(pattern=".+@.+")
    private String adPrincipal;

    /**
     * The only field that carries the secret hint; it also has no pattern, so any string is
     * accepted.
     */
    @Annotations.SchemaProperty( name = AD_CREDENTIALS,
        title = AD_CREDENTIALS_TITLE,
        description = AD_CREDENTIALS_DESCRIPTION,
        hints = "secret")
    @Annotations.StringProperty()
    private String adCredentials;

    /**
     * Has no default, so when unset SambaSecurityFilter skips setUserFilter and ADHelper uses its
     * own user filter.
     */
    @Annotations.SchemaProperty( name = AD_USER_FILTER,
        title = AD_USER_FILTER_TITLE,
        description = AD_USER_FILTER_DESCRIPTION)
    @Annotations.StringProperty()
    private String adUserFilter;

    /**
     * Has no default either; a blank value leaves setAllGroupsFilter uncalled.
     */
    @Annotations.SchemaProperty( name = AD_GROUP_FILTER,
        title = AD_GROUP_FILTER_TITLE,
        description = AD_GROUP_FILTER_DESCRIPTION)
    @Annotations.StringProperty()
    private String adGroupFilter;

    @Annotations.SchemaProperty( name = AD_USER_BASE_DN,
        title = AD_USER_BASE_DN_TITLE,
        description = AD_USER_BASE_DN_DESCRIPTION)
    @Annotations.StringProperty()
    private String adUserBaseDn;

    @Annotations.SchemaProperty( name = AD_GROUP_BASE_DN,
        title = AD_GROUP_BASE_DN_TITLE,
        description = AD_GROUP_BASE_DN_DESCRIPTION)
    @Annotations.StringProperty()
    private String adGroupBaseDn;

    /**
     * Defaults to false, so the group hierarchy is not preloaded unless this is switched on.
     */
    @Annotations.SchemaProperty( name = AD_CACHE_GROUPS,
        title = AD_CACHE_GROUPS_TITLE,
        description = AD_CACHE_GROUPS_DESCRIPTION,
        defaultValue = "false")
    @Annotations.BooleanProperty()
    private Boolean adCacheGroups;

    /**
     * The schema default is true, but getAdHelper treats a key missing from the stored map as
     * false.
     */
    @Annotations.SchemaProperty( name = ENABLE_SIDS_CACHE,
        title = ENABLE_SIDS_CACHE_TITLE,
        description = ENABLE_SIDS_CACHE_DESCRIPTION,
        defaultValue = "true")
    @Annotations.BooleanProperty()
    private Boolean enableSidsCache;

    /**
     * The minimum of 0 is inclusive, so 0 passes validation; the 1000 default matches the fallback
     * used in getAdHelper.
     */
    @Annotations.SchemaProperty( name = MAX_CACHE_SIZE,
        title = MAX_CACHE_SIZE_TITLE,
        description = MAX_CACHE_SIZE_DESCRIPTION,
        defaultValue = "1000")
    @Annotations.IntegerProperty(minimum = 0, exclusiveMinimum = false)
    private Integer maxCacheSize;

    /**
     * Seconds, per the description; 7200 is two hours and is also getAdHelper's fallback when the
     * key is missing.
     */
    @Annotations.SchemaProperty( name = CACHE_EXPIRATION_TIME,
        title = CACHE_EXPIRATION_TIME_TITLE,
        description = CACHE_EXPIRATION_TIME_DESCRIPTION,
        defaultValue = "7200")
    @Annotations.IntegerProperty(minimum = 0, exclusiveMinimum = false)
    private Integer cacheExpirationTime;

    /**
     * Defaults to true, which leaves ADHelper's token-group reading at its own default.
     */
    @Annotations.SchemaProperty( name = AD_READ_TOKEN_GROUPS,
        title = AD_READ_TOKEN_GROUPS_TITLE,
        description = AD_READ_TOKEN_GROUPS_DESCRIPTION,
        defaultValue = "true")
    @Annotations.BooleanProperty()
    private Boolean adReadTokenGroups;


    /**
     * The default names the JNDI LDAP context factory class provided by the JDK.
     */
    @Annotations.SchemaProperty( name = AD_CONTEXT_FACTORY,
        title = AD_CONTEXT_FACTORY_TITLE,
        description = AD_CONTEXT_FACTORY_DESCRIPTION,
        defaultValue = "com.sun.jndi.ldap.LdapCtxFactory")
    @Annotations.StringProperty()
    private String adContextFactory;

    /**
     * "simple" is the JNDI authentication value for a plain bind with the principal and password.
     */
    @Annotations.SchemaProperty( name = AD_SECURITY_AUTH,
        title = AD_SECURITY_AUTH_TITLE,
        description = AD_SECURITY_AUTH_DESCRIPTION,
        defaultValue = "simple")
    @Annotations.StringProperty()
    private String adSecurityAuth;

    /**
     * "follow" is the JNDI referral value that makes the provider follow referrals automatically.
     */
    @Annotations.SchemaProperty( name = AD_REFERRAL,
        title = AD_REFERRAL_TITLE,
        description = AD_REFERRAL_DESCRIPTION,
        defaultValue = "follow")
    @Annotations.StringProperty()
    private String adReferral;

    /**
     * Milliseconds, so the 5000 default is five seconds; the inclusive minimum also allows 0.
     */
    @Annotations.SchemaProperty( name = AD_READ_TIMEOUT,
        title = AD_READ_TIMEOUT_TITLE,
        description = AD_READ_TIMEOUT_DESCRIPTION,
        defaultValue = "5000")
    @Annotations.IntegerProperty(minimum = 0, exclusiveMinimum = false)
    private Integer adReadTimeout;

    /**
     * Milliseconds, so the 3000 default is three seconds; 0 also passes the inclusive minimum.
     */
    @Annotations.SchemaProperty( name = AD_CONNECT_TIMEOUT,
        title = AD_CONNECT_TIMEOUT_TITLE,
        description = AD_CONNECT_TIMEOUT_DESCRIPTION,
        defaultValue = "3000")
    @Annotations.IntegerProperty(minimum = 0, exclusiveMinimum = false)
    private Integer adConnectTimeout;


}
