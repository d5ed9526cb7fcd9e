/*
 * Calls the SOAP service described by one cached connection model, through CXF and a WSConfUtil
 * built from that model. The main path, invoke(Map), fills ${...} placeholders in the configured
 * input template and runs the text through the rule API's @-script execution. It then parses the
 * result into a SOAP 1.1 or 1.2 message, chosen by binding id, and sends it through a MESSAGE-mode
 * Dispatch. Each outcome is reported via ExtUtil.sendProxyEvt. Every Client, typed port and
 * Dispatch passes through prepare, which applies MTOM, WS-Security and logging interceptors, TLS
 * and Basic auth options, timeouts and the endpoint address. WSDL helpers expose the definition,
 * operation info, placeholder names and a generated sample request.
 */
package com.evvalio.apps.cc.connector.soap;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.ws.SoapMessageBuilder;
import com.evvalio.bpms.cc.connector.ws.WSConfUtil;
import com.evvalio.bpms.cc.connector.ws.WSHandler;
import com.evvalio.bpms.cc.connector.ws.WsdlUtils;
import com.evvalio.bpms.cc.connector.ws.support.SoapVersion;
import com.evvalio.bpms.cc.connector.ws.support.SoapVersion11;
import com.evvalio.bpms.cc.connector.ws.support.SoapVersion12;
import com.evvalio.bpms.cc.extend.ExtUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.security.logging.IntegratedLogger;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingSoapIn;
import org.apache.cxf.interceptor.LoggingSoapOut;
import org.apache.cxf.jaxws.DispatchImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.service.model.OperationInfo;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.xmlbeans.SchemaTypeSystem;

public class MyAdaptor extends Adapter {

    private WSConfUtil wsConfUtil;

    /**
     * Private, so instances come only from binding(id). The model's configuration is read once,
     * here, into wsConfUtil.
     */
    private MyAdaptor(String id) throws CCException {
        CCModel ccModel = (CCModel) (Object) CCCache.getInstance().getModel(id);
        wsConfUtil = WSConfUtil.create(ccModel);
    }

    public static MyAdaptor binding(String id) throws CCException {
        return new MyAdaptor(id);
    }

    /**
     * @param op operation name; the configured operation is used when null
     * @param args operation arguments
     * @deprecated
     */
    @Deprecated
    public Object[] invokeWrapped(String op, Object[] args) throws Exception {
        // A null op falls back to the configured operation's name. If none is configured, null is
        // passed on to CXF.
        if (op == null && wsConfUtil.getOperation() != null) {
            op = wsConfUtil.getOperation().getName();
        }
        Client client = getClient();
        return client.invokeWrapped(op, args);
    }

    /**
     * @param op operation name; the configured operation is used when null
     * @param args operation arguments
     * @deprecated
     */
    @Deprecated
    public Object[] invoke(String op, Object[] args) throws Exception {
        if (op == null && wsConfUtil.getOperation() != null) {
            op = wsConfUtil.getOperation().getName();
        }
        Client client = getClient();
        return client.invoke(op, args);
    }

    public SOAPMessage invoke(Map<String, Object> dynamicValues) throws Exception {
        // Defaults safeStr to true when the template is filled.
        return invoke(dynamicValues, true);
    }

    public SOAPMessage invoke(Map<String, Object> dynamicValues, boolean safeStr) throws Exception {
        // With no values, every placeholder found by getDynamicParameters maps to "", so none is
        // left without a value.
        if (dynamicValues == null) {
            dynamicValues = new HashMap<>();
            Set set = getDynamicParameters();
            if (set != null) {
                for (Object o : set) {
                    dynamicValues.put((String) o, "");
                }
            }
        }
        // Placeholders are substituted before the @-script runs, so their values can feed the
        // script. Parse failures of the resulting XML are wrapped in CCException.
        String input = CCUtil.replace(wsConfUtil.getInput(), dynamicValues, "${", "}", safeStr);
        StringReader sr = new StringReader(SDK.getRuleAPI().executeAtScript(input));
        SOAPMessage msg = null;
        try {
            msg = newSOAPMessage();
            msg.getSOAPPart().setContent(new StreamSource(sr));
        } catch (Exception e) {
            throw new CCException(e);
        }
        return invoke(msg, dynamicValues);
    }

    public <T> T getPort(Class<T> sei) {
        // Builds the service by hand from the configured service name, port, binding id and
        // encoded address, then adds the same client preparation that dispatch calls get.
        Service service = Service.create(wsConfUtil.getServiceName());
        QName p = wsConfUtil.getPort();
        service.addPort(p, wsConfUtil.getBindingId(), getSafeAddress());
        T port = service.getPort(wsConfUtil.getPort(), sei);
        return preparePort(port);
    }

    /**
     * Resolves @ expressions in the configured address against the model, then URL-encodes its
     * path and query. It is evaluated afresh on each call, and URIException is rethrown unchecked.
     */
    private String getSafeAddress() {
        try {
            return URIUtil.encodePathQuery(CCUtil.getAt(wsConfUtil.getCcModel(), wsConfUtil.getAddress()));
        } catch (URIException e) {
            throw new RuntimeException(e);
        }
    }

