package net.fenvonex.api.processing;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.fenvonex.api.SecurityKey;

/**
 * Signs with HMAC-SHA256, keyed with the bytes of the security key.
 */
final class DefaultSigner implements Signer
{
  private static final String METHOD = "HmacSHA256";

  private final SecretKeySpec key;

  DefaultSigner(SecurityKey securityKey)
  {
    Check.notNull(securityKey, "securityKey");

    this.key = new SecretKeySpec(securityKey.getBytes(), METHOD);
  }

  public Signature getSignature(byte[] bytes)
  {
    Check.notNull(bytes, "bytes");

    try
    {
      // A new Mac for each call, since a Mac is not thread-safe.
      Mac mac = Mac.getInstance(METHOD);
      mac.init(key);
      return new Signature(mac.doFinal(bytes), METHOD);
    }
    catch (GeneralSecurityException e)
    {
      // Every Java platform is required to support HmacSHA256
      throw new IllegalStateException("Unable to sign with " + METHOD, e);
    }
  }
}
