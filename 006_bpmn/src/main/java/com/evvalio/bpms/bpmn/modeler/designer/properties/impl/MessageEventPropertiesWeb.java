/*
 * Builds the HTML properties panel for a BPMN message event. getPropertiesPage rebuilds the event
 * from the designer's JSON and fills a macro map, which HtmlPageTemplate merges into a page
 * template. The map holds generated select lists: web-service connectors, catching message events
 * across applications, correlation targets, BO fields and the process definition's messages. The
 * int type field picks which event-specific parts appear. It switches on the end-event
 * notification fields, the boundary cancel flag, and the BO and process-variable correlation
 * choices for boundary and intermediate catch events.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.CatchEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.bpmn.modeler.util.MessageEventUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息事件的Web属性面板
 *
 */
public class MessageEventPropertiesWeb extends BasePropertiesWeb {
    /**
     * Event kinds compared against the type field. Only TYPE_END, TYPE_BOUNDARY and TYPE_iCATCH
     * drive branches in this class.
     */
    public static final int TYPE_START = 1;
    public static final int TYPE_END = 2;
    public static final int TYPE_BOUNDARY = 3;
    public static final int TYPE_iTHROW = 4;
    public static final int TYPE_iCATCH = 5;

    public static final String SENDTYPE_L = "l";
    public static final String SENDTYPE_S = "s";

    /**
     * Event kind set by the two-argument constructor. It is read through getType() by
     * getPropertiesPage, getRange, getRangeArray and getSelectRangeName.
     */
    private int type;

    /**
     * With this constructor type stays 0, so none of the type-specific branches apply. Only the
     * processInstId and formula correlation choices are offered, and no end or boundary fields are
     * added.
     */
    public MessageEventPropertiesWeb(UserContext me) {
        super(me);
    }

    /**
     * The type passed here is expected to be one of the TYPE_ constants. Any other value behaves
     * like the one-argument constructor.
     */
    public MessageEventPropertiesWeb(UserContext me, int type) {
        super(me);
        this.type = type;
    }

    /**
     * Each macro key put below is read by the message properties template, so renaming a key means
     * changing the template too.
     */
    @Override
    public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
        // pd starts empty and is passed to getModel with the parsed JSON. The same instance is
        // then read for version, BO metadata, process variables and messages, so it must not be
        // swapped for another instance after that call.
        ProcessDefinition pd = new ProcessDefinition();
        JSONObject json = JSONObject.parseObject(extendParamJson);
        // The cast assumes the element described by extendParamJson is an event; any other element
        // type throws ClassCastException.
        EventModel eventModel = (EventModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId, getPropertyType());

        MessageEventDefModel messageEventDefModel = new MessageEventDefModel();
        List<EventDefModel> evts = eventModel.getEventDefinitions();
        // Only the first event definition is used, and it is assumed to be a message definition.
        // When the list is null or empty, a fresh MessageEventDefModel stands in, so util still
        // has a definition to read.
        if (evts != null && evts.size() > 0) {
            messageEventDefModel = (MessageEventDefModel) evts.get(0);
        }

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("processDefId", processDefId);
        macroLibraries.put("elementId", elementId);
        macroLibraries.put("propertyType", getPropertyType());
        macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
        macroLibraries.put("operateType", getOperateType());
        macroLibraries.put("sid", super.getSIDFlag());

        // util wraps the chosen definition and supplies the stored extension data, correlation
        // value, connector id, catch-event id and message name. The select builders below read
        // these to mark the current choice.
        MessageEventUtil util = new MessageEventUtil(messageEventDefModel);
        macroLibraries.put("extend", util.getExtend());
        macroLibraries.put("eventDefinitions", JSON.toJSON(eventModel.getEventDefinitions()));
        macroLibraries.put("id", eventModel.getId());
        macroLibraries.put("branchGatewayType", eventModel.getBranchGatewayType());
        macroLibraries.put("incomingGatewayType", eventModel.getIncomingGatewayType());
        macroLibraries.put("name", eventModel.getName());
        macroLibraries.put("processElemenetType", eventModel.getProcessElemenetType());

