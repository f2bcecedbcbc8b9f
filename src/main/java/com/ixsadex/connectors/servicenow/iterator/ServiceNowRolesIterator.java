/*
 * Pages through the sys_user_has_role rows for the user with the given email and returns only each
 * role's sys_id. With isAdminValidation, the query adds role.name=admin after the encoded caret
 * %5E, so rows come back only when the user holds the admin role.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRoleWrapper;

public class ServiceNowRolesIterator extends ServiceNowAbstractIterator<ServiceNowRoleWrapper> {
  public ServiceNowRolesIterator(ServiceNowService service, ServiceNowContext context,
      String email, boolean isAdminValidation, Gson objectMapper) {
    // Both URLs share the table, paging and field list and differ only in the admin condition, so
    // a change to one usually belongs in both.
    super(
        service,
        context,
        "sys_user_has_role",
        ServiceNowConstants.WRAPPER_ROLE_TYPE,
        ServiceNowRoleWrapper.class,
        isAdminValidation ? context.instanceURL
            + "/api/now/v1"
            + "/table/"
            + "sys_user_has_role" + "?"
            + "sysparm_limit=" + context.batchSize + "&"
            + "sysparm_offset=" + 0 + "&"
            + "sysparm_query=" + "user.email=" + encode(email) + "%5E"
            + "role.name=admin" + "&"
            + "sysparm_fields=" + "role.sys_id"
            : context.instanceURL + "/api/now/v1"
          + "/table/" + "sys_user_has_role" + "?"
          + "sysparm_limit=" + context.batchSize + "&"
          + "sysparm_offset=" + 0 + "&"
          + "sysparm_query=" + "user.email=" + encode(email) + "&"
          + "sysparm_fields=" + "role.sys_id", objectMapper);
  }
}
