/*
 * Renders the FTP profile forms and a remote directory browser. getInit and getFTPFileList each
 * bind a new connection by uuid, log in and list a directory. They build a breadcrumb heading plus
 * a list in which folders are links whose onclick passes a JSON command object to openDetail, and
 * they close the connection in finally. getNavagitor and the listing loops share and change one
 * JSONObject: cmd and uuid, set once, appear in every link, while dir and folder are overwritten
 * for each link. The create and edit forms fill the macro map with defaults or cached values,
 * including a generated charset select and radio and checkbox markup.
 */
package com.evvalio.bpms.cc.connector.ftp;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FTPProfile extends CCPropertiesWeb {
	/**
	 * These are keys into the model's property set; FTPHandler reads remoteEncoding and ssh
	 * through them.
	 */
	public static final String PROFILE_FTPURL = "vfsUrl";
	public static final String PROFILE_IP = "ip";
	public static final String PROFILE_PORT = "port";
	public static final String PROFILE_REMOTE_ENCODING = "remoteEncoding";
	public static final String PROFILE_PASSIVEMODE = "passiveMode";
	public static final String PROFILE_SSH = "ssh";
	public static final String PROFILE_TRANSFERTYPE = "transferType";

	public FTPProfile() {
		
	}

	/**
	 * The JSON is placed inside a single-quoted onclick attribute, so escaping the quotes keeps a
	 * file name that contains ' from ending the attribute.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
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
	 * Emits one link for each '/' in workdir. For that link, dir is the prefix up to and including
	 * the slash, and folder is the segment after it. Example: for "/a/b", the first pass (start 0,
	 * end 2) gives dir "/" and folder "a"; the second pass (start 2, end -1) gives dir "/a/" and
	 * folder "b". The result is "/a/b" with both segments as links. Root returns "/" with no link
	 * and leaves dir unset. Text before the first slash is never shown.
	 */
	private String getNavagitor(String workdir,JSONObject json) {
		StringBuffer sb = new StringBuffer();
		if("/".equals(workdir)){
			return workdir;
		}
		int start = workdir.indexOf('/');
		int end = -1;
		while (start != -1) {
			end = workdir.indexOf('/', start + 1);
			// The dir prefix keeps its trailing slash, which getFTPFileList joins to folder
			// without adding a second slash.
			json.put("dir", workdir.substring(0,start+1));
			if(end != -1){
				json.put("folder", workdir.substring(start+1,end));
				sb.append("/<a href='#' onclick = 'openDetail("+escapeHtml(json.toString())+");return false;'>"+escapeHtml(workdir.substring(start+1,end))+"</a>");
			}else{
				json.put("folder",workdir.substring(start+1));
				sb.append("/<a href='#' onclick = 'openDetail("+escapeHtml(json.toString())+");return false;'>"+escapeHtml(workdir.substring(start+1))+"</a>");
			}
			start = end;
		}
		return sb.toString();
	}

	/**
	 * Lists the directory the session starts in after login and merges the fragment into the page
	 * template. A failed login puts a fixed message in the content, and an exception puts its
	 * stack trace text there.
	 */
	public String getInit(String uuid){
		Adapter.FTP ftp = null;
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		try{
			ftp = Adapter.FTP.binding(uuid);
			if(ftp.login()){
				String workdir = ftp.printWorkingDirectory();
				Adapter.FTP.FTPFile[] files = ftp.listFiles();
				StringBuffer sb = new StringBuffer();
				JSONObject json = new JSONObject();
				json.put("cmd","CONSOLE_I_CC_DESIGN_DETAIL_FTP");
				json.put("uuid", uuid);
				sb.append("<h2>"+getNavagitor(workdir,json)+"</h2>");
				
				// The ".." link sends dir = workdir and folder "..", so the server resolves
				// workdir/.. to the parent; no such link is shown at root.
				if(!"/".equals(workdir)){
					json.put("dir", workdir);
					json.put("folder","..");
					sb.append("<li style = \"margin-left:35px\"><a href='#' onclick = 'openDetail("+escapeHtml(json.toString())+");return false;'>"+"..</a></li>");
				}
				if(files != null){
					for(int i=0;i<files.length;i++){
						// Files are plain text. Directory links reuse the JSON object and replace
						// only folder, so each link carries whatever dir was last set.
						if(files[i].isFile()){
							sb.append("<li style = \"margin-left:35px\">"+escapeHtml(files[i].getName())+"</li>");
						}else{
							json.put("folder",files[i].getName());
							sb.append("<li style = \"margin-left:35px\"><a href='#' onclick = 'openDetail("+escapeHtml(json.toString())+");return false;'>"+escapeHtml(files[i].getName())+"</a></li>");
						}
					}
				}
				macroLibraries.put("content", sb.toString());
			}else{
				macroLibraries.put("content","登录失败！");
			}
		}catch(Exception e){
			macroLibraries.put("content",CCUtil.getStackTraceAsString(e));
		}finally{
			if(ftp != null){
				ftp.close();
			}
		}
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.cc.ftp.open.htm", macroLibraries);
	}
	
	/**
	 * Changes into dir joined to folder with exactly one slash: "/a/" + "b" and "/a" + "b" both
	 * give "/a/b". The heading and the ".." link then use the server's reported working directory,
	 * so a ".." step is resolved by the server, not by string handling.
	 */
	public String getFTPFileList(UserContext me,String uuid,String dir,String folder){
		Adapter.FTP ftp = null;
		try{
			ftp = Adapter.FTP.binding(uuid);
			if(ftp.login()){
				ftp.changeDirectory(dir.endsWith("/")?dir+folder:dir+"/"+folder);
				Adapter.FTP.FTPFile[] files = ftp.listFiles();
				StringBuffer sb = new StringBuffer();
				
				JSONObject json = new JSONObject();
				String newdir = ftp.printWorkingDirectory();
				json.put("cmd","CONSOLE_I_CC_DESIGN_DETAIL_FTP");
				json.put("uuid", uuid);
				sb.append("<h2>"+getNavagitor(newdir,json)+"</h2>");
				
				if(!"/".equals(newdir)){
					json.put("dir", newdir);
					json.put("folder","..");
					sb.append("<li style = \"margin-left:35px\"><a href='#' onclick = 'openDetail("+escapeHtml(json.toString())+");return false;'>"+"..</a></li>");
				}
				
				if(files != null){
					for(int i=0;i<files.length;i++){
						if(files[i].isFile()){
							sb.append("<li style = \"margin-left:35px\">"+escapeHtml(files[i].getName())+"</li>");
						}else{
							json.put("folder",files[i].getName());
							sb.append("<li style = \"margin-left:35px\"><a href='#' onclick = 'openDetail("+escapeHtml(json.toString())+");return false;'>"+escapeHtml(files[i].getName())+"</a></li>");
						}
					}
				}
				// Only the fragment is returned; unlike getInit, it is not wrapped in the page
				// template.
				return sb.toString();
			}else{
				return "登录失败！";
			}
		}catch(Exception e){
			return CCUtil.getStackTraceAsString(e);
		}finally{
			if(ftp != null){
				ftp.close();
			}
		}
	}
	
	/**
	 * def becomes the first option, so a browser shows it selected. The loop skips def by exact
	 * name, so it is not listed twice. def must be a charset the JVM supports, since
	 * Charset.forName throws otherwise. With a null or empty def, the list begins with the first
	 * charset in availableCharsets' sorted order.
	 */
	private String getCharset(String def){
		StringBuilder sb = new StringBuilder();
		sb.append("<select name=\"remoteEncoding\" id=\"remoteEncoding\">");
		if(def != null && !"".equals(def)){
			sb.append("<option value=\"" + def + "\" >" + Charset.forName(def).name() + "</option>");
		}
		Iterator<String> it = Charset.availableCharsets().keySet().iterator();
		while(it.hasNext()){
			String	key = it.next();
			if(!key.equals(def)){
				sb.append("<option value=\"" + key + "\" >" + Charset.forName(key).name() + "</option>");
			}
		}
		sb.append("</select>");
		return sb.toString();
	}

	public String getCreateWeb(String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("name", "");
		macroLibraries.put("user", "");
		macroLibraries.put("password", "");
		macroLibraries.put("ip", "127.0.0.1");
		macroLibraries.put("port", "21");
		macroLibraries.put("vfsUrl", "/");

		macroLibraries.put("group", "");

		macroLibraries.put("id", "");
		macroLibraries.put("appId", appId);
		// The create form preselects the JVM default charset.
		macroLibraries.put("remoteEncoding", this.getCharset(Charset.defaultCharset().name()));
		// The ssh box starts unchecked, so a new profile uses plain FTP unless the box is checked.
		macroLibraries.put(PROFILE_SSH, getCheckbox(PROFILE_SSH, "", false));
		StringBuilder transfer = new StringBuilder();
		// Transfer type "1" (ASCII) is checked by default and "0" is binary; the edit form below
		// restores the stored choice with getChecked.
		transfer.append("<label><input type=\"radio\" class='awsui-radio' name=\"transferType\" value=\"1\" checked/>ASCII码</label>");
		transfer.append("&nbsp;&nbsp;&nbsp;&nbsp;<label><input type=\"radio\" class='awsui-radio' name=\"transferType\" value=\"0\" />二进制</label>");
		macroLibraries.put(FTPProfile.PROFILE_TRANSFERTYPE, transfer);
		macroLibraries.put("diyData", "[]");
		
		macroLibraries.put("idcheck", this.getRadioGroup("idcheck", false));
		macroLibraries.put("debug", true);
		macroLibraries.put("desc", "");
		macroLibraries.put("type", "ftp");
		setManagedInfo(appId, null, macroLibraries);

		String ccPage = "console.i.cc.ftp.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

	public String getEditWeb(String id, String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		CCModel model = CCCache.getInstance().getModel(id);
		macroLibraries.put("ip", model.optString("ip"));
		macroLibraries.put("port", model.optString("port"));
		macroLibraries.put("vfsUrl", model.optString("vfsUrl"));
		macroLibraries.put("group", model.getGroup());
		macroLibraries.put("remoteEncoding", getCharset(model.optString("remoteEncoding")));
		String value = model.optString(PROFILE_SSH);
		// The stored string is passed through yes to decide whether the box renders checked.
		macroLibraries.put(FTPProfile.PROFILE_SSH, getCheckbox(PROFILE_SSH, "", yes(value)));
		
		value = model.optString(FTPProfile.PROFILE_TRANSFERTYPE);
		StringBuilder transfer = new StringBuilder();
		transfer.append("<label><input type=\"radio\" class='awsui-radio' name=\"transferType\" value=\"1\" "+getChecked(value,"1")+"/>&nbsp;ASCII码&nbsp;&nbsp;</label>");
		transfer.append("<label><input type=\"radio\" class='awsui-radio' name=\"transferType\" value=\"0\" "+getChecked(value,"0")+"/>&nbsp;二进制&nbsp;</label>");
		macroLibraries.put(FTPProfile.PROFILE_TRANSFERTYPE, transfer);
		String dd = model.optString("diyData");
		if(UtilString.isEmpty(dd)) {
			dd = "[]";
		}
		macroLibraries.put("diyData", dd);
		macroLibraries.put("name", model.getName());
		macroLibraries.put("user", model.optString("user"));
		macroLibraries.put("password", model.optString("password"));
		value = model.optString("idcheck");
		macroLibraries.put("idcheck",getRadioGroup("idcheck", yes(value)));
		value = model.optString("debug");
		macroLibraries.put("debug", model.isLog());
		macroLibraries.put("id", id);
		macroLibraries.put("desc", model.getDesc());
		macroLibraries.put("appId", appId);
		macroLibraries.put("type", "ftp");
		setManagedInfo(appId, model, macroLibraries);
		String ccPage = "console.i.cc.ftp.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}
}
