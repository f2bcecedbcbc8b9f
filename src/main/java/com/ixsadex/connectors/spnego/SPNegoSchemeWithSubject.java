package com.ixsadex.connectors.spnego;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.auth.SPNegoScheme;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The Negotiate scheme with the Kerberos credentials of a login of its own: the tokens are made
 * as the subject that the login gave, for the service principal that it names (else the HTTP
 * service of the host).
 */
public class SPNegoSchemeWithSubject extends SPNegoScheme {

  private final SpnegoAuth spnegoAuth;

  public SPNegoSchemeWithSubject(SpnegoAuth spnegoAuth) {
    this.spnegoAuth = spnegoAuth;
  }

  @Override
  protected byte[] generateGSSToken(byte[] input, Oid oid, String authServer, Credentials credentials)
      throws GSSException {
    PrivilegedExceptionAction<byte[]> token = () -> {
      // With no SPN set, the parent builds the token, still inside doAs and so as the subject.
      if (StringUtils.isBlank(spnegoAuth.getSpn())) {
        return super.generateGSSToken(input, oid, authServer, credentials);
      }
      GSSManager manager = getManager();
      GSSName service = manager.createName(spnegoAuth.getSpn(), spnegoAuth.getSpnNameType());
      // A null credential means the default initiator credential, which under doAs is looked for
      // in the subject.
      GSSContext context = manager.createContext(service.canonicalize(oid), oid, null, GSSContext.DEFAULT_LIFETIME);
      context.requestMutualAuth(true);
      // A null input, as on the first round, becomes an empty token.
      byte[] in = null == input ? new byte[0] : input;
      return context.initSecContext(in, 0, in.length);
    };
    try {
      return Subject.doAs(spnegoAuth.getLoginContext().getSubject(), token);
    } catch (PrivilegedActionException e) {
      // A GSSException is rethrown as it is so callers can handle it; any other failure is
      // wrapped.
      if (e.getException() instanceof GSSException) {
        throw (GSSException) e.getException();
      }
      throw new IllegalStateException(e.getException());
    }
  }
}
