/*
 * Holds one global data-window configuration model under a fixed key, built by reading a default
 * XML file and then a custom XML file that adds to or replaces its entries. load builds and stores
 * the model, and static accessors read or replace it through the cache registered with
 * CacheManager. saveConfig writes layouts, buttons and behaviors back to the default file and then
 * reloads. Chart defaults get their $[name] placeholders filled before they are parsed as JSON,
 * and templates are grouped by platform and type and sorted when read.
 */
package com.evvalio.bpms.dw.design.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.dw.design.model.DWConfigModel;
import com.evvalio.bpms.dw.exec.config.global.GlobalBehavior;
import com.evvalio.bpms.dw.exec.config.global.GlobalButton;
import com.evvalio.bpms.dw.exec.config.global.GlobalChartReport;
import com.evvalio.bpms.dw.exec.config.global.GlobalDataViewCategory;
import com.evvalio.bpms.dw.exec.config.global.GlobalLayout;
import com.evvalio.bpms.dw.exec.config.global.GlobalTemplate;
import com.evvalio.bpms.util.ConsolePrinter;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 用户数据窗口缓存
 */
public class DWGlobalConfigCache extends Cache<String,DWConfigModel> {
	/**
	 * Fixed key under which the single configuration model is stored and read.
	 */
	private static String uuid = "f6376968-2a07-4af3-9684-431f7d3b3b76";
	@Override
	protected void load() {
		String pmpt = "Cache加载用户数据窗口属性配置文件";
		DWConfigModel dcm = getInitGlobalConfig();
		getCache().put(uuid, dcm, false);
		pmpt = pmpt+" [1个][成功]";
		ConsolePrinter.info(pmpt);
	}

	public DWGlobalConfigCache(CachePluginProfile configuration) {
		super(configuration);
	}
	
	/**
	 * Replaces the stored model in the registered cache; updateModel does the same.
	 */
	public static void putModel(DWConfigModel model){
		getCache().put(uuid, model);
	}
	
	public static void updateModel(DWConfigModel model){
		putModel(model);
	}
	public static DWConfigModel getModel(){
		return getCache().get(uuid);
	}
	/**
	 * Resolved from CacheManager on each call rather than held in a field.
	 */
	public static DWGlobalConfigCache getCache(){
		return CacheManager.getCache(DWGlobalConfigCache.class);
	}
	
	
	private DWConfigModel getInitGlobalConfig(){
		return getInitGlobalConfig(null);
	}
	
