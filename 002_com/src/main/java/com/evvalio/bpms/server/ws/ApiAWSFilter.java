/*
 * Copies the media type and status code of each outgoing JAX-RS response into a map and stores
 * that map on the CXF exchange, so later stages of the same request can read them. It gets the CXF
 * message and the Response by reading non-public fields of ContainerResponseContextImpl through
 * reflection. getInstance always returns the same instance.
 */
package com.evvalio.bpms.server.ws;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.cxf.jaxrs.impl.ContainerResponseContextImpl;
import org.apache.cxf.message.Message;

public class ApiAWSFilter implements ContainerResponseFilter {

  private static ApiAWSFilter instance = new ApiAWSFilter();
  /**
   * Both fields are looked up once, when the class loads; the true flag lets FieldUtils reach the
   * non-public fields "m" and "r".
   */
  private static Field messageField = FieldUtils.getField(ContainerResponseContextImpl.class, "m", true);
  private static Field responseField = FieldUtils.getField(ContainerResponseContextImpl.class, "r", true);

  public static ApiAWSFilter getInstance() {
    return instance;
  }

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
      throws IOException {
    final Map<String, Object> props = new HashMap<>();
    try {
      // Any failure in this block, such as a context of another class, is caught below and
      // printed, and the response goes on unchanged.
      Message message = (Message) FieldUtils.readField(messageField, responseContext);
      Response response = (Response) FieldUtils.readField(responseField, responseContext);
      // The map goes on the exchange only when a Response is present. The content type entry is
      // left out when the response has no media type.
      if (response != null) {
        if (response.getMediaType() != null) {
          props.put(WsServer.CONTENT_TYPE, response.getMediaType().toString());
        }
        props.put(WsServer.RESPONSE_CODE, response.getStatus());
        message.getExchange().put(WsServer.RESPONSE_PROPS, props);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
