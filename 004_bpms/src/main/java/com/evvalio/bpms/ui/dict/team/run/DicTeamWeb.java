/*
 * Builds the team-picker dialog for a form field as HTML for both desktop and mobile. teamOpen
 * parses the field's JSON config, loads the user's public and private teams from TeamCache, and
 * passes each list through setTeamHtml (desktop table rows with member names and a "more" popbox)
 * and setTeamMobileHtml (collapsible mobile list items with per-member inputs). Both fragments are
 * merged into a platform page template. getTeamNameById turns delimited team ids back into display
 * names, and getSourceValueJA packs user, department and company attributes named by the mobile
 * address setting.
 */
package com.evvalio.bpms.ui.dict.team.run;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Web action for the team dictionary dialog; every call works on behalf of the user context given
 * at construction.
 */
public class DicTeamWeb extends ActionWeb
{
  /**
   * Current user, used for the team lookups, the session id passed to the template and the photo
   * lookups.
   */
  UserContext _me;
  public static final String resourceName = "ORGTEAM";
  
  /**
   * Passes the context to ActionWeb and also keeps it in _me for this class's own lookups.
   */
  public DicTeamWeb(UserContext me)
  {
    super(me);
    
    this._me = me;
  }
  
  /**
   * Takes the raw config, the bound form item's value and name, the selected ids (hidval) and the
   * string "true" or anything else for isMobile, and returns the merged page HTML. isMobile must
   * not be null because equals is called on it.
   */
  public String teamOpen(String config,String boItemValue ,String boItemName,final String showval,String hidval,String isMobile){
	  Map<String,Object> macroLibraries = new HashMap<String, Object>();
	  JSONObject configs = new JSONObject();
	  // Mobile clients send the config as plain JSON, and others send it JavaScript-escaped, so
	  // only the non-mobile branch unescapes before parsing. An empty config leaves an empty
	  // object.
	  if(UtilString.isNotEmpty(config)){
		  if(isMobile.equals("true")){
			  configs = JSONObject.parseObject(config);
		  }else{
			  configs = JSONObject.parseObject(JavascriptEscape.unescape(config));
		  }
	  }
	  JSONObject teamSetting = new JSONObject();
	  // Without a teamSetting key, choiceType and selimiter both stay null, which later means no
	  // selector inputs and the whole hidval as one selected id.
	  if(configs.containsKey("teamSetting")){
		  teamSetting = (JSONObject)configs.get("teamSetting");
	  }
	  String choiceType = teamSetting.getString("choiceType");//单选或多选
	  String selimiter = teamSetting.getString("selimiter");//分隔类型
	  List<TeamModel> comlist  = TeamCache.getListOfPublic(_me.getUID());//公共组
	  List<TeamModel> perlist = TeamCache.getListOfPrivate(_me.getUID());//私有组
	  // Drops from the private list any team whose id also appears in the public list, so a shared
	  // team is listed only under the public tab.
	  for(int i=0;i<comlist.size();++i){
		  for(int m=0;m<perlist.size();++m){
			  if(comlist.get(i).getId().equals(perlist.get(m).getId())){
				  perlist.remove(perlist.get(m));
			  }
		  }
	  }
	  String[] hids = new String[]{};
	  // With selimiter "," and hidval "t1,t2" the ids are ["t1","t2"]; with no selimiter the whole
	  // hidval is one id. String.split reads the delimiter as a regular expression.
	  if(hidval!=null&&!hidval.equals("")){
		  hids = selimiter != null ? hidval.split(selimiter) : new String[]{hidval};
	  }
	  Map<String,Object> comMap = setTeamHtml(comlist,choiceType,showval,hids,"com_");
	  Map<String,Object> preMap = setTeamHtml(perlist,choiceType,showval,hids,"self_");
	  // Both mobile fragments get the same addressSetting, or null when the config has none; null
	  // switches the mobile output to plain name-only member rows.
	  Map<String,Object> comMobileMap = setTeamMobileHtml(comlist,choiceType,showval,hids,configs.containsKey("addressSetting")? configs.getJSONObject("addressSetting"):null);
	  Map<String,Object> preMobileMap = setTeamMobileHtml(perlist,choiceType,showval,hids,configs.containsKey("addressSetting")? configs.getJSONObject("addressSetting"):null);
	  macroLibraries.put("boItemName", boItemName);
	  macroLibraries.put("config",configs);
	  macroLibraries.put("boItemValue", boItemValue);
	  macroLibraries.put("sid", _me.getSessionId());
	  macroLibraries.put("commhtml", comMap.get("html"));
	  macroLibraries.put("prehtml", preMap.get("html"));
	  macroLibraries.put("comteamArr",comMap.get("teamJsonArr"));
	  macroLibraries.put("preteamArr", preMap.get("teamJsonArr"));
	  macroLibraries.put("comMobilehtml", comMobileMap.get("html"));
	  macroLibraries.put("preMobilehtml", preMobileMap.get("html"));
	  // Desktop and mobile fragments are always both built and handed to the template; only the
	  // template file depends on isMobile.
	  macroLibraries.put("isMobile", this.getContext().isMobileClient());

	  if(isMobile.equals("true")){
		  return HtmlPageTemplate.merge("_bpm.platform",
				  "console.m.ui.design.dict.team.mobile.htm", macroLibraries);
	  }	  
	  return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.ui.design.dict.teamdialog.htm", macroLibraries);
  }
  
