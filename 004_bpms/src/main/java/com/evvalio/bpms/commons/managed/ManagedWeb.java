/*
 * Builds the HTML panel showing an app's managed state, creation and update details and recent
 * change history for a dictionary, a process definition or a BO/DW/form model. Each public
 * overload gathers times, user ids and devops HTML into a string map. It then passes that map to
 * getHtml with the managed flag, whether the app's managed state may be changed, the definition id
 * and a model type key. getHtml adds app details, turns user ids into names, renders at most three
 * history rows and merges it all into a platform page template.
 */
package com.evvalio.bpms.commons.managed;

import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.devops.DevOpsWeb;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelBean;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelHelper;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ManagedWeb extends ActionWeb {
	public ManagedWeb(UserContext userContext) {
		super(userContext);
	}
	
	/**
	 * For a dictionary, create and update time both come from the dictionary file's last-modified
	 * time, and both are "" when the file does not exist. The update user is reported as the
	 * create user.
	 */
	public String getManagedWebHtml(DictModel model,boolean isDic){
		String appId = model.getAppId();
		Map<String,String> data = new HashMap<String,String>();
		File file = new File(XmlUtil.getDictionaryFile(model.getAppId(), model.getFileName(), isDic));
		data.put("createTime", file.exists()?UtilDate.datetimeFormat(new Date(file.lastModified())):"");
		data.put("createUser", model.getCreateUser());
		data.put("updateTime", file.exists()?UtilDate.datetimeFormat(new Date(file.lastModified())):"");
		data.put("updateUser", model.getCreateUser());
		data.put("devOpsInfo", new DevOpsWeb(this.getContext()).getDevOpsWebHtml(model.getAppId()));
		
		return getHtml(appId, data, model.isManaged(), ManagedControl.getInstance().isManagedChange(appId),
				model.getId(), "dic");
	}
	
	public String getManagedWebHtml(ProcessDefinition model) {
		String appId = model.getAppId();
		Map<String,String> data = new HashMap<String,String>();
		data.put("createTime", UtilDate.datetimeFormat(model.getCreateTime()));
		data.put("createUser", model.getCreateUser());
		data.put("updateTime", UtilDate.datetimeFormat(model.getUpdateTime()));
		data.put("updateUser", model.getUpdateUser());
		data.put("devOpsInfo", new DevOpsWeb(this.getContext()).getDevOpsWebHtml(model.getAppId()));
		
		return getHtml(appId, data, model.isManaged(), ManagedControl.getInstance().isManagedChange(appId),
				model.getId(), "process");
	}
	
	public String getManagedWebHtml(PlatformXMetaModelBean model) {
		String appId = model.getAppId();
		// The model type key is chosen by simple class name; any class other than BOModel, DWModel
		// or FormModel leaves it as "", and that empty key is still passed to the history lookup.
		String modelName = model.getClass().getSimpleName();
		String modelType = "";
		
		if("BOModel".equals(modelName)){
			modelType = "bo";
		}else if("DWModel".equals(modelName)){
			modelType = "dw";
		}else if("FormModel".equals(modelName)){
			modelType = "form";
		}
		
		Map<String,String> data = new HashMap<String,String>();
		data.put("createTime", model.getCreateTime());
		
		// An empty create user falls back to the current session's UID, and an empty update user
		// falls back to that resolved create user, so both entries are filled.
		String createUser = UtilString.isEmpty(model.getCreateUser()) ? this.getContext().getUID() : model.getCreateUser();
		data.put("createUser", createUser);
		data.put("updateTime", model.getUpdateTime());
		data.put("updateUser", UtilString.isEmpty(model.getUpdateUser()) ? createUser : model.getUpdateUser());
		data.put("devOpsInfo", new DevOpsWeb(this.getContext()).getDevOpsWebHtml(model.getAppId()));
		
		return getHtml(appId, data, model.isManaged(), ManagedControl.getInstance().isManagedChange(appId),
				model.getId(), modelType);
	}
	
	/**
	 * data null hides the operator block through an inline style; each public overload in this
	 * class passes a non-null map, so the first branch is the one taken from here.
	 */
	private String getHtml(String appId,Map<String,String> data,boolean isManaged,boolean isChange,String defId,String modelType){
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		AppContext app = SDK.getAppAPI().getAppContext(appId);
		macroLibraries.put("appIcon", app.getIcon96Url(getContext()));
		macroLibraries.put("appName", I18nRes.findValue(appId, app.getName()));
		macroLibraries.put("appId", app.getId());
		// Version and build number are joined with a dot; for example, version "6.0" with build 12
		// gives "6.0.12".
		macroLibraries.put("appVer", app.getVersion()+"."+app.getBuildNo());
		macroLibraries.put("appPublishDate", UtilDate.dateFormat(app.getReleaseDate()));
		macroLibraries.put("appDeveloperName", I18nRes.findValue("_bpm.platform", app.getDeveloperName()));
		if(data != null){
			macroLibraries.put("createTime", data.get("createTime"));
			// When the ORG lookup returns an empty name, the raw id from the map is shown instead.
			String createUser = SDK.getORGAPI().getUserNames(data.get("createUser"));
			if(UtilString.isEmpty(createUser)){
				createUser = data.get("createUser");
			}
			String updateUser = SDK.getORGAPI().getUserNames(data.get("updateUser"));
			if(UtilString.isEmpty(updateUser)){
				updateUser = data.get("updateUser");
			}
			macroLibraries.put("createUser", createUser);
			macroLibraries.put("updateTime", data.get("updateTime"));
			macroLibraries.put("updateUser", updateUser);
			macroLibraries.put("operateInfoDisplay", "");
			macroLibraries.put("devOpsInfo",data.get("devOpsInfo"));
		}else{
			macroLibraries.put("operateInfoDisplay", "display:none;");
		}
		
		
		String datas = "";
		StringBuilder historyHtm = new StringBuilder();
		// The history comes back as a JSON array string. Only its first three entries become table
		// rows, while dataCount carries the full size; five entries give three rows and a
		// dataCount of 5.
		datas = PlatformXMetaModelHelper.getModelOpHistory(getContext(), app, defId, modelType);
		JSONArray arr = JSONArray.parseArray(datas);
		int len = arr.size();
		if(len > 3){
			len = 3; 
		}
		for (int i = 0; i < len; i++) {
			JSONObject obj = arr.getJSONObject(i);
			String updateTime = obj.getString("updateTime");
			String updateUser = obj.getString("updateUser");
			// An id found in the user cache is shown as the user's name; an id that is not found
			// is shown as is.
			UserModel model = UserCache.getModel(updateUser);
			if(model != null){
				updateUser = model.getUserName();
			}
			historyHtm.append("<tr><td>").append(updateUser).append("</td><td style='text-align: right;'>")
					.append(updateTime).append("</td></tr>");
		}
		macroLibraries.put("managedCheck", isManaged ? "checked='checked'" : "");
		// When the app's managed state cannot be changed, the checkbox is rendered disabled.
		macroLibraries.put("managedCheckEdit", isChange ? "" : "disabled='disabled'");
		macroLibraries.put("opHtml", historyHtm.toString());
		macroLibraries.put("modelType", modelType);
		macroLibraries.put("defId", defId);
		macroLibraries.put("tipDisplay", isManaged ? "block" : "none");
		macroLibraries.put("dataCount", arr.size());
		
		macroLibraries.put("iconFontCode", app.getIconFontCode());
		macroLibraries.put("iconFontColor", app.getIconFontColor());
		// The two flags are opposites: with no icon font code the image shows and the font is
		// hidden, and with a code the reverse holds.
		macroLibraries.put("isShowAppIconImg", UtilString.isEmpty(app.getIconFontCode())?"":"none");
		macroLibraries.put("isShowAppIconFont", UtilString.isEmpty(app.getIconFontCode())?"none":"");

		return HtmlPageTemplate.merge("_bpm.platform","console.m.common.managed.info.htm", macroLibraries);
	}
}
