/*
 * Backs the console pages that edit a JMS connection model. Each public method fetches the model
 * from CCCache by id, reads or changes the JSON kept in its properties string, then either stores
 * it through CCDaoFactory or returns HTML or response text. saveSession writes the session
 * settings and returns the page built by getSessionWeb, which reads those same keys back.
 * Connection-factory classes are inspected by reflection to list their bean properties.
 */
package com.evvalio.bpms.cc.design;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.dao.CCDaoFactory;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.util.ClassUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.Html;
import com.alibaba.fastjson.JSONObject;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.ConnectionFactory;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;

public class JMSWeb extends ActionWeb {

	public JMSWeb(UserContext me) {
		super(me);
	}
	
	/**
	 * Both values are stored as the strings received, and getSessionWeb checks the box only for
	 * text that parses as true. A failed store is only printed, and the session form is still
	 * returned.
	 */
	public String saveSession(String id,String transacted, String acknowledgeMode) {
		CCModel model = CCCache.getInstance().getModel(id);
		JSONObject jsonObject = JSONObject.parseObject(model.getProperties());
		jsonObject.put("transacted", transacted);
		jsonObject.put("acknowledgeMode", acknowledgeMode);
		model.setProperties(jsonObject.toString());
		try {
			CCDaoFactory.createCC().store(model);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return getSessionWeb(id);
	}
	
	public String describe(String clazz,String appId) throws Exception {
		ResponseObject response = ResponseObject.newOkResponse();
		List<String> properties = JMSWeb.describe(ClassReflect.forName(clazz,appId));
		response.put("props", properties);
		return response.toString();
	}
	
	/**
	 * Keeps only properties that have a setter, so read-only ones drop out, and sorts the names.
	 * For example, a class with getHost/setHost and the inherited getClass yields [host].
	 */
	private static List<String> describe(Class<?> clazz) throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		List<String> description = new ArrayList<String>();

		final BeanUtilsBean utilsBean = BeanUtilsBean.getInstance();
		final PropertyUtilsBean util = utilsBean.getPropertyUtils();
		final PropertyDescriptor[] descriptors = util.getPropertyDescriptors(clazz);
		for (int i = 0; i < descriptors.length; i++) {
			String name = descriptors[i].getName();
			if (util.getWriteMethod(descriptors[i]) != null) {
				description.add(name);
			}
		}
		Collections.sort(description);
		return description;
	}
	
	/**
	 * Answers a JavaScript-style literal with unquoted keys and single-quoted values, not strict
	 * JSON, naming each readable property of the factory as both label and value. An empty class
	 * name, an unusable class or any Exception or Error gives {fields:[]}.
	 */
	public String getFactoryPropertiesJson(String id, String connFactory) {
		if (!"".equals(connFactory)) {
			CCModel model = CCCache.getInstance().getModel(id);
			JSONObject jsonObject = JSONObject.parseObject(model.getProperties());
			try {
				Object connFactoryBean = null;
				Class<?> factoryClass = ClassReflect.forName(connFactory, model.getAppId());
				// Classes that fail to load or do not implement ConnectionFactory are rejected
				// before any instance is created.
				if (factoryClass == null || !ConnectionFactory.class.isAssignableFrom(factoryClass)) {
					return "{fields:[]}";
				}
				connFactoryBean = ClassUtil.getInstance(connFactory,model.getAppId());
				Map properties = BeanUtils.describe(connFactoryBean);
				Iterator it = properties.keySet().iterator();
				StringBuffer sb = new StringBuffer();
				sb.append("{fields:[");
				while (it.hasNext()) {
					Object key = it.next();
					sb.append(new StringBuilder().append("{label:'").append(key).append("',value:'").append(key)
							.append("'},").toString());
				}
				// Removes the comma after the last entry, so {fields:[{label:'a',value:'a'},
				// becomes {fields:[{label:'a',value:'a'}. With no properties the last character is
				// '[', nothing is removed, and the result is {fields:[]}.
				if (sb.charAt(sb.length() - 1) == ',') {
					sb.deleteCharAt(sb.length() - 1);
				}
				sb.append("]}");
				return sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
				return "{fields:[]}";
			} catch (Error e) {
				e.printStackTrace();
				return "{fields:[]}";
			} 
		}
		return "{fields:[]}";
	}
	
	public String saveBase(String id,boolean debug, String group,String name) {
		ResponseObject response = ResponseObject.newOkResponse();
		CCModel model = CCCache.getInstance().getModel(id);
		// The properties are parsed and re-serialized with the same content before the model's
		// base fields are replaced and stored.
		JSONObject jsonObject = JSONObject.parseObject(model.getProperties());
		model.setProperties(jsonObject.toString());
		model.setLog(debug);
		model.setName(name);
		model.setGroup(group);
		try {
			CCDaoFactory.createCC().store(model);
			response.msg("保存成功");
		} catch (Exception e) {
			e.printStackTrace();
			response.err();
			response.msg("保存失败:"+e.getMessage());
			return response.toString();
		}
		return response.toString();
	}
	
