/*
 * Lists the deletions recorded for one table by paging through sys_audit_delete rows whose
 * tablename equals the given table. Only each row's documentkey and tablename are requested.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;
import com.ixsadex.connectors.servicenow.util.ServiceNowUtil;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRecordsWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ServiceNowDeletedIterator extends ServiceNowAbstractIterator<ServiceNowRecordsWrapper> {
  public ServiceNowDeletedIterator(ServiceNowService service, ServiceNowContext context,
      String tableName, Gson objectMapper)
      throws UnsupportedEncodingException {
    // The whole condition is URL-encoded, so tableName incident yields tablename%3Dincident. That
    // encoding is why the constructor declares UnsupportedEncodingException, which UTF-8 never
    // raises.
    super(service, context, tableName, ServiceNowConstants.WRAPPER_RECORDS_TYPE,
        ServiceNowRecordsWrapper.class,
        context.instanceURL + "/api/now/v1"
        + "/table/" + "sys_audit_delete" + "?"
        + "sysparm_limit=" + context.batchSize + "&"
        + "sysparm_offset=" + 0 + "&"
        + "sysparm_query="
        + URLEncoder.encode("tablename=" + tableName, "UTF-8") + "&"
        + "sysparm_fields="
        + ServiceNowUtil.generateCommaSeparatedString("documentkey",
        "tablename"),
        objectMapper);
  }
}
