package net.fenvonex.api.processing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP POST to a URL with named form parameters, kept in the order they were added.
 */
public final class HttpRequest {
  private final String url;
  private final Map<String, String> params;

  private HttpRequest(String url, Map<String, String> params) {
    this.url = url;
    this.params = params;
  }

  public String url() {
    return url;
  }

  /**
   * The names in the order they were added, which is the order of the body parameters.
   */
  public String[] getParamNames() {
    return params.keySet().toArray(new String[params.size()]);
  }

  /**
   * @throws IllegalArgumentException if there is no parameter with that name.
   */
  public String getParamValue(String name) {
    String value = params.get(name);
    if (value == null) {
      throw new IllegalArgumentException("No parameter named "
          + StringUtil.getLogSafe(name));
    }
    return value;
  }

  public static final class Builder {
    private String url;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public Builder setUrl(String url) {
      Check.notNullOrEmpty(url, "url");
      this.url = url;
      return this;
    }

    /**
     * @throws IllegalArgumentException if a parameter with that name was already added.
     */
    public Builder addParam(String name, String value) {
      Check.notNullOrEmpty(name, "name");
      Check.notNull(value, "value");
      if (params.containsKey(name)) {
        throw new IllegalArgumentException("Parameter "
            + StringUtil.getLogSafe(name) + " has already been added.");
      }
      params.put(name, value);
      return this;
    }

    /**
     * @throws IllegalStateException if the URL has not been set.
     */
    public HttpRequest build() {
      if (url == null) {
        throw new IllegalStateException("You must set the URL before calling build().");
      }
      return new HttpRequest(url, new LinkedHashMap<String, String>(params));
    }
  }
}
