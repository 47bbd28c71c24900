package net.fenvonex.api.processing;

/**
 * Source of the random text sent with each request, so that no two signed requests are the same.
 */
public interface RandomFactory {
  String newRandom();
}
