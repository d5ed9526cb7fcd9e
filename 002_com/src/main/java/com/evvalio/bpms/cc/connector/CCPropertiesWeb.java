/*
 * Serves as the base for the web pages that edit component properties. A static registry maps each
 * type string to a page class, and getWeb(type) creates a fresh instance of that class. The
 * instance method getWeb(id, appId, operate) then sends the request to the create page or the edit
 * page that each subclass supplies. Subclasses also use the protected helpers, which render
 * radios, switches, checkboxes and selects. exportModel writes a model out as an XML profile file.
 */
package com.evvalio.bpms.cc.connector;

import com.evvalio.bpms.cc.app.jde.JdeProfile;
import com.evvalio.bpms.cc.app.sap.SapProfile;
import com.evvalio.bpms.cc.component.ProcessComponet;
import com.evvalio.bpms.cc.connector.com.COMProfile;
import com.evvalio.bpms.cc.connector.db.DBProfile;
import com.evvalio.bpms.cc.connector.ftp.FTPProfile;
import com.evvalio.bpms.cc.connector.http.HTTPProfile;
import com.evvalio.bpms.cc.connector.jms.JMSProfile;
import com.evvalio.bpms.cc.connector.ldap.LDAPProfile;
import com.evvalio.bpms.cc.connector.nativecall.NativeCallProfile;
import com.evvalio.bpms.cc.connector.vfs.VFSProfile;
import com.evvalio.bpms.cc.connector.ws.WSProfile;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.polling.FilePollingProfile;
import com.evvalio.bpms.cc.web.HBaseWeb;
import com.evvalio.bpms.cc.web.KafkaWeb;
import com.evvalio.bpms.cc.web.MongoDBWeb;
import com.evvalio.bpms.cc.web.RedisWeb;
import com.evvalio.bpms.cc.web.SparkWeb;
import com.evvalio.bpms.cc.web.ZooKeeperWeb;
import com.evvalio.bpms.cc.wscenter.WsKeyStoreProfile;
import com.evvalio.bpms.cc.wscenter.WsSysIdentityProfile;
import com.evvalio.bpms.cc.wscenter.WspolicyProfile;
import com.evvalio.bpms.cc.wscenter.WsproviderProfile;
import com.evvalio.bpms.commons.managed.ManagedWeb;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public abstract class CCPropertiesWeb {
	
	/**
	 * A prefix string for Ajax replies that report success.
	 */
	public static final String CONST_AJAX_OK = "OK:";
	
	public static final String KEY_NAME = "name";
	
	public static final String KEY_IDCHECK = "idcheck";
	
	public static final String KEY_GROUP = "group";
	
	public static final String KEY_ID = "id";
	
	public static final String KEY_TYPE = "type";
	
	public static final String KEY_USER = "user";
	
	public static final String KEY_PASSWORD = "password";
	
	public static final String KEY_DIYDATA = "diyData";	//自定义表格
	
	public static final String KEY_DEBUG = "debug";
	
	/**
	 * The radio values "1" and "0" from getRadioGroup match CONST_TRUE and CONST_FALSE, which yes
	 * and no test against.
	 */
	public static final String CONST_TRUE = "1";
	
	public static final String CONST_FALSE = "0";
	
	public static final String KEY_APPID = "appId";
	
	public static final String KEY_DESC = "desc";
	
	public static final String KEY_PROPERTIES = "properties";
	
	public static final String PORT= "port";
	
	public static final String POOL_MAXTOTAL = "maxTotal";
	public static final String POOL_MAXIDLE = "maxIdle";
	public static final String POOL_MINIDLE = "minIdle";
	
	
	/**
	 * Filled only in the static initializer and never changed afterwards. Keys are case-sensitive,
	 * so "mongoDB" must be given with that exact casing.
	 */
	private static Map<String,Class<? extends CCPropertiesWeb>> propertiesMap;
	
	static{
		propertiesMap = new HashMap<String,Class<? extends CCPropertiesWeb>>();
		propertiesMap.put(
				"jdbc", 
				DBProfile.class);
		propertiesMap.put("ws", WSProfile.class);
		propertiesMap.put("ldap", LDAPProfile.class);
		propertiesMap.put("jms", JMSProfile.class);
		propertiesMap.put("ftp", FTPProfile.class);
		propertiesMap.put("vfs", VFSProfile.class);
		propertiesMap.put("nativecall", NativeCallProfile.class);
		propertiesMap.put("http", HTTPProfile.class);
		propertiesMap.put("com", COMProfile.class);
		propertiesMap.put("sap", SapProfile.class);
		propertiesMap.put("jde", JdeProfile.class);
		propertiesMap.put("filepoll", FilePollingProfile.class);
		propertiesMap.put("servicetask", ProcessComponet.class);
		propertiesMap.put("wsprovider", WsproviderProfile.class);
		propertiesMap.put("sysidentity", WsSysIdentityProfile.class);
		propertiesMap.put("keystore", WsKeyStoreProfile.class);
		propertiesMap.put("wspolicy", WspolicyProfile.class);
		propertiesMap.put("redis", RedisWeb.class);
		propertiesMap.put("mongoDB", MongoDBWeb.class);
		propertiesMap.put("hbase", HBaseWeb.class);
		propertiesMap.put("kafka", KafkaWeb.class);
		propertiesMap.put("zookeeper", ZooKeeperWeb.class);
		propertiesMap.put("spark", SparkWeb.class);
	}
	
	public static CCPropertiesWeb getWeb(String type){
		// For an unknown type, get returns null and newInstance throws NullPointerException. The
		// catch turns that into an AWSIllegalArgumentException, so getWeb("foo") reports the type
		// as unsupported.
		Class<? extends CCPropertiesWeb> cls = propertiesMap.get(type);
		try {
			// Each call builds a new page object, so the registered class needs an accessible
			// no-argument constructor.
			return cls.newInstance();
		} catch (Throwable e) {
			e.printStackTrace();
			throw new AWSIllegalArgumentException("类型[" + type + ']'+"不支持","FORMAT");
		}
	}
	
	/**
	 * With a null model, a new CCModel carrying only appId is used, so the create pages still get
	 * a managed-info block. The HTML goes under the macro key "managedInfo".
	 */
	protected void setManagedInfo(String appId, CCModel model, Map<String,Object> macroLibraries) {
		if (model == null) {
			model = new CCModel();
			model.setAppId(appId);
		}
		macroLibraries.put("managedInfo", new ManagedWeb(DispatcherRequest.getUserContext()).getManagedWebHtml(model));
	}
	
	public abstract String getCreateWeb(String appId);
	
	public abstract String getEditWeb(String id, String appId);
	
	public String getWeb(String id, String appId, String operate){
		// An empty id always leads to the create page. For example, ("", app, "edit") returns the
		// create page and not the edit page.
		if("create".equals(operate) || UtilString.isEmpty(id)){
			return this.getCreateWeb(appId);
		}else if("edit".equals(operate)){
			return this.getEditWeb(id, appId);
		}
		// Reached only when id is not empty and operate is neither "create" nor "edit".
		throw new AWSIllegalArgumentException("操作类型[" + operate + ']' + "不支持","FORMAT");
	}
	
	/**
	 * Written as the version attribute of the exported root element. Subclasses can override it.
	 */
	protected String getProfileVersion(){
		return "1.0";
	}
	
	/**
	 * Builds the XML profile: a root element with a version attribute, then type, name and debug
	 * elements, then one property element per key.
	 */
	public void exportModel(CCModel cp, File f) throws IOException{
		
		Document doc = DocumentHelper.createDocument();
		
		Element root = DocumentHelper.createElement("AWSCC.Profile");
		root.addAttribute("version", getProfileVersion());
		doc.add(root);
		
		Element id = DocumentHelper.createElement("uuid");
		root.add(id);
		
		Element type = DocumentHelper.createElement(CCPropertiesWeb.KEY_TYPE);
		type.setText(cp.getType());
		root.add(type);
		
		Element name = DocumentHelper.createElement(CCPropertiesWeb.KEY_NAME);
		name.setText(cp.getName());
		root.add(name);
		
		Element debug = DocumentHelper.createElement(CCPropertiesWeb.KEY_DEBUG);
		debug.setText(Boolean.toString(cp.isLog()));
		root.add(debug);
		
		Element properties = DocumentHelper.createElement(CCPropertiesWeb.KEY_PROPERTIES);
		root.add(properties);
		// Only the keys come from the parsed properties JSON. Each value is read again through
		// cp.optString(key).
		JSONObject jo = JSONObject.parseObject(cp.getProperties());
		Iterator<String> it = jo.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			Element property = DocumentHelper.createElement("property");
			property.addAttribute("name", key);
			String value = cp.optString(key);
			CDATA cdata = null;
			// A non-empty password is written as the Base64 of its UTF-8 bytes, with the encoded
			// bytes read as ISO-8859-1 text. An empty password is written as an empty CDATA.
			if(CCPropertiesWeb.KEY_PASSWORD.equals(key) && !"".equals(value)){
				cdata = DocumentHelper.createCDATA(new String(Base64.encode(value.getBytes("UTF-8")),"8859_1"));
			}else{
				cdata = DocumentHelper.createCDATA(value);
			}
			property.add(cdata);
			properties.add(property);
		}
		
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		format.setXHTML(true);
		format.setNewlines(true);
		format.setIndent(true);
		format.setIndentSize(4);
		// The file is written as pretty-printed UTF-8 with an indent of four spaces.
		XMLWriter writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(f),"UTF-8"), format);
		
		writer.write(doc);
		writer.close();
	}
	
	/**
	 * Returns "checked" only when s equals v; s must not be null.
	 */
	protected String getChecked(String s, String v){
		return s.equals(v) ? "checked" : "";
	}
	
	/**
	 * For the id "debug", a switch is rendered instead. For any other id, two radios named id are
	 * rendered, valued "1" and "0", and exactly one of them is checked.
	 */
	protected String getRadioGroup(String id, boolean checked){
		
		if(CCPropertiesWeb.KEY_DEBUG.equals(id)){
			return this.getSwitch(id, checked);
		}
		
		
		StringBuilder idcheck = new StringBuilder();
		// Each radio calls the page's DisplayName function with its value when it changes.
		idcheck.append(
				"<label>"
				+"<input class='awsui-radio' "
				+ " onchange='DisplayName(this.value);'"
				+ " type=\"radio\" name=\""+id
				+ "\" "
				+ " id = \"" + id + "_1\""
				+ " value=\"1\" "+ (checked ? "checked" : "")+"/>"
				+ "&nbsp;是</label>"
				+ "&nbsp;&nbsp;&nbsp;&nbsp;");
		
		idcheck.append("<label>"
				+ "<input class='awsui-radio'"
				+ " onchange='DisplayName(this.value);'"
				+ " type=\"radio\" name=\""+id
				+ "\" "
				+ " id = \"" + id + "_0\""
				+ " value=\"0\" "+ (checked ? "" : "checked")+"/>&nbsp;否</label>");
		
		return idcheck.toString();
	}
	
	protected String getSwitch(String id,boolean checked){
		StringBuilder sb = new StringBuilder();
		// Renders a checkbox styled by the js-switch-on class. Because it has no value attribute,
		// a browser submits it only when it is checked.
		sb.append("<input name=\"" + id + "\" id=\"" + id + "\""
				+ " type=\"checkbox\""
				+ (checked ? " checked" : "")
				+ " "
				+ " class='js-switch-on'/>");
		return sb.toString();
	}
	
	protected String getCheckbox(String id,String label,boolean checked){
		StringBuilder sb = new StringBuilder();
		sb.append("<label>"
				+ "<input class='awsui-checkbox' type=\"checkbox\" name=\""+id
				+ "\" id=\""+id + "\""
				+" " + (checked ? "checked" : "") +"/>"
				+ label+"</label>");
		return sb.toString();
	}
	
	/**
	 * attr is inserted into the select tag as it is. A null list yields an empty select, and
	 * allowBlank adds a "请选择" option first.
	 */
	protected String getSelect(Map list,String v,String attr,boolean allowBlank){
		StringBuilder sb = new StringBuilder();
		sb.append("<select class='awsui-select awsui-select-nofit' " + attr + ">");
		if(list != null){
			Iterator it = list.keySet().iterator();
			// An option can be marked selected only when v is not empty. Keys are compared with
			// equals, so a non-String key never matches v.
			if(v != null && !"".equals(v)){
				if(allowBlank){
					sb.append("<option value = ''>请选择</option>");
				}
				while(it.hasNext()){
					Object key = it.next();
					sb.append("<option value = '"+key+"'"+
							(key.equals(v) ? " selected":"")+">" + list.get(key) + "</option>");
				}
			}else{
				if(allowBlank){
					sb.append("<option value = ''>请选择</option>");
				}
				while(it.hasNext()){
					Object key = it.next();
					sb.append("<option value = '"+key+"'"+">" + list.get(key) + "</option>");
				}
			}
		}
		sb.append("</select>");
		return sb.toString();
	}
	
	/**
	 * Null and any value other than "1" return false. For example, yes("2") and no("2") are both
	 * false.
	 */
	protected boolean yes(String s){
		return CONST_TRUE.equals(s);
	}
	
	protected boolean no(String s){
		return CONST_FALSE.equals(s);
	}
}
