package net.fenvonex.api.processing;

/**
 * Signs the bytes of a request.
 */
public interface Signer {
  Signature getSignature(byte[] bytes);
}
