/*
 * Descriptor for API version 3 revision 11; it finds new and modified objects but, unlike the
 * other descriptors shown, not deleted ones.
 */
package com.ixsadex.connectors.jive.descriptor;

public class Jive3_11ApiDescriptor extends JiveApiDescriptor {

  public Jive3_11ApiDescriptor() {
    super();
    this.majorVersion = 3;
    this.minorVersion = 11;
    this.findNewObjects = true;
    this.findModifiedObjects = true;
    this.findDeletedObjects = false;
  }

  public String getDescriptorName() {
    return getClass().getName();
  }
}
