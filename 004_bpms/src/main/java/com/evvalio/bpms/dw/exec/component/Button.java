/*
 * Builds the browser-side description of one data-window toolbar button and its event script. The
 * id in refbuttonid is looked up first among the global buttons in DWGlobalConfigCache, then among
 * the owning DataWindow's user-extend buttons. The match becomes a JSONObject with type, style,
 * cls, label and a render function that runs the button's event call, and toString serializes it.
 * getEventScript separately returns the user-extend button's script, while isShowByPlatForm
 * decides visibility from the client type.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.design.util.FuncCustomObj;
import com.evvalio.bpms.dw.exec.config.global.GlobalButton;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendButton;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import jodd.util.StringUtil;

public class Button extends AbstractComponent {
	
	public Button(UserContext me){
		super(me);
	}
	
	private boolean selectShow = false;
	private boolean mobileShow = false;
	private String refbuttonid = ""; //不指定refbuttonid, 按钮事件将不会生效
	private String cls = "";
	private String security = "";
	private String config = "";
	
	
	
	public String getRefbuttonid() {
		return refbuttonid;
	}

	public void setRefbuttonid(String refglobalbutton) {
		this.refbuttonid = refglobalbutton;
	}


	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = (security != null ? security : "");
	}
	
	public boolean isSelectShow() {
		return selectShow;
	}

	public void setSelectShow(boolean selectShow) {
		this.selectShow = selectShow;
	}

	public boolean isMobileShow() {
		return mobileShow;
	}

	public void setMobileShow(boolean mobileShow) {
		this.mobileShow = mobileShow;
	}

	public String getCls() {
		return cls;
	}

	public void setCls(String cls) {
		this.cls = cls;
	}
	
	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}
	
	/**
	 * Mobile clients look only at mobileShow; other clients show the button if it is shown
	 * normally or shown on selection.
	 */
	public boolean isShowByPlatForm(){
		if(me.isMobileClient()){
			return  isMobileShow();
		}else{
			return  getIsShow() || isSelectShow();
		}
	}
	
	// 处理自定义事件和公共事件的脚本
	public String getEventScript() {
		// A null or empty id gives an empty script rather than failing the lookups below.
		if (getRefbuttonid() == null || getRefbuttonid().equals("")) {
			return "";
		}
		GlobalButton b = DWGlobalConfigCache.getModel().getButtonById(getRefbuttonid());
		DataWindow dw = super.getDw();
		UserExtendButton ueb = null;
		// The built-in "new" and "delete" buttons are overridden through a user-extend button
		// whose id has "_ID" appended. For example, refbuttonid "delete" looks up "delete_ID".
		if(getRefbuttonid().equals("new")||getRefbuttonid().equals("delete")){
			ueb = DataWindowUtil.getUserExtendButtonById(dw.getUserExtendButtons(), getRefbuttonid()+"_ID");
		}else{
			ueb = DataWindowUtil.getUserExtendButtonById(dw.getUserExtendButtons(), getRefbuttonid());
		}
		if (b == null && ueb == null) {
			return "";
		}
		// A separator has no behaviour, so it gives no script even when a user-extend button also
		// matches.
		if (b != null && b.getIsseparator()) {
			return "";
		}
		StringBuffer js = new StringBuffer();
		// Only the user-extend script is emitted; when just a global button matches, ueb is null
		// and the helper returns "".
		js.append(getUserExtendButtonEventScript(ueb));
		return  js.toString();
	}
	
	
	public JSONObject toBtnObject() {
		if(getRefbuttonid() == null || getRefbuttonid().equals("")){
			return null;
		}
		GlobalButton b = DWGlobalConfigCache.getModel().getButtonById(getRefbuttonid());
		DataWindow dw = super.getDw();
		// Unlike getEventScript, the lookup uses the bare id, and a global button takes precedence
		// over a user-extend button with the same id.
		UserExtendButton ueb = DataWindowUtil.getUserExtendButtonById(dw.getUserExtendButtons(), getRefbuttonid());
		if(b != null){
			return getGlobalButtonHTML(b);
		}else if(ueb != null){
			return getUserExtendButtonHTML(ueb);
		}else{
			return null;
		}
	}
	
	@Override
	public String toString() {
		JSONObject btn = toBtnObject();
		if (btn == null) {
			return "";
		}
		return btn.toJSONString();
	}
	
	private JSONObject getGlobalButtonHTML(GlobalButton b) {
		if (b == null) {
			return null;
		}
		// style1 is the margin for buttons on the left and style2 for buttons floated right. Both
		// are cleared when the new grid is in use.
		String style1 = "margin:4px 4px 0px 4px;";
		String style2 = "margin:4px 0px 0px 0px;";
		if(DataWindowUtil.isNewGridForDW()){
			style1 = "";
			style2 = "";
		}
		String className = super.getDw().getDefaultView().getLayout().getClassName();
		JSONObject btn = new JSONObject();
		JSONObject attr = new JSONObject(); 
		// Buttons shown only on row selection start hidden and get a "sel_" id, except under the
		// LayoutC layout.
		if (isSelectShow() && !className.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) {
			attr.put("id", "sel_" + b.getId());
			attr.put("selectShow",true);
			style1 = style1 + "display:none;";
			style2 = style2 + "display:none;";
		}
		// 分割线
		if (b.getIsseparator()) {
			// The separator is returned before attr is attached, so the selection flags set above
			// are dropped.
			btn.put("type", "separator");
			return btn;
		}
		String behavior = null;
		// For "new" and "delete", a matching "_ID" user-extend button supplies the event call
		// instead of the global one.
		if(b.getId().equals("new") || b.getId().equals("delete")){
			UserExtendButton ub = DataWindowUtil.getUserExtendButtonById(dw.getUserExtendButtons(), getRefbuttonid()+"_ID");
			if(ub == null){
				behavior = b.getEventCall();
			}else{
				behavior = ub.getEventCall();
			}
		}else {
			behavior = b.getEventCall();
		}
		
		// Export and print are returned as ready-made HTML icons in the "type" field, with no
		// label or render function. Print uses its own fixed onclick handler instead of behavior.
		if("exportDWData".equals(b.getId())){
			StringBuilder button = new StringBuilder();
			button.append("<div id='sel_showExps' style='float:right;margin:4px 6px 0px 3px;cursor:pointer' title='"+I18nRes.findValue("_bpm.portal",me.getLanguage(),"导出")+"' onclick='"+ behavior +"'><div class=\"awsui-iconfont\" style=\"font-size:16px;color:#000000\">&#58963;</div></div>");
			btn.put("type",button);
			return btn;
		}else if("print".equals(b.getId())){
			StringBuilder button = new StringBuilder();
			button.append("<div id='gridprint' style='float:right;margin:4px 6px 0px 3px;cursor:pointer' title='"+I18nRes.findValue("_bpm.portal",me.getLanguage(),"打印")+"' onclick='printTool.DWPopPrint(this)'><div class=\"awsui-iconfont\" style=\"font-size:16px;color:#000000\">&#xe7b1;</div></div>");
			btn.put("type",button);
			return btn;
		}else{
			btn.put("type", "button");
		}
		switch (b.getId()) {
		case "save":
			btn.put("style", style1);
			btn.put("cls", "green");
			break;
		case "new":
			btn.put("style", style1);
			// The new button always gets the fixed id dw_nBtn on both the button and its
			// attributes.
			btn.put("id", "dw_nBtn");
			attr.put("id", "dw_nBtn");
			btn.put("cls", "blue");
			break;
		case "delete":
			btn.put("style", style1);
			btn.put("cls", "red");
			break;
		case "search":
			btn.put("style", style1);
			btn.put("cls", "blue");
			break;
		case "print":
			if (className.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) {
				attr.put("id", "dw_pBtn");
				btn.put("style", style1);
			} else {
				btn.put("style", style2+"float : right;'");
				btn.put("cls", "green");
			}
			break;
		case "exportDWData":
			btn.put("style", style2+"float : right;'");
			btn.put("cls", "green");
			break;
		default:
			btn.put("style", style1);
			// Only buttons outside the named cases take their colour class from this component's
			// cls.
			if (!"".equals(getCls())) {
				btn.put("cls", getCls());
			}
			break;
		}
		// For import, the label comes from "btnName" in the first element of the JSON array in
		// config. An empty config or an empty name falls back to the global label.
		if (getRefbuttonid().equals("importDWData")) {
			String config = getConfig();
			if (UtilString.isNotEmpty(config)) {
				JSONArray configJ = JSONArray.parseArray(config);
				String label = configJ.getJSONObject(0).getString("btnName");
				if (StringUtil.isNotEmpty(label)) {
					btn.put("label", I18nRes.findValue("_bpm.portal", me.getLanguage(), label));
				} else {
					btn.put("label", I18nRes.findValue("_bpm.portal", me.getLanguage(), b.getLabel()));
				}
			} else {
				btn.put("label", I18nRes.findValue("_bpm.portal", me.getLanguage(), b.getLabel()));
			}
		} else {
			btn.put("label", I18nRes.findValue("_bpm.portal", me.getLanguage(), b.getLabel()));
		}
		// The render function body is the raw event call with no error handling, unlike the
		// user-extend buttons.
		btn.put("render", new FuncCustomObj("function(){" + behavior + "}"));
		// The new grid keeps attributes nested under "attr". Otherwise they are merged into the
		// top level, where attr's id replaces btn's id.
		if(DataWindowUtil.isNewGridForDW()){
			btn.put("attr", attr);
		}else{
			btn.putAll(attr);
		}
		return btn;
	}

	private JSONObject getUserExtendButtonHTML(UserExtendButton ueb) {
		if (ueb == null) {
			return null;
		}
		JSONObject btn = new JSONObject();
		JSONObject attr = new JSONObject();
		String cls1 = "margin:4px 4px 0px 4px;";
		if(DataWindowUtil.isNewGridForDW()){
			cls1 = "";
		}
		String className = super.getDw().getDefaultView().getLayout().getClassName();
		attr.put("id",ueb.getId());
		// The "new_ID" button is forced blue and selectShow is switched off. These setters change
		// this component's state, not only the output.
		if(getRefbuttonid().equals("new_ID")){
			setCls("blue");
			setSelectShow(false);
			btn.put("id", "dw_nBtn");
			attr.put("id", "dw_nBtn");
		}
		if(getRefbuttonid().equals("delete_ID")){
			setCls("red");
		}
		// Selection-only buttons start hidden with a "sel_" id, except under LayoutC, matching the
		// global-button rule.
		if (isSelectShow()&& !className.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) {
			btn.put("style", "display:none;"+cls1);
			attr.put("id", "sel_" + ueb.getId());
			attr.put("selectShow",true);
		} else {
			btn.put("style", cls1);
		}
		btn.put("type", "button");
		btn.put("cls", getCls());
		// User-extend labels are translated from the app's resources through getAppId(), not from
		// "_bpm.portal".
		btn.put("label", I18nRes.findValue(getAppId(), me.getLanguage(), ueb.getLabel()));
		StringBuilder btnFunc = new StringBuilder();
		btnFunc.append("function(){");
		btnFunc.append("try{");
		String behavior = null;
		if(ueb.getId().equals("new") || ueb.getId().equals("delete")){
			UserExtendButton ub = DataWindowUtil.getUserExtendButtonById(dw.getUserExtendButtons(), getRefbuttonid()+"_ID");
			if(ub == null){
				behavior = ueb.getEventCall();
			}else{
				behavior = ub.getEventCall();
			}
		}else{
			behavior = ueb.getEventCall();
		}
		btnFunc.append(" ").append(behavior).append(";");
		// A script error is caught and shown to the user in an error alert that includes the
		// exception message.
		btnFunc.append("}catch(e){");
		btnFunc.append("var txt='脚本可能出现语法错误，请检查。\\n\\n';");
		btnFunc.append("txt+='错误描述: ' + e.message + '\\n\\n';");
		btnFunc.append("$.simpleAlert(txt,'error');");
		btnFunc.append("}");
		if(DataWindowUtil.isNewGridForDW()){
			btn.put("attr", attr);
		}else{
			// In the old grid, doIsShowButton runs after the event call to refresh button
			// visibility, and any error it throws is ignored.
			btnFunc.append("try{doIsShowButton();}catch(e){}");
			btn.putAll(attr);
		}
		// Closes the outer function opened with "function(){".
		btnFunc.append("}");
		btn.put("render", new FuncCustomObj(btnFunc.toString()));
		return btn;
	}
	
	// 处理自定义事件和公共事件的脚本
	private String getUserExtendButtonEventScript(UserExtendButton ueb) {
		if (ueb == null) {
			return "";
		}
		StringBuffer js = new StringBuffer();
		String script = ueb.getEventScript();
		// @-expressions in the stored script are resolved for the current user before the script
		// is wrapped.
		script = SDK.getRuleAPI().executeAtScript(script, me);
		DVScript dvScript = new DVScript(script);
		// The parameters i, n, key and event are appended to the script's function signature, so
		// the handler can receive them when called.
		dvScript.addFunctionArgsAtEnd("i");
		dvScript.addFunctionArgsAtEnd("n");
		dvScript.addFunctionArgsAtEnd("key");
		dvScript.addFunctionArgsAtEnd("event");
		// A blank or null resolved script adds nothing; otherwise it is wrapped in newlines so it
		// can be concatenated with other scripts.
		if (script != null && script.trim().length() > 0) {
			js.append("\n").append(dvScript.toString()).append("\n");
		}

		return js.toString();
	}
	
}
