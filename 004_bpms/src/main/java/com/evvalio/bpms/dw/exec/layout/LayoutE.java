/*
 * Renders a portal-style data window layout with the title in the top region and empty side and
 * bottom regions. The center builds a JSON command holding the session id, app id, process group
 * id, view id and the datagrid's condition value. It writes an iframe with no address, followed by
 * an inline script that hands the command to openUrlByFrame for that iframe, so the iframe's
 * content depends entirely on that client function.
 */
package com.evvalio.bpms.dw.exec.layout;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.component.Title;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

public class LayoutE extends AbstractLayout {

	public LayoutE(UserContext me, DataView view, DataWindow dw) {
		super(me,view,dw);
	}

	/**
	 * 获取上部布局页面显示代码
	 */
	@Override
	public String getTop() {
		DataWindow dw=super.getDw();
		Title title=dw.getTitle();
		title.setMe(me);
		title.setDw(dw);
		HashMap params=new HashMap();
        params.put("ShowType", view.getShowType());
        params.put("AllViews",dw.getViews());
        params.put("DwViewId",view.getId());
        title.init(params);
		return title.toString();
	}

	/**
	 * 获取左侧布局页面显示代码
	 */
	@Override
	public String getLeft() {
		return "";
	}

	/**
	 * 获取中间布局页面显示代码
	 */
	@Override
	public String getCenter() {
		StringBuffer v=new StringBuffer();
		v.append("<script language=\"javascript\">var isSingleRecord=false;</script>\n");
		// split takes a regex, so the pipe is escaped to split on a literal '|'; only the first
		// part is used, and it becomes appId, e.g. "app1|x" gives "app1".
		String []appIdCaArray = view.getLayoutECategoryType().split("\\|");
		// The second setting needs at least one '|': "grp|view" gives processGroupId "grp" and
		// dwViewId "view", while a value with no pipe makes index 1 throw
		// ArrayIndexOutOfBoundsException.
		String []processGroupIdViewIdArray = view.getLayoutECategoryTypeLast().split("\\|");
		JSONObject jo = new  JSONObject ();
		jo.put("cmd", "CLIENT_DW_PORTAL");
		jo.put("sid", me.getSessionId());
		jo.put("processGroupId", processGroupIdViewIdArray[0]);
		jo.put("appId",appIdCaArray[0]);
		jo.put("dwViewId",processGroupIdViewIdArray[1]);
		jo.put("st", "0");
		// The condition is taken from the view's datagrid, so the portal page opens filtered in
		// the same way as the grid.
		jo.put("condition", view.getDatagrid().getConditionValue());
		String layoutEUrl ="";
		v.append("<div id=\"DW_URL_Layout_Div\" style=\"width:100%; height:100%; border:0px; position:absolute;\" >\n");
		// The iframe's src stays empty, and the script on the next line is what directs this
		// frame.
		v.append("<iframe id='pageFrame' name='pageFrame' width='100%' height='100%' allowfullscreen='true' webkitallowfullscreen='true' src=\"").append(layoutEUrl).append("\" frameborder='0' style='width:100%;height:100%'></iframe>");
		// The JSON command is serialised straight into the script as the second argument of
		// openUrlByFrame.
		v.append("<script>openUrlByFrame(\"pageFrame\",").append(jo.toString()).append(");</script>");
		v.append("</div>\n");
		v.append("<div id='InnerPane' style='display:none;'><iframe id='InnerIframe' name='InnerIframe'  src='' width='100%' height='100%'></iframe></div>\n");
		return v.toString();
	}

	/**
	 * 获取右侧布局页面显示代码
	 */
	@Override
	public String getRight() {
		return "";
	}

	/**
	 * 获取下部布局页面显示代码
	 */
	@Override
	public String getBottom() {
		return "";
	}

}
