/*
 * Builds the HTML pages and fragments for setting up and trying out a SOAP web-service connector,
 * whose settings live as a JSON properties string on a CCModel held in CCCache. The model's WSDL
 * is parsed into a WSDL4J Definition through WsdlUtils. It then feeds cascading select lists for
 * service, port and operation. Each list shows the saved value first, then the other choices from
 * the WSDL. The save methods edit a new CCModel filled from the cached one, write it through
 * CCDaoFactory and return a response or re-rendered page. Test calls go through
 * Adapter.WS.binding(id), and the reply SOAPMessage is turned into escaped text for display.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.dao.CCDaoFactory;
import com.evvalio.bpms.cc.extend.ExtUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

/**
 * Overrides the create and edit pages of CCPropertiesWeb. getRadioGroup, yes and setManagedInfo
 * have no import or local declaration, so they come from that superclass chain.
 */
public class WSProfile extends CCPropertiesWeb {

	public static final String SV_WSDL = "wsdl";

	/**
	 * The PROFILE_ constants are keys in the model's properties JSON and names of page template
	 * variables.
	 */
	public static final String PROFILE_SVTYPE = "svType";
	public static final String PROFILE_WSDLURL = "wsdlUrl";
	public static final String PROFILE_IDCHECK = "idcheck";

	public static final String PROFILE_SERVICENAME = "serviceName";

	public static final String PROFILE_PORTNAME = "portName";

	/**
	 * The value stored under this key is itself JSON text with opName and optional input and
	 * output names, the same form getOperateSelect puts in its option values.
	 */
	public static final String PROFILE_OPERATE = "operate";

	public static final String PROFILE_INPUT = "input";

	public static final String PROFILE_ADDRESS = "address";

	public static final String PROFILE_SOAPACTION_URI = "soapActionURI";

	public static final String PROFILE_SEC = "sec";
	public static final String PROFILE_SEI = "SEI";

 
	/**
	 * Stored as a Boolean taken from the forceMtom checkbox on the invoke page.
	 */
	public static final String PROFILE_MTOM = "isMtom";
	public static final String KEY_POLICY = "policy";

	/**
	 * The WSDL location is resolved when it contains "@", then parsed. A resolution or parse
	 * failure propagates to the caller as an exception.
	 */
	public String checkWsdl(String wsdl) throws Exception {
		if (wsdl.indexOf("@") != -1) {
			wsdl = SDK.getRuleAPI().executeAtScript(wsdl);
		}
		// The returned Definition is discarded; the call serves only as a parse check, so reaching
		// the next line means the WSDL was readable.
		WsdlUtils.getDefinition(wsdl);
		return ResponseObject.newOkResponse().toString();
	}

	public String getInvokeMsg(String id) throws Exception {

		ResponseObject r = ResponseObject.newOkResponse();
		com.evvalio.bpms.cc.Adapter.WS ws = Adapter.WS.binding(id);
		// Returns the generated request message text as the response data.
		r.setData(ws.buildStringMessageFromInput(true));
		r.msg("生成完毕");

		return r.toString();
	}

	/**
	 * The input is expected to be a JSON object of parameter values; text that is not JSON-like
	 * makes invoke run with null parameters.
	 */
	public String showSimulate(String id, String input) {

		return invoke(id, input);

	}

