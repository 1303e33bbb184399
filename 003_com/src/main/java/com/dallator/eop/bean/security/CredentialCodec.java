package com.dallator.eop.bean.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes a WebDAV password for the user preferences ("webdavcredentials" entries, stored as
 * "user,password") and decodes it again. Base64 keeps the stored value free of the comma that
 * separates the two fields.
 */
public class CredentialCodec {

  public String encode(String password) {
    return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
  }

  public String decode(String encoded) {
    return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
  }
}
