package net.fenvonex.api.processing;

import java.io.IOException;
import java.io.InputStream;

import net.fenvonex.api.Request;
import net.fenvonex.api.Response;

/**
 * Reads the response to a request from the stream of the response body.
 */
public interface ResponseParser {
  /**
   * @throws IOException if the stream can't be read.
   */
  Response parseResponse(InputStream stream, Request request) throws IOException;
}
