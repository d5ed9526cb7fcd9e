/*
 * Publishes configured SOAP (JAX-WS) and REST (JAX-RS) services on a custom CXF transport and
 * dispatches incoming calls to them. Registration reads each CCModel and builds a CXF server,
 * which is stored in the static servers map keyed by model id. REST servers are also indexed in
 * restful by path, and SOAP proxy clients are kept in refs. call is the entry point: the name
 * JAXRS goes to invokeJAXRS, which resolves the path, checks access and feeds a message to the
 * matched registration; any other name is looked up as a wsprovider serviceId and fed to its SOAP
 * destination. Replies are read back from the stream placed in the exchange under PIP_COLLECT, and
 * WSDL replies are rewritten with the external address and cached in wsdls. The static block
 * registers the transport on the default bus at class load, and a configured address prefix
 * switches addressing, security setup and WSDL URLs to the old mode.
 */
package com.evvalio.bpms.server.ws;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.api.Utils;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.ws.WSConfUtil;
import com.evvalio.bpms.cc.connector.ws.WsdlUtils;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.AWSServer;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.HandlerExceptionResolver;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.apps.AppController;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.framework.io.Exchange;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.cc.SOAPAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceFeature;

import org.apache.commons.codec.binary.Base64;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.bus.managers.ConduitInitiatorManagerImpl;
import org.apache.cxf.bus.managers.DestinationFactoryManagerImpl;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.frontend.ServerFactoryBean;
import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.LoggingSoapIn;
import org.apache.cxf.interceptor.LoggingSoapOut;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.openapi.OpenApiFeature;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.transport.ConduitInitiatorManager;
import org.apache.cxf.transport.DestinationFactoryManager;
import org.apache.cxf.transport.awssr.LocalConduit;
import org.apache.cxf.transport.awssr.LocalTransportFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 平台服务端
 */
public class WsServer {

    /**
     * CXF servers keyed by CCModel id, for both SOAP and REST models; regiestRS_ and regiestWS_
     * store a server here only after isStarted() returned true, and a replaced server is stopped
     * and destroyed.
     */
    private static Map<String, Server> servers = new ConcurrentHashMap<>();
    /**
     * REST registrations keyed by the path from getRestfulId, which always starts with a slash;
     * invokeJAXRS resolves request paths against these keys, and regiestRS_ drops older entries
     * for the same CC id before adding a new one.
     */
    private static final Map<String, RestRegistModel> restful = new ConcurrentHashMap<>();
    private static WsServer instance = new WsServer();
    /**
     * Raised by the bulk register and unregister methods only when the server reports ready, and
     * always cleared in their finally blocks.
     */
    private boolean registing = false;

    /**
     * Last registration error per CC id, read through getFailInfo; regiestWS_ clears it before
     * registering a wsprovider model and unregiest clears it on removal.
     */
    private static Map<String, String> fails = new ConcurrentHashMap<>();
    /**
     * Rewritten WSDL text keyed by serviceId and filled by getWSDL; regiestWS_ and unregiest drop
     * the entry so the next WSDL request rebuilds it from the current server.
     */
    private static Map<String, String> wsdls = new ConcurrentHashMap<>();
    private static final String SLASH = "/";
    /**
     * Public key names; RESPONSE_PROPS is the exchange key from which invokeJAXRS takes a
     * ready-made response property map.
     */
    public static String RESPONSE_RESULT = "rt", RESPONSE_PROPS = "awsprops", CONTENT_TYPE = "ct", RESPONSE_CODE = "rc";
    public static String RS_SERVLET = "api";

    private static String ASSIGN_ADDRESS = null;
    /**
     * SOAPAPI clients opened for proxy services, keyed by the publishing model's id, so they can
     * be closed when replaced or unregistered.
     */
    private static Map<String, SOAPAPI> refs = new ConcurrentHashMap<>();

    public static WsServer getInstance() {
        return instance;
    }

    static {
        // The key is looked up upper-cased, as WS.HTTP.ADDRESS_PREFIX; a missing entry leaves the
        // prefix null and oldMode false.
        ASSIGN_ADDRESS = AWSServerConf.getProperties().get("ws.http.address_prefix".toUpperCase());


        // One LocalTransportFactory serves as both destination factory and conduit initiator under
        // the same transport namespace that regiestRS_ passes as its transport id.
        LocalTransportFactory customTransport = new LocalTransportFactory();
        // getDefaultBus(true) creates the default bus when none exists; both registrations below
        // run at class load, so they are in place before any server on this transport is created.
        Bus bus = BusFactory.getDefaultBus(true);

        // Get the DestinationFactoryManager from the CXF Bus
        Object extension = bus.getExtension(DestinationFactoryManager.class);
        // A bus without the manager gets a fresh one installed, so the registration below always
        // has a target.
        if (extension == null) {
            extension = new DestinationFactoryManagerImpl();
            bus.setExtension((DestinationFactoryManager) extension, DestinationFactoryManager.class);
        }

        // Register LocalTransportFactory under the new namespace with the
        //   DestinationFactoryManager
        ((DestinationFactoryManager) extension).registerDestinationFactory("http://cxf.apache.org/transports/awssr", customTransport);


        // Get the ConduitInitiatorManager from the CXF Bus
        Object conduitExtension = bus.getExtension(ConduitInitiatorManager.class);
        // Same fallback on the conduit side, so local conduits resolve to the same factory.
        if (conduitExtension == null) {
            conduitExtension = new ConduitInitiatorManagerImpl();
            bus.setExtension((ConduitInitiatorManager) conduitExtension, ConduitInitiatorManager.class);
        }

        // Register LocalTransportFactory under the new namespace with the
        //   ConduitInitiatorManager
        ((ConduitInitiatorManager) conduitExtension).registerConduitInitiator("http://cxf.apache.org/transports/awssr", customTransport);

    }