	/**
	 * Appends an option tag for each ConnectionFactory bound directly in ctx, skipping the one
	 * named by a non-empty binding. Sub-contexts are not descended into, visited stops a context
	 * from being listed twice, and a failing lookup is printed without ending the loop.
	 */
	private void findFactory(String path, Context ctx, StringBuffer sb, Set visited,String binding) throws NamingException {
		if (visited.contains(ctx.getNameInNamespace()))
			return;
		visited.add(ctx.getNameInNamespace());
		NamingEnumeration iter = ctx.list("");
		while (iter.hasMore()) {
			NameClassPair entry = (NameClassPair) iter.next();
			try {
				Object object = ctx.lookup(entry.getName());
				if (object instanceof ConnectionFactory) {
					if(!"".equals(binding)){
						if(binding.equals(entry.getName())) continue;
					} 
					sb.append(new StringBuilder().append("<option value = '").append(entry.getName()).append("'>").append(entry.getName()).append("</option>").toString());
				}else {
					boolean isctx = object instanceof Context;
				}	
			} catch (Exception ex) {
				ex.printStackTrace();
			} 
		}
	}
	
	public String getSessionWeb(String id) {
		CCModel model = CCCache.getInstance().getModel(id);
		JSONObject jsonObject = JSONObject.parseObject(model.getProperties());
		Map macroLibraries = new HashMap();
		boolean transacted  = false;
		if(jsonObject.containsKey("transacted")){
			transacted = Boolean.parseBoolean(jsonObject.getString("transacted"));
		}
		macroLibraries.put("transacted",new StringBuilder().append("<input type = 'checkbox' name = 'transacted' id = 'transacted' ").append((transacted ? "checked" : "")).append(">").toString());
		// Insertion order fixes the options as AUTO, CLIENT, DUPS_OK. The keys are the text of the
		// Session constants, so they can be compared with the stored string.
		Map ack = new LinkedHashMap();
		ack.put(Integer.toString(Session.AUTO_ACKNOWLEDGE), "AUTO_ACKNOWLEDGE");
		ack.put(Integer.toString(Session.CLIENT_ACKNOWLEDGE), "CLIENT_ACKNOWLEDGE");
		ack.put(Integer.toString(Session.DUPS_OK_ACKNOWLEDGE), "DUPS_OK_ACKNOWLEDGE");
		StringBuffer sb = new StringBuffer();
			String acknowledgeMode ="";
			if(jsonObject.containsKey("acknowledgeMode")){
				acknowledgeMode = jsonObject.getString("acknowledgeMode");
			}
			// The stored mode comes from saved JSON, so it is HTML-attribute encoded before it
			// enters the markup.
			sb.append(new StringBuilder().append("<select class='awsui-select'  id = 'acknowledgeMode' name = 'acknowledgeMode' value = '").append(Html.encodeForHTMLAttribute(acknowledgeMode)).append("'>").toString());
			if (!"".equals(acknowledgeMode)) {
				// Putting the stored mode first makes the browser show it as selected, and the
				// loop then adds the remaining modes. For example, a stored 2 gives options 2, 1,
				// 3.
				sb.append(new StringBuilder().append("<option value = '").append(Html.encodeForHTMLAttribute(acknowledgeMode)).append("'>").append(ack.get(acknowledgeMode)).append("</option>").toString());
				Iterator it = ack.keySet().iterator();
				while (it.hasNext()) {
					String key = (String)it.next();
					if (!key.equals(acknowledgeMode))
						sb.append(new StringBuilder().append("<option value = '").append(key).append("'>").append(ack.get(key)).append("</option>")
								.toString());
				}
			}else{
				// Without a stored mode, an empty placeholder option comes first, then the three
				// modes in order.
				sb.append("<option value =''>请选择...</option>");
				sb.append("<option value = '1'>AUTO_ACKNOWLEDGE</option>");
				sb.append("<option value = '2'>CLIENT_ACKNOWLEDGE</option>");
				sb.append("<option value = '3'>DUPS_OK_ACKNOWLEDGE</option>");
			}
			sb.append("</select>");
			macroLibraries.put("acknowledgeMode", sb);
		macroLibraries.put("name", model.getName());
		macroLibraries.put("id", id);
		macroLibraries.put("sid", getContext().getSessionId());
		return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.jms.session.htm", macroLibraries);
	}
}