	// 先读取默认配置文件，再用自定义配置文件覆盖/补充
	private DWConfigModel getInitGlobalConfig(DWConfigModel dcm) {
		boolean isCustom = true;
		String path = DWConfigModel.CUSTOM_XML_NAME;
		if(dcm == null){
			isCustom = false;
			dcm =  new DWConfigModel();
			path = DWConfigModel.XML_NAME;
		}
		
		HashMap layouts = isCustom?dcm.getLayouts():new HashMap();
		HashMap btns = isCustom?dcm.getButtons():new HashMap();
		HashMap behaviors = isCustom?dcm.getBehaviors():new HashMap();
		
		HashMap viewcategorys = isCustom?dcm.getViewcategory():new HashMap();
		HashMap chartReport = isCustom?dcm.getChartReport():new HashMap();
		
		HashMap<String, List<GlobalTemplate>> templates = isCustom?dcm.getTemplates():new HashMap<String, List<GlobalTemplate>>();
		
		SAXReader reader = new SAXReader();
		Document doc = DocumentFactory.getInstance().createDocument();
		try {
			File f = new File(path);
			// A missing file returns the model as it is; on the first pass this means the maps are
			// never attached and the custom file is not read.
			if (!f.exists()) {
				return dcm;
			}
			// 不解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = reader.read(path);
			// The XPath matches the config element at any depth, and the direct children of each
			// match are handled by element name; unknown names are ignored.
			List confRoot = doc.getRootElement().selectNodes("//aws-datawindow-config");
			for (Iterator it = confRoot.iterator(); it.hasNext();) {
				Element root = (Element) it.next();
				if ("aws-datawindow-config".equals(root.getName())) {
					Iterator sub = root.elementIterator();
					while (sub.hasNext()) {
						Element subConf = (Element) sub.next();
						if ("global-layout".equals(subConf.getName())) {
							GlobalLayout layout = new GlobalLayout();
							layout.setId(subConf.attributeValue("id"));
							layout.setLabel(subConf.attributeValue("label"));
							layout.setClassname(subConf.attributeValue("classname"));
							layouts.put(layout.getId(), layout);
						} else if ("global-button".equals(subConf.getName())) {
							GlobalButton b = new GlobalButton();
							b.setId(subConf.attributeValue("id"));
							b.setLabel(subConf.attributeValue("label"));
							b.setWidth(subConf.attributeValue("width"));
							b.setHeight(subConf.attributeValue("height"));
							b.setIcon(subConf.attributeValue("icon"));
							b.setTip(subConf.attributeValue("tip"));
							
							// Each recognized child sets one handler field; if a name repeats, the
							// last one wins.
							List elements = subConf.elements();
							for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
								Element elem = (Element) iterator.next();
								if(elem.getName().equals("beforeevent-call")){
									b.setBeforeeventCall(elem.getTextTrim());
								}
								if(elem.getName().equals("event-call")){
									b.setEventCall(elem.getTextTrim());
								}
								if(elem.getName().equals("afterevent-call")){
									b.setAftereventCall(elem.getTextTrim());
								}
								if(elem.getName().equals("beforeevent-script")){
									b.setBeforeeventScript(elem.getTextTrim());
								}
								if(elem.getName().equals("event-script")){
									b.setEventScript(elem.getTextTrim());
								}
								if(elem.getName().equals("afterevent-script")){
									b.setAftereventScript(elem.getTextTrim());
								}
							}
							// A missing attribute parses to false.
							b.setIsseparator(Boolean.parseBoolean(subConf.attributeValue("isseparator")));							

							btns.put(b.getId(), b);
						} else if ("global-behavior".equals(subConf.getName())) {
							GlobalBehavior be = new GlobalBehavior();
							be.setId(subConf.attributeValue("id"));
							be.setName(subConf.attributeValue("name"));
							
							List elements = subConf.elements();
							for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
								Element elem = (Element) iterator.next();
								if(elem.getName().equals("template-call")){
									be.setTemplateCall(elem.getTextTrim());
								}
								if(elem.getName().equals("template-script")){
									be.setTemplateScript(elem.getTextTrim());
								}
							}
							
							behaviors.put(be.getId(), be);
						} else if("global-view-category".equals(subConf.getName())){
							GlobalDataViewCategory gvc = new GlobalDataViewCategory();
							gvc.setId(subConf.attributeValue("id"));
							gvc.setCategory(subConf.attributeValue("category"));
							gvc.setImplclassname(subConf.attributeValue("implclassname"));
							
							// Categories are keyed by the current map size, giving 0, 1, 2 in file
							// order; with two default categories, a custom one gets key 2, so the
							// custom pass appends rather than replaces.
							viewcategorys.put(viewcategorys.size(), gvc);
						}else if("global-showTab".equals(subConf.getName())){
							String val = subConf.attributeValue("value");
							// A missing or non-integer value only prints a notice and leaves the
							// earlier setting.
							try{
								dcm.setShowTap(Integer.parseInt(val));
							}catch(Exception e){
								System.out.println("aws-dw配置出错，showTab值不为整数（-1：自动，0：始终隐藏，1：始终显示）");
							}
						} else if("global-chart".equals(subConf.getName())){
							GlobalChartReport be = new GlobalChartReport();
							be.setType(subConf.attributeValue("type"));
							be.setName(subConf.attributeValue("name"));
							// The option attribute is the fallback config; a template-option child
							// read below overwrites it.
							be.setDefalutConfig(subConf.attributeValue("option"));
							// A missing or non-numeric index throws out to the outer catch, which
							// stops reading the rest of this file.
							be.setIndex(Integer.parseInt(subConf.attributeValue("index")));
							
							List elements = subConf.elements();
							for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
								Element elem = (Element) iterator.next();
								if(elem.getName().equals("template-option")){
									be.setDefalutConfig(elem.getTextTrim());
								}
								if(elem.getName().equals("template-extend")){
									be.setExtend(elem.getTextTrim());
								}
								if(elem.getName().equals("template-class")){
									be.setClassName(elem.getTextTrim());
								}
							}
							
							// Charts are keyed by type, so a custom entry of the same type
							// replaces the default one.
							chartReport.put(subConf.attributeValue("type"), be);
						}else if("global-template".equals(subConf.getName())){
							GlobalTemplate be = new GlobalTemplate();
							be.setType(subConf.attributeValue("type"));
							String d = subConf.attributeValue("default");
							if("true".equals(d)){
								be.setDefalut(true);
							}
							be.setPlatform(subConf.attributeValue("platform"));
							be.setName(subConf.attributeValue("name"));
							be.setIndex(Integer.parseInt(subConf.attributeValue("index")));
							
							List elements = subConf.elements();
							for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
								Element elem = (Element) iterator.next();
								if(elem.getName().equals("template")){
									// getStringValue includes the text of nested elements, unlike
									// the getTextTrim used elsewhere, and the result is then
									// trimmed.
									be.setTemplate(elem.getStringValue().trim());
								}
								if(elem.getName().equals("extend")){
									be.setExtend(elem.getTextTrim());
								}
							}
							
							// Templates are grouped under platform + "_" + type, so platform pc
							// and type grid give key pc_grid, and a null platform gives null_grid.
							// Custom entries are appended to the list rather than substituted.
							String key = be.getPlatform()+"_"+be.getType();
							if(templates.get(key) == null){
								List<GlobalTemplate> lg = new ArrayList<GlobalTemplate>();
								lg.add(be);
								templates.put(key, lg);
							}else{
								templates.get(key).add(be);
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			// Errors are only printed; whatever was parsed before the failure stays in the maps.
			e.printStackTrace(System.err);
		}
		// The maps are attached after the default file is read, even when parsing stopped early;
		// on the custom pass they already belong to the model and were changed in place.
		if(!isCustom){
			dcm.setLayouts(layouts);			
			dcm.setButtons(btns);
			dcm.setBehaviors(behaviors);
			dcm.setViewcategory(viewcategorys);	//视图分类
			dcm.setChartReport(chartReport);
			dcm.setTemplates(templates);       //默认模板配置。（视图默认模板配置）
			// The non-null argument makes the recursive call read the custom file and return, so
			// there is exactly one extra level.
			return getInitGlobalConfig(dcm);
		}
		return dcm;
	}

	/**
	 * Writes only layouts, buttons and behaviors from the stored model into the default file,
	 * overwriting it, then calls load so the cache is rebuilt from both files. Being synchronized
	 * keeps two saves on this instance from running at once. It returns an empty string in every
	 * case.
	 */
	public synchronized String saveConfig() {
		DWConfigModel gc = getModel();
		Document doc = DocumentHelper.createDocument();
		XMLWriter writer=null;
		
		Element root = doc.addElement("aws-datawindow-config");
		
		HashMap views = gc.getLayouts();
		HashMap buttons = gc.getButtons();
		HashMap behaviors = gc.getBehaviors();
		
		if(views!=null&&views.size()>0){
			// Element order follows HashMap iteration, not the order of the original file.
			for(Iterator keys = views.keySet().iterator();keys.hasNext();){
				String key = (String)keys.next();
				GlobalLayout layout = (GlobalLayout)views.get(key);
				
				Element l = root.addElement("global-layout");
				l.addAttribute("id", layout.getId());
				l.addAttribute("label", layout.getLabel());
				l.addAttribute("classname", layout.getClassname());
			}
		}
		if(buttons!=null&&buttons.size()>0){
			for(Iterator keys = buttons.keySet().iterator();keys.hasNext();){
				String key = (String)keys.next();
				GlobalButton button = (GlobalButton)buttons.get(key);
				
				
				Element v = root.addElement("global-button");
				v.addAttribute("id", button.getId());
				v.addAttribute("label", button.getLabel());
				v.addAttribute("width", button.getWidth());
				v.addAttribute("height", button.getHeight());
				v.addAttribute("icon", button.getIcon());
				v.addAttribute("tip", button.getTip());
				// isseparator is written only when true; when the file is read again, its absence
				// parses to false.
				if(button.getIsseparator()){
					v.addAttribute("isseparator", "true");
				}
				addChildText(v, "beforeevent-call", button.getBeforeeventCall());
				addChildText(v, "event-call", button.getEventCall());
				addChildText(v, "afterevent-call", button.getAftereventCall());
				addChildText(v, "beforeevent-script", button.getBeforeeventScript());
				addChildText(v, "event-script", button.getEventScript());
				addChildText(v, "afterevent-script", button.getAftereventScript());
			}
		}
		if(behaviors!=null&&behaviors.size()>0){
			for(Iterator keys = behaviors.keySet().iterator();keys.hasNext();){
				String key = (String)keys.next();
				GlobalBehavior behavior = (GlobalBehavior)behaviors.get(key);
				
				Element v = root.addElement("global-behavior");
				v.addAttribute("id", behavior.getId());
				v.addAttribute("name", behavior.getName());
				addChildText(v, "template-call", behavior.getTemplateCall());
				addChildText(v, "template-script", behavior.getTemplateScript());
			}
		}
		try {
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("utf-8");
			writer = new XMLWriter(new FileOutputStream(new File(DWConfigModel.XML_NAME)), format);
			writer.write(doc);
			writer.close();
			// load runs only after the write completes without an exception.
			this.load();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return "";
	}
	
	/**
	 * A null text adds no child element, so reading the file again leaves that field unset.
	 */
	private static void addChildText(Element parent, String name, String text){
		if(text != null){
			parent.addElement(name).setText(text);
		}
	}
	
	/**
	 * Looks up the chart entry by type, fills the $[name] placeholders in its default config from
	 * mergeMap, and parses the result as a fastjson JSONObject. The type must be present in the
	 * chart map.
	 */
	public static JSONObject getDefaultReportConfig(String type, HashMap<String,String> mergeMap){
		getCache();
		HashMap<String, GlobalChartReport> chartReport = getModel().getChartReport();
		GlobalChartReport gc = chartReport.get(type);
		return JSONObject.parseObject(replaceCustom(gc.getDefalutConfig(), mergeMap));
	} 
	
	/**
	 * Sorts each template list in place inside the stored model, so callers see and share the
	 * sorted lists.
	 */
	public static HashMap getTemplate(){
		getCache();
		HashMap<String, List<GlobalTemplate>> templates = getModel().getTemplates();
		
		if(templates != null){
			for(String key:templates.keySet()){
				List<GlobalTemplate> lg  = templates.get(key);
				Collections.sort(lg, new Comparator<GlobalTemplate>(){
					@Override
					public int compare(GlobalTemplate o1, GlobalTemplate o2) {
						if(o1.isDefalut() && !o2.isDefalut()){
							return -1;
						}
						if(o2.isDefalut() && !o1.isDefalut()){
							return 1;
						}
						return o1.getIndex()-o2.getIndex();
					}
				});
			}
		}
		
		return templates;
	} 
	
	
	// 将 $[字段名] 替换为 map 中对应的值，没有值时替换为空串
	public static String replaceCustom(String baseStr, HashMap<String,String> map){
		// The non-greedy match ends at the first ']', so $[a]b] captures field a.
		String REGEX = "\\$\\[.+?\\]";
		Pattern p = Pattern.compile(REGEX);
		Matcher matcher = p.matcher(baseStr);
        // The matcher scans the original string, so values containing $[...] are not expanded
        // again, and replace substitutes every occurrence of a placeholder at once. For example,
        // x=$[a],y=$[b],z=$[a] with map {a=1} becomes x=1,y=,z=1.
        while(matcher.find()){
        	String $field = matcher.group();
        	String field = $field.replaceAll("^\\$\\[", "").replaceAll("\\]$", "");
        	String value = map.get(field);
        	if(value ==null){
        		baseStr = baseStr.replace($field, "");
        	}else{
        		baseStr = baseStr.replace($field, value);
        	}
        }
		return baseStr;
	}
}
