/*
 * Builds the console pages and handles the save and test actions for a web-service connector
 * model. Each entry point loads the connector's CCModel from CCCache, parses its properties JSON
 * and, where needed, the WSDL Definition through WsdlUtils. It then fills template macros for
 * HtmlPageTemplate.merge, including select lists of services, SOAP ports and binding operations.
 * The save methods merge submitted values into that JSON and store the model through CCDaoFactory.
 * Test calls go through Adapter.WS.binding(id), which builds or sends the SOAP message for the
 * configured service, port and operation.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.dao.CCDaoFactory;
import com.evvalio.bpms.cc.extend.ExtUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.at.web.FormulaUtil;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

public class WSProfile  extends CCPropertiesWeb {
	
	/**
	 * The PROFILE_* constants and KEY_POLICY are keys in the model's properties JSON, and several
	 * of them double as macro names in the rendered templates, so renaming one changes both the
	 * stored data and the page.
	 */
	public static final String SV_WSDL = "wsdl";
	public static final String PROFILE_SVTYPE = "svType";
	public static final String PROFILE_WSDLURL = "wsdlUrl";
	public static final String PROFILE_IDCHECK = "idcheck";
	public static final String PROFILE_SERVICENAME = "serviceName";
	public static final String PROFILE_PORTNAME = "portName";
	public static final String PROFILE_OPERATE = "operate";
	public static final String PROFILE_INPUT = "input";
	public static final String PROFILE_ADDRESS = "address";
	public static final String PROFILE_SOAPACTION_URI = "soapActionURI";
	public static final String PROFILE_SEC = "sec";
	public static final String PROFILE_SEI = "SEI";
	public static final String PROFILE_MTOM = "isMtom";
	public static final String KEY_POLICY = "policy";
	
	/**
	 * Checks only that the WSDL can be parsed: any failure propagates as an exception, and on
	 * success an OK response is returned with no data.
	 */
	public String checkWsdl(String wsdl) throws Exception{
		// A value containing "@" is treated as an at-script and evaluated first, so the WSDL
		// location may be a formula rather than a literal.
		if (wsdl.indexOf("@") != -1){
			wsdl = SDK.getRuleAPI().executeAtScript(wsdl);
		}
		Definition definition = WsdlUtils.getDefinition(wsdl);
		return ResponseObject.newOkResponse().toString();
	}
	
	/**
	 * Returns a sample request message built by the adapter from the configured operation's input,
	 * for the user to edit before invoking.
	 */
	public String getInvokeMsg(String id) throws Exception{
		ResponseObject r = ResponseObject.newOkResponse();
		r.setData(Adapter.WS.binding(id).buildStringMessageFromInput(true));
		r.msg("生成完毕");
		return r.toString();
	}
	
	/**
	 * Called with the values from the simulate form, which are expected as a JSON object of
	 * parameter key to value.
	 */
	public String showSimulate(String id,String input){
		return invoke(id,input);
	}
	
	/**
	 * If the binding declares dynamic parameters, renders a form listing them sorted by name, each
	 * with an empty value, and the user then submits through the two-argument overload. Otherwise
	 * it invokes the service at once with no parameters. Errors come back as a stack-trace string,
	 * not an exception.
	 */
	public String showSimulate(String id){
		CCModel model =  CCCache.getInstance().getModel(id);
		Adapter.WS ws = null;
		try {
			ws = Adapter.WS.binding(id);
			Set params = ws.getDynamicParameters();
			if (params.size() > 0){
				Map<String,Object> macroLibraries = new HashMap<>();
				List<Map<String, Object>> list = new ArrayList<>();
				List<String> tp = new ArrayList<>(params); 
				Collections.sort(tp);
				for (String t: tp){
					HashMap<String, Object> json = new HashMap<>();
					json.put("key", t);
					json.put("value", "");
					list.add(json);
				}
				macroLibraries.put("PARAMs", JSON.toJSON(list).toString());
				macroLibraries.put("id", id);
				return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.webservice.simulate.htm",
						macroLibraries);
			}
			return invoke(id,null);
		} catch (Exception e) {
			return CCUtil.getStackTraceAsString(e);
		} 
	}
	
	/**
	 * Input that does not look like JSON leaves the parameter map null, so the call runs without
	 * parameter values. The response XML is made readable in HTML: each "<" becomes "&lt;" and
	 * each ">" becomes "&gt;<br>", so "<a>x</a>" becomes "&lt;a&gt;<br>x&lt;/a&gt;<br>" and every
	 * tag ends a line.
	 */
	private String invoke(String id, String input){
		Map h = null;
		if (UtilJson.mayBeJSON(input)){
			h = JSONObject.parseObject(input, HashMap.class);
		}
		CCModel model = CCCache.getInstance().getModel(id);
		Adapter.WS ws = null;
		try {
			ws = Adapter.WS.binding(id);
			SOAPMessage o = ws.invoke(h,false);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();  
			o.writeTo(bos);
			String xmlString = "<?xml version=\"1.0\"?>" +  bos.toString("UTF-8");
			return xmlString.replaceAll("<", "&lt;").replaceAll(">", "&gt;<br>");
		} catch (Exception e) {
			return CCUtil.getStackTraceAsString(e);
		}
	}
	
	/**
	 * Stores the invoke-page settings and then re-renders that page. The edits are made on a fresh
	 * CCModel filled from the cached one, not on the cached instance itself.
	 */
	public String getWSInvokeSaveWeb(String id, String forceMtom,String actionURI,String input,String address){
		CCModel cached =  CCCache.getInstance().getModel(id);
		CCModel model = new CCModel();
		model.setModel(cached);
		JSONObject jo = JSONObject.parseObject(model.getProperties());
		// Boolean.valueOf is true only for "true" in any case; null or any other text stores
		// false.
		jo.put(PROFILE_MTOM, Boolean.valueOf(forceMtom));
		jo.put(PROFILE_INPUT, input);
		jo.put(PROFILE_ADDRESS, address);
		model.setProperties(jo.toString());
		try {
			CCDaoFactory.createCC().store(model);
		} catch (Exception e) {
			e.printStackTrace();
			return CCUtil.getStackTraceAsString(e);
		}
		return getWSInvokeWeb(id);
	}
	
	/**
	 * Renders the invoke page. The operation JSON defaults to "{}", so with no saved operation
	 * opName is null and the port and binding operation lookups are skipped. That leaves the
	 * operation type and SOAP action empty.
	 */
	public String getWSInvokeWeb(String id) {
		CCModel model =  CCCache.getInstance().getModel(id);
		JSONObject jo = JSONObject.parseObject(model.getProperties());
		Map<String,Object> macroLibraries = new HashMap<>();
		String sv = jo.containsKey(PROFILE_SERVICENAME) ? jo.getString(PROFILE_SERVICENAME):null;
		String pt = jo.containsKey(PROFILE_PORTNAME) ? jo.getString(PROFILE_PORTNAME):null;
		String op = jo.containsKey(PROFILE_OPERATE) ? jo.getString(PROFILE_OPERATE):"{}";
		Definition d = null;
		try {
			// A WSDL that cannot be loaded is only logged; the page still renders, without an
			// operation.
			d = WSProfile.getDefinition(model);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject opjo = new JSONObject();
		if (!UtilString.isEmpty(op) && UtilJson.mayBeJSON(op)){
			opjo = JSONObject.parseObject(op);
		}
		String opName = opjo.containsKey("opName") ? opjo.getString("opName"):null;
		String input = opjo.containsKey("input") ? opjo.getString("input"):null;
		String output = opjo.containsKey("output") ? opjo.getString("output"):null;
		Port p = null;
		BindingOperation bp = null;
		if (d != null && opName != null){
			p = d.getService(QName.valueOf(sv)).getPort(QName.valueOf(pt).getLocalPart());
			bp = p.getBinding().getBindingOperation(opName, input, output);
		}
		String forceMtom = "<input type = 'checkbox' class='awsui-checkbox' value ='true' name = 'forceMtom' id = 'forceMtom' "+(jo.getBooleanValue(PROFILE_MTOM) ? "checked":"")+">";
		macroLibraries.put("forceMtom", forceMtom);
		macroLibraries.put("operationtype",bp == null ? "" : bp.getOperation().getStyle().toString());
		try {
			// A saved input always wins, even an empty one. A sample message is generated only
			// when no input key exists and the operation was resolved.
			if (!jo.containsKey(PROFILE_INPUT) && bp != null){
				String s = Adapter.WS.binding(id).buildStringMessageFromInput(true);
				macroLibraries.put(PROFILE_INPUT, s);
			}else{
				macroLibraries.put(PROFILE_INPUT, jo.getString(PROFILE_INPUT));
			}
		} catch (Exception e) {
			e.printStackTrace();
			macroLibraries.put(PROFILE_INPUT, "");
		}
		// A saved SOAP action URI takes precedence over the one declared on the binding operation.
		macroLibraries.put(PROFILE_SOAPACTION_URI, jo.containsKey(PROFILE_SOAPACTION_URI) ? jo.getString(PROFILE_SOAPACTION_URI):(bp == null ? "":WsdlUtils.getSoapAction(bp)));
		macroLibraries.put(PROFILE_ADDRESS,new WSConfUtil(model).getAddress());
		macroLibraries.put(PROFILE_IDCHECK, getRadioGroup(PROFILE_IDCHECK,yes(model.optString(PROFILE_IDCHECK))));
		macroLibraries.put("debug",getRadioGroup("debug",model.isLog()));
		macroLibraries.put("id", id);
		macroLibraries.put("appId", model.getAppId());
		String ccPage = "console.i.cc.webservice.invoke.info.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage,
				macroLibraries);
	}
	
	/**
	 * Builds the policy drop-down from cached "wspolicy" models whose serviceType is "call",
	 * marking the one whose id equals s as selected. The empty first option stands for no policy.
	 */
	private String getPolicy(String s){
		StringBuilder sb = new StringBuilder();
		sb.append("<select id='policy'  >");
		sb.append("<option value=\""+""+"\">请选择</option>");
		Map<Integer, CCModel> list = CCCache.getInstance().getListByType("wspolicy");
		if (list != null){
			for (CCModel policy: list.values()){
				String policyType = policy.optString("serviceType");
				if ("call".equals(policyType)){
					sb.append("<option value=\""+escapeHtml(policy.getId())+"\""+(policy.getId().equals(s) ? " selected":"")+">"+escapeHtml(policy.getName())+"</option>");
				}
			}
		}
		sb.append("</select>");
		return sb.toString();
	}
	
	/**
	 * Saves the basic settings. Submitted properties overwrite existing keys of the same name, and
	 * "isManaged" is removed first, so it is kept on the model rather than in the JSON.
	 */
	public String getWSBaseSaveWeb(String id,String debug,String name,String group,String properties) throws Exception{
		CCModel cached =  CCCache.getInstance().getModel(id);
		CCModel model = new CCModel();
		model.setModel(cached);
		model.setName(name);
		// equalsIgnoreCase is null-safe, so a missing debug flag turns logging off.
		model.setLog("true".equalsIgnoreCase(debug));
		JSONObject jo = JSONObject.parseObject(model.getProperties());
		jo.put("group", group);
		JSONObject submitted = JSONObject.parseObject(properties);
		model.setManaged(submitted.getBooleanValue("isManaged"));
		submitted.remove("isManaged");
		jo.putAll(submitted);
		// The merged JSON is set on the model before WSConfUtil is built from it, so the binding
		// id is derived from the newly submitted service, port and operation.
		model.setProperties(jo.toString());
		try{
			// If the binding id cannot be derived, jo is left unchanged and keeps any bindingId it
			// already held.
			String bid = new WSConfUtil(model).getBindingId(true);
			jo.remove("bindingId");
			jo.put("bindingId", bid);
		}catch (Exception e){
		}
		model.setProperties(jo.toString());
		CCDaoFactory.createCC().store(model);
		return ResponseObject.newOkResponse("保存成功").toString();
	}
	
	/**
	 * Renders the basic-settings page. If the WSDL fails to load, d stays null and each select
	 * shows only its saved value or the placeholder.
	 */
	public String getWSBaseWeb(String id){
		CCModel model =  CCCache.getInstance().getModel(id);
		JSONObject jo = JSONObject.parseObject(model.getProperties());
		Map<String,Object> macroLibraries = new HashMap<>();
		String url = model.optString(PROFILE_WSDLURL);
		macroLibraries.put("wsdlUrl", url);
		macroLibraries.put("name", model.getName());
		macroLibraries.put("user", model.optString("user"));
		macroLibraries.put("password", model.optString("password"));
		String sv = jo.containsKey(PROFILE_SERVICENAME) ? jo.getString(PROFILE_SERVICENAME):null;
		String pt = jo.containsKey(PROFILE_PORTNAME) ? jo.getString(PROFILE_PORTNAME):null;
		String op = jo.containsKey(PROFILE_OPERATE) ? jo.getString(PROFILE_OPERATE):null;
		Definition d = null;
		try {
			d = getDefinition(model);
		} catch (Exception e) {
		}
		macroLibraries.put(KEY_POLICY, getPolicy(jo.getString(KEY_POLICY)));
		macroLibraries.put("serviceName", getServiceSelect(d,sv));
		macroLibraries.put("portName", getPortSelect(d,sv,pt));
		macroLibraries.put("operate", getOperateSelect(d,sv,pt,op,false));
		macroLibraries.put("group", model.getGroup());
		macroLibraries.put(PROFILE_IDCHECK, getRadioGroup(PROFILE_IDCHECK,yes(model.optString(PROFILE_IDCHECK))));
		macroLibraries.put("debug",model.isLog());
		macroLibraries.put("icon", model.optString("icon"));
		macroLibraries.put("id", id);
		macroLibraries.put("desc", model.getDesc());
		macroLibraries.put(PROFILE_SEI, model.optString(PROFILE_SEI));
		macroLibraries.put("type", "ws");
		macroLibraries.put("appId", model.getAppId());
		ExtUtil.setExtendProperties(macroLibraries,model);
		setManagedInfo(model.getAppId(), model, macroLibraries);
		String ccPage = "console.i.cc.webservice.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage,
				macroLibraries);
	}
	
	/**
	 * Operation values are JSON strings holding opName plus the binding input and output names
	 * when those are named, because overloaded operations share a name and need all three to be
	 * told apart. The saved value def is the first option, and the list entry whose JSON text
	 * equals def exactly is skipped so it does not appear twice. Operations are sorted by name.
	 * With throwE set, a failure while listing is rethrown after logging instead of yielding a
	 * partial list.
	 */
	private String getOperateSelect(Definition d,String sv,String p,String def,boolean throwE){
		StringBuffer sb = new StringBuffer();
		sb.append("<select id = '"+PROFILE_OPERATE+"' name = '"+PROFILE_OPERATE+"'   value = '"+(def == null ? "":escapeHtml(def))+"'>");
		if (def == null || "".equals(def)){
			sb.append("<option value =''>请选择...</option>");
		}else{
			JSONObject jo = JSONObject.parseObject(def);
			if (jo.containsKey("opName")){
				sb.append("<option value ='"+escapeHtml(def)+"'>"+escapeHtml(jo.getString("opName"))+"</option>");
			}
		}
		
		if (d != null && sv != null && p != null){
			try {
				Iterator it = getBindingOperations(d, QName.valueOf(sv), QName.valueOf(p).getLocalPart());
				List<BindingOperation> list = Cache.iteratorToList(it);
				Collections.sort(list,new Comparator<BindingOperation>(){
					@Override
					public int compare(BindingOperation o1, BindingOperation o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
				for (BindingOperation bp:list){
					Map m = new Hashtable<>();
					m.put("opName", bp.getName());
					if (bp.getBindingInput() != null && bp.getBindingInput().getName() != null){
						m.put("input", bp.getBindingInput().getName());
					}
					if (bp.getBindingOutput() != null && bp.getBindingOutput().getName() != null){
						m.put("output", bp.getBindingOutput().getName());
					}
					//如果默认执行的方法，就不在列表中显示
					if (def != null && JSONObject.toJSON(m).toString().equals(def)){
						continue;
					}
					sb.append("<option value ='"+escapeHtml(JSONObject.toJSON(m).toString())+"'>"+escapeHtml(bp.getName())+"</option>");
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (throwE){
					throw e;
				}
			}
		}
		sb.append("</select>");
		return sb.toString();
	}
	
	/**
	 * Service values are QName strings in "{namespace}local" form and labels are the local part:
	 * "{urn:a}Calc" shows as "Calc". The saved service is placed first and skipped in the loop.
	 */
	private String getServiceSelect(Definition d,String def){
		StringBuffer sb = new StringBuffer();
		sb.append("<select id = '"+PROFILE_SERVICENAME+"' name = '"+PROFILE_SERVICENAME+"'  value = '"+(def == null ? "":escapeHtml(def))+"' onchange = 'serviceChange(this.value);'>");
		if (def == null){
			sb.append("<option value =''>请选择...</option>");
		}else{
			sb.append("<option value ='"+escapeHtml(def)+"'>"+escapeHtml(QName.valueOf(def).getLocalPart())+"</option>");
		}
		if (d != null){
			Iterator it = getAllServices(d);
			while (it.hasNext()){
				QName q = (QName)it.next();
				if (def != null && q.toString().equals(def)){
					continue;
				}
				sb.append("<option value ='"+escapeHtml(q.toString())+"'>"+escapeHtml(q.getLocalPart())+"</option>");
			}
		}
		sb.append("</select>");
		return sb.toString();
	}
	
	/**
	 * Lists only ports whose binding is SOAP 1.1 or SOAP 1.2. Values are plain port names,
	 * compared with def by name.
	 */
	private String getPortSelect(Definition d,String sv,String def){
		StringBuffer sb = new StringBuffer();
		sb.append("<select id = '"+PROFILE_PORTNAME+"' name = '"+PROFILE_PORTNAME+"'   value = '"+(def == null ? "":escapeHtml(def))+"' onchange = 'portChange(this.value);'>");
		if (def == null){
			sb.append("<option value =''>请选择...</option>");
		}else{
			sb.append("<option value ='"+escapeHtml(def)+"'>"+escapeHtml(QName.valueOf(def).getLocalPart())+"</option>");
		}
		if (d != null && sv != null){
			try {
				Iterator it = getPorts(d,QName.valueOf(sv));
				while (it.hasNext()){
					Port port = (Port)it.next();
					if (isSoapPort(port)){
						if (def != null && port.getName().equals(def)){
							continue;
						}
						sb.append("<option value ='"+escapeHtml(port.getName())+"'>"+escapeHtml(port.getName())+"</option>");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sb.append("</select>");
		return sb.toString();
	}
	
	/**
	 * Detected by a SOAPBinding or SOAP12Binding extensibility element on the port's binding.
	 */
	public boolean isSoapPort(Port p) {
		List list = p.getBinding().getExtensibilityElements();
		return WsdlUtils.getExtensiblityElement(list, SOAPBinding.class) != null || WsdlUtils.getExtensiblityElement(list, SOAP12Binding.class) != null;
	}

	/**
	 * Escapes the five characters that are special in HTML text and attribute values, and passes
	 * null through. For example, a<'b'> becomes a&lt;&#39;b&#39;&gt;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return s;
		}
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
	 * Parses the given WSDL directly instead of going through a stored model. getServices covers
	 * only services declared in this definition, not imported ones. A parse failure is logged and
	 * yields just the placeholder option.
	 */
	private String loadServiceInfo(String wsdl) {
		StringBuffer sb = new StringBuffer();
		sb.append("<select id = '"+PROFILE_SERVICENAME+"' name = '"+PROFILE_SERVICENAME+"'   value = ''>");
		sb.append("<option value =''>请选择...</option>");
		Definition d = null;
		try {
			d = WsdlUtils.getDefinition(wsdl);
			Iterator s = d.getServices().keySet().iterator();
			while (s.hasNext()) {
				QName q = (QName) s.next();
				sb.append("<option value ='"+escapeHtml(q.toString())+"'>"+escapeHtml(q.getLocalPart())+"</option>");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.append("</select>");
		return sb.toString();
	}
	


	/**
	 * Unlike the page renderers, this passes throwE as true and does not catch, so errors loading
	 * the definition or listing operations reach the caller.
	 */
	public String loadOperateInfo(String id,String s,String p) {
		CCModel model =  CCCache.getInstance().getModel(id);
		Definition d = WSProfile.getDefinition(model);
		return getOperateSelect(d,s,p,null,true);
	}

	/**
	 * A definition that fails to load leaves d null, so the returned select has only the
	 * placeholder.
	 */
	public String loadPortInfo(String id,String sv) {
		CCModel model =  CCCache.getInstance().getModel(id);
		Definition d = null;
		try {
			d = getDefinition(model);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getPortSelect(d,sv,null);
	}

	/**
	 * Renders a summary table for the configured service and port: the port type name, its
	 * operation names, the SOAP endpoint, a link that opens endpoint + "?wsdl" in a console tab,
	 * and the target namespace. Any failure puts the stack trace into the table instead.
	 */
	public String getDetailInfo(UserContext me,String id) {
		StringBuffer sb = new StringBuffer();
		sb.append("<table width = '100%' border=\"1\" cellspacing=\"0\" bordercolor=\"black\" style=\"border-collapse:collapse;border:1px solid black;\">");
		try {
			WSConfUtil cfg = new WSConfUtil(CCCache.getInstance().getModel(id));
			Service s = WSProfile.getDefinition(cfg.getCcModel()).getService(cfg.getServiceName());
			Port p = s.getPort(cfg.getPort().getLocalPart());
			PortType pt = p.getBinding().getPortType();
			if (pt != null) {
				sb.append("<tr><td valign ='top'>");
				sb.append("<span class=\"bold\">" + escapeHtml(pt.getQName().getLocalPart()) + "</span>");
				Iterator it = p.getBinding().getBindingOperations().iterator();
				while (it.hasNext()) {
					BindingOperation bi = (BindingOperation) it.next();
					sb.append("<li>" + escapeHtml(bi.getName()) + "</li>");
				}

				sb.append("</td><td valign = 'top'><br/>");
				String address = WsdlUtils.getSoapEndpoint(p);
				// Takes the text after "}" of the service QName, so "{urn:a}Calc" gives "Calc",
				// which is used as the tab id prefix.
				int index = s.getQName().toString().indexOf("}");
				String name = s.getQName().toString().substring(index + 1, s.getQName().toString().length());
				sb.append("<span class=\"bold\">Endpoint address:</span> <span class=\"value\">" + escapeHtml(address) + "</span>");
				// Values inside the onclick handler are encoded for JavaScript, while visible text
				// is HTML-escaped.
				sb.append("<br/><span class=\"bold\">Wsdl:</span> <a onclick = 'parent.parent.parent.openCCTab(\""
						+ Html.encodeForJavaScript(name) + "_ws\",\"" + Html.encodeForJavaScript(pt.getQName().getLocalPart()) + " WSDL\",\"" + Html.encodeForJavaScript(address)
						+ "?wsdl\");return false;' href=\"#\">" + escapeHtml(s.getQName().toString()) + "</a>");
				sb.append("<br/><span class=\"bold\">Target namespace:</span> <span class=\"value\">"
						+ escapeHtml(s.getQName().getNamespaceURI()) + "</span>");
				sb.append("</td></tr>");
			}
			sb.append("</table>");
			return sb.toString();
		} catch (Exception e) {
			sb.append("<tr><td>");
			sb.append(CCUtil.getStackTraceAsString(e));
			sb.append("</td><td>");
			sb.append("</table>");
			return sb.toString();
		}
	}
	
	public static Definition getDefinition(CCModel model){
		return WsdlUtils.getDefinition(model);
	}
	
	public static  Iterator getAllServices(Definition d){
		return d.getAllServices().keySet().iterator();
	}
	
	public static  Iterator getPorts(Definition d,QName service){
		return d.getService(service).getPorts().values().iterator();
	}
	
	
	/**
	 * Returns null, not an empty iterator, when the service, port or binding is missing or any
	 * lookup throws.
	 */
	public static  Iterator getBindingOperations(Definition d,QName service,String p){
		Iterator iter = null;
		try {
			javax.wsdl.Service s = d.getService(service);
			if (s != null){
				javax.wsdl.Port port = s.getPort(p);
				if (port != null){
					Binding b = port.getBinding();
					if (b != null){
						iter = b.getBindingOperations().iterator();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iter;
	}

	/**
	 * The formula data array is read by position: element 0 is the label map and element 1 the
	 * keyword list for the create page.
	 */
	public String getCreateWeb(String appId) {
		Map<String,Object> macroLibraries = new HashMap<>();
		macroLibraries.put("type", "ws");
		macroLibraries.put("group", "");
		macroLibraries.put("appId", appId);
		macroLibraries.put("id", "");
		macroLibraries.put("debug", true);
		JSONArray formula = FormulaUtil.getFormulaBODataJSON(appId,
				"", "true");
		macroLibraries.put("formulaLabelMap", formula.getJSONObject(0));
		macroLibraries.put("boExpressKeywords", formula.getJSONArray(1));
		return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.webservice.create.page.htm",
				macroLibraries);
	}

	/**
	 * Renders the outer editor page, passing only the connector id and app id to the template.
	 */
	public String getEditWeb(String id,String appId) {
		String ccPage = "console.i.cc.webservice.main.htm";
		Map<String,Object> macroLibraries = new HashMap<>();
		macroLibraries.put("appId", appId);
		macroLibraries.put("id", id);
		return HtmlPageTemplate.merge("_bpm.platform", ccPage,
				macroLibraries);
	}

}
