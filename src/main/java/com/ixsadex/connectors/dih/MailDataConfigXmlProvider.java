package com.ixsadex.connectors.dih;

import com.ixsadex.connectors.models.DataSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MailDataConfigXmlProvider implements DIHDataConfigXmlProvider {
    /**
     * Builds the DIH dataConfig element for an IMAP mail datasource.
     * @param doc XML Document used to create a dataConfig element
     * @param ds The datasource for which we will build the data config
     * @return return a dataConfig element
     */
    @Override
    public Element getDataConfigElement(Document doc, DataSource ds) {
        // <dataConfig>
        //  <document name="items">
        //      <entity name="imap_entity"
        //          processor="MailEntityProcessor"
        //          user="..."
        //          password="..."
        //          host="..."
        //          folders="..."
        //          protocol="imaps"
        //          batchSize="..."
        //          fetchMailsSince="yyyy-MM-dd hh:mm:ss"
        //      />
        //  </document>
        // </dataConfig>

        Element dataConfigElement = doc.createElement("dataConfig");

        Element documentElement = doc.createElement("document");
        documentElement.setAttribute("name", "items");

        Element entityElement = doc.createElement("entity");
        entityElement.setAttribute("name", "imap_entity");
        entityElement.setAttribute("processor", "MailEntityProcessor");
        entityElement.setAttribute("user", ds.getString("username"));
        entityElement.setAttribute("password", ds.getString("password"));
        entityElement.setAttribute("host", ds.getString("host"));
        entityElement.setAttribute("folders", ds.getString("folders"));
        entityElement.setAttribute("protocol", "imaps");
        entityElement.setAttribute("batchSize", ""+ds.getInt("batch_size", 100));

        entityElement.setAttribute("fetchMailsSince", ds.getString("fetch_mails_since"));

        documentElement.appendChild(entityElement);
        dataConfigElement.appendChild(documentElement);

        return dataConfigElement;
    }
}
