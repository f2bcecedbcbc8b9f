/*
 * Decrypts text made of the prefix plus Base64 of a 12-byte IV followed by the AES-GCM ciphertext
 * and its 128-bit tag. The key comes from hashing the configured encryption key with SHA-256.
 * StringEncryptor reuses these constants and the key method, so both sides agree on the layout and
 * the key.
 */
package com.ixsadex.apollo.security.crypto;

import com.google.inject.Inject;
import com.ixsadex.apollo.component.ConfigurationComponent;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads what {@link StringEncryptor} wrote. Text without its prefix is taken as not encrypted.
 */
public class StringDecryptor {

  static final String PREFIX = "aesgcm:";
  static final String CIPHER = "AES/GCM/NoPadding";
  static final int IV_LENGTH = 12;

  private final ConfigurationComponent configuration;

  @Inject
  public StringDecryptor(ConfigurationComponent configuration) {
    this.configuration = configuration;
  }

  public String decrypt(String text) throws GeneralSecurityException {
    // Text without the prefix comes back unchanged; a null text throws here.
    if (!text.startsWith(PREFIX)) {
      return text;
    }
    byte[] in = Base64.getDecoder().decode(text.substring(PREFIX.length()));
    Cipher cipher = Cipher.getInstance(CIPHER);
    // The first IV_LENGTH bytes are the IV and the rest is decrypted; a wrong key or altered text
    // makes doFinal throw a GeneralSecurityException.
    cipher.init(Cipher.DECRYPT_MODE, key(configuration), new GCMParameterSpec(128, in, 0, IV_LENGTH));
    return new String(cipher.doFinal(Arrays.copyOfRange(in, IV_LENGTH, in.length)), StandardCharsets.UTF_8);
  }

  static SecretKey key(ConfigurationComponent configuration) throws GeneralSecurityException {
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(configuration.getEncryptionKey().getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(digest, "AES");
  }
}
