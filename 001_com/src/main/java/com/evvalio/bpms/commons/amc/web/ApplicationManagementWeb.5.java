package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLPExecuter;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppCustomActionPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.CloudDCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.FormThemePluginProfile;
import com.evvalio.apps.resource.plugin.profile.FormUIPluginProfile;
import com.evvalio.apps.resource.plugin.profile.FullSearchPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.apps.resource.plugin.profile.HumanPerformerPluginProfile;
import com.evvalio.apps.resource.plugin.profile.PALExtendsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.PALMethodPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile;
import com.evvalio.apps.resource.plugin.profile.SkinsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.WechatPluginProfile;
import com.evvalio.bpms.commons.addons.AddOnsManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;

/**
 * Contributes the plugin tree for an application to the management page. Icon URLs are built from
 * the path and extension fields below.
 */
public class ApplicationManagementWeb extends AMCWeb {
	/**
	 * Icon URL parts. For example, "../commons/img/" + "db1_16" + ".png" gives
	 * "../commons/img/db1_16.png".
	 */
	String rootPath = "../apps/_bpm.platform/img/amc/";
	String twoLevelRootPath = "../commons/img/";
	String ext = ".png";

	/**
	 * Appends one collapsed group node, then one child per recognised profile to the flat tree
	 * array, linked by "pid". Profiles of any other type add nothing. An empty list still adds the
	 * group node. The group uid is new on every call, so node ids differ between requests.
	 */
	private void getDeyloy(AppContext app,String groupName, List<AWSPluginProfile> list, JSONArray tree){
		String asName = "";
		
		JSONObject root  = new JSONObject();

		asName = groupName;
		
		String uid = UUIDGener.getObjectId();
		StringBuilder pluginMetaListHtml = new StringBuilder();
		pluginMetaListHtml.append(new StringBuilder("<div id='group' onClick=\"$('#params_").append(uid).append("').toggle();\" style='font-size: 14px;cursor:pointer;' > + ").append(groupName).append("</div>").toString());
		pluginMetaListHtml.append(new StringBuilder("<div id='params_").append(uid).append("' style='display:none'>").toString());
		pluginMetaListHtml.append("<ul>");
		
		String levelOneIcon = new StringBuilder(rootPath).append("appplugin").append(ext).toString();;
		
		root.put("id", uid);
		root.put("name", asName);
		root.put("open", false);
		root.put("icon", levelOneIcon);

		// The root is added before its children, so it always comes first in the flat array.
		tree.add(root);
		
		// Only ASLP entries increment this counter. It numbers them 0, 1, 2… within this call, and
		// the number suffixes their hidden input ids and script variable names.
		int count = 0;
		for(AWSPluginProfile awsPluginProfile :list){
			
			JSONObject node = new JSONObject();
			
			String iconName = awsPluginProfile.getClass().getName();
			iconName = iconName.substring(iconName.lastIndexOf(".") + 1, iconName.length());
			
			if(awsPluginProfile instanceof AtFormulaPluginProfile ){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("variable_16").append(ext).toString();
				AtFormulaPluginProfile profile =(AtFormulaPluginProfile)awsPluginProfile;
				
				String id = profile.getId();
				String newId = profile.getId();
				if(id.indexOf(":")>-1){
					newId = id.replace(":", "");
				}
				if(id.indexOf(".")>-1){
					newId = id.replace(".", "_");
				}
			
				node.put("id", newId);
				// String.valueOf turns a null syntax into the text "null". The name reads "syntax
				// - title".
				node.put("name", new StringBuilder(String.valueOf(profile.getSyntax())).append(" - ").append(profile.getTitle()).toString());
				node.put("pid", uid);
				node.put("title", profile.getClazzName());
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof DCPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("db1_16").append(ext).toString();
				DCPluginProfile profile  = (DCPluginProfile)awsPluginProfile;
				
				node.put("id", UUIDGener.getObjectId());
				node.put("name", new StringBuilder(String.valueOf(profile.getRepositoryName())).append(" (").append(profile.getDesc()).append(")").toString());
				node.put("pid", uid);
				node.put("title", profile.getClazzName());
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof CloudDCPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("db1_16").append(ext).toString();
				CloudDCPluginProfile profile = (CloudDCPluginProfile)awsPluginProfile;
				
				node.put("id", UUIDGener.getObjectId());
				// An empty scope shows the all-scope label followed by "DC". Otherwise it shows
				// the app label, a colon and the scope.
				node.put("name", new StringBuilder(String.valueOf(profile.getName())).append("(").append(profile.getCloudId()).append("),")
						.append(I18nRes.findValue( "_bpm.platform","应用范围")).append(":").append( UtilString.isEmpty(profile.getScope())?(new StringBuilder(String.valueOf(I18nRes.findValue( "_bpm.platform","全部"))).append("DC").toString()):new StringBuilder(String.valueOf(I18nRes.findValue( "_bpm.platform","应用"))).append(":").append(profile.getScope()).toString()).toString());
				node.put("pid", uid);
				node.put("title", profile.getClazzName());
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof WechatPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("code_16").append(ext).toString();
				WechatPluginProfile profile = (WechatPluginProfile)awsPluginProfile;
				node.put("id", UUIDGener.getObjectId());
				node.put("name", profile.getClazzName());
				node.put("pid", uid);
				node.put("title", profile.getClazzName());
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof FormUIPluginProfile ){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("rename_16").append(ext).toString();
				
				FormUIPluginProfile profile = (FormUIPluginProfile)awsPluginProfile;
				
				String id = profile.getId();
				String newId = profile.getId();
				if(id.indexOf(":")>-1){
					newId = id.replace(":", "");
				}
				if(id.indexOf(".")>-1){
					newId = id.replace(".", "_");
				}
			
				node.put("id", newId);
				node.put("name", profile.getTitle());
				node.put("pid", uid);
				node.put("title", profile.getClazzName());
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if( awsPluginProfile instanceof SkinsPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("pc_16").append(ext).toString();
				SkinsPluginProfile profile = (SkinsPluginProfile)awsPluginProfile;
				
				// Skins nodes take their id and name from the application, not the profile.
				// Several skins profiles in one app therefore share one node id.
				String id = app.getId();
				
				if(id.indexOf(".")>-1){
					id = id.replace(".", "_");
				}
			
				node.put("id", id);
				node.put("name", app.getName());
				node.put("title", profile.getClazzName());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}else if(awsPluginProfile instanceof PALMethodPluginProfile ){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("labs_16").append(ext).toString();
				PALMethodPluginProfile profile = (PALMethodPluginProfile)awsPluginProfile;
				
				String id = profile.getMethodId();
				String newId = profile.getMethodId();
				if(id.indexOf(":")>-1){
					newId = id.replace(":", "");
				}
				if(id.indexOf(".")>-1){
					// The node id has dots turned into underscores, e.g. "a.b" becomes "a_b". Name
					// and title keep the raw method id.
					newId = id.replace(".", "_");
				}
				node.put("id", newId);
				node.put("name", id);
				node.put("title", id);
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}else if(awsPluginProfile instanceof PALExtendsPluginProfile ){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("labs_16").append(ext).toString();
				PALExtendsPluginProfile profile =	(PALExtendsPluginProfile)awsPluginProfile;
				
				String id = UUIDGener.getObjectId();
				// The label is the profile's fully qualified class name.
				String name = profile.getClass().getName();
				
				node.put("id", id);
				node.put("name", name);
				node.put("title", name);
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}else if(awsPluginProfile instanceof FullSearchPluginProfile ){
	
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("db1_16").append(ext).toString();
				FullSearchPluginProfile profile = (FullSearchPluginProfile)awsPluginProfile;
				
				String id = UUIDGener.getObjectId();
				node.put("id", id);
				node.put("name", profile.getRepositoryName());
				node.put("title", profile.getDesc());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}else if(awsPluginProfile instanceof ACPluginProfile ){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("security_user_16").append(ext).toString();
				
				ACPluginProfile profile = (ACPluginProfile)awsPluginProfile;
				
				String id = UUIDGener.getObjectId();
			
				node.put("id", id);
				node.put("name", profile.getResourceName());
				node.put("title", profile.getDesc());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof FormThemePluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("tv_16").append(ext).toString();
				FormThemePluginProfile profile = (FormThemePluginProfile)awsPluginProfile;
				
				String id = UUIDGener.getObjectId();
			
				node.put("id", id);
				node.put("name", profile.getName());
				node.put("title", profile.getClazzName());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof CachePluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("money_16").append(ext).toString();
				CachePluginProfile profile = (CachePluginProfile)awsPluginProfile;
				String id = UUIDGener.getObjectId();
			
				node.put("id", id);
				node.put("name", profile.getClazzName());
				node.put("title", profile.getName());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof ProcessPublicEventPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("recycling_16").append(ext).toString();
				ProcessPublicEventPluginProfile profile = (ProcessPublicEventPluginProfile)awsPluginProfile;
				String id = UUIDGener.getObjectId();
			
				node.put("id", id);
				node.put("name", profile.getClazzName());
				node.put("title", profile.getDesc());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof AppCustomActionPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("recycling_16").append(ext).toString();
				AppCustomActionPluginProfile profile = (AppCustomActionPluginProfile)awsPluginProfile;
				String id = UUIDGener.getObjectId();
			
				node.put("id", id);
				node.put("name", profile.getClazzName());
				node.put("title", profile.getDesc());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if( awsPluginProfile instanceof HumanPerformerPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("org1_16").append(ext).toString();
				HumanPerformerPluginProfile profile = (HumanPerformerPluginProfile)awsPluginProfile;
				
				String id = UUIDGener.getObjectId();
				
				node.put("id", id);
				// The group is dereferenced without a check, so a profile with no group throws
				// here. Label example: "(group)title".
				node.put("name", new StringBuilder("(").append(profile.getGroup().getName()).append(")").append(profile.getTitle()).toString());
				node.put("title", profile.getDesc());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}else if( awsPluginProfile instanceof AppExtensionProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("jar_16").append(ext).toString();
				AppExtensionProfile profile = (AppExtensionProfile)awsPluginProfile;
				
				String id = UUIDGener.getObjectId();
				
				node.put("id", id);
				node.put("name", profile.getName());
				node.put("title", profile.getAslp());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}else if( awsPluginProfile instanceof AddOnsPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("labs_16").append(ext).toString();
				
				AddOnsPluginProfile profile = (AddOnsPluginProfile)awsPluginProfile;
				// Replaces the listed profile with the one registered in AddOnsManager under the
				// same id. The node's name and description come from that registered profile's app
				// context.
				profile = AddOnsManager.getProfile(profile.getId());
				
				String id = UUIDGener.getObjectId();
				
				node.put("id", id);
				node.put("name", profile.getAppContext().getName());
				node.put("title", profile.getAppContext().getDescription());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}
			else if( awsPluginProfile instanceof ASLPPluginProfile){
				
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("near_16").append(ext).toString();
				
				ASLPPluginProfile profile = (ASLPPluginProfile)awsPluginProfile;
				// The app is attached before the HTTP service and the example code are read from
				// the profile.
				profile.setAppContext(app);
				
				String id = UUIDGener.getObjectId();
				
				node.put("id", id);
				
				HttpASLP httpAppService = profile.getHttpService();
				
				String supportHttp = "";
				
				StringBuilder toolbarTabSelect = new StringBuilder();
				StringBuilder callSelect = new StringBuilder();
				 
				JSONObject codes = new JSONObject();
				
				JSONArray metaInfoArray = new JSONArray();
				
				// warning icon when the key authentication variable is missing or incomplete
				String keyValid = "";
				// Key authentication is considered valid only when the named app property parses
				// as a JSON map with non-empty "key" and "ip" values. Each failing step sets its
				// own warning icon and tooltip.
				if(httpAppService!=null && httpAppService.getAuthenticationType().equals(HttpASLP.AUTH_KEY)){
					if(UtilString.isEmpty(httpAppService.getAuthenticationParam())){
						keyValid = new StringBuilder("<img src=../commons/img/performance_warn.gif title='").append(I18nRes.findValue( "_bpm.platform","注册时未指定变量")).append("'>").toString(); 
					}else{
						String sysConfig = SDK.getAppAPI().getProperty( app.getId(), httpAppService.getAuthenticationParam() );
						Map<String, Object> sysConfigSet = null;
						// A parse failure is swallowed and leaves the map null, so it shows the
						// same warning as a missing property.
						try{
							sysConfigSet = UtilJson.parseJSON2Map(sysConfig);
						}catch(Exception e){
						}
						if(sysConfigSet == null || sysConfigSet.isEmpty()){
							keyValid = new StringBuilder("<img src=../commons/img/performance_warn.gif title='").append(I18nRes.findValue( "_bpm.platform","该应用未创建或正确设置")).append("[").append(httpAppService.getAuthenticationParam()).append("]").append(I18nRes.findValue( "_bpm.platform","变量")).append("'>").toString();
						}else{
							// The "key" and "ip" values must be strings, because the casts here
							// are outside any try block.
							String localKeyValue = (String)sysConfigSet.get("key");
							if(UtilString.isEmpty(localKeyValue)){
								keyValid = new StringBuilder("<img src=../commons/img/performance_warn.gif title='").append(I18nRes.findValue( "_bpm.platform","该应用变量")).append("[").append(httpAppService.getAuthenticationParam())
										   						 .append("]").append(I18nRes.findValue( "_bpm.platform","值不是一个合法json串")).append("(").append(I18nRes.findValue( "_bpm.platform","格式"))
										   						 .append("： {\"key\":\"\",\"ip\":\"\"})").append(I18nRes.findValue( "_bpm.platform","或未指定key值"))
										   						 .append("'>").toString();
							}else{
								String localIpValue = (String)sysConfigSet.get("ip");
								if(UtilString.isEmpty(localIpValue)){
									keyValid = new StringBuilder("<img src=../commons/img/performance_warn.gif title='").append(I18nRes.findValue( "_bpm.platform","该应用变量")).append("[").append(httpAppService.getAuthenticationParam())
											   						 .append("]").append(I18nRes.findValue( "_bpm.platform","值不是一个合法json串")).append("(").append(I18nRes.findValue( "_bpm.platform","格式"))
											   						 .append("： {\"key\":\"\",\"ip\":\"\"})").append(I18nRes.findValue( "_bpm.platform","或未指定ip值"))
											   						 .append("'>").toString();
								}else{
									// Every check passed, so no warning icon is shown.
									keyValid = "";
								}
							}
						}
					}
				}
				
				// Whether the profile has no HTTP service is passed along with the entry's
				// counter.
				toolbarTabSelect.append(getHtml(count,httpAppService==null));
				
				if(httpAppService!=null){
					callSelect.append(new StringBuilder("<input id=\"httpcall_").append(count).append("\" value=\"").append(httpAppService.getAuthenticationType()).append("\" type=\"hidden\">").toString());
					supportHttp = new StringBuilder("&nbsp;<span style='background-color:green;font-size:8px;cursor:default;color:#ffffff'>&nbsp;<b>HTTP</b>&nbsp;</span>&nbsp;<span style='background-color:red;cursor:default;font-size:8px;color:#ffffff'>&nbsp;<b>").append(httpAppService.getAuthenticationType()).append("</b>&nbsp;</span>&nbsp;").append(keyValid).toString();
				}
				// If fetching or reading the parameter metas fails, the exception is printed and
				// the loop ends. Metas already read are kept, and the node is still added.
				try {
					List<Map<String, Object>> metas = ASLPExecuter.createService().getParameterMetas(profile.getAslp());
					if(!(metas == null || metas.isEmpty())){
						for(Map<String, Object> meta:metas){
							JSONObject metaJson = new JSONObject();
							metaJson.put("name", meta.get("name"));
							metaJson.put("required", meta.get("required"));
							
							String desc = (String)meta.get("desc");
							
							// These casts expect Boolean and Integer values. Any other type throws
							// into the catch below and drops the remaining metas.
							Boolean allowEmpty = (Boolean)meta.get("allowEmpty");
							Integer maxLen = (Integer)meta.get("maxLen");
							Integer minLen = (Integer)meta.get("minLen");
							
							if(desc==null){
								desc = "";
							}
							desc = desc.trim();
							
							if(allowEmpty!=null){
								// Hints are appended in a fixed order: not-empty, then minimum
								// length, then maximum length. Each starts with a full-width
								// comma. For example, desc "id" with allowEmpty=false and minLen=2
								// becomes "id，<not-empty text>，<min text>2<chars text>". An empty
								// desc with only minLen starts with the comma. allowEmpty=true
								// adds nothing.
								desc = new StringBuilder(desc).append(allowEmpty==false?(new StringBuilder("，").append(I18nRes.findValue( "_bpm.platform","不允许空值")).toString()):"").toString();
							}
							if(minLen!=null){
								desc = new StringBuilder(desc).append("，").append(I18nRes.findValue( "_bpm.platform","不允许少于个")).append(minLen).append(I18nRes.findValue( "_bpm.platform","字符")).toString();
							}
							if(maxLen!= null){
								desc = new StringBuilder(desc).append("，").append(I18nRes.findValue( "_bpm.platform","不允许超过个")).append(maxLen).append(I18nRes.findValue( "_bpm.platform","字符")).toString();
							}
							metaJson.put("desc",desc);
							metaInfoArray.add(metaJson);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The Java and mobile call options are written for every ASLP entry, whether or
				// not HTTP is supported.
				callSelect.append(new StringBuilder("<input id=\"java_call_").append(count).append("\" value=\"java_call\" type=\"hidden\">").toString());
				callSelect.append(new StringBuilder("<input id=\"java_asynCall_").append(count).append("\" value=\"java_asynCall\" type=\"hidden\">").toString());
				callSelect.append(new StringBuilder("<input id=\"ios_call_").append(count).append("\" value=\"ios_call\" type=\"hidden\">").toString());
				callSelect.append(new StringBuilder("<input id=\"android_call_").append(count).append("\" value=\"android_call\" type=\"hidden\">").toString());
				
				// Java sample code is always generated, with an empty auth type when there is no
				// HTTP service. The HTTP sample, stored under the auth type as its key, and the
				// iOS and Android samples exist only when an HTTP service is present.
				codes.put("java_call", getASLPExampleCode(app.getId(), "java_call",(httpAppService==null?"":httpAppService.getAuthenticationType()),profile,metaInfoArray));
				codes.put("java_asynCall", getASLPExampleCode(app.getId(), "java_asynCall",(httpAppService==null?"":httpAppService.getAuthenticationType()),profile,metaInfoArray));
				if(httpAppService!=null){
					codes.put(httpAppService.getAuthenticationType(), getASLPExampleCode(app.getId(), httpAppService.getAuthenticationType(),httpAppService.getAuthenticationType(),profile,metaInfoArray));
					codes.put("ios_call", getASLPExampleCode(app.getId(), "ios_call",httpAppService.getAuthenticationType(),profile,metaInfoArray));
					codes.put("android_call", getASLPExampleCode(app.getId(), "android_call",httpAppService.getAuthenticationType(),profile,metaInfoArray));
				}
				StringBuilder metaLable = new StringBuilder();

				// The serialised array is never empty text, since an empty array gives "[]". The
				// script and the Meta link are therefore emitted for every ASLP entry.
				if(metaInfoArray.toString().length()>0){
					// The variables are suffixed with the counter so that each entry's
					// openMetaDialog call reads its own toolbar, codes, options, metas, name and
					// description.
					metaLable.append(new StringBuilder("<script>var toolbarTabSelect_").append(count).append("='").append(toolbarTabSelect.toString()).append("'; var codes_").append(count).append("=").append(codes.toString()).append(";  var calloption_").append(count).append("='").append(callSelect).append("' ; var meta_").append(count).append("=").append(metaInfoArray.toString()).append("; var aslp_").append(count).append("='").append(profile.getAslp()).append("'; var aslpName_").append(count).append("='").append(profile.getDesc()).append("'; </script>").toString());
					metaLable.append(new StringBuilder("&nbsp;<a href='' onclick=\"openMetaDialog(toolbarTabSelect_").append(count).append(",").append(count).append(",meta_").append(count).append(",aslp_").append(count).append(",aslpName_").append(count).append(",calloption_").append(count).append(",codes_").append(count).append(");return false;\"><span style='background-color:blue;font-size:8px;color:#ffffff'>&nbsp;<b>Meta</b>&nbsp;</span></a>").toString());
				}
                // The counter is incremented after its last use, so the first ASLP entry uses 0
                // everywhere.
                count++;
				
				// The label is the ASLP name followed by the Meta link. When there is an HTTP
				// service, the HTTP and auth-type badges come next, plus any key warning.
				node.put("name", new StringBuilder(String.valueOf(profile.getAslp())).append(metaLable.toString()).append(supportHttp).toString() );
				node.put("title", profile.getDesc());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}
		}
	}
}
