/*
 * Models one form toolbar button and renders it as desktop or mobile HTML. Both constructors read
 * a runtime form parameter that can switch the default right alignment to left. toString first
 * resolves the current user context, which decides the mobile or desktop markup. Labels pass
 * through an i18n lookup whenever they are read, and buttons are equal when their ids match.
 */
package com.evvalio.bpms.form.engine.buildform.toolbar.model;

import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

public class FormToolbarButtonModel {
	
	public final static String FORM_TOOLBAR_BUTTON_ALIGN_LEFT = "left";//按钮对齐方式:靠左对齐
	public final static String FORM_TOOLBAR_BUTTON_ALIGN_RIGHT = "right";//按钮对齐方式:靠右对齐
	public final static String FORM_TOOLBAR_BUTTON_POSITION_MAINBAR = "main";//按钮面板类型:头部面板
	public final static String FORM_TOOLBAR_BUTTON_POSITION_GRIDBAR = "grid";//按钮面板类型:表格面板

	public final static String FORM_TOOLBAR_BTN_DEL_TASK = "BTN_DEL_TASK"; // 删除待办
	public final static String FORM_TOOLBAR_BTN_SAVE = "BTN_SAVE"; // 保存
	public final static String FORM_TOOLBAR_BTN_TRANSACT = "BTN_TRANSACT"; // 转交
	
	/**
	 * Constructors may change this to left through initAlignValue.
	 */
	private String align = FORM_TOOLBAR_BUTTON_ALIGN_RIGHT;//right默认对其方式为右对齐
	private boolean defaultDisabled = false;
	private String id = "";
	private String label = "";
	private String style = "";
	/**
	 * Raw attribute text written into the tag as it stands, such as onclick="...".
	 */
	private String event = "";
	//按钮面板类型
	private String position = FORM_TOOLBAR_BUTTON_POSITION_MAINBAR;
	
	public FormToolbarButtonModel(String id, String label,String style, String position) {
		this.id = id;
		this.label = label;
		this.style = style;
		this.position = position;
		initAlignValue();
	}	
	
	public FormToolbarButtonModel(String id, String label, String style, String event, String position) {
		this.id = id;
		this.label = label;
		this.style = style;
		this.event = event;
		this.position = position;
		initAlignValue();
	}