	/**
	 * If the adapter reports dynamic parameters, the simulate form is returned so values can be
	 * filled in; with none, the service is invoked at once.
	 */
	public String showSimulate(String id) {

		CCModel model = CCCache.getInstance().getModel(id);
		com.evvalio.bpms.cc.Adapter.WS ws = null;
		try {
			ws = Adapter.WS.binding(id);
			Set<String> params = ws.getDynamicParameters();
			if (params.size() > 0) {

				Map<String, Object> macroLibraries = new HashMap<String, Object>();
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				List<String> tp = new ArrayList<String>(params);
				// Sorting fixes the row order on the form, e.g. parameters {b, a} are listed as a
				// then b.
				Collections.sort(tp);
				for (String t : tp) {
					HashMap<String, Object> json = new HashMap<String, Object>();
					json.put("key", t);
					json.put("value", "");
					list.add(json);
				}
				// PARAMs becomes JSON array text such as [{"key":"a","value":""}], with every
				// value empty.
				macroLibraries.put("PARAMs", JSON.toJSON(list).toString());
				macroLibraries.put("id", id);

				String ccPage = "console.i.cc.webservice.simulate.htm";
				return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
			}

			return invoke(id, null);
		} catch (Exception e) {
			// Failures come back as stack-trace text in place of a page.
			return CCUtil.getStackTraceAsString(e);
		}

	}

	private String invoke(String id, String input) {
		Map h = null;
		// Only JSON-like input is parsed into the parameter map; otherwise h stays null and is
		// passed to the adapter as is.
		if (UtilJson.mayBeJSON(input)) {
			h = JSONObject.parseObject(input, HashMap.class);
		}
		CCModel model = CCCache.getInstance().getModel(id);
		com.evvalio.bpms.cc.Adapter.WS ws = null;
		try {
			ws = Adapter.WS.binding(id);
			// The false flag is passed unchanged to the adapter. The result is cast to SOAPMessage
			// below; any other type raises a ClassCastException that is caught and returned as a
			// trace.
			Object o = ws.invoke(h, false);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			((SOAPMessage) o).writeTo(bos);
			// An XML declaration is prefixed and the serialized bytes are decoded as UTF-8.
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>");
			sb.append(bos.toString("UTF-8"));
			String xmlString = sb.toString();
			// This turns the XML into displayable markup. Each ">" also gets a "<br>", so every
			// tag ends a line, e.g. "<a><b/></a>" becomes
			// "&lt;a&gt;<br>&lt;b/&gt;<br>&lt;/a&gt;<br>".
			return xmlString.replaceAll("<", "&lt;").replaceAll(">", "&gt;<br>");
		} catch (Exception e) {
			return CCUtil.getStackTraceAsString(e);
		}
	}

	/**
	 * Stores the invoke-page fields into the model's properties and then redraws that page from
	 * the cache.
	 */
	public String getWSInvokeSaveWeb(String id, String forceMtom, String actionURI, String input, String address) {
 
		CCModel cached = CCCache.getInstance().getModel(id);
		CCModel model = new CCModel();
		model.setModel(cached);
		JSONObject jo = JSONObject.parseObject(model.getProperties());
 
		// Boolean.valueOf yields true only for "true" in any case, so a missing or null checkbox
		// value saves false.
		jo.put(PROFILE_MTOM, Boolean.valueOf(forceMtom));
		jo.put(PROFILE_INPUT, input);
		jo.put(PROFILE_ADDRESS, address);

		model.setProperties(jo.toString());
		try {
			CCDaoFactory.createCC().store(model);
		} catch (Exception e) {
			e.printStackTrace();
			// On a store failure the trace is returned and the page is not redrawn.
			return CCUtil.getStackTraceAsString(e);
		}
		return getWSInvokeWeb(id);
	}

