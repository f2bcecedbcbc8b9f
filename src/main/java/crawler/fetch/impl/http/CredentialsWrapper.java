/*
 * Mutable holder filled through setters: three flags saying whether HTTP, form or smart form
 * logins are asked for, plus the FormLogins and SmartFormLogins to use. Nothing here ties a flag
 * to its object, so a flag can be true while the matching logins object is still null.
 */
package crawler.fetch.impl.http;

import crawler.common.http.FormLogins;
import crawler.common.http.SmartFormLogins;

/**
 * Which kinds of login a web crawl's credentials ask for, with the form logins that carry them
 * out.
 */
public class CredentialsWrapper {

  private boolean hasHttpLogins;
  private boolean hasFormLogins;
  private boolean hasSmartFormLogins;
  private FormLogins formLogins;
  private SmartFormLogins smartFormLogins;

  public boolean hasHttpLogins() {
    return hasHttpLogins;
  }

  public void setHasHttpLogins(boolean hasHttpLogins) {
    this.hasHttpLogins = hasHttpLogins;
  }

  public boolean hasFormLogins() {
    return hasFormLogins;
  }

  public void setHasFormLogins(boolean hasFormLogins) {
    this.hasFormLogins = hasFormLogins;
  }

  public boolean hasSmartFormLogins() {
    return hasSmartFormLogins;
  }

  public void setHasSmartFormLogins(boolean hasSmartFormLogins) {
    this.hasSmartFormLogins = hasSmartFormLogins;
  }

  public FormLogins getFormLogins() {
    return formLogins;
  }

  public void setFormLogins(FormLogins formLogins) {
    this.formLogins = formLogins;
  }

  public SmartFormLogins getSmartFormLogins() {
    return smartFormLogins;
  }

  public void setSmartFormLogins(SmartFormLogins smartFormLogins) {
    this.smartFormLogins = smartFormLogins;
  }
}
