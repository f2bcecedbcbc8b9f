/*
 * Lets callers build the data-config XML element for one data source.
 */
package com.ixsadex.connectors.dih;

import com.ixsadex.connectors.models.DataSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface DIHDataConfigXmlProvider {
  Element getDataConfigElement(Document doc, DataSource dataSource);
}
