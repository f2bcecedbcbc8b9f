/*
 * A JSON bean holding an original URL and an ACL set. buildSignature fills it from a map keyed by
 * WindowsShareFS constants and writes it out with a shared Jackson ObjectMapper, and getSignature
 * parses such JSON back. When the map has no ACL entry, acls stays null and is written as null.
 */
package com.ixsadex.connectors.smb2.crawler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Java bean to use in the {@link WindowsShareFS} signature process
 */
public class Smb2Signature {
  private static ObjectMapper mapper = new ObjectMapper();

  private String originalUrl;
  private Set<String> acls;

  /**
   * Jackson can still call this private no-argument constructor when getSignature parses JSON.
   */
  private Smb2Signature() {
    // private to avoid direct instantiation
  }

  public String getOriginalUrl() {
    return originalUrl;
  }

  public Set<String> getAcls() {
    return acls;
  }

  public static String buildSignature(Map<String, Object> mapSignature) throws JsonProcessingException {
    Smb2Signature smb2Signature = new Smb2Signature();
    if (mapSignature.get(WindowsShareFS.ACLS) != null) {
      // The map value must really be a Set of strings; the unchecked cast fails only when the set
      // is read.
      smb2Signature.acls = (Set<String>) mapSignature.get(WindowsShareFS.ACLS);
    }
    smb2Signature.originalUrl = (String)mapSignature.get(WindowsShareFS.ORIGINAL_URL);
    return mapper.writeValueAsString(smb2Signature);
  }

  public static Smb2Signature getSignature(String signature) throws IOException {
    // Malformed JSON throws IOException, which is passed to the caller.
    return mapper.readValue(signature, Smb2Signature.class);
  }
}
