package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.connectors.DatasourceValidationException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a {@link RESTError} with its HTTP status and a JSON body that says what went wrong, with
 * the validation errors of an invalid data source.
 */
@Provider
public class RESTErrorMapper implements ExceptionMapper<RESTError> {

  @Override
  public Response toResponse(RESTError error) {
    // Insertion order keeps status, kind, message and errors in that order in the JSON body.
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("status", error.getStatus().getStatusCode());
    body.put("kind", error.getKind());
    // The message is taken from the cause when there is one, else from the error itself.
    Throwable cause = error.getCause() != null ? error.getCause() : error;
    body.put("message", cause.getMessage());
    // Only a data source validation cause adds the per-field errors list.
    if (cause instanceof DatasourceValidationException) {
      body.put("errors", ((DatasourceValidationException) cause).getErrors());
    }
    return Response.status(error.getStatus()).entity(body).type(MediaType.APPLICATION_JSON_TYPE).build();
  }
}
