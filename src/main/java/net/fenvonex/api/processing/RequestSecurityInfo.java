package net.fenvonex.api.processing;

import java.util.Date;

import net.fenvonex.api.AccountKey;

/**
 * The security info that is wrapped around each request's XML: the endpoint it is sent to, the
 * account key, a timestamp (formatted as text) and a random value.
 */
public final class RequestSecurityInfo {
  private final String endpoint;
  private final AccountKey accountKey;
  private final String timestamp;
  private final String random;

  private RequestSecurityInfo(Builder builder) {
    this.endpoint = builder.endpoint;
    this.accountKey = builder.accountKey;
    this.timestamp = builder.timestamp;
    this.random = builder.random;
  }

  public String endpoint() {
    return endpoint;
  }

  public AccountKey accountKey() {
    return accountKey;
  }

  /**
   * The timestamp as formatted by the DateFormatter given to the builder.
   */
  public String timestamp() {
    return timestamp;
  }

  public String random() {
    return random;
  }

  public static final class Builder {
    private String endpoint;
    private AccountKey accountKey;
    private String timestamp;
    private String random;

    public Builder setEndpoint(String endpoint) {
      Check.notNullOrEmpty(endpoint, "endpoint");
      this.endpoint = endpoint;
      return this;
    }

    public Builder setAccountKey(AccountKey accountKey) {
      Check.notNull(accountKey, "accountKey");
      this.accountKey = accountKey;
      return this;
    }

    public Builder setTimestamp(Date timestamp, DateFormatter dateFormatter) {
      Check.notNull(timestamp, "timestamp");
      Check.notNull(dateFormatter, "dateFormatter");
      String formatted = dateFormatter.format(timestamp);
      Check.notNullOrEmpty(formatted, "formatted timestamp");
      this.timestamp = formatted;
      return this;
    }

    public Builder setRandom(String random) {
      Check.notNullOrEmpty(random, "random");
      this.random = random;
      return this;
    }

    /**
     * @throws IllegalStateException if any of the four values has not been set.
     */
    public RequestSecurityInfo build() {
      if (endpoint == null || accountKey == null || timestamp == null
          || random == null) {
        throw new IllegalStateException("The endpoint, account key, timestamp "
            + "and random must all be set before calling build().");
      }
      return new RequestSecurityInfo(this);
    }
  }
}