	private void initAlignValue(){
		String formRuntimeParam = FormEngineHelper.getInstance().getFormRuntimeParam();
		// Only the text value "false" under buttonAlignRight turns alignment left:
		// {"buttonAlignRight":"false"} gives "left", while an empty object or any other value
		// leaves "right".
		JSONObject obj = UtilSerialize.parseObject(formRuntimeParam);
		if(obj != null && !obj.isEmpty()){
			if(obj.containsKey("buttonAlignRight") && obj.getString("buttonAlignRight").equals("false")){
				this.align = FormToolbarButtonModel.FORM_TOOLBAR_BUTTON_ALIGN_LEFT;
			}
		}
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public boolean isDefaultDisabled() {
		return defaultDisabled;
	}

	public void setDefaultDisabled(boolean defaultDisabled) {
		this.defaultDisabled = defaultDisabled;
	}
	
	public String getAlign() {
		return align;
	}
	
	public void setAlign(String align) {
		this.align = align;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		// The stored label is a key looked up in the "_bpm.portal" resource, so the returned text
		// is localized, not the raw value.
		return I18nRes.findValue("_bpm.portal",label);		
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	@Override
	public String toString() {
		return toString(false);
	}
	
	public String toString(boolean isGroup) {
		StringBuilder sb = new StringBuilder();

		UserContext userContext = DispatcherRequest.getUserContext();
		// With no user context on the request, one is rebuilt from the request's session id, if
		// the request has a non-empty one.
		if (userContext == null && DispatcherRequest.getContext() != null) {
			String sid = DispatcherRequest.getContext().getSid();
			if (UtilString.isNotEmpty(sid)) {
				userContext = UserContext.fromSessionId(sid);
			}
		}
		boolean isMobile = FormEngineHelper.getInstance().isMobileDevice(userContext);
		if (!isMobile) {
			
			// Id "-" renders as a span with no border and a default cursor instead of a clickable
			// button.
			if(id.equals("-")){
				sb.append("<span ");
				sb.append("id=\"").append(getId()).append("\" ");
				sb.append("name=\"").append(getId()).append("\" ");
				sb.append("class=\"").append("button").append(" ").append(getStyle()).append("\" ");
				sb.append("style=\"").append("border:0px;cursor:default;").append("\"");
				sb.append(">");
				sb.append(getLabel()).append("</span>\n");
				
				return sb.toString();
			}
			
			String btn = "button";			
			sb.append("<").append(btn).append(" type=\"button\" ");
			sb.append("id=\"").append(getId()).append("\" ");
			sb.append("name=\"").append(getId()).append("\" ");
			if (isDefaultDisabled()) {
				sb.append("disabled=\"disabled\"");
			}
			sb.append("class=\"").append("button").append(" ");
			// Inside a group the align class is left out; the group's wrapper span supplies it.
			if (!isGroup) {
				if (getAlign().equals(FormToolbarButtonModel.FORM_TOOLBAR_BUTTON_ALIGN_RIGHT)) {
					sb.append("align-right ");
				} else {
					sb.append("align-left ");
				}
			}

			// A style of the form "color^^^<color>" is not a class name; it becomes inline CSS
			// below.
			if (!getStyle().startsWith("color^^^")) {
				sb.append(getStyle());
			}

			if (isDefaultDisabled()) {
				sb.append(" disable");
			}
			sb.append("\"");
			
			if (getStyle().startsWith("color^^^")) {
				String color = getStyle().substring("color^^^".length());
				
				sb.append(" style='");
				// For example "color^^^#1e90ff" gives white text, a #1e90ff border and a #1e90ff
				// background, while "#fff" or "#ffffff" gets a grey #d0d0d0 border and keeps the
				// default text color.
				if(color.equalsIgnoreCase("#fff") || color.equalsIgnoreCase("#ffffff")){
					sb.append("border: 1px solid #d0d0d0;");
				}else{
					sb.append("color: #ffffff;");
					sb.append("border: 1px solid ").append(color).append(";");
				}
				sb.append("background-color: ").append(color).append(";'");
			}
			
			if (event.length() > 0) {
				sb.append(" ").append(event);
			}
			sb.append(">");

			sb.append(getLabel()).append("</").append(btn).append(">\n");
		} else {
			// On mobile, only the delete-task, save and transact ids render as real buttons; every
			// other id becomes a tab link.
			if (!(FormToolbarButtonModel.FORM_TOOLBAR_BTN_DEL_TASK.equals(getId())
					|| FormToolbarButtonModel.FORM_TOOLBAR_BTN_SAVE.equals(getId())
					|| FormToolbarButtonModel.FORM_TOOLBAR_BTN_TRANSACT.equals(getId()))) {
				sb.append("<a class='mui-tab-item mui-active' href='#' style='height:30px;top:0px;'>\n");
				sb.append("<span class='mui-tab-label' style='color:#007aff;' id='" + getId() + "' name='" + getId() + "' ");
				if (!UtilString.isEmpty(getEvent())) {
					String event = getEvent();
					sb.append(event);
				}
				// The label is wrapped in an "<I18N#...>" marker rather than written as plain
				// text.
				sb.append("><I18N#" + getLabel() + "></span>\n</a>\n");
			} else {
				String colorStyle = "";
				if (FormToolbarButtonModel.FORM_TOOLBAR_BTN_TRANSACT.equals(getId())) {
					// Transact gets the primary and execute classes; delete-task and save get only
					// mobile-button, then the style is appended in both cases.
					colorStyle = "mui-btn-primary mui-btn-execute mobile-button";
				} else {
					colorStyle += " mobile-button";
				}
				colorStyle += " " + getStyle();

				sb.append("<div class='mui-tab-item'>\n");
				sb.append("<button type='button' class='" + colorStyle + "' id='" + getId() + "' name='" + getId() + "' ");
				if (!UtilString.isEmpty(getEvent())) {
					String event = getEvent();
					sb.append(event);
				}
				sb.append("><I18N#" + getLabel() + "></button>\n");
				sb.append("</div>\n");
			}
		}

		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof FormToolbarButtonModel) {
			FormToolbarButtonModel b = (FormToolbarButtonModel) o;
			// Equality rests on the id alone; label, style, event and position are ignored.
			return getId().equals(b.getId());
		} else {
			return false;
		}
	}

}
