/*
 * Pages through the role links of the ACLs for one table. The first request reads
 * sys_security_acl_role rows whose ACL is named after the table and is an active read rule of
 * record type, and it returns only each row's role sys_id.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowACLWrapper;

public class ServiceNowACLIterator extends ServiceNowAbstractIterator<ServiceNowACLWrapper> {
  public ServiceNowACLIterator(ServiceNowService service, ServiceNowContext context,
      String tableName, Gson objectMapper) {
    // %5E is the URL-encoded caret that joins query conditions; tableName goes into the query as
    // given, so it must already be URL-safe.
    super(service, context, tableName, ServiceNowConstants.WRAPPER_ACL_TYPE,
        ServiceNowACLWrapper.class,
        context.instanceURL + "/api/now/v1" + "/table/"
        + "sys_security_acl_role" + "?" + "sysparm_limit="
        + context.batchSize + "&" + "sysparm_offset=" + 0 + "&"
        + "sysparm_query=" + "sys_security_acl.name="
        + tableName + "%5E" + "sys_security_acl.operation.name=read"
        + "%5E" + "sys_security_acl.active=true"
        + "%5E" + "sys_security_acl.type=record"
        + "&" + "sysparm_fields="
        + "sys_user_role.sys_id",
        objectMapper);
  }
}
