/*
 * Renders one search condition of a data-window query form as HTML table cells. getLeft supplies
 * the localized label. getRight evaluates the default-value expression, then builds the input: it
 * either hands this condition to a UI component chosen by the uiComponent name, or writes a plain
 * input element itself, adding a datepicker script for date and time kinds on desktop. toString
 * joins the two parts, either stacked in one tiled cell or as a label cell beside an input cell.
 * Setters fill the configuration before rendering, and getRight also rewrites uiDefault as a side
 * effect.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.ui.AbstractDataViewUIComponent;
import com.evvalio.bpms.dw.exec.component.ui.DataViewAddressUIComponent;
import com.evvalio.bpms.dw.exec.component.ui.DataViewCheckboxUIComponent;
import com.evvalio.bpms.dw.exec.component.ui.DataViewComboxUICascade;
import com.evvalio.bpms.dw.exec.component.ui.DataViewComboxUIComponent;
import com.evvalio.bpms.dw.exec.component.ui.DataViewComboxUIRange;
import com.evvalio.bpms.dw.exec.component.ui.DataViewDictUIComponent;
import com.evvalio.bpms.dw.exec.component.ui.DataViewTreeDictUIComponent;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

public class LikeCondition extends AbstractComponent {

	private String field = "";// 字段名
	private String compareType = "";// 比较类型
	private String uiName = "";// 填充数据类型,如：字符串、数值
	private String relationship = "";// 查询框之间的关系
	private String uiDefault = "";// 默认值

	private String uiComponent = "";// 填充组件
	private String uiRef = "";// 结合上一项设置使用
	private String security = "";// 组件安全代码

	/**
	 * Must not be null, because getAsField upper-cases it. When non-empty, it replaces the field
	 * name as the id and name of the inputs written directly here; the delegated UI components
	 * receive this whole object instead.
	 */
	private String asField = "";// 作为点位符号展示(表达式)

	/**
	 * Inserted verbatim inside a td tag, so it must hold complete attribute text with a leading
	 * space, e.g. " colspan='2'"; the empty default adds nothing.
	 */
	private String colspan = "";

	private boolean disable = false;
	private boolean isTile = false;
	private String dwLeftCls = "";
	private String dwRightCls = "";
	private boolean optimize = false;

	public LikeCondition(UserContext me) {
		super(me);
	}

	public void setColspan(String colspan) {
		this.colspan = colspan;
	}

	/**
	 * Upper-cased on every read, so a stored "t.name" is used as id "T.NAME".
	 */
	public String getAsField() {
		return asField.toUpperCase();
	}

	public void setAsField(String asField) {
		this.asField = asField;
	}

	public String getSecurity() {
		return security;
	}

	/**
	 * Null becomes the empty string; any other value is kept as given.
	 */
	public void setSecurity(String security) {
		this.security = security != null ? security : "";
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public String getUiName() {
		return uiName;
	}

	public void setUiName(String uiName) {
		this.uiName = uiName;
	}

	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public String getUiDefault() {
		return uiDefault;
	}

	public void setUiDefault(String uiDefault) {
		this.uiDefault = uiDefault;
	}

	public String getUiComponent() {
		return uiComponent;
	}

	public void setUiComponent(String uiComponent) {
		this.uiComponent = uiComponent;
	}

	public String getUiRef() {
		return uiRef;
	}

	public void setUiRef(String uiRef) {
		this.uiRef = uiRef;
	}

	public boolean isOptimize() {
		return optimize;
	}

	public void setOptimize(boolean optimize) {
		this.optimize = optimize;
	}

	public String getDwLeftCls() {
		return dwLeftCls;
	}

	public void setDwLeftCls(String dwLeftCls) {
		this.dwLeftCls = dwLeftCls;
	}

	public String getDwRightCls() {
		return dwRightCls;
	}

	public void setDwRightCls(String dwRightCls) {
		this.dwRightCls = dwRightCls;
	}

	public boolean isTile() {
		return isTile;
	}

	public void setTile(boolean isTile) {
		this.isTile = isTile;
	}

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}

	public StringBuffer getLeft() {
		StringBuffer left = new StringBuffer();
		// Label text is looked up through I18nRes by application id and the user's language, with
		// the configured label as key.
		left.append(I18nRes.findValue(getAppId(), me.getLanguage(), this.getLabel()));
		return left;
	}

	public StringBuffer getRight() {
		// Native HTML5 date and time input types are used only when the user is on a mobile device
		// and this data window type is shown on mobile; otherwise text inputs with a datepicker
		// are emitted.
		boolean isMobile = DataWindowUtil.isMobile(me) && DataWindowUtil.isShowMobileForReport(getDw().getDwType());

		// The default-value expression is evaluated and written back into uiDefault before any
		// input is built, so UI components and inline inputs both see the result; a second call
		// evaluates the already-evaluated text again.
		StringBuffer right = new StringBuffer();

		// 进行一次默认值表达式运行
		setUiDefault(SDK.getRuleAPI().executeAtScript(getUiDefault(), me));

		AbstractDataViewUIComponent ui = null;

		// 默认条件ID作为填充组件展示的控件ID
		String fieldId = getField();

		// Dispatch on the configured component name. Seven names delegate to a UI component built
		// with the optimize flag and given this condition. Date, date-time, time and any other
		// name write an input directly, and only these branches let asField override fieldId.
		switch (getUiComponent()) {
		case "列表":
			ui = new DataViewComboxUIComponent(me, optimize);
			right.append(ui.getViewDefine(this));
			break;
		case "复选组":
			ui = new DataViewCheckboxUIComponent(me, optimize);
			right.append(ui.getViewDefine(this));
			break;
		case "数据字典":
			ui = new DataViewDictUIComponent(me, optimize);
			right.append(ui.getViewDefine(this));
			break;
		case "地址簿":
			ui = new DataViewAddressUIComponent(me, optimize);
			right.append(ui.getViewDefine(this));
			break;
		case "树形数据字典":
			ui = new DataViewTreeDictUIComponent(me, optimize);
			right.append(ui.getViewDefine(this));
			break;
		case "范围":
			ui = new DataViewComboxUIRange(me, optimize);
			right.append(ui.getViewDefine(this));
			break;
		case "级联":
			ui = new DataViewComboxUICascade(me, optimize);
			right.append(ui.getViewDefine(this));
			break;
		case "日期": {
			if (this.getAsField() != null && !this.getAsField().equals("")) {
				fieldId = this.getAsField();
			}
			String type = isMobile ? "date" : "text";
			right.append("<input class=\"awsui-input\" type='").append(type).append("'").append(" id='")
					.append(fieldId).append("'").append(" name='").append(fieldId).append("'")
					.append(" comparetype='").append(this.getCompareType()).append("'").append(" value=\"")
					.append(this.getUiDefault()).append("\">");
			// Desktop gets a text input bound to a jQuery datepicker. Dots in the id are escaped:
			// the Java literal puts two backslashes in the script string, which JavaScript reads
			// as one, so for id "T.NAME" jQuery sees "#T\.NAME" rather than a class selector.
			if (!isMobile) {
				right.append("<script>$(\"#");
				right.append(fieldId.replace(".", "\\\\."));
				right.append("\").datepicker();</script>\n");
			}
			break;
		}
		case "日期时间": {
			if (this.getAsField() != null && !this.getAsField().equals("")) {
				fieldId = this.getAsField();
			}
			String type = isMobile ? "datetime-local" : "text";

			right.append("<input class=\"awsui-input\"  type='").append(type).append("'").append(" id='")
					.append(fieldId).append("'").append(" name='").append(fieldId).append("'")
					.append(" comparetype='").append(this.getCompareType()).append("'").append(" value=\"")
					.append(this.getUiDefault()).append("\">");
			if (!isMobile) {
				right.append("<script>$(\"#");
				right.append(fieldId.replace(".", "\\\\."));
				// Same as the date branch, but the picker is given a date-and-time format.
				right.append("\").datepicker({dateFmt:'yyyy-MM-dd HH:mm:ss'});</script>\n");
			}
			break;
		}
		case "时间": {
			if (this.getAsField() != null && !this.getAsField().equals("")) {
				fieldId = this.getAsField();
			}
			String type = isMobile ? "time" : "text";

			right.append("<input class=\"awsui-input\" type='").append(type).append("'").append(" id='")
					.append(fieldId).append("'").append(" name='").append(fieldId).append("'")
					.append(" comparetype='").append(this.getCompareType()).append("'").append(" value=\"")
					.append(this.getUiDefault()).append("\">");
			if (!isMobile) {
				right.append("<script>$(\"#");
				right.append(fieldId.replace(".", "\\\\."));
				right.append("\").datepicker({dateFmt:'HH:mm:ss'});</script>\n");
			}
			break;
		}
		// Any unlisted component name, including the empty default, lands here; a uiName of
		// exactly "NUMBER" gives a number input, anything else a text input.
		default: {
			if (this.getAsField() != null && !this.getAsField().equals("")) {
				fieldId = this.getAsField();
			}
			// 数值类型使用number输入框
			right.append("<input class=\"awsui-input\" type='")
					.append("NUMBER".equals(getUiName()) ? "number" : "text").append("'").append(" id='")
					.append(fieldId).append("'").append(" name='").append(fieldId).append("'").append(" comparetype='")
					.append(this.getCompareType()).append("'").append(" value=\"").append(this.getUiDefault())
					.append("\">");
			break;
		}
		}

		return right;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Tiled mode puts label and input in one cell as two divs, with colspan on that cell;
		// otherwise the label gets its own cell and colspan goes on the input cell.
		if (isTile) {
			sb.append("<td   class='dwSenTdL'").append(colspan).append("><div class='stext " + dwLeftCls + "'>");
			sb.append(getLeft());
			sb.append("</div><div class='inputDiv " + dwRightCls + "'>");
		} else {

			sb.append("<td   class='dwSenTdL " + dwLeftCls + "'>");
			sb.append(getLeft());
			sb.append("</td>");

			sb.append("<td class='dwSenTdR " + dwRightCls + "' ").append(colspan).append(">");
		}

		sb.append(getRight());

		// Only the tiled layout opened an extra div to close; both layouts end by closing the last
		// open td.
		if (isTile) {
			sb.append("</div>");
		}
		sb.append("</td>");

		return sb.toString();
	}

}
