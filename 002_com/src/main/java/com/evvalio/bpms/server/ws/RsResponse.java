/*
 * Builds a JSON envelope for a REST response by putting entries into one fastjson JSONObject
 * through chainable setters. The body goes under "rt", the status under "rc" and the content type
 * under "ct", and toString renders the whole object.
 */
package com.evvalio.bpms.server.ws;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.cxf.helpers.IOUtils;

public class RsResponse {

  public static String RESPONSE_RESULT = "rt";
  public static String RESPONSE_PROPS = "awsprops";
  public static String CONTENT_TYPE = "ct";
  public static String RESPONSE_CODE = "rc";

  private JSONObject json = new JSONObject();

  public RsResponse setContentType(Object mediaType) {
    json.put(CONTENT_TYPE, mediaType.toString());
    return this;
  }

  public RsResponse setStatus(int status) {
    json.put(RESPONSE_CODE, status);
    return this;
  }

  public boolean isOk() {
    Integer code = json.getInteger(RESPONSE_CODE);
    if (code != null) {
      // Integer division by 100 gives the status class. 404 gives 4 and 503 gives 5, so both are
      // not ok; 200 and 302 are ok. A missing status also counts as not ok.
      return (code / 100) != 4 && (code / 100) != 5;
    }
    return false;
  }

  public RsResponse add(String key, Object o) {
    json.put(key, o);
    return this;
  }

  public RsResponse addAll(Map map) {
    // Entries in the map can overwrite the "rt", "rc" and "ct" keys.
    json.putAll(map);
    return this;
  }

  public RsResponse setOut(InputStream input) {
    try {
      // Reads the whole stream into the result. On IOException the trace is printed and any
      // earlier result stays in place.
      json.put(RESPONSE_RESULT, IOUtils.toString(input));
    } catch (IOException e) {
      e.printStackTrace();
    }
    return this;
  }

  public RsResponse setOut(String out) {
    // A null argument leaves any earlier result unchanged.
    if (out != null) {
      json.put(RESPONSE_RESULT, out);
    }
    return this;
  }

  public String getOut() {
    return json.getString(RESPONSE_RESULT);
  }

  @Override
  public String toString() {
    return json.toJSONString();
  }
}
