/*
 * Renders and maintains a form attachment field: the PC table, the mobile list or photo album, the
 * column headers, the hidden input that holds the joined file names, and the init and validate
 * scripts. It also handles saving a new upload and fetching files uploaded from mobile clients.
 * getUI queries FormFileDao for the record's files, ordered either by index or by a sort field,
 * and passes them to getFileTableHTML. That method filters each file by permission and security
 * level, then calls getUpFileInfo to build its link from a local or cloud-store download URL.
 * Settings are read as JSON from the field's componentSetting, and file names are joined with
 * "@@@@" to form the stored field value.
 */
package com.evvalio.bpms.ui.common.file;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.DCStorePluginProfile;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.formfile.FormFileUtil;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.FormFileModel;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.basic.util.PermUtil;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.cloud.AbstDCStore;
import com.evvalio.bpms.server.fs.dc.cloud.DCStoreProfileManager;
import com.evvalio.bpms.server.fs.file.WriteDCFile;
import com.evvalio.bpms.server.fs.impl.FormCommentFileProcessor;
import com.evvalio.bpms.server.fs.impl.FormUIFileProcessor;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.common.file.ext.FormUIComponentFileACCM;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.bpms.util.UtilURL;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 *  附件（组件）
 */
public class FormUIComponentFileImpl extends AbstractUIComponent {

	/**
	 * Comma list of image extensions. getFileTableHTML and getUpFileInfo test it with indexOf on
	 * the whole string, so an extension counts as a picture if it occurs anywhere in this text.
	 */
	public static final String _picType = "jpg,gif,tif,tiff,bmp,jpeg2000,psd,png,svg,pcx,dxf,wmf,emf,eps,tga";

	/**
	 * Read only by isOfficeFile, which splits it on commas and compares each entry exactly with
	 * the lowercased extension.
	 */
	public static final String _officeType = "doc,docx,xls,xlsx,ppt,pptx,pdf";

	public static final int TITLE_LENGTH = 100;

	/**
	 * App id passed to appAPI.getAppContext in getSupportType when asking which formats the online
	 * preview supports.
	 */
	public static final String APP_ONLINEDOC = "com.evvalio.apps.addons.onlinedoc";

	/**
	 * App id checked with chargeAppCanUse in getConfigWebPage and getUpFileInfo; when that app is
	 * not usable, the list-type edit flag drops back to 0.
	 */
	public static final String APP_IWEBOFFICE = "com.evvalio.apps.formui.iweboffice";

	public static final String APP_IWEBPDF = "com.evvalio.apps.formui.iwebpdf";

	public FormUIComponentFileImpl(UIContext context) {
		super(context);
	}


	/**
	 * Returns true only when the app context exists and the app API reports it active; an unknown
	 * app id returns false without calling isActive.
	 */
	public static boolean chargeAppCanUse(String appId) {
		AppAPI appAPI = SDK.getAppAPI();
		AppContext appCtx = appAPI.getAppContext(appId);
		if (appCtx == null) {
			return false;
		} else {

			if (SDK.getAppAPI().isActive(appCtx)) {

				return true;
			} else {

				return false;
			}
		}
	}

	@Override
	public String getConfigWebPage(UIContext context) {
		// Fills the macros for the shared settings page: the server-wide maximum file size and two
		// flags that tell whether the online-doc and iWebOffice apps are usable.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("fileMaxSize", AWSServerConf.getProperty("filesize.max"));
		boolean onlineDocActive = false;

		if (chargeAppCanUse("com.evvalio.apps.addons.onlinedoc")) {
			onlineDocActive = true;
		}

		macroLibraries.put("canUseOfficePreviewFlag", onlineDocActive);

		boolean iwebOffice2015Active = false;
		if (chargeAppCanUse(APP_IWEBOFFICE)) {
			iwebOffice2015Active = true;
		}

		macroLibraries.put("iwebOffice2015Active", iwebOffice2015Active);

		return getCommonConfigWebPage(context, macroLibraries);
	}

