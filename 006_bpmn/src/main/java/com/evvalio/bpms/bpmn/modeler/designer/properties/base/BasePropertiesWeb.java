/*
 * Supplies the shared pieces of the BPMN designer's property pages. Subclasses pass a template
 * macro map to these methods, which fill it with entries that enable or hide the gateway
 * selectors, the repository and extended-attribute toolbars, and the notification channel buttons.
 * initExtendAttr also reads an entry already in the map ("ioxShow"), then merges a template with
 * the whole map, so anything that template needs must be put before the call.
 * validateListenerClass uses getEventTypeMap to choose the handler that loads a listener class,
 * and getInfo and getErrMsg to add HTML to the row it returns.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.base;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.event.impl.ExecuteHandler;
import com.evvalio.bpms.bpmn.engine.event.impl.InterruptHandler;
import com.evvalio.bpms.bpmn.engine.event.impl.ValueHandler;
import com.evvalio.bpms.bpmn.engine.listener.BizBeanInterface;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListenerInterface;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.BusinessRuleTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ManualTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.iox.cache.IoXCache;
import com.evvalio.bpms.commons.iox.model.IoXModel;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.coe.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.coe.pal.repository.dao.PALRepository;
import com.evvalio.coe.pal.repository.model.PALRepositoryModel;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 基本属性设置器
 */
public abstract class BasePropertiesWeb extends ActionWeb {

    /**
     * App id checked with isInstalled and isActive in initExtendAttr; it is also the resource
     * scope for the IoX labels and option texts.
     */
    protected  static final String APPID_IOX = "com.evvalio.apps.addons.iox";
    
    /**
     * App id whose active state initNotifyStatus uses to enable the mail channel.
     */
    protected static final String APPID_MAIL = "com.evvalio.apps.addons.mail";

    protected static final String APPID_HTMLTOPDF = "com.evvalio.apps.htmltopdf";

    /**
     * Per-instance request state, defaulting to empty strings. Of these four, only propertyType is
     * read in this class, where it is escaped into the repository iframe URL.
     */
    private String propertyType = "";
    private String operateType = "";
    private String appId = "";
    private String activeTabId = "";

    public String getActiveTabId() {
        return activeTabId;
    }