        macroLibraries.put("ccSoapList", getCCSoapList());
        macroLibraries.put("boField", getBOField(pd));

        // The raw JSON is JavaScript-escaped because the template embeds it in a script context.
        macroLibraries.put("extendParamJson", JavascriptEscape.escape(extendParamJson));

        // Four views of the same correlation choice feed the page: the HTML select, its JSON array
        // form, the raw stored value, and the display name of that value.
        macroLibraries.put("corelation", getRange(pd, "corelation", util.getCorelation()));
        macroLibraries.put("corelationArray", getRangeArray(pd, util.getCorelation()));
        macroLibraries.put("corelationSelectVal", util.getCorelation());
        macroLibraries.put("corelationSelectName", getSelectRangeName(pd, util.getCorelation()));

        // The cast to EndEventModel holds only for end events.
        if (TYPE_END == this.getType()) {
            EndEventModel endEventModel = (EndEventModel) eventModel;
            String notifyUsers = endEventModel.getNotifyUsers();
            boolean isNotifyAll = endEventModel.isNotifyAll();
            boolean isNotifyInstanceOwner = endEventModel.isNotifyInstanceOwner();
            macroLibraries.put("notifyUsers", notifyUsers);
            macroLibraries.put("isNotifyAll", isNotifyAll);
            macroLibraries.put("isNotifyInstanceOwner", isNotifyInstanceOwner);
        }

        // Boundary events carry a cancelActivity value. It is written as an escaped hidden input;
        // other kinds get an empty string so the template key always exists.
        if (this.getType() == TYPE_BOUNDARY) {
            macroLibraries.put("cancelActivity", "<input id=\"cancelActivity\" name=\"cancelActivity\" type=\"hidden\" value=\"" + escapeHtml(((BoundaryEventModel) eventModel).getCancelActivity()) + "\"/>");
        } else {
            macroLibraries.put("cancelActivity", "");
        }
        macroLibraries.put("send_ws_list", getWsList(util));
        macroLibraries.put("msg_catch_list", getWsListMsgCatchList(util));