    /**
     * Publishes every wsprovider and httpApi model of the app whose policy is in effect; other
     * types and models without an effective policy are skipped. regiestWS and regiestRS catch
     * their own errors, so one broken model does not stop the rest.
     */
    public void regiestByAppId(String appId) {
        if (AWSServer.getInstance().isServiceReady()) {
            registing = true;
        }
        try {
            Map<String, CCModel> ccModels = CCCache.getInstance().getListByApp(appId);
            for (CCModel ccModel : ccModels.values()) {
                if ("wsprovider".equals(ccModel.getType())) {
                    if (!CCUtil.isPolicyEffect(ccModel)) continue;
                    this.regiestWS(ccModel);
                } else if ("httpApi".equals(ccModel.getType())) {
                    if (!CCUtil.isPolicyEffect(ccModel)) continue;
                    this.regiestRS(ccModel);
                }
            }
        } finally {
            registing = false;
        }

    }

    /**
     * Removal runs in two passes: REST registrations whose controller belongs to the app are torn
     * down here, then each wsprovider model of the app goes through unregiest. httpApi models are
     * not passed to unregiest, so their cleanup rests on the first pass.
     */
    public void unregiestByAppId(String appId) {
        if (AWSServer.getInstance().isServiceReady()) {
            registing = true;
        }

        // The map is a ConcurrentHashMap, so removing through the iterator while walking it is
        // allowed.
        Iterator<Map.Entry<String, RestRegistModel>> it = getRestRegst().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, RestRegistModel> e = it.next();
            if (e.getValue().getController().getAppLoader().getAppContext().getId().equals(appId)) {
                // The two-argument remove drops the servers entry only while it still maps to this
                // exact server, so a newer server registered under the same CC id survives.
                servers.remove(e.getValue().getCCId(), e.getValue().getServer());
                // Stop and destroy failures are swallowed so the entry is still removed and the
                // walk continues.
                try {
                    e.getValue().getServer().stop();
                    e.getValue().getServer().destroy();
                } catch (Exception e1) {
                }
                it.remove();
            }
        }
        try {
            Map<String, CCModel> ccModels = CCCache.getInstance().getListByApp(appId);
            for (CCModel ccModel : ccModels.values()) {
                if ("wsprovider".equals(ccModel.getType())) {
                    this.unregiest(ccModel);
                }
            }
        } finally {
            registing = false;
        }
    }

    /**
     * True only while a server is held for the id; regiestRS_ and regiestWS_ store one after it
     * reported started, and unregiest removes it.
     */
    public boolean isStarted(String id) {
        return servers.containsKey(id);
    }

    public String getFailInfo(String id) {
        return fails.get(id);
    }

    public static Map<String, Server> getServers() {
        return servers;
    }

    /**
     * Wires a locally implemented SOAP service. The interface comes either from a Java class
     * loaded through the model's app or from a WSDL URL, chosen case-insensitively by
     * serviceInterType; an empty sei or any other type sets neither. The implementation class is
     * then instantiated, and every call is routed through a ProxyInvoker that wraps it.
     */
    private void regiestService(ServerFactoryBean sfb, CCModel cc, JSONObject properties) throws ClassNotFoundException {
        //服务接口
        // @WebService
        String sei = properties.getString("sei");
        if (null != sei && !"".equals(sei)) {
            if ("java".equalsIgnoreCase(properties.getString("serviceInterType"))) {
                sfb.setServiceClass(ClassReflect.forName(sei, cc.getAppId()));
            } else if ("wsdl".equalsIgnoreCase(properties.getString("serviceInterType"))) {
                sfb.setWsdlURL(sei);
            }
        }

        // 服务实现
        String serviceImpl = properties.getString("serviceImpl");
        // A missing implementation aborts registration; regiestWS records the message under the
        // model id.
        if (UtilString.isEmpty(serviceImpl)) {
            throw new AWSIllegalArgumentException("注册服务时，" + cc + "的服务实现未提供，发布失败");
        }
        Object object = null;
        try {
            // Every reflection failure is rewrapped into one exception type, with the original
            // kept as cause.
            object = ClassReflect.getInstance(serviceImpl, null, null, cc.getAppId());
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalArgumentException
                | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            throw new AWSIllegalArgumentException("服务实现" + serviceImpl + "无法实例化", e);
        }

        sfb.setServiceBean(object);
        // The invoker replaces the factory's default one, so calls reach the bean through a
        // ProxyInvoker built from the model, the bean and the app id.
        sfb.setInvoker(new ProxyInvoker(cc, object, cc.getAppId()));

    }


    /**
     * For svType soap the published service re-exposes another CC model named by svProxy. That
     * model supplies the WSDL URL, the SEI class, the service name and the app class loader, and
     * calls are forwarded to a client port obtained from SOAPAPI.
     */
    private void regiestProxy(ServerFactoryBean sfb, CCModel ccModel, JSONObject properties) throws ClassNotFoundException {
        String proxy = properties.getString("svProxy");
        CCModel pm = CCCache.getInstance().getModel(proxy);
        try {
            // Any failure while building the WSDL URL surfaces as IllegalArgumentException, which
            // regiestWS catches and records.
            sfb.setWsdlURL(WSConfUtil.getWsdlUrl(WsdlUtils.getUrl(pm)).toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        String sei = pm.optString("SEI");
        Class seiClass = ClassReflect.forName(sei, pm.getAppId());
        sfb.setServiceClass(seiClass);
        // QName.valueOf accepts the {namespace}local form or a bare local name.
        sfb.setServiceName(QName.valueOf(pm.optString("serviceName")));

        SOAPAPI api =
                SDK.getCCAPI().getSOAPAPI(proxy);

        ProxyInvoker pi = new ProxyInvoker(ccModel, api.getPort(seiClass, new WebServiceFeature[0]), pm.getAppId());
        sfb.setInvoker(pi);

        // The new client is stored first and the previous one closed afterwards, so the map never
        // points at a closed client for this id.
        SOAPAPI now = refs.put(ccModel.getId(), api);
        if (now != null) {
            now.close();
        }
    }

    /**
     * Returns false for non-httpApi models, for controllers that are not restful and for servers
     * that did not start; throws when serviceImpl is empty or the controller cannot be
     * instantiated. On success the started server replaces any older one for the CC id in both
     * servers and restful.
     */
    public boolean regiestRS_(CCModel cc) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (!"httpApi".equals(cc.getType())) return false;
        if (UtilString.isEmpty(cc.getString("serviceImpl"))) {
            throw new AWSIllegalArgumentException("serviceClass", "EMPT");
        }
        AppController ic = new AppController(AppsLoader.getInstance().getAppLoader(cc.getAppId()), cc.getString("serviceImpl"), null);
        if (!ic.isRestful()) return false;
        JAXRSServerFactoryBean sf = new JAXRSServerFactoryBean();
        // Class.newInstance needs an accessible no-argument constructor; otherwise
        // InstantiationException or IllegalAccessException propagates to regiestRS.
        Object o = ic.getController().newInstance();
        sf.setServiceBean(o);
        // The address is also the registration key: apiName orders gives /orders, while a
        // non-empty serviceId such as /sales/orders wins over apiName.
        String id = getRestfulId(ic, cc);
        sf.setAddress(id);
        sf.setTransportId("http://cxf.apache.org/transports/awssr");
        sf.setProvider(ApiAWSFilter.getInstance());
        sf.setInvoker(new RsProxyInvoker(cc, ic.getAppLoader().getAppContext().getId()));
        // OpenAPI output is added outside production only; invokeJAXRS lets openapi.json and
        // openapi.yaml requests past authentication.
        if (!Quota.isPRD()) {
            OpenApiFeature ft = new OpenApiFeature();
            ft.setUseContextBasedConfig(true);
            sf.getFeatures().add(ft);
        }


        // The server is started explicitly and kept only when isStarted confirms it.
        Server s = sf.create();
        s.start();
        if (s.isStarted()) {
            // The old server for this CC id is stopped and destroyed only after the new one is
            // stored, so servers keeps an entry throughout.
            Server old = servers.put(cc.getId(), s);
            if (old != null) {
                old.stop();
                old.destroy();
            }
            // Entries for this CC id are removed by id, not by key, so a registration whose path
            // changed no longer answers on the old path; the new entry is added afterwards, so an
            // unchanged path is simply replaced.
            getRestRegst().values().removeIf(r -> r.getCCId().equals(cc.getId()));
            getRestRegst().put(id, new RestRegistModel(cc, ic, s));
            return true;
        }
        ConsolePrinter.warn("Start JAX-RS Service Fail: " + cc);
        return false;
    }


    /**
     * Prints the stack trace and swallows every failure of regiestRS_, so bulk registration keeps
     * going.
     */
    public void regiestRS(CCModel cc) {
        boolean rest = false;
        try {
            rest = regiestRS_(cc);
        } catch (Exception e) {
            e.printStackTrace();
            if (rest) {
                fails.put(cc.getId(), ExceptionUtil.getMessage(e));
            }
        }

    }

    /**
     * Returns the shared live map, so callers see and can change the current registrations.
     */
    public Map<String, RestRegistModel> getRestRegst() {
        return restful;
    }

    /**
     * Builds and starts one JAX-WS server for a wsprovider model; other types return silently. The
     * steps run in order: address, clearing of stale failure and WSDL state, logging interceptors,
     * security setup, local or proxy wiring, and finally create. If the new server is not started,
     * only a warning is printed and any earlier server for the id stays in servers.
     */
    public void regiestWS_(CCModel cc) throws ClassNotFoundException {
        if (!"wsprovider".equals(cc.getType())) return;
        JSONObject properties = JSONObject.parseObject(cc.getProperties());
        String svType = cc.getString("svType");
        ServerFactoryBean sfb = new JaxWsServerFactoryBean();
        sfb.setAddress(getAddress(cc.getString("serviceId")));
        // Cleared before any step that can throw, so a failure below leaves only its own message
        // and a later WSDL request is rebuilt.
        fails.remove(cc.getId());
        wsdls.remove(cc.getString("serviceId"));

        sfb.getInInterceptors().add(new LoggingSoapIn(cc));
        sfb.getOutInterceptors().add(new LoggingSoapOut(cc, true));
        sfb.getOutFaultInterceptors().add(new LoggingSoapOut(cc));

        // Old mode relaxes WS-Security through factory properties; otherwise the model's policy
        // supplies in and out security interceptors, and a policy that cannot be parsed aborts
        // registration.
        if (oldMode()) {
            sfb.getProperties(true).put("ws-security.must-understand", false);
            sfb.getProperties(true).put("ws-security.validate.token", false);
        } else {
            try {
                WSConfUtil util = WSConfUtil.create(cc);
                sfb.getOutInterceptors().addAll(util.getOutWSSec());
                sfb.getInInterceptors().addAll(util.getInWSSec());
            } catch (Exception e) {
                throw new AWSIllegalArgumentException("注册服务时，" + cc + "的服务策略解析失败，发布失败", e);
            }
        }

        // Only svType soap selects the proxy path; any other value, including none, means a local
        // implementation.
        boolean proxy = "soap".equals(svType);
        if (!proxy) {
            regiestService(sfb, cc, properties);
        } else {
            regiestProxy(sfb, cc, properties);
        }


        // No explicit start follows create here, unlike the REST path; isStarted alone decides
        // whether the new server replaces the old one.
        Server s = sfb.create();
        if (s.isStarted()) {
            Server old = servers.put(cc.getId(), s);
            if (old != null) {
                old.stop();
                old.destroy();
            }
        } else {
            ConsolePrinter.warn("Start JAX-WS Service Fail: " + cc);
        }
    }

    /**
     * httpApi goes to the REST path and every other type to regiestWS, where regiestWS_ ignores
     * anything that is not wsprovider.
     */
    public void regiest(CCModel cc) {
        if ("httpApi".equals(cc.getType())) {
            this.regiestRS(cc);
        } else {
            this.regiestWS(cc);
        }
    }


    /**
     * Any registration failure is printed, and its message is stored under the model id for
     * getFailInfo.
     */
    public void regiestWS(CCModel cc) {
        try {
            regiestWS_(cc);
        } catch (Exception e) {
            e.printStackTrace();
            fails.put(cc.getId(), ExceptionUtil.getMessage(e));
        }

    }

    /**
     * Removes all state kept for one model id: the server, its failure text, the cached WSDL for
     * its serviceId, the proxy client and every restful entry that points at the id. The server is
     * destroyed without a separate stop call.
     */
    public void unregiest(CCModel ccModel) {
        Server server = servers.remove(ccModel.getId());
        fails.remove(ccModel.getId());
        wsdls.remove(ccModel.getString("serviceId"));
        if (server != null) {
            server.destroy();
        }

        SOAPAPI api = refs.remove(ccModel.getId());
        if (api != null) {
            api.close();
        }

        // Keys are collected in a first pass and removed in a second.
        List<String> rv = new ArrayList<>();
        getRestRegst().entrySet().forEach(x -> {
            if (x.getValue().getCCId().equals(ccModel.getId())) {
                rv.add(x.getKey());
            }
        });
        for (String s : rv) {
            getRestRegst().remove(s);
        }
    }


    private String getRestfulId(AppController ic, CCModel cc) {
        Controller c = ic.getController().getAnnotation(Controller.class);
        String service = c.apiName();
        if (cc != null) {
            String t = cc.getString("serviceId");
            if (!UtilString.isEmpty(t)) {
                service = t;
            }
        }
        return service.startsWith(SLASH) ? service : (SLASH + service);
    }

    private static String getAddress(String service) {
        if (service.charAt(0) == '/') {
            service = service.substring(1);
        }

        if (oldMode()) {
            return ASSIGN_ADDRESS + SLASH + service;
        }
        return "awssr://" + service;
    }


    /**
     * soap的外网访问地址，后台并无要求
     */
    public static String getAddressOuter(String service, String url) {
        String loc = getUrlHead();
        if (UtilString.isEmpty(loc)) {
            loc = url;
        } else {

            loc = loc
                    + (loc.endsWith(SLASH) ? "" : SLASH) + RS_SERVLET;
        }

        return loc + "?id=" + service;
    }


    /**
     * Public WSDL URL: the head plus /api?id=service&wsdl, or in old mode the service's direct
     * address plus ?wsdl.
     */
    public static String getWsdl(String service) {
        String wsdl = getUrlHead()
                + SLASH + RS_SERVLET +
                "?id=" + service + "&wsdl";

        if (oldMode()) {
            wsdl = getAddress(service) + "?wsdl";
        }
        return wsdl;
    }

    /**
     * Returns the cached text when present. Otherwise it locks on the service string, checks the
     * cache again, parses the WSDL, points every SOAP 1.1, SOAP 1.2 and HTTP binding address at
     * the external address, and caches the pretty-printed UTF-8 result. The cache key is the
     * service alone, so the url of the first request fixes the location when no platform or portal
     * URL is set.
     */
    private String getWSDL(String service, InputStream is, String url) throws Exception {
        String str = wsdls.get(service);
        if (str != null) return str;
        synchronized (service) {
            str = wsdls.get(service);
            if (str != null) return str;
            SAXReader r = new SAXReader();
            // no external entities or DTDs
            r.setFeature("http://xml.org/sax/features/external-general-entities", false);
            r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            r.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = r.read(is);
            // All three binding namespaces get the same external address from getAddressOuter.
            String location = getAddressOuter(service, url);
            modifyAddress("http://schemas.xmlsoap.org/wsdl/soap/", doc, location);
            modifyAddress("http://schemas.xmlsoap.org/wsdl/soap12/", doc, location);
            modifyAddress("http://schemas.xmlsoap.org/wsdl/http/", doc, location);

            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            XMLWriter writer = new XMLWriter(os, format);
            writer.write(doc);
            String wsdl = new String(os.toString("UTF-8"));
            str = wsdl;
            wsdls.put(service, wsdl);
            return str;
        }
    }


    /**
     * Binds the prefix ns to the given namespace, selects every address element in it anywhere in
     * the document and overwrites its location attribute; each matched element is expected to
     * carry that attribute.
     */
    private void modifyAddress(String ns, Document doc, String location) {
        Map map = new HashMap();
        map.put("ns", ns);
        XPath xpath = doc.createXPath("//ns:address");
        xpath.setNamespaceURIs(map);
        List rootElements = xpath.selectNodes(doc);
        for (Object o1 : rootElements) {
            Element rootElement = (Element) o1;
            rootElement.attribute("location").setValue(location);
        }
    }


    /**
     * The CC.Regist.url property of the _bpm.platform app takes precedence, and an empty value
     * falls back to the portal URL.
     */
    private static String getUrlHead() {
        String url = SDK.getAppAPI().getProperty("_bpm.platform", "CC.Regist.url");
        if (!UtilString.isEmpty(url)) return url;
        return AWSPortalConf.getUrl();
    }


    /**
     * Linear scan over wsprovider models that compares serviceId case-insensitively; the first
     * match wins, and null means no match.
     */
    private CCModel getByServiceId(String service) {
        Iterator<CCModel> kv = CCCache.getInstance().getListByType2("wsprovider");
        CCModel model = null;
        while (kv.hasNext()) {
            model = kv.next();
            if (model.getString("serviceId").equalsIgnoreCase(service)) {
                return model;
            }
        }
        return null;
    }

    public String getTrimmedPath(String path) {
        if (path == null) return SLASH;
        String lh = "http://localhost/";
        lh = "awssr:/";
        String lhs = "https://localhost/";
        if (path.startsWith(lh)) path = path.substring(lh.length());
        else if (path.startsWith("https://localhost/")) path = path.substring("https://localhost/".length());
        if (!path.contains("://") && !path.startsWith(SLASH)) path = (SLASH + path);
        return path;
    }

    /**
     * Returns null to allow the call and a 401 response to deny it. A bare _wadl query skips the
     * check. Without headers the call is always denied; otherwise the Basic Authorization header
     * is checked against the model's safetyCert list.
     */
    private RsResponse auth(Exchange ex, JSONObject jo, String pt, RestRegistModel tp) {
        String x = jo.getString(Message.QUERY_STRING);
        if ("_wadl".equals(x)) return null;
        boolean chked = false;
        Map<String, String> header = ex.getHeader();
        if (header != null) chked = Utils.checkedBasic(header.get("Authorization"), (JSONArray) tp.getCC().get("safetyCert"));
        if (!chked) {
            RsResponse rx = new RsResponse();
            rx.setStatus(HttpURLConnection.HTTP_UNAUTHORIZED);
            return rx;
        }
        return null;

    }

    /**
     * Serves one REST call from the current dispatcher exchange. Its inputs are exts, a JSON
     * object of CXF message properties; path, the request path; fmdata, optional form fields; and
     * is, an optional Base64 body. It resolves the registration, checks access unless
     * documentation is requested, dispatches a CXF message and turns the collected output and
     * response metadata into RsResponse text.
     */
    private String invokeJAXRS() {

        Exchange ex = DispatcherRequest.getContext().getExchange();
        String ext = ex.getParameters().get("exts");
        String pt = ex.getParameters().get("path");
        JSONObject jo = JSONObject.parseObject(ext);

        // An exact match on the normalized path is tried before the prefix search.
        RestRegistModel tp = getRestRegst().get(getTrimmedPath(pt));
        if (tp == null) {
            // longest registered path that is a prefix of the request path
            int len = -1;
            for (String path : getRestRegst().keySet()) {
                String thePath = (path.length() > 1 && path.endsWith(SLASH)) ?
                        path.substring(0, path.length() - 1) : path;
                // A key matches when it equals the path, is a bare slash, or is followed in the
                // path by a slash. E.g. with /a and /a/b registered, /a/b/c picks /a/b (length 4
                // beats 2), /ab matches neither, and a bare slash serves as a length-1 fallback.
                if (pt.equals(thePath) || SLASH.equals(thePath) || (pt.length() > thePath.length() && pt.startsWith(thePath) && pt.charAt(thePath.length()) == '/')) {
                    if (thePath.length() > len) {
                        // Keys always start with a slash, so getTrimmedPath returns them unchanged
                        // and this fetches the entry for the key itself.
                        RestRegistModel cand = getRestRegst().get(getTrimmedPath(path));
                        if (cand != null) {
                            tp = cand;
                            len = thePath.length();
                        }
                    }
                }
            }
        }


        RsResponse rx = new RsResponse();
        // With no registration, the reply has status 503 and a body of message and code from
        // checkStatus, which reports the SOAP connector app's state.
        if (tp == null) {
            rx.setStatus(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
            String[] st = checkStatus(pt);
            rx.setOut(st[0] + "(" + st[1] + ")");
            return rx.toString();
        }
        // Documentation requests are openapi.json or openapi.yaml paths, paths under the
        // registration's api-docs, or a query string of exactly _wadl; they skip authentication,
        // the IP check and SLA publishing.
        boolean docs = pt.endsWith("/openapi.json") || pt.endsWith("/openapi.yaml")
                || isApiDocs(pt, tp) || "_wadl".equals(jo.getString(Message.QUERY_STRING));

        if (!docs) {
            // A 401 from auth ends the call before any message is built; the IP rule is checked
            // against the path joined with the HTTP method.
            RsResponse auth = auth(ex, jo, pt, tp);
            if (auth != null) return auth.toString();
            CCUtil.checkAccessControlIp(tp.getCC(), pt + jo.getString(Message.HTTP_REQUEST_METHOD));
        }

        // Each call gets a fresh message and exchange; after dispatch, the response body is read
        // back from the stream stored under PIP_COLLECT.
        MessageImpl inMessage = new MessageImpl();
        ExchangeImpl exchange = new ExchangeImpl();
        CachedOutputStream stream = new CachedOutputStream();
        exchange.put(LocalConduit.PIP_COLLECT, stream);
        exchange.setInMessage(inMessage);
        // Every exts entry becomes a message property, including the query string and HTTP method
        // read above.
        inMessage.putAll(jo);
        // Form data is taken out of the parameters and must be a JSON object of string arrays,
        // e.g. a mapped to [1,2]; it is stored under CXF's form data key.
        String fd = ex.getParameters().remove("fmdata");
        if (fd != null) {
            JSONObject fdjo = JSONObject.parseObject(fd);
            MultivaluedHashMap<String, String> formData = new MultivaluedHashMap<>();
            for (String keyvalue : fdjo.keySet()) {
                String key = keyvalue;
                formData.put(key, fdjo.getJSONArray(key).toJavaList(String.class));
            }
            inMessage.put("org.apache.cxf.form_data", formData);
        }


        // An absent or empty body leaves the message without content.
        String bodyStr = ex.getParameters().remove("is");
        if (bodyStr != null && !"".equals(bodyStr)) {
            byte[] bs = Base64.decodeBase64(bodyStr);
            ByteArrayInputStream bis = new ByteArrayInputStream(bs);
            inMessage.setContent(InputStream.class, bis);
        }


        // The destination is set before dispatch so the message belongs to the matched server.
        inMessage.setDestination(tp.getServer().getDestination());
        tp.onMessage(inMessage);
        try {
            // If the collected stream cannot be read, the error is printed and the output stays
            // unset.
            rx.setOut(stream.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A property map under RESPONSE_PROPS wins outright. Otherwise status, media type, length
        // and, when nothing was written, the entity come from the JAX-RS Response, and an explicit
        // RESPONSE_CODE on the message then overrides status and content type.
        Map rp = (Map) inMessage.getExchange().get(RESPONSE_PROPS);
        if (rp != null) {
            rx.addAll(rp);
        } else {
            Response response = inMessage.getExchange().get(Response.class);
            if (response != null) {
                rx.setStatus(response.getStatus());
                if (response.getMediaType() != null)
                    rx.setContentType(response.getMediaType());
                // -1 is the JAX-RS value for an unknown length, so cl is added only for known
                // lengths.
                if (response.getLength() != -1) {
                    rx.add("cl", response.getLength());
                }
                if (UtilString.isEmpty(rx.getOut()) && response.getEntity() != null)
                    rx.setOut(response.getEntity().toString());
            }
            if (inMessage.containsKey(Message.RESPONSE_CODE)) {
                rx.setContentType(inMessage.get("Content-Type"));
                rx.setStatus((int) inMessage.get(Message.RESPONSE_CODE));
            }
        }
        //单独跨域
        if (rx != null && tp.getCC() != null && tp.getCC().getBoolean("isSupportCors")) {
            rx.add("CORS",true);
        }

        //服务水平
        if (rx.isOk() && !docs && CCUtil.isSla(tp.getCC())) {
            CCUtil.responsePublisher(null, tp.getCC(), rx.getOut());
        }

        // Changes the output only for openapi.json requests.
        addHttpBasicDesc(pt, rx);
        return rx.toString();
    }


    /**
     * Finds the key registered for tp by identity and checks whether the path is that key's
     * api-docs path or below it: key /orders accepts /orders/api-docs and /orders/api-docs/x. A tp
     * absent from the map gives false.
     */
    private boolean isApiDocs(String pt, RestRegistModel tp) {
        for (Map.Entry<String, RestRegistModel> e : getRestRegst().entrySet()) {
            if (e.getValue() == tp) {
                String key = e.getKey();
                String base = key.endsWith(SLASH) ? key.substring(0, key.length() - 1) : key;
                String docsPath = base + "/api-docs";
                return pt.equals(docsPath) || pt.startsWith(docsPath + SLASH);
            }
        }
        return false;
    }

    private void addHttpBasicDesc(String pt, RsResponse rx) {
        if (pt.endsWith("/openapi.json")) {
            String url = AWSPortalConf.getUrl();
            if (url.endsWith(SLASH)) {
                url += RS_SERVLET;
            } else {
                url += (SLASH + RS_SERVLET);
            }
            url = url
                    + pt.substring(0, pt.lastIndexOf('/'));
            // Drops scheme and host by cutting at the first slash after //.
            url = url.substring(url.indexOf(SLASH, url.indexOf("//") + 2));
            String t = rx.getOut();
            if (!UtilString.isEmpty(t)) {
                JSONObject apijson = JSONObject.parseObject(t);
                //paths
                JSONObject paths = apijson.getJSONObject("paths");
                JSONObject ret = new JSONObject();
                if (paths != null) {
                    for (String key : paths.keySet()) {
                        ret.put(url + key, paths.get(key));
                    }
                    apijson.put("paths", ret);
                }
                //security
                JSONArray ja = apijson.getJSONArray("security");
                if (ja == null) {
                    ja = new JSONArray();
                    apijson.put("security", ja);
                }
                String name = "认证身份";
                JSONObject securityRequirement = new JSONObject();
                // An empty scope list, as OpenAPI expects for HTTP schemes.
                securityRequirement.put(name, Collections.EMPTY_LIST);
                ja.add(securityRequirement);

                //Components
                JSONObject cmps = apijson.getJSONObject("components");
                if (cmps == null) {
                    cmps = new JSONObject();
                    apijson.put("components", cmps);
                }
                String s = "{\"" + name + "\":{\"scheme\":\"basic\",\"description\":\"authentication needed to access apis\",\"type\":\"http\"}}";
                // Replaces any existing securitySchemes with the single Basic scheme named above.
                cmps.put("securitySchemes", JSONObject.parseObject(s));

                rx.setOut(JSON.toJSONString(apijson, true));
            }
        }
    }

    /**
     * Maps a non-ACTIVE app state to a message and code: FAILED gives 774; STOPPING, STOPPED and
     * READY give 772; UNINSTALLING gives 773; other states leave both empty. A null or ACTIVE app
     * gives the generic not-available message with 503.
     */
    private String[] checkStatus(AppContext app, String service) {
        String info = "";
        String errorCode = "";
        if (app != null && !app.getRuntimeState().equals("ACTIVE")) {
            String state = app.getRuntimeState();
            if (state.equals("FAILED")) {
                info = app.getName() + "应用出错暂停";
                errorCode = "774";

            } else if (state.equals("STOPPING")) {
                info = app.getName() + "应用正在暂停...";
                errorCode = "772";

            } else if (state.equals("STOPPED")) {
                info = app.getName() + "应用已暂停";
                errorCode = "772";

            } else if (state.equals("UNINSTALLING")) {
                info = app.getName() + "应用正在卸载...";
                errorCode = "773";
            } else if (state.equals("UNINSTALLING")) {
                info = app.getName() + "应用已卸载";
                errorCode = "773";
            } else if (state.equals("READY")) {
                info = app.getName() + "应用脱机";
                errorCode = "772";
            }
        } else {
            info = "服务[" + service + "]不存在或不可用";
            errorCode = "503";
        }
        return new String[]{info, errorCode};
    }

    /**
     * Status always comes from the SOAP connector app, for SOAP and REST lookups alike.
     */
    private String[] checkStatus(String service) {
        return checkStatus(AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.cc.connector.soap"), service);
    }

    /**
     * Entry point for incoming calls: the service name JAXRS goes to invokeJAXRS, and any other
     * name is treated as a SOAP serviceId. SOAP calls need the SOAP connector app installed and a
     * started wsprovider model with that serviceId; otherwise an error built by
     * HandlerExceptionResolver is returned instead of thrown.
     */
    public String call(String service, String is, String url, String headers, String wsdl, String ip) throws Exception {

        if (AWSServer.getInstance().isServiceReady()) {
            if (registing) {
            }
        }
        if ("JAXRS".equals(service)) {
            return this.invokeJAXRS();
        }
        // Any non-empty wsdl value asks for the WSDL rather than invoking an operation.
        boolean isWsdl = wsdl != null && !"".equals(wsdl);
        //SOAP的服务一定要存在
        AppContext app = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.cc.connector.soap");
        if (app == null) {
            // The resolver is picked by W for WSDL requests and S for operation calls, so the
            // error matches the expected response kind.
            String rt = isWsdl ? "W" : "S";
            return HandlerExceptionResolver
                    .getInstance(rt)
                    .printStackTrace(false).resolveMessage("error", null, "SOAP Connector应用未安装", "772", new String[0]);
        }

        CCModel sm = getByServiceId(service);
        if (sm != null && isStarted(sm.getId())) {

            MessageImpl inMessage = new MessageImpl();
            ExchangeImpl exchange = new ExchangeImpl();
            CachedOutputStream stream = new CachedOutputStream();
            exchange.put(LocalConduit.PIP_COLLECT, stream);
            exchange.setInMessage(inMessage);
            // A WSDL request is simulated as a GET with the query string wsdl; an operation call
            // carries the Base64-decoded SOAP body.
            if (isWsdl) {
                inMessage.put(Message.QUERY_STRING, "wsdl");
                inMessage.put(Message.HTTP_REQUEST_METHOD, "GET");
            } else {

                byte[] bs = Base64.decodeBase64(is);
                ByteArrayInputStream bis = new ByteArrayInputStream(bs);
                inMessage.setContent(InputStream.class, bis);
            }
            inMessage.setDestination(servers.get(sm.getId()).getDestination());
            // Dispatch goes straight to the destination's message observer, and the reply is read
            // from the collected stream afterwards.
            servers.get(sm.getId()).getDestination().getMessageObserver().onMessage(inMessage);
            // WSDL output passes through getWSDL, so once it is cached, every later WSDL request
            // returns the cached text.
            return isWsdl ? getWSDL(service, stream.getInputStream(), url) : IOUtils.toString(stream.getInputStream());
        } else {
            // An empty status message from checkStatus falls back to the generic not-available
            // message with code 503.
            String[] st = checkStatus(service);
            String rt = isWsdl ? "W" : "S";
            return HandlerExceptionResolver.getInstance(rt)
                    .printStackTrace(false).resolveMessage("error", null, !UtilString.isEmpty(st[0]) ? st[0] : ("服务[" + service + "]不存在或不可用"), !UtilString.isEmpty(st[0]) ? st[1] : "503", new String[0]);
        }
    }

    /**
     * For status 400 and above, the error stream is preferred, with a fallback to the normal
     * stream and any IOException ignored, so the result can be null; below 400 the normal stream
     * is returned and its IOException propagates.
     */
    protected InputStream getInputStream(HttpURLConnection c)
            throws IOException {
        InputStream in = null;
        int respCode = c.getResponseCode();
        if (respCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            in = c.getErrorStream();
            if (in == null) {
                try {
                    in = c.getInputStream();
                } catch (IOException ex) {
                    // ignore
                }
            }
        } else {
            in = c.getInputStream();
        }

        return in;
    }

    /**
     * True whenever the address prefix property was present at class load.
     */
    public static boolean oldMode() {
        return ASSIGN_ADDRESS != null;
    }

    /**
     * Has an empty body, so running the class does nothing beyond loading it, which still runs the
     * static block.
     */
    public static void main(String[] args) {
    }
}
