/*
 * Pages through the sys_group_has_role rows for one group, selected by that group's id in the
 * query, and returns only each role's sys_id.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupRolesWrapper;

public class ServiceNowGroupRolesIterator extends  ServiceNowAbstractIterator<ServiceNowGroupRolesWrapper> {
  public ServiceNowGroupRolesIterator(ServiceNowService service, ServiceNowContext context,
      String groupId, Gson objectMapper) {
    // The tableName given to the base is the fixed sys_group_has_role; groupId appears only in the
    // query, unencoded.
    super(service, context, "sys_group_has_role",
        ServiceNowConstants.WRAPPER_GROUP_ROLE_TYPE, ServiceNowGroupRolesWrapper.class,
        context.instanceURL + "/api/now/v1"
        + "/table/" + "sys_group_has_role" + "?"
        + "sysparm_limit=" + context.batchSize + "&"
        + "sysparm_offset=" + 0 + "&"
        + "sysparm_query=" + "group="
        + groupId + "&" + "sysparm_fields=" + "role.sys_id",
        objectMapper);
  }
}
