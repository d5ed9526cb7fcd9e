/*
 * Wraps the CXF JAX-RS invoker so that each REST call to a registered API passes through the
 * platform's checks. On each call the current model is fetched from CCCache by the id stored at
 * construction, and access control runs without the IP check. A mock configured for the method can
 * replace the real call. Otherwise the call runs inside FlowControl.run, after which a proxy event
 * is sent and a success is recorded. Any Throwable is recorded as an error and turned into a
 * plain-text Response. Swagger UI and OpenAPI resources skip all of these steps.
 */
package com.evvalio.bpms.server.ws;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.extend.ExtUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.apps.FlowControl;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAccessControlException;
import com.evvalio.exception.ExceptionUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.v3.jaxrs2.integration.resources.OpenApiResource;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.cxf.jaxrs.JAXRSInvoker;
import org.apache.cxf.jaxrs.swagger.ui.SwaggerUiService;
import org.apache.cxf.jaxrs.utils.AnnotationUtils;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.MessageContentsList;

public class RsProxyInvoker extends JAXRSInvoker {

  /**
   * invoke2 clears and removes any map found here when it finishes, so entries don't carry over to
   * the next request served by the same thread.
   */
  private static final ThreadLocal<Map<String, Object>> exec = new ThreadLocal<>();
  private String ccId;

  /**
   * Only the model id is stored; the model is fetched again on each call, so updates in CCCache
   * apply to later requests.
   */
  public RsProxyInvoker(CCModel ccModel, String contextApp) {
    this.ccId = ccModel.getId();
  }

  private String getMock(Exchange messageObj, Method m, CCModel apiModel) {

    final String httpMethod = AnnotationUtils.getHttpMethodValue(m);
    Path path = AnnotationUtils.getMethodAnnotation(m, Path.class);
    // The lookup key is the @Path value followed directly by the HTTP method, with no separator.
    // Example: @Path("/orders/{id}") with @GET gives "/orders/{id}GET", which must equal the "id"
    // of an entry in the model's "apiData" array.
    String id = (path == null ? "" : path.value()) + (httpMethod == null ? "" : httpMethod);

    if ((apiModel != null) && (apiModel.getPropertiesJson() != null)) {
      JSONArray jsonArray = apiModel.getPropertiesJson().getJSONArray("apiData");
      if (jsonArray != null) {
        int len = jsonArray.size();
        for (int i = 0; i < len; i++) {
          JSONObject jsonObject = jsonArray.getJSONObject(i);
          if (jsonObject
              .getString("id")
              .equals(id)) {
            JSONObject serverConfig = jsonObject.getJSONObject("serverConfig");
            // A matching entry without serverConfig is passed over and the search goes on to later
            // entries.
            if (serverConfig != null) {
              return serverConfig.getString("mock");
            }
          }
        }
      }
    }
    // null means there is no properties JSON, no apiData array or no matching entry with a
    // serverConfig.
    return null;
  }

  private static Unmarshaller createUnMarshallerByType(Class type) throws JAXBException {
    // A new JAXBContext is built for the return type each time; nothing is cached.
    JAXBContext jaxbContext = JAXBContext.newInstance(type);
    return jaxbContext.createUnmarshaller();
  }

  private static Object toObject(Class type, String xmlData) throws JAXBException {
    // A null or blank mock gives null instead of an unmarshalling error.
    if ((xmlData == null) || (xmlData.trim().length() == 0)) {
      return null;
    }
    Unmarshaller unmarshaller = createUnMarshallerByType(type);
    ByteArrayInputStream inputStream = null;
    try {
      inputStream = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // parse without DTDs or external entities
    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try {
      return unmarshaller.unmarshal(inputFactory.createXMLStreamReader(inputStream));
    } catch (XMLStreamException e) {
      // Stream-reader errors are wrapped as JAXBException, so this method declares only that one
      // exception type.
      throw new JAXBException(e);
    }
  }

  private MessageContentsList returnMock(Exchange messageObj, Method m, CCModel apiModel, String mock) {
    Object result = null;
    // A primitive return type gets a null result and no parsing. Otherwise the mock is tried first
    // as XML through JAXB; if that throws for any reason, the text is parsed as JSON into the
    // return type with fastjson.
    if (!m.getReturnType().isPrimitive()) {
      try {
        result = toObject(m.getReturnType(), mock);
      } catch (Exception e) {
        result = JSON.parseObject(mock, m.getReturnType());
      }
    }

    // The result is returned as a one-element MessageContentsList.
    return new MessageContentsList(new Object[] { result });
  }

  @Override
  public Object invoke(final Exchange exchange, final Object serviceObject, final Method m, final List<Object> params) {
    // Documentation endpoints go straight to the parent invoker, with no access control, mock,
    // flow control or statistics.
    if ((serviceObject instanceof SwaggerUiService) || (serviceObject instanceof OpenApiResource)) {
      return super.invoke(exchange, serviceObject, m, params);
    }
    return invoke2(exchange, serviceObject, m, params);
  }

  public Object invoke2(final Exchange exchange, final Object serviceObject, final Method m, final List<Object> params) {
    final CCModel ccModel = CCCache.getInstance().getModel(ccId);
    CCUtil.apiBegin(ccModel);
    try {
      // false turns off the IP check that the three-argument accessControl performs.
      InvokeUtil.accessControl(ccModel, m, params, false);
      String mock = getMock(exchange, m, ccModel);
      // A non-empty mock returns before FlowControl.run, so a mocked call sends no proxy event and
      // records no success.
      if (!UtilString.isEmpty(mock)) {
        return returnMock(exchange, m, ccModel, mock);
      }

      // The real call to the parent invoker is passed to FlowControl.run as a callback, together
      // with the model.
      final Object obj = FlowControl.run(ccModel, () -> super.invoke(exchange, serviceObject, m, params));
      ExtUtil.sendProxyEvt(ccModel, m, params, obj, System.currentTimeMillis());
      CCUtil.collectSuccess(obj, ccModel, m.getName(), params, 1);
      return obj;
    } catch (Throwable e) {
      CCUtil.collectError(ccModel, m.getName(), params, e, 1);
      Response response = Response
          .serverError()
          .status(
              e instanceof AWSAccessControlException ? Response.Status.UNAUTHORIZED.getStatusCode()
                  : Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())
          .entity(ExceptionUtil.getMessage(e))
          .type("text/plain").build();
      // The error Response is stored on the exchange under Response.class and also returned.
      exchange.put(Response.class, response);
      return response;
    } finally {
      if (RsProxyInvoker.exec.get() != null) {
        RsProxyInvoker.exec.get().clear();
        RsProxyInvoker.exec.set(null);
      }
    }

  }

}