	@Override
	public String getCustomUIJoinScript(UIContext context) {
		// Builds extra script tags for the form page: DingTalk ids, the camera type on mobile, and
		// the fancybox and md5 libraries on PC.
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);
		StringBuilder js = new StringBuilder();
		boolean isMobile = isMobile(context.getUserContext());
		boolean isWeiXin = context.getUserContext().getDeviceType().equals("weixin");
		boolean isDingDing = context.getUserContext().getDeviceType().equals("dingding");
		String userAgent = DispatcherRequest.getContext().getUserAgent();
		// The device-type result from the line above is replaced here, so DingTalk detection
		// depends only on the user agent containing "alibaba" or "DingTalk". A null user agent
		// gives false.
		isDingDing = userAgent != null && (userAgent.contains("alibaba") || userAgent.contains("DingTalk"));
		if (isDingDing) {// 为钉钉环境准备应用id与企业id
			// The corp id and agent id are read from the workbench app's properties and exposed as
			// the page globals ddCorpId and ddAgentId.
			String corpId = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "dd-corpid");
			String agentId = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "dd-agentId");
			js.append("<script>");
			js.append("ddCorpId='").append(corpId).append("';");
			js.append("ddAgentId='").append(agentId).append("';");
			js.append("</script>");
		}

		// A camera type is chosen only for a mobile "camera" field. DingTalk wins over WeChat, and
		// any other mobile client gets "cordova" together with the Cordova init script.
		if ("camera".equals(configJson.getString("uiType")) && isMobile) {
			String cameraType = "";
			if (isDingDing) {// 钉钉
				cameraType = "DD";
			} else if (isWeiXin) {// 微信
				cameraType = "WX";
			} else {// 移动端
				cameraType = "cordova";
				js.append(initCordovaScript());
			}
			js.append("<script>");
			js.append("cameraType='").append(cameraType).append("';");
			js.append("</script>");
		}

		if (!isMobile) {
			// The PC page loads fancybox, which the rel='fancyboxgroup' image links built in
			// getUpFileInfo and getFileTableHTML use, and a jQuery md5 plugin.
			js.append("<script type='text/javascript' src='../commons/js/jquery/scripts/ui/fancybox/fancybox.js'></script>\n");
			js.append("<script type='text/javascript' src='../commons/js/jquery/scripts/jquery.md5.js'></script>");
		}

		return js.toString();
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		
		// Re-reads the item from BOCache by model id and item id, so the script is built from the
		// cached definition rather than the copy held in the context.
		boItemModel = BOCache.getInstance().getBOItemModel(boItemModel.getBoModelId(), boItemModel.getId());
		StringBuilder initScript = new StringBuilder();
		JSONObject config = getConfigJson(boItemModel, context);
		// Emits a call to UIInit.initUIComponentFile with the field name in single quotes and the
		// settings from getConfigJson, which include the clamped fileMaxSize, encoded for JSON.
		initScript.append("UIInit.initUIComponentFile('" + boItemModel.getName() + "',"
				+ Html.encodeForJSON(config.toString()) + ");\n");
		return initScript.toString();
	}

	/**
	 * 渲染显示html
	 * 
	 * @param context
	 * @param readonly
	 * @return
	 */
	@Override
	public String getUI(UIContext context, boolean readonly) {
		// Builds the field HTML. Mobile output is a div list, album or grouped panels. PC output
		// is a toolbar, when editable, followed by a table whose head and rows come from
		// getColsHeadHTML and getFileTableHTML. Both end with the hidden value input.
		boolean isMobile = isMobile(context.getUserContext());
		// The app id comes from the form model when there is one, then from an "appId" extend
		// parameter, and falls back to "_bpm.platform".
		String appId = (context.getFormModel() == null) ? ((context.getExtendParams().get("appId") == null) ? "_bpm.platform" : (String) context.getExtendParams().get("appId")) : context.getFormModel().getAppId();
		StringBuilder html = new StringBuilder();

		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);

		String uploadField = configJson.getString("uploadField");

		boolean manualSort = UtilJson.optBoolean(configJson, "manualSort", false);
		String value = context.getValue();
		TaskInstance taskInstanceModel = context.getTaskInstance();
		ProcessInstance processInstance = context.getProcessInstance();
		FormFileDao dao = new FormFileDao();
		// When sortField is not configured, files are sorted by FILENAME.
		String sortField = "FILENAME";
		if (!UtilString.isEmpty(configJson.getString("sortField"))) {
			sortField = configJson.getString("sortField");
		}

		// Sorting is ascending unless sortType is exactly "desc"; a missing or other value keeps
		// ascending order.
		Boolean isAsc = "desc".equals(configJson.getString("sortType")) ? false : true;
		String fileClassificationList = configJson.getString("fileClassificationList");

		List<FormFile> files = new ArrayList<FormFile>();
		// Manual sort ignores sortField and sortType and uses the stored order index that saveFile
		// keeps free of duplicates.
		if (manualSort) {
			files = dao.queryByBoFieldNameByOrderIndex(context.getId(), boItemModel.getName());
		} else {
			files = dao.queryByBoFieldName(context.getId(), boItemModel.getName(), sortField, isAsc);
		}
		// The joined name list holds only the files whose name appears in the current field value;
		// an empty value keeps all of them (see getFileNames).
		String fileNames = getFileNames(files, value);
	
		if (isMobile) {// 移动端
			String uiType = getComponentSettingByKey(boItemModel, "uiType");

			String isUIFileSecurityLevel = SDK.getAppAPI().getProperty("_bpm.platform", "isUIFileSecurityLevel");
			// The security-level selector is shown only when high security is on, or the platform
			// property isUIFileSecurityLevel is "1", and the form runs inside a process instance.
			if ((HighSecurity.isSecurityLevel() || "1".equals(isUIFileSecurityLevel)) && processInstance != null) {
				int mySecurityLevel = UserCache.getModel(DispatcherRequest.getUserContext().getUID()).getSecurityLevel();// 我的安全级别

				ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processInstance.getProcessDefId());// 流程定义
				if (processDefinition.isSecurityLayer()) {// 是否开启流程密级
					boolean isFirst = false;
					if (taskInstanceModel != null && taskInstanceModel.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000")) {
						isFirst = true;
					}
					// The selectable ceiling is the lower of the process's security layer and the
					// user's own level. For example, a process layer of 60 and a user level of 80
					// give 60, and only levels up to 60 are listed.
					int showSecurityLevel = processInstance.getSecurityLayer() < mySecurityLevel ? processInstance.getSecurityLayer() : mySecurityLevel;
					StringBuilder selectHtml = new StringBuilder();
					int num = 0;
					StringBuilder optionHtml = new StringBuilder();// 小于/等于最高密级的意见密级
					List<List<String>> formSecurityList = HighSecurity.getLessAndEqualList(showSecurityLevel, "form");// 获取小于/等于最高密级的意见密级
					for (List listItem : formSecurityList) {
						String label = I18nRes.findValue("_bpm.platform", listItem.get(1).toString());
						if (!UtilString.isEmpty(label)) {
							if (mySecurityLevel != 71 || (Integer.parseInt(listItem.get(0).toString()) != 70)) {// 除去绝密流程第一环节的秘密级别
								// Every option carries selected='selected'. In a single select the
								// browser keeps the last such option, so the highest listed level
								// starts selected.
								optionHtml.append("<option value='").append(listItem.get(0)).append("' selected='selected'>" + label + "</option>");
								num += 1;
							}

						}
					}
					// With no option left after the label and level filters, the select is still
					// written but hidden.
					String display = num == 0 ? "display:none;" : "";
					selectHtml.append("<div  style='margin-top:5px;'><select name='securityLevelSelBo' uid='securityLevelSelBo_" + boItemModel.getName() + "' class='awsui-select' style='width:98%;" + display + "'  onchange='AWSFormMainUtil.changeSecurityLevelSel(this)'>");
					selectHtml.append(optionHtml);
					selectHtml.append("</select></div>");

					html.append(selectHtml);
				}
			}

			// The mobile container uses the same id, awsuiFile_<field>, as the PC table, so client
			// code can locate either layout by the field name.
			html.append("<div style='width:100%;" + "'  id='awsuiFile_" + boItemModel.getName() + "'>");
			StringBuffer groupNameSelectHtml = new StringBuffer();
			// In album mode, files are drawn as thumbnail tiles by getPhotoHtml, and a camera tile
			// for adding photos is shown only when editable.
			if ("album".equals(uiType)) {
				html.append(this.getPhotoHtml(context.getTaskInstance(), context.getUserContext(), readonly, appId, boItemModel, files));
				if (!readonly) {
					html.append("<div id='up_" + boItemModel.getName() + "_File'  manualSort='" + manualSort + "' style='width:42px;height:42px;background-color:#f8f8f8;border-radius:3px;margin-bottom:6px;text-align:center;color:#999;display:inline-block;'><span style='font-size:30px;position:relative;top:5px;' class='mui-icon mui-icon-camera'></span></div>");
				}
			} else {

				if (!UtilString.isEmpty(fileClassificationList)) {
					// Classification groups are configured as a "|"-separated list. An empty group
					// is put first for unclassified files, so "A|B" gives the panels "", "A" and
					// "B".
					String[] fcArr = fileClassificationList.split("\\|");
					List<String> fcList = Arrays.asList(fcArr);
					List<String> fcListNew = new ArrayList<String>();
					fcListNew.add("");
					for (String fc : fcList) {
						fcListNew.add(fc);
					}
					for (int i = 0; i < fcListNew.size(); i++) {
						String groupName = fcListNew.get(i);
						// The heading text is looked up from the original name before the empty
						// name is replaced, while the groupname attribute gets the translated
						// "未分组" label.
						String groupNameI18N = I18nRes.findValue(appId, groupName);
						if (groupName.equals("")) {
							groupName = I18nRes.findValue("_bpm.platform", "未分组");
						}
						html.append("<div class='groupname-panel' style='width:98%;'>");
						html.append("<div class='groupname-title' groupname='" + groupName + "' style='width:98%;height:30px;line-height:30px;font-size:14px;font-weight:bold;color:#6d6767;'>");
						html.append(groupNameI18N);
						html.append("</div>");
						html.append("<div class='groupname-body'  groupname='" + groupName + "' style='width:98%;font-size:13px;'>");
						html.append("</div>");
						html.append("</div>");
					}
					// The group picker for new uploads lists only the configured groups, not the
					// empty group.
					groupNameSelectHtml.append("<select id='groupname_" + boItemModel.getName() + "_File' class='awsui-select' style='width:200px;padding-right:10px;'>");
					for (int i = 0; i < fcArr.length; i++) {
						String fcname = fcArr[i];
						String fcname1I18N = I18nRes.findValue(appId, fcname);
						groupNameSelectHtml.append("<option value='" + fcname + "'>").append(fcname1I18N).append("</option>");
					}
					groupNameSelectHtml.append("</select>&nbsp;&nbsp;&nbsp;");
				}
					

				// Rows are written into the container after the group panels; in mobile mode each
				// row is a div carrying its own groupname attribute.
				html.append(getFileTableHTML(context.getUserContext(), readonly, appId, boItemModel, uploadField, value, taskInstanceModel, files));
				if (!readonly) {
					String buttonValue = I18nRes.findValue("_bpm.portal", "点击上传文件");// 上传
					String span = "<img src='../apps/_bpm.portal/img/mobileui/addfile.svg' style='width:40px;position:relative;top:-1px;left:1px;'>";
					// A camera-type field swaps the upload icon and label for a camera icon and
					// the "点击拍照上传" text.
					if ("camera".equals(uiType)) {
						span = "<span style='font-size:30px;position:relative;top:5px;' class='mui-icon mui-icon-camera'></span>";
						buttonValue = I18nRes.findValue("_bpm.platform", "点击拍照上传");// 拍照
					}
					html.append("<div id='up_" + boItemModel.getName() + "_File' manualSort='" + manualSort + "' style='display:inline-block;margin-right:10px;width:42px;height:42px;background-color:#f8f8f8;border-radius:3px;margin-bottom:6px;text-align:center;color:#999;'>")
							.append(span).append("<span style='font-size:14px;position:relative;top:-3px;'>").append("</span></div>");
					html.append(groupNameSelectHtml);
				} else {
					// A read-only mobile field with no files writes a non-breaking space so the
					// container is not empty.
					if (isMobile == true && files.size() == 0) {
						html.append("&nbsp;");
					}
				}
			}
			html.append("</div>");
		}

		// 以下只针对pc端
		if (!readonly && !isMobile) {
			
			String fileClass = " class='button blue' ";
			
			if (!UtilString.isEmpty(fileClassificationList)) {
				String[] fcArr = fileClassificationList.split("\\|");
				// On PC the group picker for new uploads sits before the upload button, with one
				// option per configured group.
				html.append("<select id='groupname_" + boItemModel.getName() + "_File' class='awsui-select' style='width:200px;padding-right:10px;'>");
				for (int i = 0; i < fcArr.length; i++) {
					String fcname = fcArr[i];
					String fcname1I18N = I18nRes.findValue(appId, fcname);
					html.append("<option value='" + fcname + "'>").append(fcname1I18N).append("</option>");
				}
				html.append("</select>&nbsp;&nbsp;&nbsp;");
			}
			
			// The tooltip is the field's tooltip run through the rule API's script evaluation in
			// this context, then HTML-escaped before it goes into the title attribute.
			html.append("<a id='up_" + boItemModel.getName() + "_File' " + fileClass + "  manualSort='" + manualSort + "'  title='" + Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context)) + "' style='margin-bottom:6px;'>")
					.append(I18nRes.findValue("_bpm.platform", "上传")).append("</a>");
			// The batch-download button starts hidden, and the empty anchor after it has no
			// visible content.
			html.append("<a id='download_btn_" + boItemModel.getName() + "' class='button downloadfile' style='margin-bottom:6px;display:none;padding:3px 10px;'>").append(I18nRes.findValue("_bpm.portal", "打包下载")).append("</a>");
			html.append("<a id='download_" + boItemModel.getName() + "' type='hidden'></a>");
			
			String isUIFileSecurityLevel = SDK.getAppAPI().getProperty("_bpm.platform", "isUIFileSecurityLevel");
			// Same security-level selector as the mobile branch, but narrower and not wrapped in a
			// div.
			if ((HighSecurity.isSecurityLevel() || "1".equals(isUIFileSecurityLevel)) && processInstance != null) {
				int mySecurityLevel = UserCache.getModel(DispatcherRequest.getUserContext().getUID()).getSecurityLevel();// 我的安全级别
				ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processInstance.getProcessDefId());// 流程定义
				if (processDefinition.isSecurityLayer()) {// 是否开启流程密级
					boolean isFirst = false;
					if (taskInstanceModel != null && taskInstanceModel.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000")) {
						isFirst = true;
					}
					int showSecurityLevel = processInstance.getSecurityLayer() < mySecurityLevel ? processInstance.getSecurityLayer() : mySecurityLevel;
					StringBuilder selectHtml = new StringBuilder();
					int num = 0;
					StringBuilder optionHtml = new StringBuilder();// 小于/等于最高密级的意见密级
					List<List<String>> formSecurityList = HighSecurity.getLessAndEqualList(showSecurityLevel, "form");// 获取小于/等于最高密级的意见密级
					for (List listItem : formSecurityList) {
						String label = I18nRes.findValue("_bpm.platform", listItem.get(1).toString());
						if (!UtilString.isEmpty(label)) {
							if (mySecurityLevel != 71 || (Integer.parseInt(listItem.get(0).toString()) != 70)) {// 除去绝密流程第一环节的秘密级别
								optionHtml.append("<option value='").append(listItem.get(0)).append("' selected='selected'>" + label + "</option>");
								num += 1;
							}

						}
					}
					
					String display = num == 0 ? "display:none" : "";
					selectHtml.append("<select name='securityLevelSelBo' uid='securityLevelSelBo_"+boItemModel.getName()+"' onchange='AWSFormMainUtil.changeSecurityLevelSel(this)' class='awsui-select' style='width:108px;" + display + "'>");
					selectHtml.append(optionHtml);
					selectHtml.append("</select>");

					html.append(selectHtml);
				}
			}
			
			// A hidden span holds the compress and watermark checkboxes, both checked by default,
			// with fixed labels.
			html.append("<span id='labelauty_" + boItemModel.getName() + "'style='display: none;position: relative;top: -3px;'>");
			html.append("<input type='checkbox' class='awsui-checkbox' checked='checked' id='compress_" + boItemModel.getName() + "'/><label style='margin:0 5px;font-size:16px;position:relative;top: 2px;'>压缩</label>");
			html.append("<input type='checkbox' class='awsui-checkbox' checked='checked' id='watermark_" + boItemModel.getName() + "'/><label style='margin:0 5px;font-size:16px;position:relative;top: 2px;'>水印</label>");
			html.append("</span>");
		}

		if (!isMobile) {
			html.append("<table width='100%' class='table table-striped table-thin' style='float:left;' id='awsuiFile_" + boItemModel.getName() + "'>");
			// The column head is built from the context's process instance, which decides whether
			// a security column is added.
			html.append(getColsHeadHTML(readonly, uploadField, isMobile, appId, context.getProcessInstance(), boItemModel.getName(), files.size(), manualSort, fileClassificationList));

			// getContext() is the component's own context and can be null. The DWOpen flag is
			// copied into it from the call context before rows are rendered.
			if (getContext() != null) {
				getContext().getExtendParams().put("DWOpen", context.getExtendParams().get("DWOpen"));
			}

			html.append(getFileTableHTML(context.getUserContext(), readonly, appId, boItemModel, uploadField, value, taskInstanceModel, files));
			html.append("</table>");
		}

		// The hidden input carries the joined names computed above, so the field value posted with
		// the form lists only the files that passed the value filter.
		html.append(getHiddenUI(context, fileNames));
		StringBuilder isNotNull = new StringBuilder();
		// A required, editable field is wrapped in a 'required' span and returned here. Because of
		// this, the group-sorting script below is appended only for optional or read-only fields.
		if (!boItemModel.isNullable() && !readonly) {// 非空
			isNotNull.append("<span class='required'>").append(html.toString()).append("</span>");
			return isNotNull.toString();
		}
		// On mobile with groups configured, AWSFile.sortFileByGroupName is called for this field
		// once the rows and panels are in the page.
		if (isMobile && !UtilString.isEmpty(fileClassificationList)) {
			html.append("<script>AWSFile.sortFileByGroupName('" + boItemModel.getName() + "');</script>");
		}
		return html.toString();
	}

	private String getPhotoHtml(TaskInstance taskInstanceModel, UserContext me, boolean readonly, String appId, BOItemModel boItemModel, List<FormFile> files) {
		// Concatenates one tile per file; an empty list yields an empty string.
		StringBuilder html = new StringBuilder();
		if (files.size() > 0) {
			for (FormFile formFile : files) {
				html.append(this.getPhotoItem(taskInstanceModel, me, readonly, appId, boItemModel, formFile));
			}
		}
		return html.toString();
	}

	
	/**
	 * Builds one 80x80 thumbnail tile. The tile links to a preview action and has a delete badge
	 * when editable, plus the file's security label when security is on.
	 */
	private String getPhotoItem(TaskInstance taskInstanceModel, UserContext me, boolean readonly, String appId, BOItemModel boItemModel, FormFile formFile) {
		StringBuilder html = new StringBuilder();

		String fileName = formFile.getFileName();
		
		// The storage context uses the app's "!form-ui-file-" repository profile, with the file id
		// as group value and the field name as file value. This is the same key shape
		// getUpFileInfo uses.
		DCContext dcContext = new DCContext(me, DCProfileManager.getDCProfile(appId, "!form-ui-file-"), appId, formFile.getId(), formFile.getBoItemName(), fileName);
		String downLoadUrl = dcContext.getDownloadURL();

		String cloudId = "";
		String cloudAppId = "";
		String cloudInfo = "";
		String ext1 = formFile.getCloudInfo();
		boolean isCloudDC = false;
		// cloudInfo is a JSON text with cloudId, cloudAppId and cloudInfo. The URL switches to the
		// cloud store's only when all three are non-empty and a store profile is found.
		if (UtilString.isNotEmpty(ext1)) {
			isCloudDC = true;
			JSONObject ext1J = JSONObject.parseObject(ext1);
			cloudId = ext1J.getString("cloudId");
			cloudAppId = ext1J.getString("cloudAppId");
			cloudInfo = ext1J.getString("cloudInfo");
		}
		if (UtilString.isNotEmpty(cloudId) && UtilString.isNotEmpty(cloudAppId) && UtilString.isNotEmpty(cloudInfo)) {
			DCStorePluginProfile profile = DCStoreProfileManager.getDCProfile(cloudAppId, cloudId);
			if (profile != null) {
				AbstDCStore cloudFile = DCStoreProfileManager.getCloudFileObject(profile.getClazzName(), cloudAppId, cloudId);
				// The cloud store receives the shared storage context, enriched with the cloud
				// info and the viewer's uid, before it produces a download URL.
				dcContext.getExtParams().put("cloudInfo", cloudInfo);
				dcContext.getExtParams().put("uid", me.getUID());
				cloudFile.setContext(dcContext);
				downLoadUrl = cloudFile.getDownloadURL();
			}
		}
		
		html.append("<input type='checkbox' class='awsui-checkbox check-all' id='fileAll_" + formFile.getBoItemName() + "' group='fileAll_" + formFile.getBoItemName() + "' callback=\"AWSFile.checkCallback(this,'" + formFile.getBoItemName() + "');\">");// 全选
		
		// The image source and the preview click both use the resolved URL. If encoding fails in
		// getFilePreviewJs, the stack trace is printed and the opening div and image are not
		// written.
		try {
			html.append("<div id='" + formFile.getId() + "' style='display: inline-block;position: relative; margin: 10px 15px 0px 0px;'>")
					.append("<a href=\"javascript:void(0)\" onclick=" + getFilePreviewJs(me, fileName, downLoadUrl, dcContext, readonly, taskInstanceModel, formFile, boItemModel) + ">")
					.append("<img border=0 width='80' height='80' src='").append(downLoadUrl).append("'></a>");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (!readonly) {
			// The delete badge calls AWSFile.removeFile with the file id, app id, model id, field
			// name and file name.
			html.append("<a style='width:24px;background-color:#FFFFFF;border-radius:12px;position:absolute; top: -8px;left: 65px;' " + "href='#' "
					+ Html.toHtmlJSEvent("onclick", "AWSFile.removeFile", new Object[] { formFile.getId(), appId, boItemModel.getBoModelId(), boItemModel.getName(), fileName })
					+ "><img style='width:24px;height:24px;' src='../commons/img/delete2_32.png' /></a>");
		}
		
		String isUIFileSecurityLevel = SDK.getAppAPI().getProperty("_bpm.platform", "isUIFileSecurityLevel");
		if (HighSecurity.isSecurityLevel() || "1".equals(isUIFileSecurityLevel)) {
			String width = "60";

			// The process definition is looked up from the file's own process instance, not from
			// the form's.
			ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(formFile.getProcessInstId());
			ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());// 流程定义

			if (processDefinition.isSecurityLayer()) {// 是否开启流程密级
				HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
				List<List<String>> formSecurityList = highSecurityMod.getFormSecurityList();

				// Both branches find the label whose id equals the file's security level and write
				// it; when nothing matches, an empty string is written.
				if (!readonly) {
					String text = "";
					for (List listItem : formSecurityList) {
						if (listItem.size() == 2) {
							if (Integer.parseInt(listItem.get(0).toString()) == formFile.getSecurityLevel()) {
								text = listItem.get(1).toString();
								break;
							}
						}
					}
					html.append(text);
				} else {
					String text = "";
					for (List listItem : formSecurityList) {
						if (listItem.size() == 2) {
							if (Integer.parseInt(listItem.get(0).toString()) == formFile.getSecurityLevel()) {
								text = listItem.get(1).toString();
								break;
							}
						}
					}
					html.append(text);
				}
			}
		}
		html.append("</div>");
		return html.toString();
	}

	private String getPhotoItem(UserContext me, boolean readonly, String appId, BOItemModel boItemModel, FormFile formFile) {
		// Overload used by getUpFileInfo for mobile albums; the task instance is passed as null.
		return getPhotoItem(null, me, readonly, appId, boItemModel, formFile);
	}

	/**
	 * 隐藏控件
	 * 
	 * @param context
	 * @param value
	 * @return
	 */
	@Override
	public String getHiddenUI(UIContext context, String value) {
		// The hidden input is named and id'd after the field and carries the component id; its
		// value is attribute-encoded, so names with quotes cannot break the tag.
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder html = new StringBuilder();
		html.append("<input componentid =\"" + boItemModel.getComponentId() + "\" type=\"hidden\" name=\"").append(boItemModel.getName()).append("\" id=\"").append(boItemModel.getName()).append("\" value=\"")
				.append(Html.encodeForHTMLAttribute(value)).append("\">");
		return html.toString();
	}

	/**
	 * 表格中只读显示
	 * 
	 * @param context
	 * @return
	 */
	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd) {
		// Renders the field read-only inside a grid cell, or in the history view when the extend
		// parameters contain "isHistory".
		StringBuilder columnHtml = new StringBuilder();
		FormFileDao dao = new FormFileDao();
		BOItemModel boItemModel = context.getBoItemModel();

		JSONObject configJson = super.getConfigJson(boItemModel, context);
		boolean manualSort = UtilJson.optBoolean(configJson, "manualSort", false);
		String fileClassificationList = this.getComponentSettingByKey(boItemModel, "fileClassificationList");
		if ("null".equals(fileClassificationList)) {
			fileClassificationList = "";
		}
		List<FormFile> files = new ArrayList<FormFile>();
		if (manualSort) {
			files = dao.queryByBoFieldNameByOrderIndex(context.getId(), boItemModel.getName());
		} else {
			// Without manual sort, this query is called without sort arguments, unlike the
			// ordering used in getUI.
			files = dao.queryByBoFieldName(context.getId(), context.getBoItemModel().getName());
		}
		String value = context.getValue();
		Map<String, Object> extendParam = context.getExtendParams();
		List<FormFile> newFiles = new ArrayList<FormFile>();
		List<String> oldFiles = new ArrayList<String>();
		// A file is kept when its name is a substring of the value. For example, a value of
		// "a.doc@@@@b.pdf" keeps a.doc and b.pdf.
		for (FormFile formFile : files) {
			if (value.indexOf(formFile.getFileName()) > -1) {
				newFiles.add(formFile);
			}
		}
		String tdStyle = "";
		if (extendParam.containsKey("isHistory")) {
			tdStyle = "style='border-top:0px;'";
			// In history mode the value is split on "@@@@", and names with no matching file record
			// are kept in oldFiles. They are later listed with an icon and the encoded name,
			// without a link.
			List<String> fileNames = Arrays.asList(value.split("@@@@"));
			for (String fileName : fileNames) {
				boolean has = false;
				for (FormFile formFile : files) {
					if (formFile.getFileName().equals(fileName)) {
						has = true;
						break;
					}
				}
				if (!has) {
					oldFiles.add(fileName);
				}
			}
		}
		files = newFiles;
		StringBuffer tableHtml = new StringBuffer();
		if (files.size() > 0) {
			String isHistory = "";
			if (extendParam.containsKey("isHistory")) {
				isHistory = "true";
				tableHtml.append("<table width='100%' class='table' style='float:left;'>");
			} else {
				tableHtml.append("<table width='100%' class='table table-striped table-thin' style='float:left;'>");
			}
			for (FormFile formFile : files) {
				// A file is shown only to its uploader or to a user holding the attachment access
				// permission; everyone else sees no row for it.
				boolean hasFileDownloadAuth = SDK.getPermAPI().havingACPermission(context.getUserContext().getUID(), FormUIComponentFileACCM.resourceType, formFile.getId(), 0, false);
				if (!context.getUserContext().getUID().equals(formFile.getCreateUser()) && !hasFileDownloadAuth) {// 不是上传者
					continue;
				}
				// History rows get an empty id, so client scripts that look rows up by file id do
				// not match them.
				tableHtml.append("<tr").append(" id='").append(extendParam.containsKey("isHistory") ? "" : formFile.getId()).append("'").append(">");
				
				DCContext dcContext = new DCContext(context.getUserContext(), DCProfileManager.getDCProfile(formFile.getAppId(), "!form-ui-file-"), formFile.getAppId(), formFile.getId(), formFile.getBoItemName(), formFile.getFileName());
				String downLoadUrl = dcContext.getDownloadURL();
				boolean isMobile = this.isMobile(context.getUserContext());
				// On mobile, a URL from getFileUrlForMobile replaces the default download URL when
				// it is not null.
				if (isMobile) {// 移动端处理
					String url = this.getFileUrlForMobile(dcContext.getFileName(), context.getUserContext(), dcContext);
					if (url != null) {
						downLoadUrl = url;
					}
				}
				
				// History rows always use getUpFileInfo. Other rows use getUpFileInfo unless the
				// URL asks for a new webview, in which case a plain link opens it through
				// awsWebview.openWebviewPost.
				if ("true".equals(isHistory)) {
					String fileInfoHtml = getUpFileInfo(context.getUserContext(), context.getFormModel().getAppId(), context.getTaskInstance(), context.getBoItemModel(), formFile, context.getBoItemModel().getBoModelId(), readonly, isHistory);
					tableHtml.append("<td " + tdStyle + " >").append(fileInfoHtml).append("</td>");
				} else if (downLoadUrl.contains("&openNewWebview=true")) {
					// The file name is escaped for a single-quoted JavaScript string: backslashes
					// are doubled first, then single quotes get a backslash.
					tableHtml.append("<td " + tdStyle + "><a target='_blank'  " + "href=\"javascript:void(0)\" onclick=\"awsWebview.openWebviewPost('" + downLoadUrl + "');return false;\">" + formFile.getFileName().replaceAll(Pattern.quote("\\"), Matcher.quoteReplacement("\\\\")).replaceAll("'", Matcher.quoteReplacement("\\'")) + "</a></td>");
				} else {
					String fileInfoHtml = getUpFileInfo(context.getUserContext(), context.getFormModel().getAppId(), context.getTaskInstance(), context.getBoItemModel(), formFile, context.getBoItemModel().getBoModelId(), readonly, isHistory);
					tableHtml.append("<td " + tdStyle + " >").append(fileInfoHtml).append("</td>");
				}
				tableHtml.append("</tr>");
			}
			// Old names from the history value are listed after the live files. When no live file
			// remains, the else branch below builds a table for them on its own.
			if (extendParam.containsKey("isHistory") && oldFiles.size() > 0) {
				for (String fileName : oldFiles) {
					String imgIcon = FormFileUtil.getInstance().getFileIcon(fileName);
					tableHtml.append("<tr><td " + tdStyle + "><img border='0' style='width:16px;' src='" + imgIcon + "' align='absmiddle'>" + Html.encodeForHTML(fileName) + "</td></tr>");
				}
			}
			tableHtml.append("</table>");
		} else {
			if (extendParam.containsKey("isHistory") && oldFiles.size() > 0) {
				tableHtml.append("<table width='100%' class='table' style='float:left;'>");
				for (String fileName : oldFiles) {
					String imgIcon = FormFileUtil.getInstance().getFileIcon(fileName);
					tableHtml.append("<tr><td style='border-top:0px'><img border='0' style='width:16px;' src='" + imgIcon + "' align='absmiddle'>" + Html.encodeForHTML(fileName) + "</td></tr>");
				}
				tableHtml.append("</table>");
			}
		}
		columnHtml.append(tableHtml);
		return columnHtml.toString();
	}

	/**
	 * 保存表单上传文件
	 * 
	 * @param me
	 * @param appId
	 * @param fileName
	 * @param boItemName
	 * @param fileSize
	 * @param boId
	 * @param taskInstId
	 * @param groupValue
	 * @param fileValue
	 * @param repositoryName
	 * @return
	 */
	public String saveFile(UserContext me, String appId, String fileName, String boItemName, long fileSize, String boId, String processInstId, String taskInstId, String groupValue, String fileValue, String repositoryName, String boDefId, String value, boolean readonly) {
		String componentSetting = "";
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		boolean isMobile = isMobile(me);
		BOItemModel model = null;
		if (boModel != null) {
			// DEL characters (U+007F) are stripped from the name before the stored file is looked
			// up.
			if (fileName.contains("\u007F")) {
				fileName = fileName.replaceAll("\u007F", "");
			}
			List<BOItemModel> boItemModels = boModel.getBoItems();
			// The field is found by name. If no field matches, componentSetting stays "" and model
			// stays null.
			for (BOItemModel boItemModel : boItemModels) {
				if (boItemModel.getName().equals(boItemName)) {
					componentSetting = boItemModel.getComponentSetting();
					model = boItemModel;
					break;
				}
			}

			StringBuilder result = new StringBuilder();

			JSONObject object = UtilSerialize.parseObject(componentSetting);
			String uploadField = object.getString("uploadField");

			FormFileDao dao = new FormFileDao();
			
			// Only the exact string "true" turns manual sort on; empty, "null" or any other value
			// leaves it off.
			String manualSortStr = object.getString("manualSort");
			boolean manualSort = false;
			if (!UtilString.isEmpty(manualSortStr) && !"null".equals(manualSortStr)) {
				if ("true".equals(manualSortStr)) {
					manualSort = true;
				} else {
					manualSort = false;
				}
			} else {
				manualSort = false;
			}

			// Duplicate order indexes are repaired before the new row is rendered. If any two
			// files share an index, every file is renumbered 1..n in queryByBoItemName order, both
			// in memory and in the database. For example, 1,2,2 becomes 1,2,3.
			if (manualSort) {
				boolean repeatFlag = false;
				List<FormFile> files = dao.queryByBoFieldNameForCheckOrderIndex(boId, boItemName);
				Set<Integer> ordreSet = new HashSet<Integer>();
				Set<Integer> repearSet = new HashSet<Integer>();
				for (FormFile file : files) {
					int orderIndex = file.getOrderIndex();
					if (!ordreSet.contains(orderIndex)) {
						ordreSet.add(orderIndex);
					} else {
						repearSet.add(orderIndex);
						repeatFlag = true;
					}
				}
				if (repeatFlag) {
					List<FormFile> allfiles = dao.queryByBoItemName(boId, boItemName);
					int index = 0;
					for (FormFile file : allfiles) {
						index += 1;
						((FormFileModel) file).setOrderIndex(index);
						dao.updateOrderIndex(file.getId(), index);
					}
				}

			}

			String fileClassificationList = FormUIComponentFileImpl.getComponentSettingByKey(model, "fileClassificationList");
			if ("null".equals(fileClassificationList)) {
				fileClassificationList = "";
			}
			List<FormFile> files = new ArrayList<FormFile>();
			// lastFile is the most recent record with this name. The group name and security level
			// picked in the component's context are written both to the model and to the database.
			FormFile lastFile = dao.queryByBoFieldNameLast(boId, boItemName, fileName);
			if (lastFile != null) {
				Map<String, Object> extendParams = this.getContext().getExtendParams();
				if (extendParams.containsKey("groupName")) {
					String groupName = extendParams.get("groupName").toString();
					((FormFileModel) lastFile).setGroupName(groupName);
					dao.updateGroupName(lastFile.getId(), groupName);
				}
				files.add(lastFile);
				if (this.getContext() != null) {
					Map<String, Object> extendParam = this.getContext().getExtendParams();
					if (extendParam != null && extendParam.containsKey("securityLevel")) {
						((FormFileModel) lastFile).setSecurityLevel(Integer.parseInt(String.valueOf(extendParam.get("securityLevel"))));// 更改数据库中密级
						dao.updateSecurityLevel(lastFile.getId(), lastFile.getSecurityLevel());
					}
				}
			}
				// Only the newly saved file is rendered. The caller appends this row, and the full
				// list is not redrawn.
				result.append(getFileTableHTML(me, readonly, appId, model, uploadField, value, SDK.getTaskQueryAPI().detailById(taskInstId), files));
				try {
					// The field value is rebuilt from all files in order-index sequence and joined
					// with "@@@@". It is then written back to the record through the BO API, so
					// the stored value lists every uploaded file.
					List<FormFile> allfiles = dao.queryByBoFieldNameByOrderIndex(boId, boItemName);
					StringBuilder filesStr = new StringBuilder();
					int i = 0;
					for (FormFile file : allfiles) {
						if (i > 0) {
							filesStr.append("@@@@");
						}
						filesStr.append(file.getFileName());
						i = i + 1;
					}
					BO recordData = new BO();
					recordData.setId(boId);
					recordData.set(boItemName, filesStr);
					SDK.getBOAPI().update(boModel.getName(), recordData);

					String info = "";
					HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
					List<List<String>> formSecurityList = highSecurityMod.getFormSecurityList();// 获取所有的意见密级
					// The audit text defaults to "普通" when the file's level matches no entry in
					// the form security list.
					String fileLevelText = "普通";
					int fileLevel = lastFile.getSecurityLevel();
					for (List listItem : formSecurityList) {
						if (listItem.size() == 2) {
							if (Integer.parseInt(listItem.get(0).toString()) == fileLevel) {// 文件密级id
								fileLevelText = listItem.get(1).toString();
								break;
							}
						}
					}

					info = "附件级别：" + fileLevelText;
					info += "，附件名称：" + lastFile.getFileName() + "，流程实例：" + lastFile.getProcessInstId() + "，任务实例：" + lastFile.getTaskInstId();
					// The audit entry records the uploader's uid, client IP, file name, level,
					// process instance and task instance at INFO level.
					SDK.getLogAPI().auditClient("client", me.getUID(), "upload", "附件名：" + lastFile.getFileName(), info, me.getClientIP(), Level.INFO);
				} catch (Exception e) {
					// Any failure while rewriting the value or writing the audit log is printed,
					// and the rendered row is still returned.
					e.printStackTrace();
				}
			return result.toString();
		}
		FileProcessorListener fileProcessor = null;
		if (repositoryName.equals("!form-ui-file-"))
			fileProcessor = new FormUIFileProcessor();

		if (repositoryName.equals("!form-comment-file-"))
			fileProcessor = new FormCommentFileProcessor();

		// When the task has no temporary comment yet, an empty comment whose commentId is boId is
		// saved through FormEngine before the files are listed.
		TaskCommentTempModel tempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);
		if (tempModel == null) {
			JSONObject commentInfo = new JSONObject();
			commentInfo.put("commentId", boId);
			commentInfo.put("files", "");
			commentInfo.put("isCommentCreate", true);
			new FormEngine().saveComment(null, processInstId, taskInstId, commentInfo.toString());
		}

		FormFileDao dao = new FormFileDao();
		// Comment files are listed by process instance, record id and field. Each file becomes
		// preview JSON with a formatted createDate added.
		List<FormFile> files = dao.queryByBoFieldName(processInstId, boId, boItemName);
		JSONArray ja = new JSONArray();
		for (FormFile formFile : files) {
			JSONObject data = FormFileUtil.getInstance().getFileModelJSONObjectPreview(DispatcherRequest.getUserContext(), formFile, repositoryName, formFile.getId(), "__AWSCommentFile__");
			data.put("createDate", UtilDate.datetimeFormat(formFile.getCreateDate()));
			ja.add(data);
		}
		return ja.toJSONString();
	}

	/**
	 * 微信流程表单-附件
	 *
	 * @param me
	 * @param appId
	 * @param fileName
	 * @param groupValue
	 * @param fileValue
	 * @param serverId
	 * @param corpId
	 * @param agentId
	 * @return
	 */
	public String uploadWXFile(UserContext me, String appId, String fileName, String groupValue, String fileValue, String serverId, String corpId, String agentId) {

		String aslp = "aslp://com.evvalio.apps.wechat/downloadMeida";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("corpId", corpId);
		params.put("agentId", agentId);
		params.put("mediaId", serverId);

		DCContext dc = new DCContext(me, DCProfileManager.getDCProfile(appId, "!form-ui-file-"), appId, groupValue, fileValue, fileName);
		params.put("dcContext", dc.toJson());

		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.workbench"), aslp, params);

		ResponseObject response = ResponseObject.newOkResponse();

		// The reply is a fresh OK or error response; only the ASLP result's isErr decides which
		// one, and its data is not passed on.
		if (ro.isErr()) {
			response = ResponseObject.newErrResponse();
		}
		return response.toString();
	}

	/**
	 * 钉钉流程表单-附件
	 *
	 * @param me
	 * @param appId
	 * @param fileName
	 * @param groupValue
	 * @param fileValue
	 * @param serverId
	 * @return
	 */
	public String uploadDDFile(UserContext me, String appId, String fileName, String groupValue, String fileValue, String serverId) {
		// serverId is used directly as the URL. The file is read with a GET that has 10-second
		// connect and read timeouts and is written to the storage location named by the context.
		InputStream inputStream = null;
		DCContext dc = new DCContext(me, DCProfileManager.getDCProfile(appId, "!form-ui-file-"), appId, groupValue, fileValue, fileName);
		try {
			URL realURL = new URL(serverId);
			HttpURLConnection connection = (HttpURLConnection) realURL.openConnection();

			connection.setDoOutput(true);
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			inputStream = connection.getInputStream();

			WriteDCFile.getInstance().write(inputStream, dc);
		} catch (Exception e) {
			throw new AWSException(e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		Map<String, Object> params = new HashMap<String, Object>();
		ResponseObject response = ResponseObject.newOkResponse();
		return response.toString();

	}

	/**
	 * Resolves the process instance only when security display is enabled; otherwise null is
	 * passed, which leaves out the security column.
	 */
	private String getColsHeadHTML(boolean readonly, String uploadField, boolean isMobile, String appId, String processInstId, String boItemName, int fileSize, boolean manualSort, String fileClassificationList) {

		String isUIFileSecurityLevel = SDK.getAppAPI().getProperty("_bpm.platform", "isUIFileSecurityLevel");
		ProcessInstance processInst = null;
		if (HighSecurity.isSecurityLevel() || "1".equals(isUIFileSecurityLevel)) {
			processInst = SDK.getProcessAPI().getInstanceById(processInstId);
		}
		return getColsHeadHTML(readonly, uploadField, isMobile, appId, processInst, boItemName, fileSize, manualSort,fileClassificationList);
	}

	/**
	 * Writes the col width elements and then the header row. Columns run in this order: checkbox,
	 * name, configured fields, security level, operation (editable only) and remark (PC only).
	 */
	private String getColsHeadHTML(boolean readonly, String uploadField, boolean isMobile, String appId, ProcessInstance processInst, String boItemName, int fileSize, boolean manualSort, String fileClassificationList) {
		StringBuilder cols = new StringBuilder();
		cols.append("<col align='left' style='width:35px'/>");
		cols.append("<col align='left' style='width:auto'/>");

		boolean isSecurityLevel = false;// 是否有流程密级
		if (!isMobile) {
			if (uploadField != null && !"".equals(uploadField)) {
				// uploadField is a comma list of "title|NAME|width|show" entries, and each entry
				// needs all four parts. For example, "Size|FILESIZE|80|true" gives an 80px column.
				List<String> fields = new UtilString(uploadField).split("\\,");
				for (String string : fields) {
					String[] field = string.split("\\|");
					String title = field[0];
					String name = field[1];
					String width = field[2];
					String isShow = field[3];
					if (Boolean.valueOf(isShow)) {
						// With no width set, CREATEUSER, CREATEDATE, FILESIZE and PREVIEW get
						// fixed default widths, and any other name gets no col element.
						if (UtilString.isEmpty(width)) {
							if (name.equals("CREATEUSER"))// 创建人
								cols.append("<col align='center' style='width:105px;min-width:60px;max-width:105px;'/>");
							if (name.equals("CREATEDATE"))// 创建时间
								cols.append("<col align='center' style='width:150px;min-width:65px;max-width:150px;'/>");
							if (name.equals("FILESIZE"))// 附件大小
								cols.append("<col align='center' style='width:100px;min-width:55px;max-width:100px;'/>");
							if (name.equals("PREVIEW"))// 预览
								cols.append("<col align='center' style='width:200px;min-width:100px;max-width:100px;'/>");
						} else {
							cols.append("<col align='center' title='" + title + "' style='width:" + width + "px;min-width:" + width + "px;max-width:" + width + "px;'/>");// 自定义字段
						}

					}
				}
			}
			
			String isUIFileSecurityLevel = SDK.getAppAPI().getProperty("_bpm.platform", "isUIFileSecurityLevel");
			if ((HighSecurity.isSecurityLevel() || "1".equals(isUIFileSecurityLevel)) && processInst != null) {
				ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());// 流程定义
				if (processDefinition.isSecurityLayer()) {// 是否开启流程密级
					isSecurityLevel = true;
					String width = "60";
					cols.append("<col align='center' style='width:" + width + "px;min-width:50px;max-width:" + width + "px;'/>");
				}
			}

		}
		if (!readonly) {
			cols.append("<col align='center' style='width:60px;min-width:60px;max-width:60px;'/>");//操作
		}
		if (!isMobile) {
			cols.append("<col align='center' style='width:50px;min-width:60px;max-width:60px;'/>");//备注
		}
		// The header row is appended right after the col elements, in the same string.
		return cols.append(getFileTableHeadHTML(readonly, uploadField, isMobile, appId, isSecurityLevel, boItemName, fileSize, manualSort, fileClassificationList)).toString();
	}

	/**
	 * 表头
	 * 
	 * @param readonly
	 * @param uploadField
	 * @param isMobile
	 * @param appId
	 * @param boItemName
	 * @param fileClassificationList
	 * @return
	 */
	private String getFileTableHeadHTML(boolean readonly, String uploadField, boolean isMobile, String appId, boolean isSecurityLevel, String boItemName, int fileSize, boolean manualSort, String fileClassificationList) {
		StringBuilder html = new StringBuilder();

		html.append("<tr valign='top' >");

		String readOnlyStyle = "";
		if (!readonly) {
			html.append("<td id='checktdOne'><input type='checkbox' class='awsui-checkbox check-all' id='fileAll_" + boItemName + "' group='fileAll_" + boItemName + "' callback=\"AWSFile.checkCallback(this,'" + boItemName + "');\"></td>");// 全选
			html.append("<td style='min-width: 130px;'>").append(I18nRes.findValue("_bpm.platform", "FILE名称")).append("</td>");
		} else {
			readOnlyStyle = "height:26px;line-height:26px;";
			html.append("<td style='height:26px;padding-top:11px;padding-bottom:0px;'><input type='checkbox' class='awsui-checkbox check-all' id='fileAll_" + boItemName + "' group='fileAll_" + boItemName + "' callback=\"AWSFile.checkCallback(this,'" + boItemName + "');\"></td>");// 全选
			html.append("<td style='min-width: 130px;height:26px'><span style='display:inline-block;padding:3px 0px;position:relative;top:2px;'>").append(I18nRes.findValue("_bpm.platform", "FILE名称")).append("</span><span style='cursor:pointer;display: none;padding:3px 10px;margin-left:13px;' class=\"button downloadfile\" id=\"download_btn_" + boItemName + "\">").append(I18nRes.findValue("_bpm.platform", "FILE批量下载")).append("</span></td>");
		}

		// The classification header appears only on PC when groups are configured, matching the
		// classification cell in getFileTableHTML.
		if (!isMobile && !UtilString.isEmpty(fileClassificationList)) {	
			html.append("<td style='width:85px;" + readOnlyStyle + "' align='center'>").append(I18nRes.findValue("_bpm.platform", "FILE文件分类")).append("</td>");
		}

		if (!isMobile) {
			if (uploadField != null && !"".equals(uploadField)) {
				List<String> fields = new UtilString(uploadField).split("\\,");
				for (String string : fields) {
					String[] field = string.split("\\|");
					String title = field[0];
					String name = field[1];
					String width = field[2];
					String isShow = field[3];
					if (Boolean.valueOf(isShow)) {

						// The AUTHORIZATION column header is written only when editable, matching
						// the key-icon cell in getFileTableHTML.
						if (!"AUTHORIZATION".equals(name) || !readonly)
							html.append("<td>").append(I18nRes.findValue(appId, title)).append("</td>");
					}
				}
			}
			
			if (isSecurityLevel) {// 流程开启密级
				html.append("<td style='padding-left: 12px;min-width:17px;" + readOnlyStyle + "'>").append(I18nRes.findValue(appId, "密级")).append("</td>");
			}
		}

		// The sort header appears only for editable manual-sort fields, matching the sort cell
		// written per row.
		if (!readonly && manualSort) {
			html.append("<td style='width:36px;white-space: nowrap;" + readOnlyStyle + "' align='center'>").append(I18nRes.findValue("_bpm.platform", "排序")).append("</td>");// 排序
		}

		html.append("<td style='width:46px;white-space: nowrap;" + readOnlyStyle + "' align='left'>").append(I18nRes.findValue("_bpm.platform", "FILE操作")).append("</td>");
		if (!isMobile) {
			html.append("<td style='width:85px;" + readOnlyStyle + "' align='center'>").append(I18nRes.findValue("_bpm.platform", "FILE备注")).append("</td>");
		}

		html.append("</tr>");
		return html.toString();
	}

	/**
	 * 附件oa化表格
	 * 
	 * @param me
	 * @param appId
	 * @param boItemModel
	 * @param uploadField
	 * @param value
	 * @return
	 */
	public String getCustomFileTableHTML(UserContext me, boolean readonly, String appId, BOItemModel boItemModel, String uploadField, String value, TaskInstance taskInstanceModel, List<FormFile> files) {
		return getFileTableHTML(me, readonly, appId, boItemModel, uploadField, value, taskInstanceModel, files);
	}

	/**
	 * 附件oa化表格（考虑权限配置）
	 * 
	 * @param me
	 * @param readonly
	 * @param appId
	 * @param boItemModel
	 * @param uploadField
	 * @param value
	 * @param taskInstanceModel
	 * @param files
	 * @return
	 */
	private String getFileTableHTML(UserContext me, boolean readonly, String appId, BOItemModel boItemModel, String uploadField, String value, TaskInstance taskInstanceModel, List<FormFile> files) {
		FormFileDao fileDao = new FormFileDao();
		boolean isMobile = isMobile(me);
		StringBuilder html = new StringBuilder();
		String cnt = "";
		MD5 md5 = new MD5();

		// The process definition is resolved lazily from the first file that needs it and then
		// reused for every later row.
		ProcessDefinition processDefinition = null;
		ProcessInstance processInst = null;
		String manualSortStr = FormUIComponentFileImpl.getComponentSettingByKey(boItemModel, "manualSort");
		boolean manualSort = false;
		if (!UtilString.isEmpty(manualSortStr) && !"null".equals(manualSortStr)) {
			if ("true".equals(manualSortStr)) {
				manualSort = true;
			} else {
				manualSort = false;
			}
		} else {
			manualSort = false;
		}
		String fileClassificationList = this.getComponentSettingByKey(boItemModel, "fileClassificationList");
		if ("null".equals(fileClassificationList)) {
			fileClassificationList = "";
		}
		int resultCount = 0;
		int i = 0;
		for (FormFile formFile : files) {
			boolean hasFileDownloadAuth = SDK.getPermAPI().havingACPermission(me.getUID(), FormUIComponentFileACCM.resourceType, formFile.getId(), 0, false);
			// Only the uploader or a holder of the attachment access permission sees the file.
			if (me.getUID().equals(formFile.getCreateUser()) || hasFileDownloadAuth) {// 是上传者或有下载权限

				String isUIFileSecurityLevel = SDK.getAppAPI().getProperty("_bpm.platform", "isUIFileSecurityLevel");
				if (HighSecurity.isSecurityLevel() || "1".equals(isUIFileSecurityLevel)) {
					int mySecurityLevel = me.getUserModel().getSecurityLevel();// 我的安全级别
					// A file whose security level is above the viewer's own level is skipped.
					if (mySecurityLevel < formFile.getSecurityLevel()) {// 如文件密级比我的安全级别高，就不显示
						continue;
					}
				}

				if (HighSecurity.isON() && formFile.getSecurityLevel() == 70 && me.getUserModel().getSecurityLevel() == 71) {// 绝密流程中机要人员上传的文件不可见
					continue;
				}

				cnt = formFile.getId();
				String fileAppId = formFile.getAppId();
				// A value of "" or "upFileImpl" shows every file; otherwise the file name, with
				// DEL characters removed, must occur in the value.
				if (value.equals("") || value.equals("upFileImpl") || value.contains(formFile.getFileName().replaceAll("\\u007F", ""))) {
					String boDefId = boItemModel.getBoModelId();
					String fileUrl = this.getUpFileInfo(me, fileAppId, taskInstanceModel, boItemModel, formFile, boDefId, readonly, "");

					String downLoadUrl = this.getFileDownLoadUrl(formFile.getFileName(), me, fileAppId, formFile.getId(), formFile.getBoItemName(), formFile);
					
					String pictureLogoThumDownLoadUrl = this.getThumFileDownLoadUrl(formFile.getFileName(), me, fileAppId, formFile.getId(), formFile.getBoItemName(), formFile);

					StringBuilder result = new StringBuilder();

					// The name is escaped for use inside single-quoted JavaScript strings:
					// backslashes are doubled and single quotes get a backslash.
					String fileName = formFile.getFileName().replaceAll(Pattern.quote("\\"), Matcher.quoteReplacement("\\\\")).replaceAll("'", Matcher.quoteReplacement("\\'"));

					if (!isMobile) {
						resultCount += 1;

						// The row class joins the field name with the MD5 digest of the escaped
						// name, so files with the same name share a class. The orderindex
						// attribute carries the stored order.
						result.append("<tr id='" + formFile.getId() + "' class='eachfiletr " + boItemModel.getName() + "_" + md5.toDigest(fileName) + "_fileid' orderindex='" + formFile.getOrderIndex() + "'>");

						result.append("<td><input type='checkbox' class='awsui-checkbox' formfileID='" + formFile.getId() + "' group='fileAll_" + formFile.getBoItemName() + "' callback=\"AWSFile.checkCallback(this,'" + formFile.getBoItemName() + "');\"></td>");

						result.append("<td ><div style='text-overflow: ellipsis;white-space: normal;overflow: hidden;'>" + fileUrl + "</div></td>");
						
						if (!UtilString.isEmpty(fileClassificationList)) {
							String groupName = formFile.getGroupName();
							String groupNameI18N = I18nRes.findValue(appId, groupName);// 支持国际化显示
							// The classification cell keeps the raw group name in its groupname
							// attribute and shows the translated name.
							result.append("<td style='width:85px;' align='center' groupname='" + groupName + "'>").append(groupNameI18N).append("</td>");	// 文件分类
						}

						if (uploadField != null && !"".equals(uploadField)) {
							List<String> fields = new UtilString(uploadField).split("\\,");// 创建人,创建时间,附件大小,预览|140|false,公告版本|200|true
							for (String string : fields) {
								String[] field = string.split("\\|");
								String title = field[0];
								String name = field[1];
								String width = field[2];
								String isShow = field[3];
								if (Boolean.valueOf(isShow) && name.equals("CREATEUSER"))// 创建人
									result.append("<td awsui-qtip='" + title + "'").append(UtilString.isEmpty(width) ? "" : " style='width:" + width + ";'").append(">" + SDK.getORGAPI().getUserNames(formFile.getCreateUser()) + "</td>");
								if (Boolean.valueOf(isShow) && name.equals("CREATEDATE"))// 创建时间
									result.append("<td awsui-qtip='" + title + "' ").append(UtilString.isEmpty(width) ? "" : " style='width:" + width + ";'").append(">" + UtilDate.datetimeFormat(formFile.getCreateDate()) + "</td>");
								if (Boolean.valueOf(isShow) && name.equals("FILESIZE"))// 附件大小
									result.append("<td awsui-qtip='" + title + "' ").append(UtilString.isEmpty(width) ? "" : " style='width:" + width + ";'").append(">" + FormFileUtil.getInstance().getFileSize(formFile.getFileSize()) + "</td>");
								if (Boolean.valueOf(isShow) && name.equals("PREVIEW")) {// 预览
									// Encryption defaults to on: an empty setting or "true" counts
									// as encrypted.
									String isEncryptStr = FormUIComponentFileImpl.getComponentSettingByKey(boItemModel, "isEncrypt");
									boolean isEncrypt = false;
									if (isEncryptStr.equals("") || isEncryptStr.equals("true")) {
										isEncrypt = true;
									}
									// Preview source, in order of preference: the cloud thumbnail,
									// then a local "<md5 of name>picturelogo_thum.jpg" if that
									// file exists, then the original download URL.
									if (UtilString.isEmpty(pictureLogoThumDownLoadUrl)) {
										pictureLogoThumDownLoadUrl = this.getEffectiveFileDownLoadUrl(md5.toDigest(fileName) + "picturelogo_thum.jpg", me, fileAppId, formFile, formFile.getBoItemName(), isEncrypt);

										if (UtilString.isEmpty(pictureLogoThumDownLoadUrl)) {
											pictureLogoThumDownLoadUrl = downLoadUrl;
										}
									}
									result.append("<td").append(UtilString.isEmpty(width) ? ">" : " style='width:" + width + "px;'>");
									String extension = "";
									if (fileName.indexOf(".") > -1) {
										extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
									}
									String subfix = "";
									if (!UtilString.isEmpty(extension) && extension.length() > 0)
										subfix = extension.substring(1);
									// The extension is taken after the last dot and lowercased.
									// Only picture types get an image in the preview cell; other
									// files leave it empty.
									if (_picType.indexOf(subfix.toLowerCase()) != -1) {
										result.append("<a rel='fancyboxgrouppreview' href = \"" + pictureLogoThumDownLoadUrl + "\"" + "   id='preview_a_" + formFile.getId() + "' ><img width='100' " + "  src='" + pictureLogoThumDownLoadUrl + "' id='img_" + formFile.getId() + "'/></a>");
									} 
									result.append("</td>");
								}
								if (Boolean.valueOf(isShow) && name.equals("AUTHORIZATION") && !readonly) {// 授权
									// Only the uploader sees the authorization key; other users
									// get an empty cell, which keeps the column count the same.
									if (me.getUID().equals(formFile.getCreateUser())) {
										result.append("<td").append(UtilString.isEmpty(width) ? "" : " style='width:" + width + ";'").append("><a style = 'margin-right:6px' href = '' onclick = \"AWSFile.fileAuth('" + formFile.getId() + "');return false;\"><img src = '../apps/_bpm.platform/img/model/primaryKey.gif'></a></td>");
									} else {
										result.append("<td").append(UtilString.isEmpty(width) ? "" : " style='width:" + width + ";'").append("></td>");
									}
								
								}
							}
						}
						
						if (HighSecurity.isSecurityLevel() || "1".equals(isUIFileSecurityLevel)) {
							String width = "60";

							if (processDefinition == null) {
								processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(formFile.getProcessInstId());
								if (processInst != null) {
									processDefinition = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());// 流程定义
								}
							}
							
							if (processDefinition != null && processDefinition.isSecurityLayer()) {// 是否开启流程密级
								// The label list is limited to levels up to the file's own, and
								// then the entry whose id equals the file's level supplies the
								// text.
								List<List<String>> formSecurityList = HighSecurity.getLessAndEqualList(formFile.getSecurityLevel(), "form");//查询数据库--文件密级

								if (!readonly) {
									String text = "";
									for (List listItem : formSecurityList) {
										if (listItem.size() == 2) {
											if (formFile.getSecurityLevel() == Integer.parseInt(listItem.get(0).toString())) {
												text = listItem.get(1).toString();
												break;
											}
										}
									}
									result.append("<td").append(UtilString.isEmpty(width) ? "" : " style='width:" + width + ";padding-left:13px;'").append(">").append(text).append("</td>");
								} else {
									String text = "";
									for (List listItem : formSecurityList) {
										if (listItem.size() == 2) {
											if (formFile.getSecurityLevel() == Integer.parseInt(listItem.get(0).toString())) {
												text = listItem.get(1).toString();
												break;
											}
										}
									}
									result.append("<td").append(UtilString.isEmpty(width) ? "" : " style='width:" + width + ";padding-left:13px;'").append(">").append(text).append("</td>");
								}
							}
						}

						// 排序
						if (!readonly && manualSort) {
							// rowNumber is the 1-based count of PC rows written so far, so
							// filtered-out files leave no gaps.
							result.append("<td align='center' rowid='" + formFile.getId() + "' rowNumber='" + resultCount + "' class='sorttdcls " + boItemModel.getName() + "td '>");
							result.append("</td>");
						}

						String popBoxId = "pop" + boItemModel.getName() + "_" + cnt;
						result.append("<td align='left'>");
						if (!readonly) {
							result.append("<a href='#'  " + Html.toHtmlJSEvent("onclick", "AWSFile.removeFile", new Object[] { formFile.getId(), fileAppId, boItemModel.getBoModelId(), boItemModel.getName(), fileName }) + "><img src='../apps/_bpm.portal/img/cancel.png' /></a>");
						}
						// The history icon appears only when more than one record shares this
						// name, record id, field and group.
						int queryByFileNameCount = fileDao.queryByFileNameCount(formFile.getFileName(), formFile.getBoId(), formFile.getBoItemName(), formFile.getGroupName());
						if (queryByFileNameCount > 1) {
							result.append("<a id='history_" + popBoxId + "' href='javascript:void(0);' style='display:inline-block;'  " + Html.toHtmlJSEvent("onclick", "AWSFile.fileHistoryVersion", new Object[] { formFile.getId(), popBoxId, formFile.getBoId(), formFile.getFileName(), boItemModel.getBoModelId(), boItemModel.getName(), formFile.getGroupName(), readonly }) + " title='" + I18nRes.findValue("_bpm.platform", "附件历史版本") + "'>"
									+ "<i class='awsui-iconfont' style='margin-left:5px;vertical-align:middle;'>&#59190;</i></a>");
						}
						result.append("</td>");

						String remarkId = "remark_" + boItemModel.getName() + "_" + cnt;
						String remark = formFile.getRemark();
						result.append("<td align='center'>");
						// The remark link is written when editable or when a remark exists; a
						// read-only file without a remark gets an empty cell.
						if (!readonly || !UtilString.isEmpty(remark)) {
							result.append("<a id='img_" + popBoxId + "' href='#' " + (Html.toHtmlJSEvent("onclick", "AWSFile.addComment", new Object[] { formFile.getId(), popBoxId, remarkId, readonly })));
							if (!UtilString.isEmpty(remark)) {
								result.append(" title='").append(Html.encodeForHTMLAttribute(remark)).append("'");
								result.append("><i class='awsui-iconfont' style='color:#2d7ace;'>&#58956;</i></a></div>");
							} else {
								result.append("><i class='awsui-iconfont' style='color:#666;'>&#58956;</i></a></div>");
							}
						}
						html.append(result.toString());

						// The remark popbox follows each row. Its textarea is limited to 225
						// characters and is read-only when the field is.
						html.append("<div id='" + popBoxId + "' class='awsui-popbox'>" + "<div style='margin:15px'>" + "<textarea id='" + remarkId + "' maxlength='225'");
						if (readonly) {
							html.append(" readonly");
						}
						html.append(" placeholder='" + I18nRes.findValue("_bpm.platform", I18nRes.getUserLanguage(), "请输入备注") + "' nofit='true' style='width:164px;height:67px;overflow:auto;resize:none;'>");
						html.append(Html.encodeForHTML(remark));
						html.append("</textarea></div>").append("</div></tr>");
					} else {
						String uiType = getComponentSettingByKey(boItemModel, "uiType");
						// A mobile album writes the tile from getUpFileInfo directly unless the
						// value is "upFileImpl". In that case it uses the div row layout.
						if ("album".equals(uiType) && !value.equals("upFileImpl")) {// 移动端相册
							html.append(fileUrl);
						} else {
							html.append("<div style='width:98%;padding:6px;padding-left:0px;margin-bottom:5px;' id='" + formFile.getId() + "' class='each-mobile-file-row content" + boItemModel.getName() + "' groupname='" + formFile.getGroupName() + "'>");
							html.append(fileUrl);
							if (HighSecurity.isSecurityLevel() || "1".equals(isUIFileSecurityLevel)) {
								String width = "60";

								if (processDefinition == null) {
									processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(formFile.getProcessInstId());
									if (processInst != null) {
										processDefinition = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());// 流程定义
									}
								}

								if (processDefinition!=null && processDefinition.isSecurityLayer()) {// 是否开启流程密级
									HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
									List<List<String>> formSecurityList = highSecurityMod.getFormSecurityList();// 获取所有的意见密级

									if (!readonly) {
										String text = "";
										for (List list1 : formSecurityList) {
											if (list1.size() == 2) {
												if (formFile.getSecurityLevel() == Integer.parseInt(list1.get(0).toString())) {
													text = list1.get(1).toString();
													break;
												}
											}
										}
										html.append(text);
									} else {
										String text = "";
										for (List list1 : formSecurityList) {
											if (list1.size() == 2) {
												if (formFile.getSecurityLevel() == Integer.parseInt(list1.get(0).toString())) {
													text = list1.get(1).toString();
													break;
												}
											}
										}
										html.append(text);
									}
								}
							}

							html.append("</div>");
						}
					}

				}
			}

		}

		// The sort script gets the PC row count; mobile rows never increase resultCount, so on
		// mobile it receives 0.
		if (manualSort) {
			html.append("<script>AWSFile.renderFileSort('" + boItemModel.getName() + "','" + resultCount + "');</script>");
		}

		return html.toString();
	}

	/**
	 * 获取js验证
	 * 
	 * @param context
	 * @return
	 */
	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		// Returns a JavaScript call expression. It refers to cellvalue and record, so it must be
		// evaluated where the caller has defined those names.
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}
		return "UIValidate.validateUIComponentFile('" + boName + "','" + boItemModel.getName() + "','" + getI18NValue(context, boItemModel.getTitle()) + "'," + Html.encodeForJSON(configJson.toString()) + ", cellvalue, record)\n";
	}

	/**
	 * Builds the link markup for one file, choosing among office preview, fancybox image, plain
	 * download or a mobile preview action. It also computes the copy, print and save flags that
	 * are passed to the office preview.
	 */
	private String getUpFileInfo(UserContext me, String appId, TaskInstance taskInstance, BOItemModel boItemModel, FormFile formFile, String boDefId, boolean readonly, String isHistory) {
		String fileName = formFile.getFileName();
		String groupValue = formFile.getId();
		String fileValue = formFile.getBoItemName();

		String cloudId = "";
		String cloudAppId = "";
		String cloudInfo = "";
		String ext1 = formFile.getCloudInfo();
		if (UtilString.isNotEmpty(ext1)) {
			JSONObject ext1J = JSONObject.parseObject(ext1);
			cloudId = ext1J.getString("cloudId");
			cloudAppId = ext1J.getString("cloudAppId");
			cloudInfo = ext1J.getString("cloudInfo");
		}

		String uiType = getComponentSettingByKey(boItemModel, "uiType");
		// A true anyFile setting overrides the UI type with "anyfile", which turns on the copy,
		// print and save restrictions below.
		uiType = "true".equals(getComponentSettingByKey(boItemModel, "anyFile")) ? "anyfile" : uiType;

		int editType = 0;
		String canEditFlagStr = getComponentSettingByKey(boItemModel, "canEditFlag");
		if (!UtilString.isEmpty(canEditFlagStr) && canEditFlagStr.equals("0") && "list".equals(uiType)) {
			editType = 1;
		}
		if ("list".equals(uiType)) {
			editType = 1;
		}
		// Office preview is enabled when canPreviewOfficeFlag is "0". Outside list mode it is then
		// narrowed to the formats the online-doc app reports.
		boolean canPreviewOfficeFlag = false;
		String canPreviewOfficeFlagStr = getComponentSettingByKey(boItemModel, "canPreviewOfficeFlag");
		if (!UtilString.isEmpty(canPreviewOfficeFlagStr) && canPreviewOfficeFlagStr.equals("0")) {
			canPreviewOfficeFlag = true;
		}

		if (canPreviewOfficeFlag && editType != 1) {
			canPreviewOfficeFlag = this.isSupportFormat(formFile, me);
		}

		// The list-mode edit flag drops to 0 when the iWebOffice app is not usable.
		if (editType == 1 && !chargeAppCanUse(FormUIComponentFileImpl.APP_IWEBOFFICE)) {
			editType = 0;
		}

		int copyType = 0;
		String canCopyFlagStr = getComponentSettingByKey(boItemModel, "canCopyFlag");
		// && binds before ||, so either the setting "0" or the anyfile type alone sets each
		// restriction flag.
		if (!UtilString.isEmpty(canCopyFlagStr) && canCopyFlagStr.equals("0") || "anyfile".equals(uiType)) {
			copyType = 1;
		}

		int printType = 0;
		String canPrintFlagStr = getComponentSettingByKey(boItemModel, "canPrintFlag");
		if (!UtilString.isEmpty(canPrintFlagStr) && canPrintFlagStr.equals("0") || "anyfile".equals(uiType)) {
			printType = 1;
		}

		int localType = 1;
		String canSaveFlagStr = getComponentSettingByKey(boItemModel, "canSaveFlag");
		if (!UtilString.isEmpty(canSaveFlagStr) && canSaveFlagStr.equals("0") || "anyfile".equals(uiType)) {
			localType = 2;
		}

		// List mode resets every flag to its default: edit 0, copy 0, print 0, save 1.
		if ("list".equals(uiType)) {
			editType = 0;
			copyType = 0;
			printType = 0;
			localType = 1;
		}

		String titleText = "";
		if ("album".equals(uiType)) {
			// For albums, the title text shows the watermark and compression state, read from ext1
			// through getPictureFlag with the keys "1" and "2".
			String waterMarkFlag = FormFileUtil.getInstance().getPictureFlag(formFile.getExt1(), "1");
			if (waterMarkFlag.equals("1")) {
				titleText += "有水印";
			} else {
				titleText += "无水印";
			}
			String compressFlag = FormFileUtil.getInstance().getPictureFlag(formFile.getExt1(), "2");
			if (compressFlag.equals("1")) {
				titleText += "&nbsp;&nbsp;已压缩";
			} else {
				titleText += "&nbsp;&nbsp;未压缩";
			}
		}

		StringBuilder fileInfo = new StringBuilder();
		// Trailing "@" characters are removed before the name is escaped, matched to an icon or
		// used as a storage key.
		fileName = getLegalFile(fileName);
		String encodeFN = Html.htmlEscape(fileName);
		String imgIcon = FormFileUtil.getInstance().getFileIcon(fileName);

		boolean isMobile = isMobile(me);
		// A mobile album returns the photo tile at once, skipping the table layout built below.
		if (isMobile && "album".equals(uiType)) {// 相册
			StringBuilder photoInfo = new StringBuilder();
			photoInfo.append(this.getPhotoItem(me, readonly, appId, boItemModel, formFile));
			return photoInfo.toString();
		} else if (isMobile) {// 列表
			fileInfo.append("<table style='width:100%;'><tr><td rowspan=2 style='min-width:30px;width:9%;'>");
			fileInfo.append("<img border=0 style='width:24px;' src='").append(imgIcon).append("' align='absmiddle'>&nbsp;");
		} else {
			fileInfo.append("<img border=0 style='width:16px;' src='").append(imgIcon).append("' align='absmiddle'>&nbsp;");
		} 
		if (isMobile) {
			fileInfo.append("</td><td style='width:75%;'>");
		}

		String downLoadUrlHtml = "";

		String extension = "";
		if (fileName.indexOf(".") > -1) {
			extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
		}
		DCContext dcContext = new DCContext(me, DCProfileManager.getDCProfile(appId, "!form-ui-file-"), appId, groupValue, fileValue, fileName);
		String downLoadUrl = dcContext.getDownloadURL();// 原图
		
		String pictureLogoThumDownLoadUrl = "";//略缩图
		
		// For cloud files the original URL comes from the store. The thumbnail is looked up in the
		// repository named by that URL's query parameters and is used only if it exists.
		if (UtilString.isNotEmpty(cloudId) && UtilString.isNotEmpty(cloudAppId) && UtilString.isNotEmpty(cloudInfo)) {
			DCStorePluginProfile profile = DCStoreProfileManager.getDCProfile(cloudAppId, cloudId);
			if (profile != null) {
				AbstDCStore cloudFile = DCStoreProfileManager.getCloudFileObject(profile.getClazzName(), cloudAppId, cloudId);
				dcContext.getExtParams().put("cloudInfo", cloudInfo);
				dcContext.getExtParams().put("uid", me.getUID());
				cloudFile.setContext(dcContext);
				downLoadUrl = cloudFile.getDownloadURL();// 原图

				JSONObject urlObj = PermUtil.getUrlParams(downLoadUrl);
				String repositoryImg = UtilJson.optString(urlObj, "repositoryName");
				String fileValueImg = UtilJson.optString(urlObj, "fileValue");
				String groupValueImg = UtilJson.optString(urlObj, "groupValue");
				String fileNameImg = UtilJson.optString(urlObj, "fileName");
				fileNameImg  = UtilURL.URLDecode(fileNameImg);
				// The thumbnail name is the MD5 digest of the cleaned file name followed by
				// "picturelogo_thum.jpg".
				DCContext imgDc = new DCContext(me, DCProfileManager.getDCProfile(cloudAppId, repositoryImg), cloudAppId, groupValueImg, fileValueImg, new MD5().toDigest(fileName) + "picturelogo_thum.jpg");//略缩图
				if (imgDc.existFile()) {
					pictureLogoThumDownLoadUrl = imgDc.getDownloadURL();//略缩图
				}
			}
		}

		if (isMobile) {
			String url = this.getFileUrlForMobile(fileName, me, dcContext);
			if (url != null) {
				downLoadUrl = url;
			}

			try {
				// The mobile preview action is on by default when the portal property is missing;
				// when it is off, the name becomes a plain download link.
				boolean mobileFilePreview = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "mobileFilePreview", true);
				if (mobileFilePreview) {
					downLoadUrlHtml = "<a href=\"javascript:void(0)\" onclick=" + getFilePreviewJs(me, fileName, downLoadUrl, dcContext, readonly, taskInstance, formFile, boItemModel) + "><span style='color:blue'>" + encodeFN + "</span></a>";
				} else {
					downLoadUrlHtml = "<a href='" + downLoadUrl + "'><span style='color:blue'>" + encodeFN + "</span></a>";
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		} else {
		
			String subfix = "";
			if (!UtilString.isEmpty(extension) && extension.length() > 0)
				subfix = (extension.substring(1));
			// file param
			JSONObject groupValueJson = new JSONObject();
			groupValueJson.put("processInstId", formFile.getProcessInstId());
			groupValueJson.put("taskInstId", formFile.getTaskInstId());
			groupValueJson.put("boId", formFile.getBoId());
			groupValueJson.put("formFileId", groupValue);
			groupValueJson.put("boDefId", boDefId);
			groupValueJson.put("boItemName", formFile.getBoItemName());
			groupValueJson.put("remark", "");
			// Office preview wins over image handling when the online-doc app is usable and
			// preview is allowed. The call passes the URL, name, identifiers, repository, app,
			// field, "0" and the copy, print and save flags.
			if (chargeAppCanUse("com.evvalio.apps.addons.onlinedoc") && canPreviewOfficeFlag) {
				String repositoryName = dcContext.getRepositoryName();
				downLoadUrlHtml = "<span style='color:#2d7ace;cursor:pointer;'  title=\"" + titleText + " \"  " + Html.toHtmlJSEvent("onclick", "AWSFile.officeFilePreview", new Object[] { downLoadUrl, fileName, groupValueJson, repositoryName, appId, fileValue, "0", copyType, printType, localType }) + ">" + encodeFN + "</span>";
			} else if (_picType.indexOf(subfix) != -1) {
				MD5 md5 = new MD5();
				String isEncryptStr = FormUIComponentFileImpl.getComponentSettingByKey(boItemModel, "isEncrypt");
				boolean isEncrypt = false;
				if (UtilString.isEmpty(isEncryptStr) || "true".equals(isEncryptStr)) {
					isEncrypt = true;
				}
				if (UtilString.isEmpty(pictureLogoThumDownLoadUrl)) {
					pictureLogoThumDownLoadUrl = this.getEffectiveFileDownLoadUrl(md5.toDigest(fileName) + "picturelogo_thum.jpg", me, appId, formFile, formFile.getBoItemName(), isEncrypt);
					if (UtilString.isEmpty(pictureLogoThumDownLoadUrl)) {
						pictureLogoThumDownLoadUrl = downLoadUrl;
					}
				}
				// Images open in the fancybox gallery using the same thumbnail fallback chain as
				// the PC preview cell.
				downLoadUrlHtml = "<a rel='fancyboxgroup' href=\"" + pictureLogoThumDownLoadUrl + "\" ><span style='color:#2d7ace;' title=\"" + titleText + " \" >" + encodeFN + "</span></a>";
			} else {
				downLoadUrlHtml = "<a target=_blank href=\"" + downLoadUrl + " \"><span style='color:#2d7ace;'  title=\"" + titleText + " \">" + encodeFN + "</span></a>";
			}
		}
		fileInfo.append(downLoadUrlHtml);
		// On mobile the link is closed into a two-row table: icon, name and delete button in the
		// first row, and the configured creator, date and size in the second.
		if (isMobile) {
			fileInfo.append("</td>");
			if (!readonly) {
				fileInfo.append("<td rowspan=2 style='width:5%;text-align:right;'><span>" + "<a href='#'  " + Html.toHtmlJSEvent("onclick", "AWSFile.removeFile", new Object[] { formFile.getId(), appId, boItemModel.getBoModelId(), boItemModel.getName(), fileName }) + "><img src='../apps/_bpm.portal/img/cancel.png' /></a></span></td>");
			}
			fileInfo.append("</tr>");

			String componentSetting = boItemModel.getComponentSetting();
			JSONObject object = UtilSerialize.parseObject(componentSetting);
			String uploadField = object.getString("uploadField");

			// The metadata row is left out in history mode.
			if (!"true".equals(isHistory)) {
				fileInfo.append("<tr >");
				fileInfo.append("<td>");

				String fileInfoStyle = "font-size: 12px;padding-right: 10px;color: #C2C2C2;";
				if (uploadField != null && !"".equals(uploadField)) {
					List<String> fields = new UtilString(uploadField).split("\\,");// 创建人,创建时间,附件大小
					for (String string : fields) {
						String[] field = string.split("\\|");
						String title = field[0];
						String name = field[1];
						// Only the title, name and show parts are read here, but each entry still
						// needs four "|" parts.
						String isShow = field[3];
						if (Boolean.valueOf(isShow) && name.equals("CREATEUSER"))// 创建人
							fileInfo.append("<span style='" + fileInfoStyle + "' awsui-qtip='" + title + "'>").append(SDK.getORGAPI().getUserNames(formFile.getCreateUser())).append("</span>");
						if (Boolean.valueOf(isShow) && name.equals("CREATEDATE"))// 创建时间
							fileInfo.append("<span style='" + fileInfoStyle + "' awsui-qtip='" + title + "'>").append(UtilDate.datetimeFormat(formFile.getCreateDate())).append("</span>");
						if (Boolean.valueOf(isShow) && name.equals("FILESIZE"))// 附件大小
							fileInfo.append("<span style='" + fileInfoStyle + "' awsui-qtip='" + title + "'>").append(FormFileUtil.getInstance().getFileSize(formFile.getFileSize())).append("</span>");
					}
				}
				fileInfo.append("</td></tr>");
			}

			fileInfo.append("</table>");
		}
		return fileInfo.toString();
	}

	/**
	 * Returns the value for an onclick attribute. The WPS and WeChat Work branches return a
	 * double-quoted string; the default returns a mobileOpenUrl call.
	 */
	private String getFilePreviewJs(UserContext me, String fileName, String downLoadUrl, DCContext dcContext, boolean readOnly, TaskInstance taskInstance, FormFile formFile, BOItemModel boItemModel) throws UnsupportedEncodingException {
		String wpsAppKey = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "wpsAppKey");
		// WPS editing is used only when a WPS key is configured, the file is a Word, Excel or
		// PowerPoint file, and the client is mobile but not mobile web.
		if (!UtilString.isEmpty(wpsAppKey) && (fileName.endsWith(".doc") || fileName.endsWith(".docx") || fileName.endsWith(".ppt") || fileName.endsWith(".pptx") || fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) && isMobile(me) && !isMobileWeb(me)) {
			JSONObject groupJson = new JSONObject();
			groupJson.put("boItemName", boItemModel.getName());
			groupJson.put("processInstId", taskInstance.getProcessInstId());
			groupJson.put("taskInstId", taskInstance.getId());
			groupJson.put("boId", formFile.getBoId());
			groupJson.put("formFileId", formFile.getId());
			groupJson.put("boDefId", boItemModel.getBoModelId());

			// The upload URL sends the edited file back to /r/uf with the URL-encoded identifying
			// JSON, the field, the "!form-ui-file-" repository, the encoded name and the session
			// id.
			String groupValue = URLEncoder.encode(groupJson.toJSONString(), "UTF-8");
			String fileValue = boItemModel.getName();
			String repositoryName = "!form-ui-file-";
			String uploadUrl = SDK.getConfAPI().getMobileUrl() + "/r/uf?appId=" + dcContext.getAppId() + "&groupValue=" + groupValue + "&fileValue=" + fileValue + "&repositoryName=" + repositoryName + "&fileName=" + URLEncoder.encode(fileName, "UTF-8") + "&extParam=" + "&sid=" + me.getSessionId();

			String downloadUrl = dcContext.getDownloadURL();
			// A relative "./df" URL is made absolute against the mobile base URL; for example,
			// "./df?x" becomes "<mobileUrl>/r/df?x".
			if (!UtilString.isEmpty(downloadUrl) && downloadUrl.startsWith("./df")) {
				downloadUrl = SDK.getConfAPI().getMobileUrl() + "/r" + downloadUrl.substring(1);
			}

			// openType is 0 for an editable field and 1 for a read-only one.
			int openType = 1;
			if (!readOnly) {
				openType = 0;
			}

			return "\"awsWebview.editDoc('" + downloadUrl + "', '" + uploadUrl + "', '', 'saveFile', '" + openType + "', '0')\"";
		} else if (downLoadUrl.startsWith("./df") && me.getDeviceType().equals("weixin") && DispatcherRequest.getContext() != null) {
			String ua = DispatcherRequest.getContext().getUserAgent();
			// In WeChat Work, a relative download URL is made absolute and opened with
			// wx.previewFile, which is given the file name and size.
			if (ua.contains("wxwork")) {
				downLoadUrl = SDK.getConfAPI().getMobileUrl() + "/r" + downLoadUrl.substring(1);
				return "\"wx.previewFile({url:'" + downLoadUrl + "',name:'" + formFile.getFileName() + "',size:" + formFile.getFileSize() + "});return false;\"";
			}
		}

		StringBuilder js = new StringBuilder("mobileOpenUrl(");
		String openType = "window";
		String url = downLoadUrl;// url地址

		// When the URL asks for a new webview, or the client is the mobile portal, the URL opens
		// in awsWebview as is.
		if (!downLoadUrl.contains("&openNewWebview=true") && !isMobilePortal(me)) {
			// When the online-doc app is inactive, images go through the CLIENT_MOBILE_VIEW_IMG
			// viewer with the URL-encoded download URL. Mobile web uses a relative path; other
			// clients use the absolute mobile URL in awsWebview.
			if (!SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc") && isImage(fileName)) {
				if (isMobileWeb(me)) {
					url = "./w?sid=" + me.getSessionId() + "&cmd=CLIENT_MOBILE_VIEW_IMG&url=" + URLEncoder.encode(downLoadUrl, "UTF-8");
				} else {
					openType = "awsWebview";
					url = SDK.getConfAPI().getMobileUrl() + "/r/w?sid=" + me.getSessionId() + "&cmd=CLIENT_MOBILE_VIEW_IMG&url=" + URLEncoder.encode(downLoadUrl, "UTF-8");
				}
			}
		} else {
			openType = "awsWebview";
			url = downLoadUrl;
		}
		js.append("'" + openType + "','" + url + "');");
		return js.toString();
	}

	/**
	 * Returns the URL for the original file. The local URL is replaced by the mobile URL when
	 * there is one, and a cloud store URL replaces both.
	 */
	private String getFileDownLoadUrl(String fileName, UserContext me, String appId, String groupValue, String fileValue, FormFile formFile) {
		fileName = getLegalFile(fileName);
		DCContext dcContext = new DCContext(me, DCProfileManager.getDCProfile(appId, "!form-ui-file-"), appId, groupValue, fileValue, fileName);
		String downLoadUrl = dcContext.getDownloadURL();
		boolean isMobile = isMobile(me);
		if (isMobile) {// 移动端处理
			String url = this.getFileUrlForMobile(dcContext.getFileName(), me, dcContext);
			if (url != null) {
				downLoadUrl = url;
			}
		}
		if (formFile != null) {
			String ext1 = formFile.getCloudInfo();
			if (UtilString.isNotEmpty(ext1)) {
				JSONObject ext1J = JSONObject.parseObject(ext1);
				String cloudId = ext1J.getString("cloudId");
				String cloudAppId = ext1J.getString("cloudAppId");
				String cloudInfo = ext1J.getString("cloudInfo");
				// Unlike getUpFileInfo, a cloud URL here needs only cloudId and cloudAppId to be
				// non-empty.
				if (UtilString.isNotEmpty(cloudId) && UtilString.isNotEmpty(cloudAppId)) {
					DCStorePluginProfile profile = DCStoreProfileManager.getDCProfile(cloudAppId, cloudId);
					if (profile != null) {
						AbstDCStore cloudFile = DCStoreProfileManager.getCloudFileObject(profile.getClazzName(), cloudAppId, cloudId);
						dcContext.getExtParams().put("cloudInfo", cloudInfo);
						dcContext.getExtParams().put("uid", me.getUID());
						cloudFile.setContext(dcContext);
						downLoadUrl = cloudFile.getDownloadURL();
					}
				}
			}
		}
		return downLoadUrl;
	}

	
	/**
	 * Returns only a cloud thumbnail URL. The result is "" for files without cloud info, with no
	 * store profile, or with no thumbnail stored.
	 */
	private String getThumFileDownLoadUrl(String fileName, UserContext me, String appId, String groupValue, String fileValue, FormFile formFile) {
		fileName = getLegalFile(fileName);
		DCContext dcContext = new DCContext(me, DCProfileManager.getDCProfile(appId, "!form-ui-file-"), appId, groupValue, fileValue, fileName);
		String downLoadUrl = dcContext.getDownloadURL();
		String pictureLogoThumDownLoadUrl = "";
		boolean isMobile = isMobile(me);
		if (isMobile) {// 移动端处理
			String url = this.getFileUrlForMobile(dcContext.getFileName(), me, dcContext);
			if (url != null) {
				downLoadUrl = url;
			}
		}
		if (formFile != null) {
			String ext1 = formFile.getCloudInfo();
			if (UtilString.isNotEmpty(ext1)) {
				JSONObject ext1J = JSONObject.parseObject(ext1);
				String cloudId = ext1J.getString("cloudId");
				String cloudAppId = ext1J.getString("cloudAppId");
				String cloudInfo = ext1J.getString("cloudInfo");
				if (UtilString.isNotEmpty(cloudId) && UtilString.isNotEmpty(cloudAppId)) {
					DCStorePluginProfile profile = DCStoreProfileManager.getDCProfile(cloudAppId, cloudId);
					if (profile != null) {
						AbstDCStore cloudFile = DCStoreProfileManager.getCloudFileObject(profile.getClazzName(), cloudAppId, cloudId);
						dcContext.getExtParams().put("cloudInfo", cloudInfo);
						dcContext.getExtParams().put("uid", me.getUID());
						cloudFile.setContext(dcContext);
						downLoadUrl = cloudFile.getDownloadURL();
						
						// The store's download URL is parsed only to learn the repository, group
						// and file value where the thumbnail is kept.
						JSONObject urlObj = PermUtil.getUrlParams(downLoadUrl);
						String repositoryImg = UtilJson.optString(urlObj, "repositoryName");
						String fileValueImg = UtilJson.optString(urlObj, "fileValue");
						String groupValueImg = UtilJson.optString(urlObj, "groupValue");
						String fileNameImg = UtilJson.optString(urlObj, "fileName");
						fileNameImg  = UtilURL.URLDecode(fileNameImg);
						DCContext imgDc = new DCContext(me, DCProfileManager.getDCProfile(cloudAppId, repositoryImg), cloudAppId, groupValueImg, fileValueImg, new MD5().toDigest(fileName) + "picturelogo_thum.jpg");//略缩图
						if (imgDc.existFile()) {
							pictureLogoThumDownLoadUrl = imgDc.getDownloadURL();
						}
					}
				}
			}
		}
		return pictureLogoThumDownLoadUrl;
	}	
	
	/**
	 * Returns the URL of a file in the local "!form-ui-file-" repository, keyed by the file id and
	 * the field, only if that file exists; otherwise it returns "".
	 */
	private String getEffectiveFileDownLoadUrl(String fileName, UserContext me, String appId, FormFile ff, String fileValue, boolean isEncrypt) {
		fileName = getLegalFile(fileName);
		String groupValue = ff.getId();
		DCContext dcContext = new DCContext(me, DCProfileManager.getDCProfile(appId, "!form-ui-file-"), appId, groupValue, fileValue, fileName).setEncrypt(isEncrypt);
		String downLoadUrl = "";
		if (dcContext.existFile()) {
			downLoadUrl = dcContext.getDownloadURL();
		}
		return downLoadUrl;
	}

	/**
	 * Strips trailing "@" characters one at a time by recursion, so "a.doc@@" becomes "a.doc". An
	 * empty name is returned unchanged.
	 */
	private String getLegalFile(String fileName) {
		int fileLength = fileName.length();
		if (fileLength > 0 && fileName.substring(fileLength - 1).equals("@")) {
			fileName = getLegalFile(fileName.substring(0, fileLength - 1));
		}
		return fileName;
	}

	/**
	 * The extension is everything after the last dot, lowercased, so "Report.PDF" gives "pdf". A
	 * name with no dot is compared as a whole.
	 */
	private boolean isOfficeFile(String fileName) {
		List<String> types = new UtilString(_officeType).split(",");
		if (types == null || types.size() == 0) {
			return false;
		} else {
			String fileType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
			for (int i = 0; i < types.size(); i++) {
				if (fileType.equals(types.get(i).toString())) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Same test as isOfficeFile, but the only accepted extension is "pdf".
	 */
	private boolean isPDFFile(String fileName) {
		List<String> types = new UtilString("pdf").split(",");
		if (types == null || types.size() == 0) {
			return false;
		} else {
			String fileType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
			for (int i = 0; i < types.size(); i++) {
				if (fileType.equals(types.get(i).toString())) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public JSONObject getConfigJson(BOItemModel boItemModel, UIContext context) {
		JSONObject config = super.getConfigJson(boItemModel, context);
		config.put("boDefId", boItemModel.getBoModelId());
		config.put("boItemId", boItemModel.getId());
		int configSize = 0;
		if (config.containsKey("fileMaxSize") && !UtilString.isEmpty(config.get("fileMaxSize"))) {
			configSize = config.getIntValue("fileMaxSize");
		}
		int sysConfig = 0;
		// If the server limit is missing or not a number, it stays 0, and then any positive
		// configured size is also set to 0.
		try {
			sysConfig = Integer.parseInt(AWSServerConf.getProperty("filesize.max"));
		} catch (Exception e) {
		}
		if (configSize == 0 || configSize > sysConfig) {
			config.put("fileMaxSize", sysConfig);
		}
		return config;
	}

	/**
	 * 明细表格中的附件组件
	 * 
	 * @param boId
	 * @param boItemName
	 * @param readonly
	 * @param boDefId
	 * @param uiSetting
	 * @return
	 */
	public String getEditGridFileJson(String boId, String boItemName, boolean readonly, String boDefId, String uiSetting, String rowIndx, String processInstId, String taskInstId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String componentSetting = "";
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		String appId = boModel != null ? boModel.getAppId() : "";
		BOItemModel model = null;
		if (boModel != null) {
			List<BOItemModel> boItemModels = boModel.getBoItems();
			for (BOItemModel boItemModel : boItemModels) {
				if (boItemModel.getName().equals(boItemName)) {
					componentSetting = boItemModel.getComponentSetting();
					model = boItemModel;
					break;
				}
			}

			JSONObject object = UtilSerialize.parseObject(componentSetting);
			String uploadField = object.getString("uploadField");
			String sortField = "FILENAME";
			if (!UtilString.isEmpty(object.getString("sortField"))) {
				sortField = object.getString("sortField");
			}

			Boolean isAsc = "desc".equals(object.getString("sortType")) ? false : true;
			boolean manualSort = UtilJson.optBoolean(object, "manualSort", false);
			String fileClassificationList = UtilJson.optString(object, "fileClassificationList");
			FormFileDao dao = new FormFileDao();
			List<FormFile> files = new ArrayList<FormFile>();
			if (manualSort) {
				files = dao.queryByBoFieldNameByOrderIndex(boId, boItemName);
			} else {
				files = dao.queryByBoFieldName(boId, boItemName, sortField, isAsc);
			}
			String fileNames = getFileNames(files, "");
			macroLibraries.put("sid", DispatcherRequest.getUserContext().getSessionId());
			macroLibraries.put("boId", boId);
			macroLibraries.put("rowIndx", rowIndx);
			macroLibraries.put("boItemName", boItemName);
			macroLibraries.put("boDefName", boModel.getName());
			macroLibraries.put("fileHtml", getFileTableHTML(DispatcherRequest.getUserContext(), readonly, boModel.getAppId(), model, uploadField, "", null, files));
			// The hidden input is id'd after the field and holds every file name, because the
			// filter value passed above is "".
			macroLibraries.put("fileInput", "<input type=hidden value='" + Html.encodeForHTMLAttribute(fileNames) + "' id='" + boItemName + "'/>");
			macroLibraries.put("displayCss", readonly ? "none" : "");
			macroLibraries.put("headHtml", getColsHeadHTML(readonly, uploadField, isMobile(DispatcherRequest.getUserContext()), boModel.getAppId(), processInstId, boItemName, files.size(), manualSort, fileClassificationList));
			macroLibraries.put("boDefId", boDefId);
			macroLibraries.put("fileNames", fileNames);
			macroLibraries.put("uiSetting", Html.toJSObj(uiSetting));

			DCStoreProfileManager.getPullProfileList();

			String downLoadBtn = "";
			// A read-only popup gets no download button and an empty security selector.
			if (!readonly) {
				downLoadBtn = "<span style='cursor:pointer;display: none;padding:3px 10px;' class=\"button downloadfile\" id=\"download_btn_" + boItemName + "\">" + I18nRes.findValue("_bpm.platform", "FILE批量下载") + "</span>";
				// 节点密级
				ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
				String isUIFileSecurityLevel = SDK.getAppAPI().getProperty("_bpm.platform", "isUIFileSecurityLevel");
				if((HighSecurity.isSecurityLevel() || "1".equals(isUIFileSecurityLevel))&&processInst != null) {
					int mySecurityLevel = UserCache.getModel(DispatcherRequest.getUserContext().getUID()).getSecurityLevel();// 我的安全级别
					ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());// 流程定义
					if (processDefinition.isSecurityLayer()) {// 是否开启流程密级
						boolean isFirst = false;
						TaskInstance taskInstance = SDK.getTaskAPI().getTaskInstance(taskInstId);
						if(taskInstance != null)
						{
							if (taskInstance.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000")) {
								isFirst = true;
							}
						}
		
						// The selector ceiling is the lower of the process layer and the user's
						// level, as in getUI, and the same option filter follows.
						int showSecurityLevel = processInst.getSecurityLayer() < mySecurityLevel ? processInst.getSecurityLayer() : mySecurityLevel;
						
						StringBuilder selectHtml = new StringBuilder();
						int num = 0;
						StringBuilder optionhtml = new StringBuilder();// 小于/等于最高密级的意见密级
						final List<List<String>> formSecurityList = HighSecurity.getLessAndEqualList(showSecurityLevel, "form");// 获取小于/等于最高密级的意见密级
						for (List listItem : formSecurityList) {
							String label = I18nRes.findValue("_bpm.platform", listItem.get(1).toString());
							if (!UtilString.isEmpty(label)) {
								if (mySecurityLevel != 71 || (Integer.parseInt(listItem.get(0).toString()) != 70)) {// 除去绝密流程第一环节的秘密级别
									optionhtml.append("<option value='").append(listItem.get(0)).append("' selected='selected'>" + label + "</option>");
									num += 1;
								}
							}
						}
						
						String display = num == 0 ? "display:none;" : "";
						selectHtml.append("<select name='securityLevelSelBo' uid='securityLevelSelBo_"+boItemName+"' class='awsui-select' style='width:108px;" + display + "'>");
						selectHtml.append(optionhtml);
						selectHtml.append("</select>");
						macroLibraries.put("selHtm", selectHtml.toString());
					} else {
						macroLibraries.put("selHtm", "");
					}
				} else {
					macroLibraries.put("selHtm", "");
				}
			} else {
				macroLibraries.put("selHtm", "");
			}
			
			macroLibraries.put("downLoadBtn", downLoadBtn);
			
			//获取文件分类
			StringBuffer groupNameList = new StringBuffer();
			// The group picker lists each configured group with its translated label; without
			// groups, an empty buffer is stored.
			if (!UtilString.isEmpty(fileClassificationList)) {
				String[] fcArr = fileClassificationList.split("\\|");
				groupNameList.append("<select id='groupname_" + boItemName + "_File' class='awsui-select' style='width:140px;padding-right:10px;'>");
				for (int i = 0; i < fcArr.length; i++) {
					String fcname = fcArr[i];
					String fcname1I18N = I18nRes.findValue(appId, fcname);
					groupNameList.append("<option value='" + fcname + "'>").append(fcname1I18N).append("</option>");
				}
				groupNameList.append("</select>&nbsp;");
			}
			macroLibraries.put("groupNameList", groupNameList);
			macroLibraries.put("manualSort", manualSort);
		}

		return HtmlPageTemplate.merge("_bpm.portal", "client.common.file.htm", macroLibraries);
	}

	/**
	 * 获取文件名
	 * 
	 * @param files
	 * @return
	 */
	public String getFileNames(List<FormFile> files, String value) {
		String fileNames = "";
		for (FormFile formFile : files) {
			if ("".equals(value) || value.indexOf(formFile.getFileName()) > -1) {
				if ("".equals(fileNames)) {
					fileNames = formFile.getFileName();
				} else {
					fileNames = fileNames + "@@@@" + formFile.getFileName();
				}
			}
		}
		return fileNames;
	}

	/**
	 * Returns one setting as a string, or "" for a null item. An empty setting, or one that is
	 * just two quote characters, is treated as an empty object, so every key reads as null.
	 */
	public static String getComponentSettingByKey(BOItemModel boItemModel, String key) {
		if (boItemModel == null) {
			return "";
		}
		
		String componentSetting = boItemModel.getComponentSetting();
		JSONObject object = null;
		if (UtilString.isEmpty(componentSetting) || "\"\"".equals(componentSetting)) {
			object = new JSONObject();
		} else {
			object = UtilSerialize.parseObject(componentSetting);
		}
		return object.getString(key);
	}

	
	/**
	 * Asks the online-doc app, over ASLP with the session id, for its comma list of supported
	 * types. Returns "" when the app is unusable, the call fails, or no data comes back.
	 */
	private String getSupportType(UserContext ctx) {
		String support = "";
		AppAPI appAPI = SDK.getAppAPI();
		if (chargeAppCanUse("com.evvalio.apps.addons.onlinedoc")) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("sid", ctx.getSessionId());
			ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(APP_ONLINEDOC), "aslp://com.evvalio.apps.addons.onlinedoc/getSupportType", params);

			if (responseObject != null && responseObject.isOk()) {
				if (responseObject.toJsonObject().get("data") != null) {
					support = UtilJson.optString(responseObject.toJsonObject().getJSONObject("data"), "supportType");
				}
			}
		}
		return support;
	}

	/**
	 * A file is supported when its name ends with any entry in the online-doc type list.
	 */
	private boolean isSupportFormat(FormFile ff, UserContext me) {
		String[] fs = getSupportType(me).split(",");
		for (String f : fs) {
			if (ff.getFileName().endsWith(f)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public JSONObject getWeixinJSApiList() {
		JSONObject jo = new JSONObject();
		JSONArray winxinapi = new JSONArray();
		winxinapi.add("chooseImage");
		winxinapi.add("uploadImage");
		winxinapi.add("previewFile");
		jo.put("winxinapi", winxinapi);
		return jo;
	}

	/**
	 * 清单附件的显示
	 * 
	 * @param me
	 * @param appId
	 * @param processInstId
	 * @param taskInstId
	 * @param boDefId
	 * @param boItemName
	 * @param boId
	 * @return
	 */
	public String fileRender(UserContext me, String appId, String processInstId, String taskInstId, String boDefId, String boItemName, String boId, boolean readonly) {
		TaskInstance taskInstModel = TaskAPIManager.getInstance().getInstance(taskInstId);
		String componentSetting = "";
		BOItemModel model = null;
		StringBuilder html = new StringBuilder();
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		List<BOItemModel> boItemModels = boModel.getBoItems();
		for (BOItemModel boItemModel : boItemModels) {
			if (boItemModel.getName().equals(boItemName)) {
				componentSetting = boItemModel.getComponentSetting();
				model = boItemModel;
				break;
			}
		}

		JSONObject object = UtilSerialize.parseObject(componentSetting);
		String uploadField = object.getString("uploadField");
		String sortField = "FILENAME";
		if (!UtilString.isEmpty(object.getString("sortField"))) {
			sortField = object.getString("sortField");
		}

		Boolean isAsc = "desc".equals(object.getString("sortType")) ? false : true;
		boolean manualSort = UtilJson.optBoolean(object, "manualSort", false);
		String fileClassificationList = UtilJson.optString(object, "fileClassificationList");
		FormFileDao dao = new FormFileDao();
		List<FormFile> files = new ArrayList<FormFile>();
		List<String> fileNames = new ArrayList<String>();
		String fileName = "";
		if (manualSort) {
			files = dao.queryByBoFieldNameByOrderIndex(boId, boItemName);
		} else {
			files = dao.queryByBoFieldName(boId, boItemName, sortField, isAsc);
		}
		for (FormFile file : files) {
			String filename = file.getFileName();
			fileNames.add(filename);
		}
		fileName = StringUtils.join(fileNames, "@@@@");
		// Mobile detection here uses the session's isMobileClient flag rather than the isMobile
		// helper used elsewhere.
		boolean isMobile = me.isMobileClient();
		if (!isMobile) {
			// The PC head is built from the process instance id, so the security column depends on
			// the same settings as the row cells.
			html.append(getColsHeadHTML(readonly, uploadField, isMobile, appId, processInstId, model.getName(), files.size(), manualSort, fileClassificationList));
		}
		html.append(getFileTableHTML(me, readonly, appId, model, uploadField, "upFileImpl", taskInstModel, files));
		ResponseObject response = ResponseObject.newOkResponse();
		response.put("html", html);
		response.put("isMobile", isMobile);
		response.put("fileName", fileName);
		return response.toString();
	}

}
