/*
 * Plain holder of a security group, person and object type with a boolean rate flag.
 */
package com.ixsadex.connectors.jive.wrapper;

public class JiveEntitlementWrapper
{
    public String securityGroup;
    public String person;
    public String objectType;
    public boolean rate;
}