  /**
   * Returns a map with "html" (a StringBuilder of table rows) and "teamJsonArr" (one JSON summary
   * per team, in list order). popBoxId prefixes the "more" popbox ids so the public and private
   * tables get distinct ones, e.g. "com_popbox2" versus "self_popbox2".
   */
  public Map<String,Object> setTeamHtml(List<TeamModel> list ,String choiceType,final String showval,String[]hids,String popBoxId){
	  Map<String,Object> teamInfo = new HashMap<String, Object>();
	  JSONArray teamJsonArr = new JSONArray();
	  StringBuilder html = new StringBuilder();
	  int len = list.size();
	  for(int j=0;j<len;j++){
		  JSONObject teamJsonObj = new JSONObject();
		  TeamModel model = list.get(j);
		  teamJsonObj.put("teamName", model.getNameI18N());
		  teamJsonObj.put("teamId", model.getId());
		  teamJsonObj.put("teamCreateUser", model.getCreateUser());
		  teamJsonObj.put("teamType", model.getTeamType());
		  teamJsonObj.put("teamIsClose", model.isClosed());
		  teamJsonObj.put("teamOrderIndex", model.getOrderIndex());
		  // The row opening with its checkbox or radio is written only when choiceType is set;
		  // "multiple" gives checkboxes and any other value gives radios.
		  if(choiceType!=null&&!choiceType.equals("")){
			  if(choiceType.equals("multiple")){
				  boolean flag = false;
				  // In multiple mode a team is pre-checked when its id equals any of the selected
				  // ids.
				  for(int m=0;m<hids.length;m++){
					  if(hids[m].equals(model.getId())){
						  flag = true;
					  }
				  }
				  // The row's value attribute carries the escaped team JSON, so the client side
				  // can read the team back from the row it picks.
				  html.append("<tr height=36 style='max-height:36px;min-height:36px' value='"+escapeHtml(teamJsonObj.toString())+"'><td class='tab_td'><div class='col_chk'><input value='"+escapeHtml(model.getId())+"' "+(flag?"checked":"''")+" class=\"awsui-checkbox\" name='"+escapeHtml(model.getNameI18N())+"'  type=\"checkbox\"></div><div class='col_team_name' awsui-qtip=\"text:'"+escapeHtml(model.getNameI18N())+"',position:'bottom'\"><span>"+escapeHtml(model.getNameI18N())+"</span></div>");
			  }else{
				  boolean flagt = false;
				  // In single mode only the first selected id counts, so with hids ["t1","t2"]
				  // only team t1's radio is checked.
				  if(hids.length>0&&hids[0].equals(model.getId())){
					  flagt = true;
				  }
				  html.append("<tr  value='"+escapeHtml(teamJsonObj.toString())+"'><td ><div class='col_chk'><input name='teamrad' value='"+escapeHtml(model.getId())+"' "+(flagt?"checked":"''")+" class=\"awsui-radio\" tname='"+escapeHtml(model.getNameI18N())+"'  type=\"radio\"></div><div class='col_team_name' awsui-qtip=\"text:'"+escapeHtml(model.getNameI18N())+"',position:'bottom'\"><span>"+escapeHtml(model.getNameI18N())+"<span></div>");
			  }
		  }
		  Iterator<TeamMemberModel> members = TeamMemberCache.getListOfMember(model.getId());//成员列表
		  UserContext target  = null;
		  JSONArray teamUserJsonArr = new JSONArray();
		  // size counts members visited in the display loop; numb counts every member of the team,
		  // as tallied by the first loop.
		  int size = 0;int numb= 0;
		  // A second, separate iterator from the cache is consumed here to count members and build
		  // the overflow list, leaving members untouched for the display loop below.
		  Iterator<TeamMemberModel> teamMembers = TeamMemberCache.getListOfMember(model.getId());
		  StringBuilder morehtml = new StringBuilder("<ul>");
		  if(members!=null){
			  UserModel u = null;
			  while(teamMembers.hasNext()){
					TeamMemberModel tm = teamMembers.next();
					// Members after the sixth go into the popbox list; for a team of 10 that is
					// members 7 through 10, less any with no UserCache entry.
					if(++numb>6){
						u = UserCache.getModel(tm.getUserId());
						if(u==null){
							continue;
						}
						String tname = u.getUserNameI18N();
						morehtml.append("<li><span  userid='"+escapeHtml(tm.getUserId())+"'  class=\"member ea-contacts-list-username awsui-user-profile\" >"+escapeHtml(tname)+"</span></li>");
					}
				}
			  morehtml.append("</ul>");
		  }
		  // Display loop. Each member's company and department are read from the context built
		  // from its uid, and a failed lookup just skips that member.
		  if(members!=null){
			  while(members.hasNext()){
				  size ++;
				  JSONObject teamUserJson = new JSONObject();
				  TeamMemberModel mebmodel = members.next();
				  // size was already incremented, so a skipped member still uses one of the six
				  // visible slots.
				  try {
					  target = UserContext.fromUID(mebmodel.getUserId());
				  } catch (Exception e) {
					
					  continue;
				  }			  
				  String name = target.getUserModel().getUserNameI18N();
				  teamUserJson.put("name",name);
				  teamUserJson.put("companyName", target.getCompanyModel().getNameI18N());
				  teamUserJson.put("departmentName", target.getDepartmentModel().getNameI18N());
				  teamUserJson.put("id", mebmodel.getId());
				  // After the counting loop numb is the team's full size: teams of up to 7 members
				  // show everyone inline and get no popbox.
				  if(numb <=7){
				      html.append("<div class='col_team_member'><span  userid='"+escapeHtml(mebmodel.getUserId())+"'  class=\"member ea-contacts-list-username awsui-user-profile\"  >"+escapeHtml(name)+"</span></div>");
				  }else{
					  // For larger teams the first six names go inline, and on the seventh the
					  // "更多" label with the prebuilt popbox is written and the loop stops. For j=3
					  // with prefix "com_" the popbox id is "com_popbox3".
					  if(size>6){
						  html.append("<div class='col_team_member'><span  class=\" morelabel\" onclick=\"pop(this,'"+popBoxId+"popbox"+j+"')\">"+I18nRes.findValue("_bpm.platform", "更多")+"</span></div><div id='"+popBoxId+"popbox"+j+"' class='popbox_more awsui-popbox'>"+morehtml+"</div>");
						  break;
					  }
					  html.append("<div  class='col_team_member'><span userid='"+escapeHtml(mebmodel.getUserId())+"'  class=\"member ea-contacts-list-username awsui-user-profile\" >"+escapeHtml(name)+"</span></div>");
				  }
				teamUserJsonArr.add(teamUserJson);							
			  	}
		  }
			// The row is closed and the team summary added even when the team has no members.
			html.append("</td></tr>");
			teamJsonArr.add(teamJsonObj);
	  }
	  teamInfo.put("html", html);
	  teamInfo.put("teamJsonArr", teamJsonArr);
	  return teamInfo;
  }
  /**
   * Mobile counterpart of setTeamHtml, returning the same "html" and "teamJsonArr" keys. With
   * addressSetting each member gets its own selectable input whose value encodes user data;
   * without it members are listed by name only.
   */
  public Map<String,Object> setTeamMobileHtml(List<TeamModel> list,String choiceType,final String showval,String[]hids,JSONObject addressSetting){
	  Map<String,Object> teamInfo = new HashMap<String, Object>();
	  JSONArray teamJsonArr = new JSONArray();
	  StringBuilder html = new StringBuilder("");
	  int len = list.size();
	  for(int j=0;j<len;j++){
		  JSONObject teamJsonObj = new JSONObject();
		  TeamModel model = list.get(j);
		  teamJsonObj.put("teamName", model.getNameI18N());
		  teamJsonObj.put("teamId", model.getId());
		  teamJsonObj.put("teamCreateUser", model.getCreateUser());
		  teamJsonObj.put("teamType", model.getTeamType());
		  teamJsonObj.put("teamIsClose", model.isClosed());
		  teamJsonObj.put("teamOrderIndex", model.getOrderIndex());
		  // With no choiceType the item still gets the checkbox style class, but no team-level
		  // input is written later.
		  String chkOrRad = "mui-checkbox";
		  if(choiceType==null||choiceType.equals("")){			  
		  }else{
			  if(choiceType.equals("multiple")){
				  chkOrRad = "mui-checkbox";
			  }else{
				  chkOrRad = "mui-radio ";
			  }
		  }
		  // Opens a collapsible item: the team name as the header, then a nested list that will
		  // hold the members.
		  html.append("<li class='mui-table-view-cell mui-team-list "+chkOrRad+"'><div class=\"mui-table-view-cell mui-team-scroll mui-collapse mui-input-row\"><a class=\"mui-navigate-right mui-team-a\" href=\"#\">"+escapeHtml(model.getName())+"</a><div class=\"mui-collapse-content\"><ul class=\"mui-table-view mui-team-empcont\">");
		  Iterator<TeamMemberModel> members = TeamMemberCache.getListOfMember(model.getId());//成员列表
		  UserContext target  = null;	
		  if(members!=null){
			  while(members.hasNext()){
				  TeamMemberModel mebmodel = members.next();
				  try {
					  // Members whose uid cannot be turned into a context are skipped silently.
					  target = UserContext.fromUID(mebmodel.getUserId());
				  } catch (Exception e) {	
					  continue;
				  }
				  if(addressSetting != null){
					  final String targetFields  = addressSetting.containsKey("targetFields")?addressSetting.getString("targetFields"):"",sourceFields  = addressSetting.containsKey("sourceFields")?addressSetting.getString("sourceFields"):"";;
		        	  final JSONObject addressDatasObj = addressSetting.containsKey("addressDatasObj")?addressSetting.getJSONObject("addressDatasObj"):null;	        	 
		        	  boolean ifChecked = false;
		        	  // A member is pre-checked only when both targetFields and addressDatasObj
		        	  // are present; the two field lists are aligned by position.
		        	  if(UtilString.isNotEmpty(targetFields)&& addressDatasObj!= null){//业务字段和源字段一一对应
		        		int idx = -1;
		        		final String[] sourceFieldsArray = sourceFields.split(",");
		        		// Finds the first source field that holds the user identity (UID or
		        		// USERNAMEALIAS); its index picks the matching target field name.
		        		for(int n=0;n<sourceFieldsArray.length;n++){
		        			if(sourceFieldsArray[n].equals("UID")||sourceFieldsArray[n].equals("USERNAMEALIAS")){
		        				idx = n;
		        				break;
		        			}
		        		}
		        		if(idx != -1){
		        			// With sourceFields "DEPTNAME,UID" and targetFields "F1,F2", idx is 1,
		        			// so the current selection is read from addressDatasObj under "F2".
		        			final String uidTargetField = targetFields.split(",")[idx];
		        			final String boItemUIDValues = addressDatasObj.getString(uidTargetField);
		    				if(UtilString.isEmpty(boItemUIDValues)){
		    				}else if(boItemUIDValues.contains("{")){//JSON对象
		    					final JSONObject boItemUIDValuesJ = JSONObject.parseObject(boItemUIDValues);
		    					if(boItemUIDValuesJ.containsKey(target.getUID())){
		    						 ifChecked = true;
		    					}
		    				}else{//默认以空格分隔
		    					// Otherwise the value is split on the configured delimiter, or a
		    					// single space by default, and each entry is compared as a uid.
		    					for(int m=0;m<boItemUIDValues.split(addressSetting.containsKey("delimiter") ?addressSetting.getString("delimiter"):" ").length;m++){
			    					String userId = "";
									// Each entry is cut at its first "%" and then at its first
									// "<", so "alice<Alice>%x" becomes "alice" before the
									// comparison.
									final String boitemVal = boItemUIDValues.split(addressSetting.containsKey("delimiter") ? addressSetting.getString("delimiter") :" ")[m].split("%")[0];
			    					if(boitemVal.indexOf("<")>-1){
			    						userId = boitemVal.substring(0, boitemVal.indexOf("<"));
			    					}else{
			    						userId = boitemVal;
			    					}
			    					if(userId.equals(target.getUID())){
			    						ifChecked = true;
			    						break;
			    					}
			    				}
		    				}
		        		}
		        	  }
					String name = target.getUserModel().getUserNameI18N();
					final UserModel userModel = UserCache.getModel(mebmodel.getUserId());
	                // Photo URL from the portal API, looked up for the member's uid as seen by the
	                // current user.
	                final String src = SDK.getPortalAPI().getUserPhoto(this._me, userModel.getUID());
	                // Input value format is uid$userName$photo$alias$[source JSON], e.g.
	                // "u1$Ann$<photo>$ann$[{"DEPTNAME":"Sales"}]" for sourceFields "DEPTNAME".
	                String value =  userModel.getUID()+"$"+userModel.getUserName()+"$"+src + "$" + userModel.getUserNameAlias();
	                // addressSetting is non-null in this branch, and a missing sourceFields key
	                // was read as an empty string above.
	                final JSONArray sourceValueJA = getSourceValueJA(sourceFields, userModel);
                    value += "$" + sourceValueJA.toString();
					String checked = ifChecked ?"checked":"";
					// Member inputs follow choiceType: checkboxes only for "multiple", radios for
					// anything else, including no choiceType.
					if(choiceType!=null&&choiceType.equals("multiple")){
						html.append(" <li class=\"mui-table-view-cell\" onclick='parent.mobileDialogOpen.changeAddressData(this)' style='position:relative'><span>"+escapeHtml(name)+"</span>");
						html.append("<input class='mui-team-chk' name='choosePersonCheck' value='"+escapeHtml(value)+"'  "+checked+"  type=\"checkbox\" >");
					}else{
						html.append(" <li class=\"mui-table-view-cell mui-radio\" onclick='parent.mobileDialogOpen.changeAddressData(this)' style='position:relative'><span>"+escapeHtml(name)+"</span>");
						html.append("<input   value='"+escapeHtml(value)+"' name='choosePersonCheck' class='mui-team-rad' "+checked+" type=\"radio\" >");
					}  
					html.append("</li>");
				  }else{
					  // Without addressSetting the member row shows only the user name and carries
					  // no input.
					  html.append(" <li class=\"mui-table-view-cell\" onclick='parent.mobileDialogOpen.changeAddressData(this)' style='position:relative'><span>"+escapeHtml(target.getUserName())+"</span></li>");
				  }
				  
			  	}
		  }
		  html.append("</ul></div></div>");
		  // Team-level selector inputs appear only when choiceType is set, using the same matching
		  // rules as the desktop rows.
		  if(!(choiceType==null||choiceType.equals(""))){
			  boolean isTeam = true;//是否显示组选择框
			  // A leafType of "user" means only individual members may be picked, so the team's
			  // own checkbox or radio is left out.
			  if(addressSetting !=null && addressSetting.containsKey("leafType")){//叶子节点类型为user时不显示组选择框
				  final String leafType = addressSetting.getString("leafType");
				  if("user".equals(leafType)){
					  isTeam = false;
				  }
			  }
			  if(choiceType.equals("multiple")){
				  boolean flag = false;
				  for(int m=0;m<hids.length;m++){
					  if(hids[m].equals(model.getId())){
						  flag = true;
					  }
				  }
				  if(isTeam){
				      html.append("<input class='mui-team-chk' value='"+escapeHtml(model.getId())+"' "+(flag?"checked":"''")+" name='"+escapeHtml(model.getName())+"'  type=\"checkbox\" >");
				  }
			  }else{
				  boolean flagt = false;
				  // As on desktop, a single-choice team radio is checked only against the first
				  // selected id.
				  if(hids.length>0&&hids[0].equals(model.getId())){
					  flagt = true;
				  }
				  if(isTeam){
				      html.append("<input  name='moteamrad' value='"+escapeHtml(model.getId())+"' class='mui-team-rad' value='"+escapeHtml(model.getId())+"' "+(flagt?"checked":"''")+" tname='"+escapeHtml(model.getName())+"'  type=\"radio\" >");
				  }
			  }
		  }
		  html.append("</li>");
		  teamJsonArr.add(teamJsonObj);
	  }
	  teamInfo.put("html", html);
	  teamInfo.put("teamJsonArr", teamJsonArr);
	  return teamInfo;
  }
  /**
   * Returns a ResponseObject string with "showvalue" holding the names of the given ids joined by
   * selimiter, in input order. Ids with no matching team add nothing, and an id matching several
   * teams adds each of their names.
   */
  public String getTeamNameById(String teamid, String selimiter){
	  ResponseObject ro = ResponseObject.newOkResponse();
	  // split takes selimiter as a regular expression, so a delimiter such as "|" splits on every
	  // character.
	  String[] tnameids = teamid.split(selimiter);
	  String showvalue = "";
	  for(int i=0;i<tnameids.length;i++){
		  // The whole team cache is scanned once for each requested id.
		  Iterator<TeamModel> teams = TeamCache.getInstance().iterator();
		  if(teams!=null){
			  while(teams.hasNext()){
				 TeamModel model = teams.next();
				 if(model.getId().equals(tnameids[i])){
					showvalue+= model.getName()+selimiter;
				 }			 
			  }
		  }
	  }
	  // Drops the final character, the trailing delimiter for a one-character selimiter: ids "a,b"
	  // give "NameA,NameB," and then "NameA,NameB".
	  if(!UtilString.isEmpty(showvalue))
		  showvalue = showvalue.substring(0,showvalue.length()-1);
	  ro.put("showvalue", showvalue);
	  return ro.toString();
  }
  