    private <T> T preparePort(T port) {
        Client client = ClientProxy.getClient(port);
        prepare(client);
        return port;
    }

    private SOAPMessage invoke(SOAPMessage soapMessage, Map<String, Object> dynamicValues)
            throws Exception {
        Dispatch<SOAPMessage> dp = createDispatch();
        // Captured before the call, so the proxy event gets the start time of the exchange.
        long begintime = System.currentTimeMillis();
        log("[操作=invoke]");
        // A one-way call has no response and returns null. In both modes a failure is reported
        // with its exception and then rethrown unchanged.
        if (wsConfUtil.isOneWay()) {
            try {
                dp.invokeOneWay(soapMessage);
                // The Object[] carries the request message and the substituted values along with
                // the event.
                ExtUtil.sendProxyEvt(wsConfUtil.getCcModel(), null, null, null, null, begintime,
                        new Object[]{soapMessage, dynamicValues});
                return null;
            } catch (Exception e) {
                ExtUtil.sendProxyEvt(wsConfUtil.getCcModel(), null, null, null, e, begintime,
                        new Object[]{soapMessage, dynamicValues});
                throw e;
            }
        } else {
            try {
                SOAPMessage response = dp.invoke(soapMessage);
                ExtUtil.sendProxyEvt(wsConfUtil.getCcModel(), null, null, response, null, begintime,
                        new Object[]{soapMessage, dynamicValues});
                return response;
            } catch (Exception e) {
                ExtUtil.sendProxyEvt(wsConfUtil.getCcModel(), null, null, null, e, begintime,
                        new Object[]{soapMessage, dynamicValues});
                throw e;
            }
        }
    }

    public OperationInfo getOperation(QName op) {
        Client client = getClient();
        // Looks the operation up in the interface info of a freshly prepared CXF client endpoint.
        // This returns null-safe results only as far as CXF does.
        return client.getEndpoint().getEndpointInfo().getInterface().getOperation(op);
    }

    /**
     * Builds the operation QName from the service's namespace and the configured binding
     * operation's name. Returns null when no operation is configured.
     */
    public OperationInfo getOperation() {
        BindingOperation bo = getBindingOperation();
        if (bo == null) {
            return null;
        }
        return getOperation(new QName(wsConfUtil.getServiceName().getNamespaceURI(), bo.getName()));
    }

    public BindingOperation getBindingOperation() {
        return wsConfUtil.getOperation();
    }

    public Definition getDefinition() throws Exception {
        log("[操作=getDefinition]");
        return WsdlUtils.getDefinition(wsConfUtil.getCcModel());
    }

    /**
     * Returns "" when no binding operation is configured, because the builder short-circuits on
     * null.
     */
    public String buildStringMessageFromInput(boolean buildOptional) throws Exception {
        return buildSoapMessageFromInput(getBindingOperation(), buildOptional);
    }

    /**
     * The reluctant group stops at the first "}". For example, "<a>${name}</a>${id}${name}" yields
     * {"name","id"}: duplicates collapse in the set, and "${}" is not matched because .+? needs at
     * least one character.
     */
    public Set getDynamicParameters() {
        String input = wsConfUtil.getInput();
        Set set = new HashSet();
        Pattern p = Pattern.compile("\\$\\{(.+?)}");
        Matcher m = p.matcher(input);
        while (m.find()) {
            set.add(m.group(1));
        }
        return set;

    }

    private Client getClient() {
        Client client = WSHandler.getClient(wsConfUtil.getCcModel());
        prepare(client);
        return client;
    }

    private Dispatch<SOAPMessage> createDispatch() throws Exception {
        Service sv = Service.create(wsConfUtil.getServiceName());
        QName p = wsConfUtil.getPort();
        sv.addPort(p, wsConfUtil.getBindingId(), getSafeAddress());
        Dispatch<SOAPMessage> dip = sv.createDispatch(p, SOAPMessage.class, Service.Mode.MESSAGE);
        String action = wsConfUtil.getSoapAction();
        if (action != null) {
            // The SOAPAction is set only when configured. Otherwise the request context is left
            // without it.
            dip.getRequestContext().put("javax.xml.ws.soap.http.soapaction.uri", action);
        }
        // The cast assumes the Dispatch comes from CXF, which AppStart.after selects through the
        // javax.xml.ws.spi.Provider property.
        prepare(((DispatchImpl) dip).getClient());
        return dip;
    }

