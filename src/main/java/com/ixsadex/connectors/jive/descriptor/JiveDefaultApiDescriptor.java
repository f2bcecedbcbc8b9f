/*
 * Fallback descriptor used when no reported version matches a specific one; it reports version 3
 * revision 0 and finds all three kinds of change.
 */
package com.ixsadex.connectors.jive.descriptor;

public class JiveDefaultApiDescriptor extends JiveApiDescriptor {

  public JiveDefaultApiDescriptor() {
    super();
    this.majorVersion = 3;
    this.minorVersion = 0;
    this.findNewObjects = true;
    this.findModifiedObjects = true;
    this.findDeletedObjects = true;
  }


  public String getDescriptorName() {
    return getClass().getName();
  }

}