  /**
   * Escapes the five HTML-special characters so names, ids and JSON can sit inside attribute
   * values and text; "O'Neil & Co" becomes "O&#39;Neil &amp; Co". Null stays null.
   */
  private static String escapeHtml(String s) {
      if (s == null) {
          return null;
      }
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          switch (c) {
              case '&': sb.append("&amp;"); break;
              case '<': sb.append("&lt;"); break;
              case '>': sb.append("&gt;"); break;
              case '"': sb.append("&quot;"); break;
              case '\'': sb.append("&#39;"); break;
              default: sb.append(c);
          }
      }
      return sb.toString();
  }
  
  /**
   * 根据人员所选配置或人员匹配配置的源字段获取相应值
   * @param sourceFieldStr
   * @param userModel
   * @return
   */
  private JSONArray getSourceValueJA(final String sourceFieldStr,final UserModel userModel) {
      // Produces one JSON object per non-empty comma-separated field name, in order, each keyed by
      // that name. An empty input yields an empty array, and an unrecognised name adds an empty
      // object {}.
      final String[] sourceFields = sourceFieldStr.split(",");
      final JSONArray sourceValueJA = new JSONArray();
      for(final String sourceField:sourceFields){
          // Empty names, such as from "UID,,EMAIL" or an empty string, are skipped without adding
          // an element.
          if(!UtilString.isEmpty(sourceField)){
              final JSONObject sourceValueJO = new JSONObject();
              // Department is resolved for every field, before the switch, even for fields that
              // use only user data.
              final DepartmentModel dept = DepartmentCache.getModel(userModel.getDepartmentId());
              switch (sourceField) {
                      case "DEPTFULLPATHNAMEWITHCOMPNAY":
                          // Company name and the cached department path name joined by "//", e.g.
                          // "Acme//Sales/East" style output built from the cached values.
                          sourceValueJO.put("DEPTFULLPATHNAMEWITHCOMPNAY", CompanyCache.getModel(DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId()).getName()+"//"+dept.getPathNameOfCache());
                          break;
                      case "COMPANYNAME":
                          sourceValueJO.put("COMPANYNAME", CompanyCache.getModel(DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId()).getName());
                          break;
                      case "COMPANYID":
                          sourceValueJO.put("COMPANYID", DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId());
                          break;
                      case "COMPANYNO":
                          sourceValueJO.put("COMPANYNO", CompanyCache.getModel(DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId()).getNo());
                          break;
                      case "DEPTNAME":
                          sourceValueJO.put("DEPTNAME", dept.getName());
                          break;
                      case "DEPTID":
                          sourceValueJO.put("DEPTID", userModel.getDepartmentId());
                          break;
                      case "DEPTFULLPATHID":
                          sourceValueJO.put("DEPTFULLPATHID", dept.getPathIdOfCache());
                          break;
                      case "DEPTFULLPATHNAME":
                          sourceValueJO.put("DEPTFULLPATHNAME", dept.getPathNameOfCache());
                          break;
                      case "DEPTNO":
                          sourceValueJO.put("DEPTNO", DepartmentCache.getModel(userModel.getDepartmentId()).getNo());
                          break;
                      case "USERID":
                          sourceValueJO.put("USERID", userModel.getUniqueId());
                          break;
                      case "UID":
                          sourceValueJO.put("UID", userModel.getUID());
                          break;
                      case "USERNAME":
                          sourceValueJO.put("USERNAME", userModel.getUserName());
                          break;
                      case "USERNAMEALIAS":
                          sourceValueJO.put("USERNAMEALIAS", userModel.getUserNameAlias());
                          break;
                      case "USERNO":
                          sourceValueJO.put("USERNO", userModel.getUserNo());
                          break;
                      case "ROLEID":
                          sourceValueJO.put("ROLEID", userModel.getRoleId());
                          break;
                      case "POSITIONNAME":
                          sourceValueJO.put("POSITIONNAME", userModel.getPositionName());
                          break;
                      case "POSITIONNO":
                          sourceValueJO.put("POSITIONNO", userModel.getPositionNo());
                          break;
                      case "POSITIONLAYER":
                          sourceValueJO.put("POSITIONLAYER", userModel.getPositionLayer());
                          break;
                      case "EMAIL":
                          sourceValueJO.put("EMAIL", userModel.getEmail());
                          break;
                      case "OFFICETEL":
                          sourceValueJO.put("OFFICETEL", userModel.getOfficeTel());
                          break;
                      case "MOBILE":
                          sourceValueJO.put("MOBILE", userModel.getMobile());
                          break;
                      case "OFFICEFAX":
                          sourceValueJO.put("OFFICEFAX", userModel.getOfficeFax());
                          break;
                      case "EXT1":
                          sourceValueJO.put("EXT1", userModel.getExt1());
                          break;
                      case "EXT2":
                          sourceValueJO.put("EXT2", userModel.getExt2());
                          break;
                      case "EXT3":
                          sourceValueJO.put("EXT3", userModel.getExt3());
                          break;
                      case "EXT4":
                          sourceValueJO.put("EXT4", userModel.getExt4());
                          break;
                      case "EXT5":
                          sourceValueJO.put("EXT5", userModel.getExt5());
                          break;
              }
              // The object is appended after the switch, so an unrecognised field name still adds
              // an empty object.
              sourceValueJA.add(sourceValueJO);
          }
      }
      return sourceValueJA;
  }
}
