/*
 * Supplies a fixed name and password to a JAAS login. handle fills each NameCallback and
 * PasswordCallback it is given and rejects any other kind of callback, so a login module that asks
 * for anything else fails.
 */
package com.ixsadex.connectors.spnego;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a Kerberos login's questions with a principal's name and password.
 */
public class NamePasswordCallbackHandler implements CallbackHandler {

  private final String name;
  private final String password;

  public NamePasswordCallbackHandler(String name, String password) {
    this.name = name;
    this.password = password;
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        ((NameCallback) callback).setName(name);
      } else if (callback instanceof PasswordCallback) {
        ((PasswordCallback) callback).setPassword(password.toCharArray());
      } else {
        // Throwing here stops the loop, but callbacks earlier in the array have already been
        // filled.
        throw new UnsupportedCallbackException(callback);
      }
    }
  }
}
