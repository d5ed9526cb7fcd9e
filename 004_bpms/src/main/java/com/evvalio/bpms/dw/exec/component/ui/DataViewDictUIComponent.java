/*
 * Renders a dictionary-backed condition as a text input plus a script that pushes the input's id
 * and its escaped configuration onto the page-level xmlConfig array.
 */
package com.evvalio.bpms.dw.exec.component.ui;

import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;

public class DataViewDictUIComponent extends AbstractDataViewUIComponent {

	private UserContext me;

	public DataViewDictUIComponent(UserContext me,boolean optimize) {
		this.me = me;
		super.setOptimize(optimize);
	}

	@Override
	public String toString() {
		return null;
	}

	@Override
	public String getSettingWeb(Object obj) {
		return null;
	}

	@Override
	public String getValidateJavaScript(LikeCondition likeCondition) {
		return null;
	}

	@Override
	public String getValueJavaScript(LikeCondition likeCondition) {
		return null;
	}

	@Override
	public String getViewDefine(LikeCondition likeC) {
		StringBuffer dict = new StringBuffer();
		
		// When the alias is non-empty, it replaces the field as the input id.
		String fieldId = likeC.getField();
		if(likeC.getAsField() != null && !likeC.getAsField().equals("")){
			fieldId = likeC.getAsField();
		}
		 dict.append("<input class=\"txt dictInput\" nofit='true'   type='text' style = 'width:-webkit-fill-available;' ");
	 	dict.append(" id='").append(fieldId).append("'");
	 	// The default value is entity-escaped, and a null default gives an empty value.
	 	dict.append(" value=\"").append(escapeHtml(likeC.getUiDefault())).append("\"");//默认值
	 	// The uiRef is escaped with JavascriptEscape before it is placed inside a JS string
	 	// literal.
	 	String config = JavascriptEscape.escape(likeC.getUiRef()) ;//获取数据字典配置项
	 	dict.append("/>");
		// Dots in the id become an escaped dot for jQuery selectors, as in the combox component:
		// T.NAME is registered as T\.NAME.
		dict.append("<script>xmlConfig.push([\""+fieldId.replace(".", "\\\\.")+"\",\""+config+"\"]);</script>");
		return dict.toString();
	}

	/**
	 * Entity-escapes the five HTML-special characters; null becomes "".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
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

}
