package com.ixsadex.connectors.anda.cmis.impl.alfresco;

import java.util.HashMap;

/**
 * A person of Alfresco's people API, as its JSON reads: "userName", and with "groups=true" the
 * "groups" that the person belongs to, each with its "itemName".
 */
public class AlfrescoUser extends HashMap<String, Object> {
}
