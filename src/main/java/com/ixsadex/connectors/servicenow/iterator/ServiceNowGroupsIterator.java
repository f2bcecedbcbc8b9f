/*
 * Finds the groups a user belongs to by paging through sys_user_grmember rows whose member email
 * matches. It returns each group's sys_id.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupsWrapper;

public class ServiceNowGroupsIterator extends ServiceNowAbstractIterator<ServiceNowGroupsWrapper> {
  public ServiceNowGroupsIterator(ServiceNowService service, ServiceNowContext context,
      String userEmail, Gson objectMapper) {
    super(service, context, "sys_user_grmember",
        ServiceNowConstants.WRAPPER_GROUPS_TYPE, ServiceNowGroupsWrapper.class,
        context.instanceURL + "/api/now/v1"
        + "/table/" + "sys_user_grmember" + "?"
        + "sysparm_limit=" + context.batchSize + "&"
        + "sysparm_offset=" + 0 + "&"
        + "sysparm_query=" + "user.email=" + encode(userEmail) + "&"
        + "sysparm_fields=" + "group.sys_id",
        objectMapper);
  }
}
