/*
 * Renders the create and edit pages for a "servicetask" component. Both page methods fill a macro
 * map and add the managed-info block through the inherited setManagedInfo. They then merge the
 * same platform template. The create page uses blank defaults, and the edit page reads its values
 * from the model cached under the given id. Both pages include a drop-down of the registered
 * service types, built by diySVType.
 */
package com.evvalio.bpms.cc.component;

import com.evvalio.bpms.bpmn.modeler.designer.properties.service.ServiceRegister;
import com.evvalio.bpms.bpmn.modeler.designer.properties.service.ServiceTypeModel;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registered in CCPropertiesWeb under the type key "servicetask", so getWeb("servicetask") returns
 * an instance of this class.
 */
public class ProcessComponet extends CCPropertiesWeb{

	/**
	 * Used both as the model property that holds the chosen service type and as the macro key for
	 * the rendered select.
	 */
	public static final String PROFILE_SVTYPE = "svtype";
	public static final String PROFILE_CLASSNAME = "className";
	public static final String PROFILE_ICON = "icon";
	
	/**
	 * Builds the service-type select: a blank prompt option first, then one option per registered
	 * type. With a null model, no option is marked selected.
	 */
	private String diySVType(CCModel jo){
		StringBuffer sb = new StringBuffer();
		sb.append("<select id='svtype' name = 'svtype' >");
		sb.append("<option value = ''>请选择...</option>");
		Iterator<ServiceTypeModel> it = ServiceRegister.getList().values().iterator();
		while(it.hasNext()){
			ServiceTypeModel serviceModel = it.next();
			// Service types that are listed but not registered are left out, so they cannot be
			// chosen.
			if(!serviceModel.isRegist()){
				continue;
			}
			// Marks an option selected only when its id equals the model's stored svtype. For
			// example, a model with svtype "x" selects only the type whose id is "x".
			sb.append("<option value = '" + serviceModel.getId() + "' " + 
					(jo != null && jo.optString(PROFILE_SVTYPE).equals(serviceModel.getId()) ? "selected" : "") +
					">" + serviceModel.getDiscription() + "</option>");
		}
		sb.append("</select>");
		return sb.toString();
	}
	
	@Override
	public String getCreateWeb(String appId) {
		
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		
		macroLibraries.put(KEY_DIYDATA,"[]");
		macroLibraries.put(CCPropertiesWeb.KEY_NAME,"");
		macroLibraries.put(PROFILE_CLASSNAME, "");
		// Passing null renders the list with only the blank prompt effectively chosen.
		macroLibraries.put(PROFILE_SVTYPE,this.diySVType(null));
		// Left empty on both the create and the edit page.
		macroLibraries.put("svtypeVal", "");
		macroLibraries.put(PROFILE_ICON,"");
		macroLibraries.put(CCPropertiesWeb.KEY_GROUP,"");
		macroLibraries.put(CCPropertiesWeb.KEY_ID,"");
		macroLibraries.put(CCPropertiesWeb.KEY_DESC,"");
		macroLibraries.put(CCPropertiesWeb.KEY_APPID, appId);
		// New components start with debug logging switched on; the edit page takes this value from
		// the model instead.
		macroLibraries.put(CCPropertiesWeb.KEY_DEBUG, true);
		macroLibraries.put(CCPropertiesWeb.KEY_TYPE, "servicetask");
		// A null model makes setManagedInfo build a placeholder that carries only appId.
		setManagedInfo(appId, null, macroLibraries);
		
		String ccPage = "console.i.cc.component.info.page.htm";
				
		return HtmlPageTemplate.merge("_bpm.platform",ccPage, macroLibraries);	
	}

	@Override
	public String getEditWeb(String id, String appId) {
		Map<String,Object> macroLibraries = new HashMap<String,Object>();

		// The model is read from the shared cache by id, so the edit page shows the cached state.
		CCModel model=CCCache.getInstance().getModel(id);

		macroLibraries.put(CCPropertiesWeb.KEY_NAME,model.getName());
		macroLibraries.put(PROFILE_CLASSNAME, model.optString(PROFILE_CLASSNAME));
		macroLibraries.put(PROFILE_SVTYPE, this.diySVType(model));
		macroLibraries.put("svtypeVal", "");
		macroLibraries.put(PROFILE_ICON,model.optString(PROFILE_ICON));
		macroLibraries.put(CCPropertiesWeb.KEY_GROUP,model.getGroup());
		
		String dd = model.optString(CCPropertiesWeb.KEY_DIYDATA);
		
		// An empty diyData is replaced with "[]" so the template gets the same default as on the
		// create page.
		if(UtilString.isEmpty(dd)){
			dd = "[]";
		}
		
		macroLibraries.put(CCPropertiesWeb.KEY_DIYDATA, dd);
		macroLibraries.put(CCPropertiesWeb.KEY_DEBUG, model.isLog());
		macroLibraries.put(CCPropertiesWeb.KEY_ID, id);
		macroLibraries.put(CCPropertiesWeb.KEY_TYPE, "servicetask");
		macroLibraries.put(CCPropertiesWeb.KEY_DESC, model.getDesc());
		macroLibraries.put(CCPropertiesWeb.KEY_APPID, appId);
		setManagedInfo(appId, model, macroLibraries);
		
		String ccPage = "console.i.cc.component.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform",ccPage, macroLibraries);
	}

}