    private void prepare(Client client) {
        Object binding = client.getEndpoint().getBinding();
        if (binding instanceof SOAPBinding) {
            ((SOAPBinding) binding).setMTOMEnabled(wsConfUtil.isMotm());
        }
        client.getInInterceptors().addAll(wsConfUtil.getInWSSec());
        client.getOutInterceptors().addAll(wsConfUtil.getOutWSSec());

        client.getInInterceptors().add(new LoggingSoapIn(wsConfUtil.getCcModel()));
        client.getOutInterceptors().add(new LoggingSoapOut(wsConfUtil.getCcModel()));

        // The property is read on every prepare. When true, the conduit gets fresh TLS parameters
        // with only the CN check disabled. A failure is printed and the client keeps its existing
        // TLS settings.
        String cNCheck = AWSServerConf.getProperty("ws.client.tls.disableCNCheck");
        if (Boolean.parseBoolean(cNCheck)) {
            try {
                HTTPConduit http = (HTTPConduit) client.getConduit();
                TLSClientParameters param = new TLSClientParameters();
                param.setDisableCNCheck(true);
                http.setTlsClientParameters(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sends the client system id and password as HTTP Basic credentials on the conduit.
        if (wsConfUtil.useHttpBasic()) {
            HTTPConduit http = (HTTPConduit) client.getConduit();
            AuthorizationPolicy authorizationPolicy = new AuthorizationPolicy();
            authorizationPolicy.setUserName(wsConfUtil.getClientSysId().getSysId());
            authorizationPolicy.setPassword(wsConfUtil.getClientSysId().getPass());
            authorizationPolicy.setAuthorizationType("Basic");
            http.setAuthorization(authorizationPolicy);
        }

        // The extprops timeouts are in seconds and are converted to milliseconds, so "10" becomes
        // 10000 ms. Blank values keep the defaults of 30000 ms to connect and 120000 ms to read. A
        // non-numeric value throws NumberFormatException from parseInt.
        Object o = wsConfUtil.getCcModel().get("extprops");
        int connecttimeout = 30000;
        int readtimeout = 120000;
        if (o != null) {
            String connecttimeoutstr = ((JSONObject) o).getString("connecttimeout");
            if (UtilString.isEmpty(connecttimeoutstr) == false) {
                connecttimeout = Integer.parseInt(connecttimeoutstr) * 1000;
            }
            String readtimeoutstr = ((JSONObject) o).getString("readtimeout");
            if (UtilString.isEmpty(readtimeoutstr) == false) {
                readtimeout = Integer.parseInt(readtimeoutstr) * 1000;
            }
        }

        HTTPConduit http = (HTTPConduit) client.getConduit();
        http.getClient().setConnectionTimeout(connecttimeout);
        http.getClient().setReceiveTimeout(readtimeout);
        // Pins the request to the encoded, @-resolved address rather than the one from the WSDL.
        client.getRequestContext().put(Message.ENDPOINT_ADDRESS, getSafeAddress());
    }

    private SOAPMessage newSOAPMessage() throws Exception {
        // The default factory creates SOAP 1.1 messages. Only the SOAP 1.2 HTTP binding id
        // switches to the "SOAP 1.2 Protocol" factory.
        MessageFactory mf = MessageFactory.newInstance();
        if (SOAPBinding.SOAP12HTTP_BINDING.equals(wsConfUtil.getBindingId())) {
            mf = MessageFactory.newInstance("SOAP 1.2 Protocol");
        }
        return mf.createMessage();
    }

    private String buildSoapMessageFromInput(BindingOperation bindingOperation, boolean buildOptional)
            throws Exception {
        // Headers are always built for requests generated through this path.
        return buildSoapMessageFromInput(bindingOperation, buildOptional, true);
    }

    /**
     * Loads the WSDL definition and schema types from the WSDL URL. The SOAP version comes from
     * the binding input's extensibility elements: soap:body gives 1.1, otherwise soap12:body gives
     * 1.2. With neither, or with no binding input, it throws an exception naming the operation.
     */
    private String buildSoapMessageFromInput(BindingOperation bindingOperation, boolean buildOptional,
                                             boolean alwaysBuildHeaders) throws Exception {
        if (bindingOperation == null) {
            return "";
        }
        String url = wsConfUtil.getWsdlUrl().toString();
        Definition d = getDefinition();
        SchemaTypeSystem ss = WsdlUtils.loadSchemaTypes(url);
        SoapVersion sv = null;
        BindingInput bindingInput = bindingOperation.getBindingInput();
        if (bindingInput != null) {
            if (WsdlUtils.getExtensiblityElement(bindingInput.getExtensibilityElements(), SOAPBody.class) != null) {
                sv = SoapVersion11.instance;
            } else if (WsdlUtils.getExtensiblityElement(bindingInput.getExtensibilityElements(),
                    SOAP12Body.class) != null) {
                sv = SoapVersion12.instance;
            }
        }
        if (sv == null) {
            throw new Exception(bindingOperation.getName().toString() + ":不是soap绑定");
        }
        SoapMessageBuilder sb = new SoapMessageBuilder(d, ss, sv);
        return sb.buildSoapMessageFromInput(bindingOperation, buildOptional, alwaysBuildHeaders);
    }

    /**
     * Writes to the integrated CC log only when logging is enabled on the model.
     */
    private void log(String msg) {
        if (wsConfUtil.getCcModel().isLog()) {
            IntegratedLogger.logCC(wsConfUtil.getCcModel().getId(), "ws", msg);
        }
    }
}
