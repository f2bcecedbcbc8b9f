package crawler.common.http;

/**
 * How the crawler names itself to web sites: in the User-Agent header, and to robots.txt.
 */
public class UserAgent {

  private final String name;
  private final String email;
  private final String webAddress;

  public UserAgent(String name, String email, String webAddress) {
    this.name = name;
    this.email = email;
    this.webAddress = webAddress;
  }

  public String getAgentName() {
    return name;
  }

  /**
   * The name, followed by the web address and e-mail address in parentheses when there are any.
   */
  public String getUserAgentString() {
    StringBuilder contact = new StringBuilder();
    for (String part : new String[] {webAddress, email}) {
      if (null != part && !part.isEmpty()) {
        // "; " goes only between parts, never before the first.
        contact.append(contact.length() > 0 ? "; " : "").append(part);
      }
    }
    // Name N with web address W and e-mail E gives "N (W; E)"; with neither, just N.
    return contact.length() == 0 ? name : name + " (" + contact + ")";
  }
}
