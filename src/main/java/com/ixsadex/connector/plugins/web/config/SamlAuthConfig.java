/*
 * Reuses the form-auth settings unchanged as the SAML authentication settings type.
 */
package com.ixsadex.connector.plugins.web.config;

public interface SamlAuthConfig extends FormAuthConfig {}
