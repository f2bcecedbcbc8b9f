package com.ixsadex.apollo.common.error;

import javax.ws.rs.core.Response;

/**
 * An error with the HTTP status and the kind that a service reports it under.
 */
public class RESTError extends Exception {

  private final Response.Status status;
  private final Errors kind;

  public RESTError(Response.Status status, Errors kind, Throwable cause) {
    // With no cause the message is the kind's name, "General"; otherwise the cause's toString.
    super(cause == null ? kind.name() : cause.toString(), cause);
    this.status = status;
    this.kind = kind;
  }

  public Response.Status getStatus() {
    return status;
  }

  public Errors getKind() {
    return kind;
  }
}