	public String getWSInvokeWeb(String id) {
		CCModel model = CCCache.getInstance().getModel(id);
		JSONObject jo = JSONObject.parseObject(model.getProperties());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String sv = jo.containsKey(PROFILE_SERVICENAME) ? jo.getString(PROFILE_SERVICENAME) : null;
		String pt = jo.containsKey(PROFILE_PORTNAME) ? jo.getString(PROFILE_PORTNAME) : null;
		// Defaulting to "{}" makes opName null when nothing is saved, which skips the binding
		// lookup below.
		String op = jo.containsKey(PROFILE_OPERATE) ? jo.getString(PROFILE_OPERATE) : "{}";
		Definition d = null;
		try {
			// A WSDL failure only leaves d null; the page still renders, with empty
			// operation-dependent fields.
			d = getDefinition(model);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject opjo = new JSONObject();
		if (!UtilString.isEmpty(op) && UtilJson.mayBeJSON(op)) {
			opjo = JSONObject.parseObject(op);
		}
		String opName = opjo.containsKey("opName") ? opjo.getString("opName") : null;
		String input = opjo.containsKey("input") ? opjo.getString("input") : null;
		String output = opjo.containsKey("output") ? opjo.getString("output") : null;
		BindingOperation bp = null;
		Port p = null;
		if (d != null && opName != null) {
			// Service and port names are QName strings such as "{urn:x}Svc"; the port is looked up
			// by local part only.
			p = d.getService(QName.valueOf(sv)).getPort(QName.valueOf(pt).getLocalPart());
			// Input and output names are passed along to tell apart operations that share a name.
			bp = p.getBinding().getBindingOperation(opName, input, output);

		}
		StringBuilder sb = new StringBuilder("<input type = 'checkbox' class='awsui-checkbox' value ='true' name = 'forceMtom' id = 'forceMtom' ")
				.append(jo.getBooleanValue(PROFILE_MTOM) ? "checked" : "").append(">");
		String forceMtom = sb.toString();
		macroLibraries.put("forceMtom", forceMtom);
		macroLibraries.put("operationtype", bp == null ? "" : bp.getOperation().getStyle().toString());
	    try {
			// A saved input always wins. A sample message is generated only when none is saved and
			// an operation was resolved; otherwise the stored value is used, which is null when
			// the key is absent. A generation failure yields an empty input.
			if (!jo.containsKey(PROFILE_INPUT) && bp != null) {
				 String s = Adapter.WS.binding(id).buildStringMessageFromInput(true);
				 macroLibraries.put(PROFILE_INPUT, s);
			} else {
				macroLibraries.put(PROFILE_INPUT, jo.getString(PROFILE_INPUT));
			}
		} catch (Exception  e) {
			e.printStackTrace();
			macroLibraries.put(PROFILE_INPUT, "");
		}
		// A saved SOAP action takes priority over the one declared on the WSDL binding operation.
		macroLibraries.put(PROFILE_SOAPACTION_URI,
				jo.containsKey(PROFILE_SOAPACTION_URI) ? jo.getString(PROFILE_SOAPACTION_URI)
						: (bp == null ? "" : WsdlUtils.getSoapAction(bp)));
		macroLibraries.put(PROFILE_ADDRESS, new WSConfUtil(model).getAddress());

		macroLibraries.put(PROFILE_IDCHECK, getRadioGroup(PROFILE_IDCHECK, yes(model.optString(PROFILE_IDCHECK))));
	 
		macroLibraries.put("debug", getRadioGroup("debug", model.isLog()));

		macroLibraries.put("id", id);
		macroLibraries.put("appId", model.getAppId());
		String ccPage = "console.i.cc.webservice.invoke.info.htm";

		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

	/**
	 * Returns a select of wspolicy connector models whose serviceType is "call"; the one whose id
	 * equals s is marked selected. A null cache list leaves only the placeholder option.
	 */
	private String getPolicy(String s) {

		StringBuilder sb = new StringBuilder();
		sb.append("<select id='policy'  >");
		sb.append("<option value=\"\">请选择</option>");
		Map<Integer, CCModel> list = CCCache.getInstance().getListByType("wspolicy");
		if (list != null) {
			for (CCModel policy : list.values()) {
				String policyType = policy.optString("serviceType");
				if ("call".equals(policyType)) {
					sb.append("<option value=\"").append(escapeHtml(policy.getId())).append("\"")
							.append(policy.getId().equals(s) ? " selected" : "").append(">")
							.append(escapeHtml(policy.getName())).append("</option>");
				}
			}
		}
		sb.append("</select>");
		return sb.toString();
	}

	/**
	 * The properties argument is JSON text from the form. Its keys overwrite the existing
	 * properties, except isManaged, which goes to the model flag instead.
	 */
	public String getWSBaseSaveWeb(String id, String debug, String name, String group, String properties)
			throws Exception {

		CCModel cached = CCCache.getInstance().getModel(id);
		CCModel model = new CCModel();
		model.setModel(cached);
		model.setName(name);
		// Only "true" in any case turns logging on; null or any other text turns it off.
		model.setLog("true".equalsIgnoreCase(debug) ? true : false);
		JSONObject jo = JSONObject.parseObject(model.getProperties());
		jo.put("group", group);
		JSONObject submitted = JSONObject.parseObject(properties);
		model.setManaged(submitted.getBooleanValue("isManaged"));
		// Removed so the flag is kept on the model and not copied into the properties JSON.
		submitted.remove("isManaged");
		jo.putAll(submitted);
		// Set before building WSConfUtil so the binding id is derived from the newly submitted
		// values.
		model.setProperties(jo.toString());
		try {
			String bid = new WSConfUtil(model).getBindingId(true);
			jo.remove("bindingId");
			jo.put("bindingId", bid);

		} catch (Exception e) {

		}
		// Set again so the properties include the new bindingId. If deriving it failed, whatever
		// bindingId jo already held is kept.
		model.setProperties(jo.toString());

		// Store failures propagate to the caller, unlike in getWSInvokeSaveWeb.
		CCDaoFactory.createCC().store(model);
		return com.evvalio.bpms.commons.mvc.view.ResponseObject.newOkResponse("保存成功").toString();

	}

	public String getWSBaseWeb(String id) {
		CCModel model = CCCache.getInstance().getModel(id);
		JSONObject jo = JSONObject.parseObject(model.getProperties());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String url = model.optString(PROFILE_WSDLURL);
		macroLibraries.put(PROFILE_WSDLURL, url);
		macroLibraries.put("name", model.getName());
		macroLibraries.put("user", model.optString("user"));
		macroLibraries.put("password", model.optString("password"));
		String sv = jo.containsKey(PROFILE_SERVICENAME) ? jo.getString(PROFILE_SERVICENAME) : null;
		String pt = jo.containsKey(PROFILE_PORTNAME) ? jo.getString(PROFILE_PORTNAME) : null;
		String op = jo.containsKey(PROFILE_OPERATE) ? jo.getString(PROFILE_OPERATE) : null;
		// A WSDL failure is silently ignored; with d null each select below shows only its saved
		// value.
		Definition d = null;
		try {
			d = getDefinition(model);
		} catch (Exception e) {
		}

		macroLibraries.put(KEY_POLICY, getPolicy(jo.getString(KEY_POLICY)));

		// The three selects cascade: ports need the service, operations need both service and
		// port.
		macroLibraries.put(PROFILE_SERVICENAME, getServiceSelect(d, sv));
		macroLibraries.put(PROFILE_PORTNAME, getPortSelect(d, sv, pt));
		macroLibraries.put(PROFILE_OPERATE, getOperateSelect(d, sv, pt, op, false));

		macroLibraries.put("group", model.getGroup());

		macroLibraries.put(PROFILE_IDCHECK, getRadioGroup(PROFILE_IDCHECK, yes(model.optString(PROFILE_IDCHECK))));

	 
		macroLibraries.put("debug", model.isLog());
		macroLibraries.put("icon", model.optString("icon"));

		macroLibraries.put("id", id);
		macroLibraries.put("desc", model.getDesc());
		macroLibraries.put(PROFILE_SEI, model.optString(PROFILE_SEI));
		macroLibraries.put("type", "ws");
		macroLibraries.put("appId", model.getAppId());
		ExtUtil.setExtendProperties(macroLibraries, model);
		setManagedInfo(model.getAppId(), model, macroLibraries);
		String ccPage = "console.i.cc.webservice.info.page.htm";

		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

	/**
	 * def is the saved operate JSON text. When throwE is true, WSDL navigation errors are rethrown
	 * after printing; otherwise the select is returned with what was built so far.
	 */
	private String getOperateSelect(Definition d, String sv, String p, String def, boolean throwE) {
		StringBuffer sb = new StringBuffer();
		sb.append("<select id = 'operate' name = 'operate'   value = '").append(def == null ? "" : escapeHtml(def)).append("'>");
		// With no saved operation, a placeholder option comes first; otherwise the saved one is
		// shown first, labelled with its opName.
		if (def == null || "".equals(def)) {
			sb.append("<option value =''>请选择...</option>");
		} else {
			// A non-empty def must parse as a JSON object, or an exception leaves this method
			// whatever throwE is.
			JSONObject jo = JSONObject.parseObject(def);
			if (jo.containsKey("opName"))
				sb.append("<option value ='").append(escapeHtml(def)).append("'>")
						.append(escapeHtml(jo.getString("opName"))).append("</option>");
		}
		if (d != null && sv != null && p != null) {
			try {
				Iterator it = getBindingOperations(d, QName.valueOf(sv), QName.valueOf(p).getLocalPart());
				List<BindingOperation> list = Cache.iteratorToList(it);
				// Operations are listed in name order, e.g. "query" before "update".
				Collections.sort(list, new Comparator<BindingOperation>() {

					@Override
					public int compare(BindingOperation o1, BindingOperation o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
				for (BindingOperation bp : list) {
					Map m = new Hashtable();
					m.put("opName", bp.getName());
					if (bp.getBindingInput() != null && bp.getBindingInput().getName() != null) {
						m.put("input", bp.getBindingInput().getName());
					}
					if (bp.getBindingOutput() != null && bp.getBindingOutput().getName() != null) {
						m.put("output", bp.getBindingOutput().getName());
					}
					// The match is on serialized text, so only an option whose JSON string equals
					// def exactly is skipped as a duplicate of the first option.
					if (def != null && JSONObject.toJSON(m).toString().equals(def)) {
						continue;
					}
					sb.append("<option value ='").append(escapeHtml(JSONObject.toJSON(m).toString())).append("'>")
							.append(escapeHtml(bp.getName())).append("</option>");

				}
			} catch (Exception e) {
				e.printStackTrace();
				if (throwE)
					throw e;
			}
		}

		sb.append("</select>");
		return sb.toString();
	}

	/**
	 * Option values are full QName strings; labels show only the local part. The saved value is
	 * listed first and skipped when it comes round again from the WSDL.
	 */
	private String getServiceSelect(Definition d, String def) {
		StringBuffer sb = new StringBuffer();
		sb.append("<select id = 'serviceName' name = 'serviceName'  value = '").append(def == null ? "" : escapeHtml(def))
				.append("' onchange = 'serviceChange(this.value);'>");
		if (def == null) {
			sb.append("<option value =''>请选择...</option>");
		} else {
			sb.append("<option value ='").append(escapeHtml(def)).append("'>")
					.append(escapeHtml(QName.valueOf(def).getLocalPart())).append("</option>");
		}
		if (d != null) {
			Iterator it = getAllServices(d);
			while (it.hasNext()) {
				QName q = (QName) it.next();
				if (def != null && q.toString().equals(def))
					continue;
				sb.append("<option value ='").append(escapeHtml(q.toString())).append("'>")
						.append(escapeHtml(q.getLocalPart())).append("</option>");

			}
		}
		sb.append("</select>");
		return sb.toString();
	}

	/**
	 * Only SOAP 1.1 or 1.2 ports are offered, valued by plain port name. A saved plain name such
	 * as "P" shows as "P", since QName.valueOf keeps a string without braces as its local part.
	 */
	private String getPortSelect(Definition d, String sv, String def) {
		StringBuffer sb = new StringBuffer();
		sb.append("<select id = 'portName' name = 'portName'   value = '").append(def == null ? "" : escapeHtml(def))
				.append("' onchange = 'portChange(this.value);'>");
		if (def == null) {
			sb.append("<option value =''>请选择...</option>");
		} else {
			sb.append("<option value ='").append(escapeHtml(def)).append("'>")
					.append(escapeHtml(QName.valueOf(def).getLocalPart())).append("</option>");
		}
		if (d != null && sv != null) {
			Port port;
			try {
				Iterator it = getPorts(d, QName.valueOf(sv));
				while (it.hasNext()) {
					port = (Port) it.next();
					if (isSoapPort(port) && (def == null || !port.getName().equals(def))) {
						sb.append("<option value ='").append(escapeHtml(port.getName())).append("'>")
								.append(escapeHtml(port.getName())).append("</option>");
					}
				}
			} catch (Exception e) {
				// Errors, such as an unknown service name, leave the select with only its first
				// option.
				e.printStackTrace();
			}

		}
		sb.append("</select>");
		return sb.toString();
	}

	/**
	 * True when the port's binding carries a SOAP 1.1 or SOAP 1.2 binding element.
	 */
	public boolean isSoapPort(Port p) {
		List list = p.getBinding().getExtensibilityElements();
		if (WsdlUtils.getExtensiblityElement(list, SOAPBinding.class) != null
				|| WsdlUtils.getExtensiblityElement(list, SOAP12Binding.class) != null)
			return true;
		return false;
	}

	/**
	 * Works from a raw WSDL location, without the "@" resolution checkWsdl applies, and lists
	 * services via getServices rather than getAllServices. A parse failure returns the select with
	 * only the placeholder.
	 */
	public String loadServiceInfo(String wsdl) {

		StringBuffer sb = new StringBuffer();
		sb.append("<select id = 'serviceName' name = 'serviceName'   value = ''>");
		sb.append("<option value =''>请选择...</option>");
		Definition d = null;

		try {
			d = WsdlUtils.getDefinition(wsdl);
			Iterator s = d.getServices().keySet().iterator();
			while (s.hasNext()) {
				QName q = (QName) s.next();
				sb.append("<option value ='").append(escapeHtml(q.toString())).append("'>")
						.append(escapeHtml(q.getLocalPart())).append("</option>");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.append("</select>");
		return sb.toString();
	}

	public String loadOperateInfo(String id, String s, String p) {
		CCModel model = CCCache.getInstance().getModel(id);
		// Not wrapped, and called with throwE true, so WSDL errors reach the caller here.
		Definition d = getDefinition(model);
		return getOperateSelect(d, s, p, null, true);
	}

	public String loadPortInfo(String id, String sv) {
		CCModel model = CCCache.getInstance().getModel(id);
		Definition d = null;
		try {
			d = getDefinition(model);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getPortSelect(d, sv, null);
	}

	/**
	 * Renders one table row: the port type with its operation names on the left, and the endpoint,
	 * WSDL link and target namespace on the right.
	 */
	public String getDetailInfo(UserContext me, String id) {
		StringBuffer sb = new StringBuffer();

		sb.append(
				"<table width = '100%' border=\"1\" cellspacing=\"0\" bordercolor=\"black\" style=\"border-collapse:collapse;border:1px solid black;\">");

		try {
			WSConfUtil cfg = new WSConfUtil(CCCache.getInstance().getModel(id));
			Service s = getDefinition(cfg.getCcModel()).getService(cfg.getServiceName());
			Port p = s.getPort(cfg.getPort().getLocalPart());
			PortType pt = p.getBinding().getPortType();
			if (pt != null) {
				sb.append("<tr><td valign =").append("'top'>");

				sb.append("<span class=\"bold\">").append(escapeHtml(pt.getQName().getLocalPart())).append("</span>");
				Iterator it = p.getBinding().getBindingOperations().iterator();
				BindingOperation bi;
				while (it.hasNext()) {
					bi = (BindingOperation) it.next();
					sb.append("<li>").append(escapeHtml(bi.getName())).append("</li>");
				}
				sb.append("</td>");
				sb.append("<td valign = 'top'>");
				sb.append("<br/>");

				String address = WsdlUtils.getSoapEndpoint(p);

				int index = s.getQName().toString().indexOf("}");
				// Strips the "{namespace}" prefix, e.g. "{urn:x}Svc" gives "Svc"; with no brace,
				// indexOf returns -1 and the whole string is kept.
				String name = s.getQName().toString().substring(index + 1, s.getQName().toString().length());

				sb.append("<span class=\"bold\">Endpoint address:</span> <span class=\"value\">").append(escapeHtml(address))
						.append("</span>");
				// Each argument is JSON-encoded into a quoted string, then HTML-escaped so its
				// quotes survive inside the single-quoted onclick attribute.
				sb.append("<br/><span class=\"bold\">Wsdl:</span> <a onclick = ")
						.append("'parent.parent.parent.openCCTab(").append(escapeHtml(JSON.toJSONString(name + "_ws")))
						.append(",").append(escapeHtml(JSON.toJSONString(pt.getQName().getLocalPart() + " WSDL")))
						.append(",").append(escapeHtml(JSON.toJSONString(address + "?wsdl")))
						.append(");return false;' href=\"#\">").append(escapeHtml(s.getQName().toString())).append("</a>");
				sb.append("<br/><span class=\"bold\">Target namespace:</span> <span class=\"value\">")
						.append(escapeHtml(s.getQName().getNamespaceURI())).append("</span>");
				sb.append("</td>");
				sb.append("</tr>");
			}

			sb.append("</table>");

			return sb.toString();
		} catch (Exception e) {
			// On any error the stack trace fills a cell and the table is closed, so the caller
			// still gets markup.
			sb.append("<tr><td>");

			sb.append(CCUtil.getStackTraceAsString(e));
			sb.append("</td><td>");

			sb.append("</table>");

			return sb.toString();
		}

	}

	public static Definition getDefinition(CCModel model) {
		return 	WsdlUtils.getDefinition(model);
	}

	/**
	 * Null passes through unchanged. Both quote kinds are escaped so the result can sit in single-
	 * or double-quoted attributes, e.g. "a'b" becomes "a&#39;b".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		// The initial capacity matches the input length; the builder grows when entities make the
		// text longer.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	 
	/**
	 * WSDL4J's getAllServices also includes services from imported definitions, keyed by QName.
	 */
	public static Iterator getAllServices(Definition d) {
		return d.getAllServices().keySet().iterator();
	}

 
	 
	/**
	 * getService returns null for an unknown name, so this throws a NullPointerException that
	 * callers catch.
	 */
	public static Iterator getPorts(Definition d, QName service) { 
		return d.getService(service).getPorts().values().iterator();
	}
 
	public static Iterator getBindingOperations(Definition d, QName service, String p) {
		// The port is found by local name within the service, then its binding's operations are
		// iterated.
		return d.getService(service).getPort(p).getBinding().getBindingOperations().iterator();
	}

	@Override
	public String getCreateWeb(String appId) {
		// A new connector starts with an empty id and group and with debug logging on.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("type", "ws");
		macroLibraries.put("group", "");
		macroLibraries.put("appId", appId);
		macroLibraries.put("id", "");
		macroLibraries.put("debug", true);

		String ccPage = "console.i.cc.webservice.create.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

	@Override
	public String getEditWeb(String id, String appId) {
		// Only the app and connector ids are passed; the main page loads its own sections.
		String ccPage = "console.i.cc.webservice.main.htm";
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("appId", appId);
		macroLibraries.put("id", id);
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}
}
