/*
 * Reads the column definitions of one table from the sys_dictionary rows whose name matches the
 * table. It returns element, column_label and internal_type for each column, batchSize rows per
 * page.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;
import com.ixsadex.connectors.servicenow.util.ServiceNowUtil;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowFieldsWrapper;

public class ServiceNowFieldsIterator extends ServiceNowAbstractIterator<ServiceNowFieldsWrapper> {
  public ServiceNowFieldsIterator(ServiceNowService service, ServiceNowContext context, String tablename, Gson objectMapper) {
    // tablename goes into the query without encoding, so it must already be safe in a URL.
    super(service,
        context,
        tablename,
        ServiceNowConstants.WRAPPER_FIELDS_TYPE,
        ServiceNowFieldsWrapper.class,
        context.instanceURL + "/api/now/v1"
        + "/table/"
        + "sys_dictionary" + "?"
        + "sysparm_limit=" + context.batchSize + "&"
        + "sysparm_offset=" + 0 + "&"
        + "sysparm_query=" + "name="
        + tablename + "&"
        + "sysparm_fields="
        + ServiceNowUtil.generateCommaSeparatedString("element", "column_label", "internal_type"),
        objectMapper);
  }
}
