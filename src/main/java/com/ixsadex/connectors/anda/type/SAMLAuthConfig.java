package com.ixsadex.connectors.anda.type;

/**
 * One SAML or smart form row: the same properties as a form-login row, its URL being the page
 * whose form is filled in.
 */
public class SAMLAuthConfig extends FormAuthConfig {
}
