/*
 * Pages through the records of one table that were changed after a given time. The query is
 * sys_updated_on>previousStartTime, where %3E is the encoded greater-than sign, and every field is
 * returned.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRecordsWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ServiceNowNewAndModifiedIterator extends ServiceNowAbstractIterator<ServiceNowRecordsWrapper> {
  public ServiceNowNewAndModifiedIterator(ServiceNowService service, ServiceNowContext context,
      String tableName, String previousStartTime,
      Gson objectMapper)
      throws UnsupportedEncodingException {
    // previousStartTime is URL-encoded, so a space in it becomes +. URLEncoder throws on null, so
    // the value must be set.
    super(service, context, tableName, ServiceNowConstants.WRAPPER_RECORDS_TYPE, ServiceNowRecordsWrapper.class,
        context.instanceURL + "/api/now/v1"
        + "/table/" + tableName + "?"
        + "sysparm_limit=" + context.batchSize + "&"
        + "sysparm_offset=" + 0 + "&"
        + "sysparm_query=" + "sys_updated_on%3E"
        + URLEncoder.encode(previousStartTime, "UTF-8"),
        objectMapper);
  }

}
