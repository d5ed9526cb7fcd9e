/*
 * Maps console action keys to handler methods, each returning the string produced by an AMC web
 * helper for the calling user. Most handlers build a fresh helper from the request's UserContext,
 * call one method and return its result unchanged. A few skip the helper: three grid routes use
 * the static AMCUtil.getAppHtmlByType, and the delete-info route uses a static
 * ApplicationUninstallWeb method. The class keeps no fields, so nothing carries over between
 * requests. Long-running actions come in pairs: a start route (install, upgrade, restore, make
 * app) is followed by a progress route that the client polls with the same appId.
 */
package com.evvalio.bpms.commons.amc;

import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.amc.web.AMCWeb;
import com.evvalio.bpms.commons.amc.web.ApplicationAuthWeb;
import com.evvalio.bpms.commons.amc.web.ApplicationDevelopWeb;
import com.evvalio.bpms.commons.amc.web.ApplicationInstallWeb;
import com.evvalio.bpms.commons.amc.web.ApplicationManagementWeb;
import com.evvalio.bpms.commons.amc.web.ApplicationRestoreWeb;
import com.evvalio.bpms.commons.amc.web.ApplicationUninstallWeb;
import com.evvalio.bpms.commons.amc.web.ApplicationUpgradeWeb;
import com.evvalio.bpms.commons.amc.web.DashboardWeb;
import com.evvalio.bpms.commons.amc.web.MessageCenterWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * Holds no state, so each mapped method depends only on its arguments and the helper it creates.
 */
@Controller
public class AMCController {
  
