package com.evvalio.bpms.commons.amc.web;
import com.evvalio.apps.resource.interop.aslp.ASLPExecuter;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the HTML and the sample calling code shown for an ASLP service on the application
 * management pages. All output is assembled as strings, so the markup and the generated code must
 * be kept balanced by hand.
 */
public class ApplicationManagementWeb extends AMCWeb {
    /**
     * 生成tab页
     * @param count 页签序号
     * @param isOnlyJava 为true时隐藏HTTP、iOS、Android页签
     * @return tab页HTML
     */
	private String getHtml(int count, boolean isOnlyJava) {
		// Every id below ends in "_"+count so several tab sets can coexist on one page. For
		// example, count 2 gives header "interfaceTab_2" and panel "interface_tab_2". Each li's
		// toolbarid must equal the id of its panel div.
		StringBuilder toolbarTabSelect = new StringBuilder();
		// Only the HTTP, iOS and Android tab headers get this style. Their panels are still
		// emitted, but they cannot be reached through a hidden header.
		String display = isOnlyJava ? "display:none;" : "";
		toolbarTabSelect.append("<div id=\"toolbar-tab2_"+count+"\" class=\"toolbar-tab-box\">");
		toolbarTabSelect.append("	<ul class=\"toolbar-tabs\">");
		toolbarTabSelect.append("		<li name=\"toolbartab\" style=\"width: 80px;\" toolbarid=\"interface_tab_"+count+"\" id=\"interfaceTab_"+count+"\" class=\"tab-normal\">");
		toolbarTabSelect.append("			<span>");
		toolbarTabSelect.append("				<img style=\"width: 16px;height: 16px;padding:2px 5px 8px 0px;\" src=\"../apps/_bpm.platform/img/amc/tags.png\"/>");
		toolbarTabSelect.append("			</span>");
		toolbarTabSelect.append("		"+I18nRes.findValue("_bpm.platform", "接口说明"));
		toolbarTabSelect.append("		</li>");
		
		toolbarTabSelect.append("		<li name=\"toolbartab\" style=\"width: 130px;\" toolbarid=\"synchronous_tab_"+count+"\" id=\"synchronousTab_"+count+"\" class=\"tab-normal\">");
		toolbarTabSelect.append("			<span>");
		toolbarTabSelect.append("				<img style=\"width: 16px;height: 16px;padding:2px 5px 8px 0px;\" src=\"../apps/_bpm.platform/img/amc/java1.png\"/>");
		toolbarTabSelect.append("			</span>");
		toolbarTabSelect.append("		"+I18nRes.findValue("_bpm.platform", "本地java同步调用"));
		toolbarTabSelect.append("		</li>");
		
		toolbarTabSelect.append("		<li name=\"toolbartab\" style=\"width: 130px;\" toolbarid=\"nonsynchronous_tab_"+count+"\" id=\"nonsynchronousTab_"+count+"\" class=\"tab-normal\">");
		toolbarTabSelect.append("			<span>");
		toolbarTabSelect.append("				<img style=\"width: 16px;height: 16px;padding:2px 5px 8px 0px;\" src=\"../apps/_bpm.platform/img/amc/java1.png\"/>");
		toolbarTabSelect.append("			</span>");
		toolbarTabSelect.append("		"+I18nRes.findValue("_bpm.platform", "本地java异步调用"));
		toolbarTabSelect.append("		</li>");
		
		toolbarTabSelect.append("		<li name=\"toolbartab\" style=\"width: 85px;" + display + "\" toolbarid=\"http_tab_"+count+"\" id=\"httpTab_"+count+"\" class=\"tab-normal\">");
		toolbarTabSelect.append("			<span>");
		toolbarTabSelect.append("				<img style=\"width: 16px;height: 16px;padding:2px 5px 8px 0px;\" src=\"../apps/_bpm.platform/img/amc/link.png\"/>");
		toolbarTabSelect.append("			</span>");
		toolbarTabSelect.append("		HTTP"+I18nRes.findValue("_bpm.platform", "调用"));
		toolbarTabSelect.append("		</li>");
		
		toolbarTabSelect.append("		<li name=\"toolbartab\" style=\"width: 75px;" + display + "\" toolbarid=\"iosapp_tab_"+count+"\" id=\"iosappTab_"+count+"\" class=\"tab-normal\">");
		toolbarTabSelect.append("			<span>");
		toolbarTabSelect.append("				<img style=\"width: 16px;height: 16px;padding:2px 5px 8px 0px;\" src=\"../commons/img/mobile-ios.png\"/>");
		toolbarTabSelect.append("			</span>");
		toolbarTabSelect.append("		iOS"+I18nRes.findValue("_bpm.platform", "调用"));
		toolbarTabSelect.append("		</li>");
		
		toolbarTabSelect.append("		<li name=\"toolbartab\" style=\"width: 105px;" + display + "\" toolbarid=\"androidapp_tab_"+count+"\" id=\"androidappTab_"+count+"\" class=\"tab-normal\">");
		toolbarTabSelect.append("			<span>");
		toolbarTabSelect.append("				<img style=\"width: 16px;height: 16px;padding:2px 5px 8px 0px;\" src=\"../commons/img/mobile-android.png\"/>");
		toolbarTabSelect.append("			</span>");
		toolbarTabSelect.append("		Android"+I18nRes.findValue("_bpm.platform", "调用"));
		toolbarTabSelect.append("		</li>");
		toolbarTabSelect.append("	</ul>");
		toolbarTabSelect.append("</div>");
		
		
		toolbarTabSelect.append("<div id=\"toolbar-area3_"+count+"\" style=\"float:left;background-color: rgb(255, 255, 255); overflow: auto; border-top: 1px solid rgb(195, 195, 195); height: 440px; background-position: initial initial; background-repeat: initial initial;\">");
		// This is the only panel rendered with display:block, so the interface tab is the one
		// visible on load. The other panels start hidden.
		toolbarTabSelect.append("		<div id=\"interface_tab_"+count+"\" class=\"toolbar-items-container\" style=\"overflow: auto; display: block;height: 100%;\">");
        // The table is left empty here, and its id is the hook for adding parameter rows.
        toolbarTabSelect.append(" 	      <table class=\"awsui-ux\" id=\"metaParams_"+count+"\" style=\"line-height: 30px;padding:0px 20px;\">");
		toolbarTabSelect.append("		  </table>");
		toolbarTabSelect.append("		</div>");
		toolbarTabSelect.append("		<div id=\"synchronous_tab_"+count+"\" class=\"toolbar-items-container\" style=\"display: none; overflow: hidden;height: 100%;\">");
		toolbarTabSelect.append(" 	      <table class=\"awsui-ux\" style=\"padding-top: 0px;\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		toolbarTabSelect.append("           <tr>");
		toolbarTabSelect.append("				<td id=\"aslpTypeTd_"+count+"\"></td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("			<tr>");
		toolbarTabSelect.append("				<td>");
		// All five textareas share the name "code" and differ only by id, so anything addressing a
		// single one must use the id.
		toolbarTabSelect.append("					<textarea id=\"code_"+count+"\" name=\"code\" style=\"height:20px;\"></textarea>");
		toolbarTabSelect.append("				 </td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("		  </table>");
		toolbarTabSelect.append("		</div>");
		toolbarTabSelect.append("		<div id=\"nonsynchronous_tab_"+count+"\" class=\"toolbar-items-container\" style=\"display: none; overflow: hidden;height: 100%;\">");
		toolbarTabSelect.append(" 	      <table class=\"awsui-ux\" style=\"padding-top: 0px;\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		toolbarTabSelect.append("           <tr>");
		toolbarTabSelect.append("				<td id=\"nonsynchronousaslpTypeTd_"+count+"\"></td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("			<tr>");
		toolbarTabSelect.append("				<td>");
		toolbarTabSelect.append("					<textarea id=\"nonsynchronouscode_"+count+"\" name=\"code\" style=\"height:20px;\"></textarea>");
		toolbarTabSelect.append("				 </td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("		  </table>");
		toolbarTabSelect.append("		</div>");
		
		toolbarTabSelect.append("		<div id=\"http_tab_"+count+"\" class=\"toolbar-items-container\" style=\"width: 99%; display: none; overflow: hidden;height: 100%;\">");
		toolbarTabSelect.append(" 	      <table class=\"awsui-ux\" style=\"padding-top: 0px;\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		toolbarTabSelect.append("           <tr>");
		toolbarTabSelect.append("				<td id=\"httpaslpTypeTd_"+count+"\"></td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("			<tr>");
		toolbarTabSelect.append("				<td>");
		toolbarTabSelect.append("					<textarea id=\"httpcode_"+count+"\" name=\"code\" style=\"height:20px;\"></textarea>");
		toolbarTabSelect.append("				 </td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("		  </table>");
		toolbarTabSelect.append("		</div>");
		
		toolbarTabSelect.append("		<div id=\"iosapp_tab_"+count+"\" class=\"toolbar-items-container\" style=\"display: none; overflow: hidden;height: 100%;\">");
		toolbarTabSelect.append(" 	      <table class=\"awsui-ux\" style=\"padding-top: 0px;\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		toolbarTabSelect.append("           <tr>");
		toolbarTabSelect.append("				<td id=\"iosaslpTypeTd_"+count+"\"></td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("			<tr>");
		toolbarTabSelect.append("				<td>");
		toolbarTabSelect.append("					<textarea id=\"ioscode_"+count+"\" name=\"code\" style=\"height:20px;\"></textarea>");
		toolbarTabSelect.append("				 </td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("		  </table>");
		toolbarTabSelect.append("		</div>");
		
		toolbarTabSelect.append("		<div id=\"androidapp_tab_"+count+"\" class=\"toolbar-items-container\" style=\"display: none; overflow: hidden;height: 100%;\">");
		toolbarTabSelect.append(" 	      <table class=\"awsui-ux\" style=\"padding-top: 0px;\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		toolbarTabSelect.append("           <tr>");
		toolbarTabSelect.append("				<td id=\"androidaslpTypeTd_"+count+"\"></td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("			<tr>");
		toolbarTabSelect.append("				<td>");
		toolbarTabSelect.append("					<textarea id=\"androidcode_"+count+"\" name=\"code\" style=\"height:20px;\"></textarea>");
		toolbarTabSelect.append("				 </td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("		  </table>");
		toolbarTabSelect.append("		</div>");
		toolbarTabSelect.append("</div>");
		
		return toolbarTabSelect.toString();
	}
	
	/**
	 * 获取ALSP参数(key作为请求参数名)
	 * @param alsp ALSP地址
	 * @return 参数JSON字符串
	 */
    private String getParams(String alsp){
        // Keys are the service's parameter names and every value is the placeholder 1; callers
        // only use the key set. Metas named "uid" and "title" yield {"uid":1,"title":1}.
        JSONObject params = new JSONObject();
        // Any failure while reading the metadata is printed and swallowed, which leaves "{}". The
        // sample is then produced without parameter lines instead of failing.
        try {
            List<Map<String,Object>> metas = ASLPExecuter.createService().getParameterMetas(alsp);
            if(metas!=null && !metas.isEmpty()){
                for(Map<String,Object> meta : metas){
                    params.put((String)meta.get("name"), 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params.toString();
    }
    
    /**
     * 获取alsp示例代码
     * @param appId  应用ID
     * @param alspType 类型(HTTP认证方式/java同步/java异步/ios/android)
     * @param auth 认证方式
     * @param aslp ALSP相关信息内容
     * @param metaInfoArray 参数说明
     * @return 示例代码
     */
    private String getASLPExampleCode(String appId,String alspType,String auth,ASLPPluginProfile aslp,JSONArray metaInfoArray){
    	StringBuilder aslpCode = new StringBuilder();
    	// The three HTTP authentication constants are checked first, and for them the type itself
    	// is passed on as the authentication value. A type that matches no branch gives an empty
    	// string, and a null type throws NullPointerException.
    	if(alspType.equals(HttpASLP.AUTH_AWS_SID)||alspType.equals(HttpASLP.AUTH_KEY)||alspType.equals(HttpASLP.AUTH_RSA)){
    		aslpCode.append(ASLPhttp(appId,alspType,aslp,metaInfoArray));
    	}else if(alspType.equals("java_call")){
    		aslpCode.append(ASLPJava(appId, aslp,metaInfoArray));
    	}else if(alspType.equals("java_asynCall")){
    		aslpCode.append(ASLPJavaAsyn(appId,aslp,metaInfoArray));
    	}else if(alspType.equals("ios_call")){
    		aslpCode.append(ASLPIOS(appId,auth,aslp,metaInfoArray));
    	}else if(alspType.equals("android_call")){
    		aslpCode.append(ASLPAndroid(appId,auth,aslp,metaInfoArray));
    	}
    	return aslpCode.toString();
    }
    /**
     * http调用alsp
     * @param appId 应用ID
     * @param alspType 认证方式
     * @param aslpProfile ALSP相关信息内容
     * @param metaInfoArray 参数说明
     * @return 示例代码
     */
    public String ASLPhttp(String appId,String alspType,ASLPPluginProfile aslpProfile,JSONArray  metaInfoArray){
    	String aslp = aslpProfile.getAslp();
        StringBuffer code = new StringBuffer();
        // The parameter JSON comes back as a string and is parsed again below only to walk its
        // keys.
        String params = getParams(aslp);
        code.append("public boolean execute(){\n");
        code.append("  String serverUrl = \"http://localhost:8088/portal\";\n");
        code.append("  String sourceAppId = \""+I18nRes.findValue("_bpm.platform", "调用方应用")+"ID\";\n");
        code.append("  String auth="+alspType+";\n");
        code.append("  JSONObject params = new JSONObject();\n");
        code.append("  try {\n");
        JSONObject json =  JSONObject.parseObject(params);
        // Each key emits a comment line with its description, then a put whose value is an
        // identifier with the same name as the key. The generated code therefore expects the
        // caller to declare those variables; key "uid" emits params.put("uid", uid);. Line order
        // follows the parsed object's key set, which need not match the metadata order.
        for(Iterator<String> keys = json.keySet().iterator();keys.hasNext();){
        	String key = keys.next();
        	String metaDesc = getParamDesc(metaInfoArray,key);
        	code.append("//"+metaDesc+" \n");
        	code.append("    params.put(\""+key+"\", "+key+");\n");
        }
        code.append("  } catch (JSONException e) {\n");
        code.append("    e.printStackTrace();\n");
        code.append("  }\n");
        // In the generated URL, the ASLP address is rebuilt from appId and the service name rather
        // than taken from getAslp().
        code.append("  String requestUrl = serverUrl+\"/r/jd?cmd=API_CALL_ASLP&sourceAppId=\"+sourceAppId+\"&aslp=aslp://"+appId+"/"+ aslpProfile.getServiceName() + "&params=\"+params.toString()+\"&authentication=\"+auth;"+"\n");
        code.append("  URL url = new URL(requestUrl);\n");
        code.append("}\n");
        return code.toString();
    }
    /**
     * Android调用alsp
     * @param appId 应用ID
     * @param auth 认证方式
     * @param aslpProfile ALSP相关信息内容
     * @param metaInfoArray 参数说明
     * @return 示例代码
     */
    public String ASLPAndroid(String appId,String auth,ASLPPluginProfile  aslpProfile,JSONArray  metaInfoArray){
    	String aslp = aslpProfile.getAslp();
    	// Parameters are handled the same way as in the HTTP sample: names only, placeholder
    	// values, and no lines if the metadata could not be read.
    	String params = getParams(aslp);
    	StringBuffer code = new StringBuffer();
    	 code.append("public boolean execute(){\n");
         // serverUrl is emitted empty for the caller to fill in.
         code.append("  String serverUrl = \"\"; \n");
         code.append("  String sourceAppId = context.getPackageName();\n");
         // Here the full address from getAslp() is embedded as a string literal, unlike the HTTP
         // sample, which rebuilds it.
         code.append("  String aslp =\""+aslp+"\";\n");
         code.append("  String auth = "+auth+";\n");
         code.append("  JSONObject params = new JSONObject();\n");
         code.append("  try {\n");
         JSONObject json =  JSONObject.parseObject(params);
         for(Iterator<String> keys = json.keySet().iterator();keys.hasNext();){
         	String key = keys.next();
         	String metaDesc = getParamDesc(metaInfoArray,key);
         	code.append("//"+metaDesc+" \n");
         	code.append("    params.put(\""+key+"\", "+key+");\n");
         }
         code.append("  } catch (JSONException e) {\n");
         code.append("    e.printStackTrace();\n");
         code.append("  }\n");
         code.append("  AslpUtil.requestAslp(serverUrl,sourceAppId, aslp,params.toString(), auth,new AslpCallBack() {\n");
         code.append("@Override\n");
         code.append(" public void onSuccess(String arg0) {\n");
         code.append("  //"+I18nRes.findValue("_bpm.platform", "请求成功")+"\n");
         code.append(" }\n");
         code.append("  @Override\n");
         code.append("  public void onStart() {\n");
         code.append("     //"+I18nRes.findValue("_bpm.platform", "开始请求")+"\n");
         code.append("   }\n");
         code.append("  @Override\n");
         code.append("  public void onFailer(int code, String arg0) {\n");
         code.append("    //"+I18nRes.findValue("_bpm.platform", "请求失败")+"\n");
         code.append(" }\n");
         code.append(" @Override\n");
         code.append(" public void onError(AslpError arg0) {\n");
         code.append("     //"+I18nRes.findValue("_bpm.platform", "请求出错")+"\n");
         code.append("   }\n");
         code.append("  });\n");
         // Unlike the HTTP sample, the closing brace is emitted without a trailing newline.
         code.append("}");
         return code.toString();
    }
}
