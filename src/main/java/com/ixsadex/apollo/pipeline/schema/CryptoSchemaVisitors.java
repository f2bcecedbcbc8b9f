/*
 * Two visitors for SchemaProcessor that turn the string values of properties marked encrypted into
 * ciphertext or back, leaving all other strings as they are.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

/**
 * Visitors that encrypt and decrypt the properties whose schema marks them as encrypted.
 */
public class CryptoSchemaVisitors {

  private CryptoSchemaVisitors() {
  }

  public static class EncryptingVisitor implements SchemaProcessor.Visitor {

    private final StringEncryptor encryptor;

    public EncryptingVisitor(StringEncryptor encryptor) {
      this.encryptor = encryptor;
    }

    @Override
    public Object visitString(String value, StringType type) throws Exception {
      // Only strings whose schema has the encrypted flag go through the encryptor; any exception
      // it throws passes up through SchemaProcessor to the caller.
      return type.isEncrypted() ? encryptor.encrypt(value) : value;
    }
  }

  public static class DecryptingVisitor implements SchemaProcessor.Visitor {

    private final StringDecryptor decryptor;

    public DecryptingVisitor(StringDecryptor decryptor) {
      this.decryptor = decryptor;
    }

    @Override
    public Object visitString(String value, StringType type) throws Exception {
      return type.isEncrypted() ? decryptor.decrypt(value) : value;
    }
  }
}
