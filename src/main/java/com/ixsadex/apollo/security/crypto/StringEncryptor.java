/*
 * Encrypts a string with AES-GCM under the key that StringDecryptor.key derives, using a fresh
 * random IV on each call. It returns the prefix plus Base64 of the IV and ciphertext, the layout
 * that decrypt reads.
 */
package com.ixsadex.apollo.security.crypto;

import com.google.inject.Inject;
import com.ixsadex.apollo.component.ConfigurationComponent;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts secrets (AES-GCM, with the service's key) into text that {@link StringDecryptor} reads.
 */
public class StringEncryptor {

  private final ConfigurationComponent configuration;
  private final SecureRandom random = new SecureRandom();

  @Inject
  public StringEncryptor(ConfigurationComponent configuration) {
    this.configuration = configuration;
  }

  public String encrypt(String text) throws GeneralSecurityException {
    byte[] iv = new byte[StringDecryptor.IV_LENGTH];
    // A new IV on each call makes the same text encrypt differently each time, and GCM must not
    // reuse an IV under one key.
    random.nextBytes(iv);
    Cipher cipher = Cipher.getInstance(StringDecryptor.CIPHER);
    cipher.init(Cipher.ENCRYPT_MODE, StringDecryptor.key(configuration), new GCMParameterSpec(128, iv));
    byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    // Example: 5 UTF-8 bytes give 12 IV bytes plus 5 + 16 tag bytes, 33 in all.
    byte[] out = new byte[iv.length + sealed.length];
    System.arraycopy(iv, 0, out, 0, iv.length);
    System.arraycopy(sealed, 0, out, iv.length, sealed.length);
    return StringDecryptor.PREFIX + Base64.getEncoder().encodeToString(out);
  }
}