        // setMessageName writes straight into macroLibraries instead of returning a value. It must
        // run before merge, or the messageName key is missing.
        setMessageName(pd, macroLibraries, util.getName());
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.event.message.properties.htm", macroLibraries);
    }

    /**
     * Replaces & first, so the entities added by the later replacements are not escaped a second
     * time. For example, a<b becomes a&lt;b and not a&amp;lt;b. A null input returns null, which
     * string concatenation then prints as the text null.
     */
    private static String escapeHtml(Object value) {
        if (value == null) {
            return null;
        }
        return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Builds the send_ws_list select. It starts with the inner-message option, then one group per
     * application holding its web-service connectors. An option is marked SELECTED when its id
     * equals the connector stored in the event.
     */
    private String getWsList(MessageEventUtil ext) {
        StringBuilder sb = new StringBuilder();
        sb.append("<select id=\"send_ws_list\" class='awsui-select-nofit' >");
        sb.append("<option value='innerMessage'>" + I18nRes.findValue("_bpm.platform", "内部消息") + "</option>");
        Map<String, Map<String, CCModel>> allList = CCCache.getInstance().getList();
        sb.append("<optgroup label=\"" + I18nRes.findValue("_bpm.platform", "外部接口") + "\\Web " + I18nRes.findValue("_bpm.platform", "服务") + "\">");
        for (Map.Entry<String, Map<String, CCModel>> e : allList.entrySet()) {
            String appId = e.getKey();
            Map<String, CCModel> ccModels = e.getValue();
            List<CCModel> wsModels = new ArrayList();
            for (CCModel cc : ccModels.values()) {
                // Only connectors of type ws that pass the model access check for the current user
                // are listed.
                if ("ws".equals(cc.getType())) {
                    if (AMCAPIManager.isXModelAccess(cc, this.getContext().getUID())) {
                        wsModels.add(cc);
                    }
                }
            }
            // Applications with no visible web-service connector add no group, so empty groups
            // never appear.
            if (!UtilString.isEmpty(wsModels)) {
                AppContext ctx = AppsAPIManager.getInstance().getAppContext(appId);
                sb.append("<optgroup label=\"" + escapeHtml(ctx) + "\">");
                for (CCModel ccModel : wsModels) {
                    sb.append("<option value=\"" + escapeHtml(ccModel.getId()) + "\"" + (ccModel.getId().equals(ext.getCC()) ? " SELECTED" : "") + ">" + escapeHtml(ccModel.getName()) + "</option>");
                }
            }
        }
        sb.append("</select>");
        return sb.toString();
    }

    /**
     * Builds the msg_catch_list select of catching message events from every cached process
     * definition, grouped by application. Each option's value is processDefId:eventId, and it is
     * selected when that string equals the catch-event id stored in the event.
     */
    private String getWsListMsgCatchList(MessageEventUtil ext) {
        StringBuilder sb = new StringBuilder();
        sb.append("<select id=\"msg_catch_list\" class=''>");
        sb.append("<option value=\"\">" + I18nRes.findValue("_bpm.platform", "请选择") + "</option>");
        Map<String, Map<String, ProcessDefinition>> appPds = ProcessDefCache.getInstance().getList();
        for (Map.Entry<String, Map<String, ProcessDefinition>> e : appPds.entrySet()) {
            String appId = e.getKey();
            Map<String, ProcessDefinition> pds = e.getValue();
            List<Object[]> l = new ArrayList<Object[]>();
            for (ProcessDefinition pd : pds.values()) {
                Map<String, EventModel> evts = pd.getEvents();
                // Each event of each cached definition is checked, so the cost grows with the
                // total number of events across all applications.
                for (EventModel evt : evts.values()) {
                    boolean catchMsgEvtFind = false;
                    // An event qualifies only if it is a CatchEventModel and at least one of its
                    // definitions is a message definition. The loop stops at the first such
                    // definition.
                    if (evt instanceof CatchEventModel) {
                        List<EventDefModel> ems = evt.getEventDefinitions();
                        if (ems != null) {
                            for (EventDefModel em : ems) {
                                if (em instanceof MessageEventDefModel) {
                                    catchMsgEvtFind = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Access is checked on the owning process definition, not on the event. All
                    // catching message events of a definition the user may access are listed.
                    if (catchMsgEvtFind && AMCAPIManager.isXModelAccess(pd, this.getContext().getUID())) {
                        l.add(new Object[]{pd, evt});
                    }
                }
            }
            if (!UtilString.isEmpty(l)) {
                AppContext ctx = AppsAPIManager.getInstance().getAppContext(appId);
                sb.append("<optgroup label=\"" + escapeHtml(ctx) + "\">");
                for (Object[] o : l) {
                    ProcessDefinition pd = (ProcessDefinition) o[0];
                    EventModel evt = (EventModel) o[1];
                    // The composite value pairs definition and event ids, e.g. process P1 with
                    // event E3 gives P1:E3. The value read back from util must use the same form
                    // to be preselected.
                    String id = pd.getId() + ":" + evt.getId();
                    sb.append("<option value=\"" + escapeHtml(id) + "\"" + (id.equals(ext.getCatchEvt()) ? " selected" : "") + ">" + escapeHtml(pd.getName()) + " -&gt; [" + escapeHtml(evt.getName()) + "][" + escapeHtml(evt.getId()) + "]</option>");
                }
            }
        }
        sb.append("</select>");
        return sb.toString();
    }

    /**
     * Builds the correlation select with the given element id. It offers an empty placeholder, the
     * process instance, and for boundary or intermediate catch events master BO fields and process
     * variables, then a formula option.
     */
    private String getRange(ProcessDefinition pd, String id, String corelationValue) {
        StringBuilder sb = new StringBuilder();
        sb.append("<select id=\"" + id + "\" class=''>");
        sb.append("<option value=\"\" selected='selected'>" + I18nRes.findValue("_bpm.platform", "请选择") + "</option>");
        // The placeholder option is always emitted as selected. A matching option after it also
        // carries selected, and browsers then pick the last selected option.
        sb.append("<option value=\"processInstId\" " + (corelationValue.equals("processInstId") ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "流程实例") + "</option>");
        // BO fields and process variables are offered only for catching kinds, which correlate on
        // process data.
        if (getType() == TYPE_iCATCH || getType() == TYPE_BOUNDARY) {
            Map<String, BOModel> masterBOs = ProcessDefUtil.getListOfMasterMetaData(pd);
            if (masterBOs.size() > 0) {
                for (BOModel boModel : masterBOs.values()) {
                    // addGroup opens the BO group once per BO model, and only if that model has at
                    // least one item.
                    boolean addGroup = false;
                    List<BOItemModel> items = boModel.getBoItems();
                    for (BOItemModel boItemModel : items) {
                        if (!addGroup) {
                            sb.append("<optgroup label=\"BO\">");
                            addGroup = true;
                        }
                        // BO options use boId:itemName as the value and boName.itemName as the
                        // label. For example, BO id B1 named Order with item AMOUNT gives value
                        // B1:AMOUNT, shown as Order.AMOUNT.
                        sb.append("<option value='" + escapeHtml(boModel.getId() + ":" + boItemModel.getName()) + "' " + (corelationValue.equals(boModel.getId() + ":" + boItemModel.getName()) ? "selected" : "") + ">" + escapeHtml(boModel.getName() + "." + boItemModel.getName()) + "</option>");
                    }
                }
            }
            // Process variable options use the variable name for both value and label, with no
            // prefix. This differs from getBOField, which prefixes PV:.
            Map<String, ProcessVarModel> processVars = pd.getProcessVars();
            if (processVars.size() > 0) {
                sb.append("<optgroup label=\"" + I18nRes.findValue("_bpm.platform", "流程变量") + "\">");
                for (ProcessVarModel processVarModel : processVars.values()) {
                    sb.append("<option value='" + escapeHtml(processVarModel.getVariableName()) + "'  " + (corelationValue.equals(processVarModel.getVariableName()) ? "selected" : "") + ">" + escapeHtml(processVarModel.getVariableName()) + "</option>");
                }
            }
            sb.append("</optgroup>");
        }
        // The value :at stands for a formula-based correlation, labelled with a leading @.
        sb.append("<option value=':at' " + (corelationValue.equals(":at") ? "selected='selected'" : "") + "'>@" + I18nRes.findValue("_bpm.platform", "公式") + "</option>");
        sb.append("</select>");
        return sb.toString();
    }

    /**
     * Builds the same choices as getRange as a JSON array of objects with id and name. Group
     * headers BO and processVar are items flagged disabled, and the item matching corelationValue
     * gets active set to true. The order of items matches getRange.
     */
    private JSONArray getRangeArray(ProcessDefinition pd, String corelationValue) {
        JSONArray array = new JSONArray();
        JSONObject emptyJson = new JSONObject();
        emptyJson.put("id", "");
        emptyJson.put("name", I18nRes.findValue("_bpm.platform", "请选择"));
        array.add(emptyJson);

        // Unlike the HTML version, the placeholder is not marked active. Only a real match sets
        // active.
        JSONObject Json2 = new JSONObject();
        Json2.put("id", "processInstId");
        Json2.put("name", I18nRes.findValue("_bpm.platform", "流程实例"));
        if (corelationValue.equals("processInstId")) {
            Json2.put("active", true);
        }

        array.add(Json2);

        if (getType() == TYPE_iCATCH || getType() == TYPE_BOUNDARY) {
            Map<String, BOModel> masterBOs = ProcessDefUtil.getListOfMasterMetaData(pd);
            if (masterBOs.size() > 0) {
                for (BOModel boModel : masterBOs.values()) {
                    boolean addGroup = false;
                    List<BOItemModel> items = boModel.getBoItems();
                    for (BOItemModel boItemModel : items) {
                        if (!addGroup) {
                            // A disabled header item stands in for an optgroup, since the array
                            // form has no grouping.
                            JSONObject boJson = new JSONObject();
                            boJson.put("id", "BO");
                            boJson.put("name", I18nRes.findValue("_bpm.platform", "BO"));
                            boJson.put("disabled", true);
                            array.add(boJson);
                            addGroup = true;
                        }
                        JSONObject eachBoJson = new JSONObject();
                        eachBoJson.put("id", boModel.getId() + ":" + boItemModel.getName());
                        eachBoJson.put("name", boModel.getName() + "." + boItemModel.getName());
                        if (corelationValue.equals(boModel.getId() + ":" + boItemModel.getName())) {
                            eachBoJson.put("active", true);
                        }

                        array.add(eachBoJson);
                    }
                }
            }
            Map<String, ProcessVarModel> processVars = pd.getProcessVars();
            if (processVars.size() > 0) {
                JSONObject boJson = new JSONObject();
                boJson.put("id", "processVar");
                boJson.put("name", I18nRes.findValue("_bpm.platform", "流程变量"));
                boJson.put("disabled", true);
                array.add(boJson);
                for (ProcessVarModel processVarModel : processVars.values()) {
                    JSONObject eachVarJson = new JSONObject();
                    eachVarJson.put("id", processVarModel.getVariableName());
                    eachVarJson.put("name", processVarModel.getVariableName());
                    if (corelationValue.equals(processVarModel.getVariableName())) {
                        eachVarJson.put("active", true);
                    }
                    array.add(eachVarJson);
                }
            }
        }
        // The formula item is appended last for every event kind, as in getRange.
        JSONObject atJson = new JSONObject();
        atJson.put("id", ":at");
        atJson.put("name", "@" + I18nRes.findValue("_bpm.platform", "公式"));
        if (corelationValue.equals(":at")) {
            atJson.put("active", true);
        }
        array.add(atJson);
        return array;
    }

    /**
     * Returns the display label for the stored correlation value. It checks empty first, then the
     * process instance, then for catching kinds BO fields and process variables, then the formula
     * value.
     */
    private String getSelectRangeName(ProcessDefinition pd,String corelationValue) {
        String rangeName = "";
        // An empty value maps to the localized placeholder label.
        if ((corelationValue.isEmpty())) {
            rangeName = I18nRes.findValue("_bpm.platform", "请选择");
            return rangeName;
        }
        if (corelationValue.equals("processInstId")) {
            rangeName = I18nRes.findValue("_bpm.platform", "流程实例");
            return rangeName;
        }
        // Within this branch rangeName is set to a group label before items are compared. A value
        // that matches no item leaves that last group label as the result, unless it is :at.
        if (getType() == TYPE_iCATCH || getType() == TYPE_BOUNDARY) {
            Map<String, BOModel> masterBOs = ProcessDefUtil.getListOfMasterMetaData(pd);
            if (masterBOs.size() > 0) {
                for (BOModel boModel : masterBOs.values()) {
                    boolean addGroup = false;
                    List<BOItemModel> items = boModel.getBoItems();
                    for (BOItemModel boItemModel : items) {
                        if (!addGroup) {
                            rangeName = I18nRes.findValue("_bpm.platform", "BO");
                            addGroup = true;
                        }

                        // A BO value such as B1:AMOUNT returns Order.AMOUNT when BO B1 is named
                        // Order.
                        if (corelationValue.equals(boModel.getId() + ":" + boItemModel.getName())) {
                            rangeName = boModel.getName() + "." + boItemModel.getName();
                            return rangeName;
                        }
                    }
                }
            }
            Map<String, ProcessVarModel> processVars = pd.getProcessVars();
            if (processVars.size() > 0) {
                rangeName = I18nRes.findValue("_bpm.platform", "流程变量");
                for (ProcessVarModel processVarModel : processVars.values()) {
                    if (corelationValue.equals(processVarModel.getVariableName())) {
                        rangeName = processVarModel.getVariableName();
                        return rangeName;
                    }
                }
            }
        }
        // Checked after the BO and variable scans, so :at is still resolved for catching kinds,
        // whose scans above cannot match it.
        if (corelationValue.equals(":at")) {
            rangeName = "@" + I18nRes.findValue("_bpm.platform", "公式");
        }
        return rangeName;
    }

    /**
     * Builds the messageName select from the messages of pd and stores the StringBuilder itself
     * under messageName, relying on the template to print its text. The option whose name equals
     * nameValue is marked selected.
     */
    private void setMessageName(ProcessDefinition pd, Map<String, Object> macroLibraries, String nameValue) {
        Map<String, MessageModel> messages = pd.getMessages();
        StringBuilder sb = new StringBuilder();
        sb.append("<select name='messageName' id='messageName' class=''>");
        sb.append("<option value='' selected='selected'>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
        // An empty message map yields only the placeholder option.
        for (MessageModel messageModel : messages.values()) {
            sb
                    .append("<option value='" + escapeHtml(messageModel.getName()) + "'  " + (nameValue.equals(messageModel.getName()) ? "selected" : "") + ">" + escapeHtml(messageModel.getName()) + "</option>");
        }
        sb.append("</select>");
        macroLibraries.put("messageName", sb);
    }

    /**
     * Returns a JSON array string of label and value pairs for all ws-type connectors. It begins
     * with an empty-valued placeholder and applies no user access check, unlike getWsList.
     */
    private String getCCSoapList() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> def = new HashMap<String, String>();
        def.put("label", I18nRes.findValue("_bpm.platform", "请选择"));
        def.put("value", "");
        list.add(def);
        Map<Integer, CCModel> maps = CCCache.getInstance().getListByType("ws");
        // A null map from the cache leaves only the placeholder in the list.
        if (maps != null) {
            for (CCModel ccModel : maps.values()) {
                Map<String, String> model = new HashMap<String, String>();
                model.put("label", ccModel.getName());
                model.put("value", ccModel.getId());
                list.add(model);
            }
        }

        // toString of the fastjson structure produces the JSON text the template embeds.
        return JSON.toJSON(list).toString();
    }

    /**
     * Builds the boFields select used to pick a data source. It offers the process instance, the
     * business key, each master BO field as boId:itemName, and each process variable prefixed PV:.
     * No option is preselected from stored data.
     */
    private String getBOField(ProcessDefinition pd) {
        StringBuilder sb = new StringBuilder();
        sb.append("<select  id='boFields' style=\"width:150px;\">");
        sb.append("<option value=\"\" \"selected\">" + I18nRes.findValue("_bpm.platform", "请选择") + "</option>");
        sb.append("<option value=\"processInstId\">" + I18nRes.findValue("_bpm.platform", "流程实例") + "</option>");
        sb.append("<option value=\"processBusinessKey\">" + I18nRes.findValue("_bpm.platform", "业务关键字") + "</option>");

        Map<String, BOModel> masterBOs = ProcessDefUtil.getListOfMasterMetaData(pd);

        Map<String, ProcessVarModel> processVars = pd.getProcessVars();

        // Both group labels are always emitted, even when no BO fields or variables exist.
        sb.append("<optgroup label=\"" + I18nRes.findValue("_bpm.platform", "BO字段值") + "\">");
        if (masterBOs.size() > 0) {
            for (BOModel boModel : masterBOs.values()) {
                List<BOItemModel> items = boModel.getBoItems();
                for (BOItemModel boItemModel : items) {
                    sb.append("<option value='" + escapeHtml(boModel.getId() + ":" + boItemModel.getName()) + "'>" + escapeHtml(boModel.getName() + "." + boItemModel.getName()) + "</option>");
                }
            }
        }
        sb.append("<optgroup label=\"" + I18nRes.findValue("_bpm.platform", "流程变量") + "\">");
        if (processVars.size() > 0) {
            for (ProcessVarModel processVarModel : processVars.values()) {
                // The PV: prefix marks a value as a process variable, so it cannot be confused
                // with a BO field value, which contains a colon after the BO id.
                sb.append("<option value='PV:" + escapeHtml(processVarModel.getVariableName()) + "'>" + escapeHtml(processVarModel.getVariableName()) + "</option>");
            }

        }
        sb.append("</select>");
        return sb.toString();
    }

    /**
     * Read by each builder to choose the event-specific options; set only through the constructor.
     */
    public int getType() {
        return type;
    }

}
