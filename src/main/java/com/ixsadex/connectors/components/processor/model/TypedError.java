/*
 * Describes an error output as an id plus its error message.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

public interface TypedError extends Identifiable {
  String error();
}
