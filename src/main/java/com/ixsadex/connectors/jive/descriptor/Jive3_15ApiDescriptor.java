/*
 * Descriptor chosen for revision 15 once the reported major version is at least 3; it finds new,
 * modified and deleted objects.
 */
package com.ixsadex.connectors.jive.descriptor;

public class Jive3_15ApiDescriptor extends JiveApiDescriptor {

  public Jive3_15ApiDescriptor() {
    super();
    this.majorVersion = 3;
    this.minorVersion = 15;
    this.findNewObjects = true;
    this.findModifiedObjects = true;
    this.findDeletedObjects = true;
  }

  public String getDescriptorName() {
    return getClass().getName();
  }

}