	/**
	 * The Mapping value is the action key that routes a request here. The UserContext argument is
	 * passed into every helper constructor so that each helper works for the requesting user.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_HOME_PAGE")
	public String openACAction(UserContext me){
		AMCWeb web=new AMCWeb(me);
		return web.getHomePage();
	}
	
	/**
	 * The param string goes to the dashboard helper unchanged, with no check here.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_DASHBOARD_PAGE")
	public String getDashboardPage(UserContext me,String param){
		DashboardWeb web=new DashboardWeb(me);
		return web.getDashboardPage(param);
	}
	
	/**
	 * page chooses which page of message-center entries to render.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_DASHBOARD_MESSAGECENTERMORE")
	public String getDashboardMessageCenterMore(UserContext me,int page){
		DashboardWeb web=new DashboardWeb(me);
		return web.getMessageCenterHtml(page);
	}
	
	/**
	 * Overloads the previous method's name with different parameters. Only the Mapping key tells
	 * the two apart, so the key, not the Java name, decides which one runs. It sets the log
	 * entry's read flag from isRead.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_DASHBOARD_MESSAGECENTER_READ")
	public String getDashboardMessageCenterMore(UserContext me,String logId,boolean isRead){
		DashboardWeb web=new DashboardWeb(me);
		return web.modifyLogToRead(logId, isRead);
	}
	
	/**
	 * term is handed on to filter the installed application names.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_DASHBOARD_APPNAMES") 
	public String getInstallAppNames(UserContext me,String term){ 
		DashboardWeb web=new DashboardWeb(me);
		return web.getInstallAppNames(term);
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT")
	public String getApplicationManagementPage(UserContext me,String param){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		// The literal text undefined is what a browser script sends for an unset value, so it is
		// turned into an empty string before the page is built. Because equals is called on param,
		// param must not be null.
		if(param.equals("undefined")){
			param="";
		}
		return web.getApplicationManagementPage(param);
		
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_GRIDEDATA")
	public String getApplicationManagementGrid(UserContext me){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.getApplicationManagementGridData();
		
	}
	
	/**
	 * opetype chooses sort or filter and str carries its value. Both go through unchanged.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_GRIDESORTORFILTER")
	public String getApplicationManagementGridSort(UserContext me,String opetype,String str){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.getAppSortOrFilter(opetype, str);
		
	}
	
	/**
	 * opeType names the operation that the helper runs on application appId.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE")
	public String getApplicationManagementOperate(UserContext me,String appId,String opeType){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.getAppOperateResult(appId, opeType);
		
	}
	
	/**
	 * Passes the suspend flag straight through for appId.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_SET_SUSPEND")
	public String setAppSuspendVal(UserContext me,String appId,boolean suspend){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.setAppSuspendVal(appId, suspend);
		
	}
	
	/**
	 * appId, paramName and paramGroup go to the helper in the same order they arrive here.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_ADDPARAMPAGE")
	public String getApplicationAddParamPage(UserContext me,String appId,String paramName,String paramGroup){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.addParamPage(appId, paramName, paramGroup);
		
	}
	
	/**
	 * jsonStr carries the new parameter's data as a JSON string for the helper to parse.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_ADDPARAM")
	public String getApplicationAddParam(UserContext me,String appId,String jsonStr){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.addParam(appId, jsonStr);
		
	}
	
	
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_ONERECODE")
	public String getApplicationManagementOnerecode(UserContext me,String appId){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.getAppManagerOneRecod(appId);
		
	}
	
	/**
	 * Lists the restore points for appId. The version, warehouse and filename from that list are
	 * what restoreApp below expects.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_RESTORE_LIST")
	public String getRestoreList(UserContext me,String appId){
		ApplicationRestoreWeb web=new ApplicationRestoreWeb(me);
		return web.getRestoreList(appId);
		
	}
	
	/**
	 * Starts a restore of appId from the chosen version and warehouse. The isNewerVersion flag and
	 * filename are passed through as given.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_RESTORE")
	public String restoreApp(UserContext me,String appId,String version,String warehouse,boolean isNewerVersion,String filename){
		ApplicationRestoreWeb web=new ApplicationRestoreWeb(me);
		return web.restoreApp(appId, version, warehouse,isNewerVersion,filename);
		
	}
	
	/**
	 * The client polls this after restoreApp. Only appId reaches the helper, so the progress
	 * reported is per application.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_RESTORE_PROCESS_INFO")
	public String restoreRateInfo(UserContext me,String appId,String version,String warehouse){
		ApplicationRestoreWeb web=new ApplicationRestoreWeb(me);
		return web.restoreProcessInfo(appId);
		
	}
	

	/**
	 * tabId chooses which tab of the application's management page is rendered.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_TAB_PAGE")
	public String getApplicationManagementTabPage(UserContext me,String appId,String tabId){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.getApplicationManagementTabPage(appId, tabId);
		
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_UNSAFECMD")
	public String getApplicationManagementUnSafeCmdJsonData(UserContext me,String appId){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.getUnSafeCmdList(appId);
		
	}
	
	/**
	 * The helper's method builds the deploy list for appId.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_JSON_DATA")
	public String getApplicationManagementDeployJsonData(UserContext me,String appId){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.getDeoloyListHtml(appId);
		
	}
	
	/**
	 * Returns the full parameter data for appId. The route below returns only the part picked by
	 * pName, pId and nodeName.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_PARAMS_JSON_DATA")
	public String getApplicationManagementParamsJsonData(UserContext me,String appId){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.getParamesJSON(appId);
		
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_PARAMS_JSON_DATA_PART")
	public String getApplicationManagementParamsPartJsonData(UserContext me,String appId,String pName,String pId,String nodeName){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.getPartParamesJSON(appId, pName,pId,nodeName);
		
	}
	
	/**
	 * Updates one parameter, named by selectParam, in group, giving it paramValue and the
	 * description desc.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_PARAMS_MODIFY")
	public String getApplicationManagementParamsModify(UserContext me,String appId,String selectParam,String paramValue,String group,String desc){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.modifyParam(appId, selectParam, paramValue,group,desc);
		
	}
	
	/**
	 * The helper takes group before the parameter name, the reverse of this method's argument
	 * order. Keep that swap when changing either side.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_PARAMS_DEL")
	public String getApplicationManagementParamsDel(UserContext me,String appId,String selectParam,String group){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.removeParam(appId, group,selectParam);
		
	}
	
	/**
	 * The constant true is passed on every call from this route. mesLevel narrows the messages by
	 * level.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_MESSAGEMORE")
	public String getApplicationManagementMessageMore(UserContext me,String appId,int page,String mesLevel){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.getAppManagerMessageByPage(appId, page, true,mesLevel);
		
	}
	
	/**
	 * Sets the read flag on appId's messages and passes page so the helper can return that page.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_READMESSAGE")
	public String getApplicationManagementReadMessage(UserContext me,String appId,boolean isRead,int page){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.modifyLogToRead(appId, isRead, page);
		
	}
	
	/**
	 * Only builds the install page. The grid rows come from the route below.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL")
	public String getApplicationInstallPage(UserContext me){
		ApplicationInstallWeb web=new ApplicationInstallWeb(me);
		return web.getApplicationInstallPage();
	}
	
	/**
	 * Shares AMCUtil.getAppHtmlByType with the upgrade and uninstall data routes. The type string
	 * alone decides which applications are rendered, and no helper instance is created.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_GRID_DATA")
	public String getApplicationInstallGridData(UserContext me,String type){
		return AMCUtil.getAppHtmlByType(type, me);
	}
	
	/**
	 * Abandons an install of appId through the install helper.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_GIVEUP")
	public String getApplicationInstallGiveUp(UserContext me,String appId){
		ApplicationInstallWeb web=new ApplicationInstallWeb(me);
		return web.appGiveUp(appId);
	}
	
	
	/**
	 * Polled after the install-app route for progress on appId. The log argument goes to the
	 * helper as well, unlike the upgrade progress route, which takes only appId.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_COMPLETIONRATE_INFO")
	public String getApplicationInstallCompletionrateInfo(UserContext me,String appId,String log){
		ApplicationInstallWeb installWeb = new ApplicationInstallWeb(me);
		return installWeb.getCompletionrateInfo(appId, log);
	}
	
	
	/**
	 * Starts installing appId. The client then polls the completion-rate route above.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_APP")
	public String getApplicationInstallDO(UserContext me,String appId){
		ApplicationInstallWeb installWeb = new ApplicationInstallWeb(me);
		return installWeb.installApp(appId);
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_UPGRADE")
	public String getApplicationUpgradePage(UserContext me){
		ApplicationUpgradeWeb web = new ApplicationUpgradeWeb(me);
		return web.getApplicationUpgradePage();
	}
	
	/**
	 * Same static call as the install grid route. Only the type value from the client tells the
	 * two lists apart.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_UPGRADE_DATA")
	public String getApplicationUpgradeData(UserContext me,String type){
		return AMCUtil.getAppHtmlByType(type, me);
	}
	
	/**
	 * Polled after the upgrade-app route below, with the same appId.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_UPGRADE_COMPLETIONRATE_INFO")
	public String getApplicationUpgradeCompletionrateInfo(UserContext me,String appId){
		ApplicationUpgradeWeb installWeb = new ApplicationUpgradeWeb(me);
		return installWeb.getCompletionrateInfo(appId);
	}
	
	/**
	 * Starts the upgrade. Progress comes from the completion-rate route above.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_UPGRADE_APP")
	public String getApplicationUpgradeDO(UserContext me,String appId){
		ApplicationUpgradeWeb installWeb = new ApplicationUpgradeWeb(me);
		return installWeb.upgradeApp(appId);
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_UNINSTALL")
	public String getApplicationUninstallPage(UserContext me){
		ApplicationUninstallWeb web = new ApplicationUninstallWeb(me);
		return web.getApplicationUninstallPage();
	}
	
	/**
	 * Same static call as the install and upgrade grid routes, chosen by type.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_UNINSTALL_DATA")
	public String getApplicationUninstallData(UserContext me,String type){
		return AMCUtil.getAppHtmlByType(type, me);
	}
	
	/**
	 * Recovers appId through the uninstall helper.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_RECOVERYAPP")
	public String getApplicationUninstallRecoveryApp(UserContext me,String appId){
		ApplicationUninstallWeb web = new ApplicationUninstallWeb(me);
		return web.recoveryApp(appId);
	}
	
	/**
	 * Calls the helper method under the name remvoeApp, spelled as it stands.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_REMOVEAPP")
	public String getApplicationUninstallRemoveApp(UserContext me,String appId){
		ApplicationUninstallWeb web = new ApplicationUninstallWeb(me);
		return web.remvoeApp(appId);
	}
	
	/**
	 * The static call does not receive me, so the user context plays no part in this route.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_GETINFO")
	public String getApplicationUninstallRemoveAppInfo(UserContext me,String appId){
		return ApplicationUninstallWeb.getDelAppInfo(appId);
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP")
	public String getApplicationDevelopPage(UserContext me,String param){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getApplicationDevelopPage(param);
	}
	
	/**
	 * appId, type and pid pick which tree nodes are returned as JSON.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_Tree_JSON")
	public String getApplicationDevelopTreeJSON(UserContext me,String appId,String type,String pid){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getTreeJson(appId,type,pid);
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_GRID_DATA")
	public String getApplicationDevelopGridData(UserContext me){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getDevTeamGrid();
	}
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_AUTH")
	public String getApplicationAuthPage(UserContext me){
		ApplicationAuthWeb web = new ApplicationAuthWeb(me);
		return web.getApplicationAuthPage();
	}
	
	/**
	 * Renders the form. The route below saves it from jsonStr and member.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_ADD_TEAM_PAGE")
	public String getApplicationDevelopAddTeamPage(UserContext me){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getApplicationDevelopAddTeamPage();
	}
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_ADD_TEAM")
	public String getApplicationDevelopAddTeam(UserContext me,String jsonStr,String member){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getApplicationDevelopAddTeam(jsonStr, member);
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_MANAGE_TEAM_PAGE")
	public String getApplicationDevelopManageTeamPage(UserContext me,String teamId){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getApplicationDevelopManageTeamPage(teamId);
	}
	/**
	 * memberRole goes with member, so the helper can assign a role to each member when the team is
	 * changed.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_MODITY_TEAM")
	public String getApplicationDevelopManageTeamModify(UserContext me,String teamId,String jsonStr,String member,String memberRole){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getApplicationDevelopManageModifyTeam(teamId, jsonStr, member, memberRole);
	}
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_REMOVE_TEAM")
	public String getApplicationDevelopManageTeamRemove(UserContext me,String teamId){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getApplicationDevelopManageRemoveTeam(teamId);
	}
	/**
	 * term filters the user list offered when choosing team members.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_MANAGE_TEAM_MEMBERSLIST")
	public String getApplicationManagementDeploy(UserContext me,String term){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getUserList(term);
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_APP_PAGE")
	public String getApplicationDevelopConfigAppPage(UserContext me,String appId){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getApplicationDevelopConfigAppPage(appId);
	}
	
	/**
	 * Returns the data about the parent application of appId.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_APP_PAGE_PARENTAPP_DATA")
	public String getParentAppData(UserContext me,String appId){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getParentAppData(appId);
	}
	
	/**
	 * Saves a new application. The property JSON, folder type, three icon names and the master,
	 * user and role settings all go through in the order declared here.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_NEWAPP_SAVE")
	public String getApplicationDevelopConfigNewappSave(UserContext me,String appPropertyJson,int osFolderType,String icon96name,String icon64name,String icon16name,String appMaster ,String manageUser ,String manageRole){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getApplicationDevelopConfigNewAppSave(appPropertyJson, osFolderType, icon96name, icon64name,icon16name,appMaster,manageUser,manageRole);
	}
	
	/**
	 * Looks up one application by appId.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_FIND_APP")
	public String getApplicationDevelopConfigFindApp(UserContext me,String appId){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getAppById(appId);
	}
	
	/**
	 * strJson carries the edited configuration for appId.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_SAVE_APP")
	public String getApplicationDevelopConfigSaveApp(UserContext me,String appId,String strJson){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.saveApplicationDevelopConfig(appId, strJson);
	}
	
	/**
	 * parentType, tid and formType pick the deploy tree branch to return.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_GETDEPLOYTREE")
	public String getApplicationDevelopConfigGetdeployTree(UserContext me,String parentType,String tid,String formType){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getDeloyTreeByParentType(parentType, tid,formType);
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_TREEHTML")
	public String getApplicationDevelopConfigTreeHtml(UserContext me,String formType){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getTreePage(formType);
	}
	
	/**
	 * isNew is passed as a string, not a boolean, together with the appId, deployId and pid.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_GETDEPLOYDATA")
	public String getApplicationDevelopConfigGetDeloyData(UserContext me,String appId,String deployId,String pid,String isNew){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.getDeloyHtml(appId, deployId, pid, isNew);
	}
	/**
	 * tagName goes to the helper together with appId and id to say what kind of item is deleted.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_DEL")
	public String getApplicationDevelopConfigDel(UserContext me,String appId,String id,String tagName){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.delDeploy(appId, id, tagName);
	}
	
	/**
	 * Starts building the application package. The client then polls the percent route below with
	 * the same appId.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_MAKEAPP")
	public String getApplicationDevelopConfigMakeApp(UserContext me,String appId){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.applicationDevelopMakeApp(appId);
	}
	
	/**
	 * Returns the progress of the build started by the make-app route.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_MAKEAPPPERCENT")
	public String getApplicationDevelopConfigMakeAppPercent(UserContext me,String appId){
		ApplicationDevelopWeb web = new ApplicationDevelopWeb(me);
		return web.applicationDevelopMakeAppPercent(appId);
	}

	@Mapping("CONSOLE_ADMIN_AMC_MESSAGE_CENTER_PAGE")
	public String getApplicationMessageCneterPage(UserContext me){
		MessageCenterWeb web = new MessageCenterWeb(me);
		return web.getMessageCenterPage();
	}
	
	/**
	 * Passes an empty level, while the message-more route below passes the caller's mesLevel to
	 * the same helper method.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_MESSAGE_CENTER_GRIDDATA")
	public String getApplicationMessageCneterGridData(UserContext me,String searchKey,int page){
		MessageCenterWeb web = new MessageCenterWeb(me);
		return web.getMessageCenterGrid(searchKey, page, "");
	}
	
	/**
	 * level picks which notifications are listed, and page picks which page of them.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_MESSAGE_CENTER_GRIDBYLEVEL")
	public String getApplicationMessageCneterGridLevel(UserContext me,String level,int page){
		MessageCenterWeb web = new MessageCenterWeb(me);
		return web.getNotificationByLevel(level, page);
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_MESSAGE_CENTER_MESSAGEMORE")
	public String getApplicationMessageCenterMore(UserContext me,String searchKey,int page,String mesLevel){
		MessageCenterWeb web = new MessageCenterWeb(me);
		return web.getMessageCenterGrid(searchKey, page, mesLevel);
	}
	/**
	 * Uses the develop helper rather than the dashboard one. The fixed first argument 1 is sent on
	 * every call.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_DEV_APPNAMES") 
	public String getInstallDevAppNames(UserContext me,String term){ 
		ApplicationDevelopWeb web=new ApplicationDevelopWeb(me);
		return web.getInstallAppNames(1, term);
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_DEPLOY_GRIDEDATA")
	public String getApplicationManagementDeployGrid(UserContext me,String appId){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.getApplicationManagementDeployGridData(appId);
	}
	
	/**
	 * Deletes by navId and type only, with no appId.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_DEPLOY_DEL")
	public String getApplicationManagementDeployDel(UserContext me,String navId,String type){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.delNavDeploy(navId, type);
	}
	
	/**
	 * Deploys item id of appId under parent pid. deployType and functionType are passed through
	 * unchanged.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_DEPLOY")
	public String getApplicationManagementDeploy(UserContext me,String appId,String id,String deployType,String pid,String functionType){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.deployNav(appId, id,deployType,pid,functionType);
	}
	
	/**
	 * deployDatas holds every menu entry to deploy in one call for appId.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_DEPLOY_ALL_MENU")
	public String getApplicationManagementDeployAll(UserContext me,String deployDatas,String appId){
		ApplicationManagementWeb web=new ApplicationManagementWeb(me);
		return web.deployAllNav(deployDatas, appId);
	}
	
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_BYODAPP_PAGE")
	public String getApplicationDevelopConfigByodAppPage(UserContext me,String appId){
		ApplicationDevelopWeb web=new ApplicationDevelopWeb(me);
		return web.getApplicationDevelopConfigByodAppPage(appId);
	}
	
	/**
	 * Renders the page for adding security settings to appId.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_BYODAPP_ADD_SECURITY_PAGE")
	public String getSecurityPage(UserContext me,String appId){
		ApplicationDevelopWeb web=new ApplicationDevelopWeb(me);
		return web.getSecurityPage(appId);
	}
	
	/**
	 * id and permissionType are passed through to add a security group.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_BYODAPP_SECURITYGROUP_ADD")
	public String getSecurityGroupAdd(UserContext me,String id,String permissionType){
		ApplicationDevelopWeb web=new ApplicationDevelopWeb(me);
		return web.getSecurityGroupAdd(id,permissionType);
	}
	
	/**
	 * Takes no input other than the user context. The helper decides which developer certificate
	 * to delete.
	 */
	@Mapping("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_DELETE_DEVELOPERCER")
	public String deleteDeveloperCer(UserContext me){
		ApplicationDevelopWeb web=new ApplicationDevelopWeb(me);
		return web.deleteDeveloperCer();
	}
	
}