    public void setActiveTabId(String activeTabId) {
        this.activeTabId = activeTabId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    /**
     * Every method below gets the session id or language through getContext() from ActionWeb.
     */
    public BasePropertiesWeb(UserContext me) {
        super(me);
    }

    /**
     * 获取属性返回页面
     *
     * @param processDefId
     * @param pageName
     * @param elementId
     */
    public abstract String getPropertiesPage(String processDefId, String pageName, String elementId);

    /**
     * 可忽略的出入口分支的设置
     *
     * @param activityModel
     * @param macroLibraries
     */
    protected void initStealthyGateway(ActivityModel activityModel, Map<String, Object> macroLibraries) {
        // Each flag starts true and drops to false when the activity has at most one connection on
        // that side. For example, 1 incoming and 3 outgoing give isMultiSinkModel
        // "disabled=disabled" and isMultiBranchModel "". activityModel must be non-null.
        boolean isMultiSinkModel = true;
        boolean isMultiBranchModel = true;
        if (activityModel.getIncoming().size() <= 1) {
            isMultiSinkModel = false;
        }
        if (activityModel.getOutgoing().size() <= 1) {
            isMultiBranchModel = false;
        }
        // The value is inserted into the control's tag as attribute text, so an empty string
        // leaves the selector enabled.
        macroLibraries.put("isMultiSinkModel", isMultiSinkModel ? "" : "disabled=disabled");
        macroLibraries.put("isMultiBranchModel", isMultiBranchModel ? "" : "disabled=disabled");
        // The activity's current gateway type is passed along with the context to build each
        // option list.
        macroLibraries.put("incomingGatewayTypeList", ProcessDefPropertiesUtil.getIncomingGatewayTypeList(getContext(), activityModel.getIncomingGatewayType()));
        macroLibraries.put("branchGatewayTypeList", ProcessDefPropertiesUtil.getBranchGatewayTypeList(getContext(), activityModel.getBranchGatewayType()));
    }

    /**
     * pd may be null, and a null activityModel means the process-level page. When pd is also null,
     * the IoX branch below dereferences activityModel, so at least one of the two must be
     * non-null.
     */
    protected void initExtendAttr(ProcessDefinition pd, ActivityModel activityModel, Map<String, Object> macroLibraries) {
        String manageFactoryPropertiesStyle = "";
        String manageFactoryProperties = "";
        // Set to true only when the definition id resolves to a repository id and that id loads a
        // model.
        boolean checkCorrelate = false;
        if (pd != null) {
            PALRepositoryQueryAPIManager queryManager = PALRepositoryQueryAPIManager.getInstance();
            String plid = queryManager.queryPlIdByPlAwsId(pd.getId());
            if (!UtilString.isEmpty(plid)) {
                PALRepository palRepository = new PALRepository();
                PALRepositoryModel plModel = palRepository.getInstance(plid);
                if (plModel != null) checkCorrelate = true;
            }
            // The process-level page has no element, so an empty id is sent in the iframe URL.
            String elementId = activityModel == null ? "" : activityModel.getId();
            // The iframe markup is built for any non-null pd, even when no repository model is
            // found; in that case it is only hidden through the style set below. Each URL value
            // except the session id goes through escapeHtml.
            manageFactoryProperties = "<div id=\"toolbar-manageFactoryProperties\" class=\"toolbar-items-container\" style=\"display:none; overflow-x:hidden;overflow-y: auto;\">" +
                    "<iframe id=\"runFrame\" name=\"runFrame\" src=\"./w?sid=" + getContext().getSessionId() + "&cmd=COE_PAL_PROCESS_DESIGNER_MANAGE_FACTORY_PROPERTIES_PAGE" +
                    "&processDefId=" + escapeHtml(pd.getId()) + "&elementId=" + escapeHtml(elementId) + "&propertyType=" + escapeHtml(getPropertyType()) + "\" width=\"99.7%\" height=\"98%\" frameborder=\"0\"></iframe>" +
                    "</div>";
        }
        // Also hides the toolbar when pd is null, because checkCorrelate is still false.
        if(!checkCorrelate) {
            manageFactoryPropertiesStyle = "display:none";
        }
        macroLibraries.put("manageFactoryPropertiesStyle", manageFactoryPropertiesStyle);
        macroLibraries.put("toolbar-manageFactoryProperties", manageFactoryProperties);
        // The gateway attributes are shown only for an activity, not on the process-level page.
        if (activityModel != null) {
            macroLibraries.put("gatewayAttrDisplay","");
        } else {
            macroLibraries.put("gatewayAttrDisplay","none");
        }
        // instanceof is false for null, so the process-level page still shows the extended
        // attributes. Only business rule tasks and manual tasks hide them.
        if (activityModel instanceof BusinessRuleTaskModel || activityModel instanceof ManualTaskModel) {
            macroLibraries.put("extendAttrDisplay", "none");
        } else {
            macroLibraries.put("extendAttrDisplay", "");
        }
        // The ternary binds looser than &&, so the caller's value is used only when the key exists
        // and pd is null or has engine type 0. Boolean.valueOf gives true only for "true",
        // ignoring case. Since the key is then overwritten with "" or "none", and both read as
        // false, a second call on the same map always yields "none".
        boolean ioxShow = macroLibraries.containsKey("ioxShow") && (pd == null || pd.getEngineType() == 0) ? Boolean.valueOf(macroLibraries.get("ioxShow").toString()) : true ;
        // A non-zero engine type hides IoX regardless of the caller's entry.
        if (pd != null && pd.getEngineType() != 0){
            ioxShow = false;
        }

        macroLibraries.put("ioxShow",ioxShow ? "" : "none");
        // Stored as a Boolean, not as text: true when the IoX app is missing or inactive.
        macroLibraries.put("ioxDisabled", !SDK.getAppAPI().isInstalled(APPID_IOX) || !SDK.getAppAPI().isActive(APPID_IOX) );
        // The hint is shown in exactly the cases where ioxDisabled is true.
        macroLibraries.put("ioxTipShow",SDK.getAppAPI().isInstalled(APPID_IOX) && SDK.getAppAPI().isActive(APPID_IOX) ? "none" : "" );
        // The labels start from platform resources and are replaced by the IoX app's own keys when
        // that app is installed and active.
        String iobdLabel = I18nRes.findValue("_bpm.platform",I18nRes.findValue("_bpm.platform","业务域"));
        String iorLabel = I18nRes.findValue("_bpm.platform",I18nRes.findValue("_bpm.platform", "组织区域"));
        String iosLabel = I18nRes.findValue("_bpm.platform",I18nRes.findValue("_bpm.platform", "系统"));
        String iocLabel = I18nRes.findValue("_bpm.platform",I18nRes.findValue("_bpm.platform", "自定义"));
        if (SDK.getAppAPI().isInstalled(APPID_IOX) && SDK.getAppAPI().isActive(APPID_IOX)){
            iobdLabel = I18nRes.findValue(APPID_IOX, "IOBD");
            iorLabel = I18nRes.findValue(APPID_IOX, "IOR");
            iosLabel = I18nRes.findValue(APPID_IOX, "IOS");
            iocLabel = I18nRes.findValue(APPID_IOX, "IOC");
        }
        macroLibraries.put("iobdLabel",iobdLabel);
        macroLibraries.put("iorLabel",iorLabel);
        macroLibraries.put("iosLabel",iosLabel);
        macroLibraries.put("iocLabel",iocLabel);
        
        // The process-level page reads the four values from the definition. An activity page reads
        // them from the activity, even when pd is set.
        if(pd!=null && activityModel == null){
        	macroLibraries.put("IOBD", pd.getIOBD());
        	macroLibraries.put("IOR", pd.getIOR());
        	macroLibraries.put("IOS", pd.getIOS());
        	macroLibraries.put("IOC", pd.getIOC());
        }else{
        	macroLibraries.put("IOBD", activityModel.getIOBD());
        	macroLibraries.put("IOR", activityModel.getIOR());
        	macroLibraries.put("IOS", activityModel.getIOS());
        	macroLibraries.put("IOC", activityModel.getIOC());
        }
        // Each of the four IoX types becomes a JSON array of {id, text}, with text looked up in
        // the IoX app for the user's language by the entry id. An empty cache list gives "[]".
        JSONArray ja = new JSONArray();
        List<IoXModel> list = IoXCache.getListOfType("IOBD");
        for(IoXModel ioXModel : list){
        	JSONObject obj = new JSONObject();
        	obj.put("id", ioXModel.getId());
        	obj.put("text", I18nRes.findValue(APPID_IOX,getContext().getLanguage(), ioXModel.getId()));
        	ja.add(obj);
        }
        macroLibraries.put("iobdData", ja.toString());
        
        ja = new JSONArray();
        list = IoXCache.getListOfType("IOR");
        for(IoXModel ioXModel : list){
        	JSONObject obj = new JSONObject();
        	obj.put("id", ioXModel.getId());
        	obj.put("text", I18nRes.findValue(APPID_IOX,getContext().getLanguage(), ioXModel.getId()));
        	ja.add(obj);
        }
        macroLibraries.put("iorData", ja.toString());
        
        ja = new JSONArray();
        list = IoXCache.getListOfType("IOS");
        for(IoXModel ioXModel : list){
        	JSONObject obj = new JSONObject();
        	obj.put("id", ioXModel.getId());
        	obj.put("text", I18nRes.findValue(APPID_IOX, getContext().getLanguage(),ioXModel.getId()));
        	ja.add(obj);
        }
        macroLibraries.put("iosData", ja.toString());
        
        ja = new JSONArray();
        list = IoXCache.getListOfType("IOC");
        for(IoXModel ioXModel : list){
        	JSONObject obj = new JSONObject();
        	obj.put("id", ioXModel.getId());
        	obj.put("text", I18nRes.findValue(APPID_IOX,getContext().getLanguage(), ioXModel.getId()));
        	ja.add(obj);
        }
        macroLibraries.put("iocData", ja.toString());
        
        // The merge comes last so the template sees every entry above plus the caller's own. Its
        // result is stored after the merge, so the template cannot read toolbar-extendAttr itself.
        macroLibraries.put("toolbar-extendAttr", HtmlPageTemplate.merge("_bpm.platform","console.m.process.design.usertask.properties.extendAttr.htm",macroLibraries));
    }

    /**
     * 检测类是否存在，若合法，则获取其对应的开发商、版本信息
     *
     * @param app                  事件所归属的应用
     * @param currentListenerModel 传过来的监听器信息
     */
    public String validateListenerClass(AppContext app, ListenerModel currentListenerModel) {
        // Returns one table row. Its header always shows the escaped event name and class name
        // with refresh and remove buttons. After that it adds provider information, an error, or
        // nothing when app is null or the event belongs to no category.
        String alertImage = "<i class='awsui-iconfont eventErrIconfontCls'>&#59197;</i>";
        String _removeButton = "<div class=\"awsui-iconfont delButton\"   onclick='removeRTClass(this);return false;'>&#58918;</div>";
        String _refreshButton = "<div class=\"awsui-iconfont refreshButton\" title=\"" + I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "把该类的成员变量同步到扩展参数中")) + "\"  onclick='refreshRTClass(this);return false;'>&#58999;</div>";
        StringBuilder classInfo = new StringBuilder("<tr><td>");
        //事件类型
        classInfo.append("<div class='eventItem'>"
                +"<div class='processEventNameCls'><font name='rtType'><b>" + escapeHtml(currentListenerModel.getEvent()) + "</b></font><font color='#5092e3' style='font-size:14px;' name='clazz'>" + escapeHtml(currentListenerModel.getClazz()) + "</font>" + _refreshButton + _removeButton + "</div>");
        //指定类检测
        try {

            // A new map is built on each call, and only its keys are tested here. The three key
            // sets share no name, so at most one branch matches.
            JSONObject eventTypeMap = getEventTypeMap();
            if (app != null && eventTypeMap.getJSONObject("interrupt").containsKey(currentListenerModel.getEvent())) {
                InterruptHandler handler = InterruptHandler.create(currentListenerModel.getEvent());
                // The handler for this event loads the named class within the given app. The
                // result must implement the interface of that category, or the row shows which
                // interface is required.
                Object o = handler.getBeans(currentListenerModel.getClazz(), app);
                if (o instanceof InterruptListenerInterface) {
                    BizBeanInterface listener = (BizBeanInterface) o;
                    getInfo(classInfo, listener);
                } else {
                    //type类型和构造类型不是同一个类型
                    String errMsg = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "接口实现错误正确的接口是")) + "：" + InterruptListenerInterface.class.getName();
                    classInfo.append(alertImage).append(getErrMsg(errMsg));
                }
            } else if (app != null && eventTypeMap.getJSONObject("execute").containsKey(currentListenerModel.getEvent())) {
                ExecuteHandler handler = ExecuteHandler.create(currentListenerModel.getEvent());
                Object o = handler.getBeans(currentListenerModel.getClazz(), app);
                if (o instanceof ExecuteListenerInterface) {
                    BizBeanInterface listener = (BizBeanInterface) o;
                    getInfo(classInfo, listener);
                } else {
                    //type类型和构造类型不是同一个类型
                    String errMsg = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "接口实现错误正确的接口是")) + "：" + ExecuteListenerInterface.class.getName();
                    classInfo.append(alertImage).append(getErrMsg(errMsg));
                }
            } else if (app != null && eventTypeMap.getJSONObject("value").containsKey(currentListenerModel.getEvent())) {
                ValueHandler handler = ValueHandler.create(currentListenerModel.getEvent());
                Object o = handler.getBeans(currentListenerModel.getClazz(), app);
                if (o instanceof ValueListenerInterface) {
                    BizBeanInterface listener = (BizBeanInterface) o;
                    getInfo(classInfo, listener);
                } else {
                    //type类型和构造类型不是同一个类型
                    String errMsg = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "接口实现错误正确的接口是")) + "：" + ValueListenerInterface.class.getName();
                    classInfo.append(alertImage).append(getErrMsg(errMsg));
                }
            }
        } catch (AWSClassLoaderException ae) {
            classInfo.append(alertImage).append(getErrMsg(escapeHtml(ae.getMessage())));
            ae.printStackTrace(System.err);

        } catch (Exception e) {
            classInfo.append(alertImage).append(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "构造测试出错")) + "!" + escapeHtml(e.getMessage()) + "<br/>");
            e.printStackTrace(System.err);
        }
        // Every path reaches this line, so the div and the row are always closed.
        classInfo.append("</div></td></tr>");
        return classInfo.toString();
    }

    /**
     * Wraps the text as is. Callers escape exception messages before passing them in.
     */
    private String getErrMsg(String msg) {
        return "<div class='eventErrMsgCls'>" + msg + "</div>";
    }

    /**
     * Escapes the five characters that can break out of HTML text or a quoted attribute, for
     * example a<"b" becomes a&lt;&quot;b&quot;. A null input returns null, and string
     * concatenation then renders it as the text "null".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // Starts with the input length as capacity; the builder grows when entities are added.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // Single quotes are escaped as well as double quotes because markup here uses
                // attributes quoted both ways.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Provider, version and description each fall back to 无 when null. Provider and version share
     * one line separated by a bar, and the description gets its own div followed by a line break.
     */
    private void getInfo(StringBuilder classInfo, BizBeanInterface listener) {
        String providerStr = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform",  "开发商")) + ":&nbsp;" + (listener.getProvider() == null ? "无" : listener.getProvider());
        String versionStr = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform",  "版本")) + ":&nbsp;" + (listener.getVersion() == null ? "无" : listener.getVersion());
        String _provider_div = "<div class='eventInfoFontCls'>" + providerStr + "&nbsp;&nbsp;|&nbsp;&nbsp;" + versionStr + "</div>";
        classInfo.append(_provider_div);
        String descriptionStr = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform",  "说明")) + ":&nbsp;" + (listener.getDescription() == null ? "无" : listener.getDescription());
        String description = "<div class='eventDescCls'>" + descriptionStr + "</div>";
        classInfo.append(description).append("<br>");
    }

    /**
     * {interrupt:{PROCESS_BEFORE_CREATE:true},value:{PROCESS_FORM_GRID_FILTER:{extends:祖父类的全路径名}],execute:{PROCESS_AFTER_CREATE:true}
     */
    public static JSONObject getEventTypeMap() {
        JSONObject eventTypeMap = new JSONObject();
        JSONObject interruptEvents = new JSONObject(); //流程中断
        JSONObject valueEvents = new JSONObject();     //返回值
        JSONObject executeEvents = new JSONObject();   //流程执行
        interruptEvents.put("PROCESS_BEFORE_CREATE", true);
        interruptEvents.put("PROCESS_BEFORE_COMPLETE", true);
        interruptEvents.put("PROCESS_BEFORE_TERMINATE", true);
        interruptEvents.put("PROCESS_BEFORE_CANCEL", true);
        interruptEvents.put("PROCESS_BEFORE_DELETE", true);
        interruptEvents.put("PROCESS_BEFORE_RESTART", true);
        interruptEvents.put("PROCESS_BEFORE_REACTIVATE", true);
        interruptEvents.put("TASK_BEFORE_COMPLETE", true);
        interruptEvents.put("TASK_BEFORE_UNDO", true);
        interruptEvents.put("FORM_BEFORE_SAVE", true);
        interruptEvents.put("FORM_BEFORE_REMOVE", true);
        interruptEvents.put("ACTIVITY_BEFORE_LEAVE", true);
        interruptEvents.put("FORM_COMPLETE_VALIDATE", true);
        //value:{PROCESS_FORM_GRID_FILTER:{extends:祖父类的全路径名}
        valueEvents.put("PROCESS_FORM_GRID_FILTER", JSON.parseObject("{\"extends\":\"com.evvalio.bpms.bpmn.engine.listener.FormGridFilterListener\"}"));
        valueEvents.put("PROCESS_ACTIVITY_ADHOC_BRANCH", true);
        valueEvents.put("ACTIVITY_CONFIRM_PARTICIPANTS", true);
        valueEvents.put("ACTIVITY_ADHOC_BRANCH", true);
        valueEvents.put("FORM_TOOLBAR_BUILD", JSON.parseObject("{\"extends\":\"com.evvalio.bpms.bpmn.engine.listener.FormToolbarBuilderListener\"}"));
        valueEvents.put("FORM_TOOLBAR_BUTTON", true);
        valueEvents.put("FORM_GRID_FILTER", JSON.parseObject("{\"extends\":\"com.evvalio.bpms.bpmn.engine.listener.FormGridFilterListener\"}"));
        valueEvents.put("FORM_GRID_EXCEL_TRANSFORM", JSON.parseObject("{\"extends\":\"com.evvalio.bpms.bpmn.engine.listener.ExcelTransformListener\"}"));
        executeEvents.put("PROCESS_AFTER_CREATE", true);
        executeEvents.put("PROCESS_START", true);
        executeEvents.put("PROCESS_SUSPEND", true);
        executeEvents.put("PROCESS_RESUME", true);
        executeEvents.put("PROCESS_AFTER_COMPLETE", true);
        executeEvents.put("PROCESS_AFTER_TERMINATE", true);
        executeEvents.put("PROCESS_AFTER_CANCEL", true);
        executeEvents.put("PROCESS_AFTER_DELETE", true);
        executeEvents.put("PROCESS_AFTER_RESTART", true);
        executeEvents.put("PROCESS_FORM_BEFORE_LOAD", true);
        executeEvents.put("PROCESS_FORM_AFTER_LOAD", true);
        executeEvents.put("PROCESS_AFTER_REACTIVATE", true);
        executeEvents.put("FORM_BEFORE_LOAD", true);
        executeEvents.put("TASK_AFTER_COMPLETE", true);
        executeEvents.put("TASK_AFTER_CREATED", true);
        executeEvents.put("TASK_SUSPEND", true);
        executeEvents.put("TASK_RESUME", true);
        executeEvents.put("ACTIVITY_AFTER_LEAVE", true);
        executeEvents.put("TASK_AFTER_UNDO", true);
        executeEvents.put("CALLACTIVITY_BEFORE_SUBPROCESS_START", true);
        executeEvents.put("CALLACTIVITY_AFTER_SUBPROCESS_COMPLETE", true);
        executeEvents.put("FORM_AFTER_LOAD", true);
        executeEvents.put("FORM_AFTER_SAVE", true);
        executeEvents.put("FORM_AFTER_REMOVE", true);
        eventTypeMap.put("interrupt", interruptEvents);
        eventTypeMap.put("value", valueEvents);
        eventTypeMap.put("execute", executeEvents);
        return eventTypeMap;
    }
    
    /**
     * Only the active state of each of the five channel apps is checked, not whether it is
     * installed.
     */
    protected void initNotifyStatus(Map<String, Object> macroLibraries) {
    	boolean isMail = SDK.getAppAPI().isActive(APPID_MAIL);
    	boolean isSMS = SDK.getAppAPI().isActive("com.evvalio.apps.addons.sms");
    	boolean isWechat = SDK.getAppAPI().isActive("com.evvalio.apps.wechat");
    	boolean isDingDing = SDK.getAppAPI().isActive("com.evvalio.apps.dingding");
    	boolean isFeishu = SDK.getAppAPI().isActive("com.evvalio.apps.feishu.open");
    	
    	// The same five flags go into one JSON object for page scripts, and into per-channel
    	// attribute fragments below.
    	JSONObject appOpenState = new JSONObject();
    	appOpenState.put("isMail", isMail);
    	appOpenState.put("isSMS", isSMS);
    	appOpenState.put("isWechat", isWechat);
    	appOpenState.put("isDingDing", isDingDing);
    	appOpenState.put("isFeishu", isFeishu);
    	macroLibraries.put("notify_appOpenState", appOpenState);
    	
    	// The trailing space lets the fragment sit directly before the next attribute. For
    	// example, an inactive SMS app gives "disabled ", and an active one gives "".
    	macroLibraries.put("messageType_disableMail", isMail ? "" : "disabled ");
    	macroLibraries.put("messageType_disableSMS", isSMS ? "" : "disabled ");
    	macroLibraries.put("messageType_disableWechat", isWechat ? "" : "disabled ");
    	macroLibraries.put("messageType_disableDingDing", isDingDing ? "" : "disabled ");
    	macroLibraries.put("messageType_disableFeishu", isFeishu ? "" : "disabled ");
    	
    	// The leading space separates the title attribute from the text before it. An active
    	// channel gets an empty string, so it has no title at all.
    	macroLibraries.put("messageType_disableTitleMail", isMail ? "" : " title=\"" + I18nRes.findValue("_bpm.platform", "邮件通知未启用") + "\"");
    	macroLibraries.put("messageType_disableTitleSMS", isSMS ? "" : " title=\"" + I18nRes.findValue("_bpm.platform", "短信群发未启用") + "\"");
    	macroLibraries.put("messageType_disableTitleWechat", isWechat ? "" : " title=\"" + I18nRes.findValue("_bpm.platform", "企业微信集成未启用") + "\"");
    	macroLibraries.put("messageType_disableTitleDingDing", isDingDing ? "" : " title=\"" + I18nRes.findValue("_bpm.platform", "钉钉集成未启用") + "\"");
    	macroLibraries.put("messageType_disableTitleFeishu", isFeishu ? "" : " title=\"" + I18nRes.findValue("_bpm.platform", "飞书集成未启用") + "\"");
    	
    }
}
