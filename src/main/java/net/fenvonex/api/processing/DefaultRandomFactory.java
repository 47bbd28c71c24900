package net.fenvonex.api.processing;

import java.util.Random;

final class DefaultRandomFactory implements RandomFactory
{
  private final Random random;
  private final boolean appendExtra;

  /**
   * SecureRandom is loaded reflectively so a platform without it falls back to plain Random, with
   * no extra chars appended.
   */
  DefaultRandomFactory()
  {
    Random randomToUse;
    boolean appendExtraToUse;
    try
    {
      // Use the SecureRandom directly for every value
      randomToUse = (Random)Class.forName("java.security.SecureRandom").newInstance();
      // We'll use the SecureRandom to generate some extra hex chars...
      appendExtraToUse = true;
    }
    catch (Exception e)
    {
      randomToUse = new Random();
      appendExtraToUse = false;
    }
    random = randomToUse;
    appendExtra = appendExtraToUse;
  }

  public String newRandom()
  {
    // Long.toHexString drops leading zeros, so one value gives 1 to 16 hex chars and two give 2 to
    // 32.
    String value = Long.toHexString(random.nextLong());
    if (appendExtra)
      value += Long.toHexString(random.nextLong());
    return value;
  }
}
