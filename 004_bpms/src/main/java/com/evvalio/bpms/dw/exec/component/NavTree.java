/*
 * Generates a browser script that ties the query conditions of one data view to clicks on a
 * navigation tree. Conditions whose scope contains "treesql:" are parsed into a TreeSqlModel.
 * getSqlTreeScript registers, inside a DWtreeHelp.init callback, a map from condition id to its
 * click-function call, and sqlTreeEventCall emits the click functions themselves; both extend the
 * functions with item and type parameters. toString runs the customize-component event first and
 * renders nothing when the component is then hidden.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.model.TreeSqlModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NavTree extends AbstractComponent {

	public NavTree(UserContext me) {
		super(me);
	}

	// 根节点样式
	private String rootCls = "";
	// 分支节点样式
	private String leafCls = "";
	// 是否支持多选
	private boolean isMultiple = false;
	// 默认是否展开节点
	private boolean isExpanded = true;
	
	/**
	 * Own copy of the view id, overriding the inherited accessors; both script builders look up
	 * the view by it.
	 */
	private String dwViewId = "";

	@Override
	public String getDwViewId() {
		return dwViewId;
	}

	@Override
	public void setDwViewId(String dwViewId) {
		this.dwViewId = dwViewId;
	}

	public String getRootCls() {
		return rootCls;
	}

	public void setRootCls(String rootCls) {
		this.rootCls = rootCls;
	}

	public String getLeafCls() {
		return leafCls;
	}

	public void setLeafCls(String leafCls) {
		this.leafCls = leafCls;
	}

	public boolean getIsMultiple() {
		return isMultiple;
	}

	public void setIsMultiple(boolean isMultiple) {
		this.isMultiple = isMultiple;
	}

	public boolean getIsExpanded() {
		return isExpanded;
	}

	public void setIsExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	@Override
	public String toString() {
		//执行直接插入内容路由
		DataWindowEvent.executeCustomizeComponentEvent(me, this);
		// Checked after the event, which may change visibility.
		if(!getIsShow()){
			return "";
		}
		String tempDwViewId = dwViewId ;
		StringBuffer javascript = new StringBuffer();
		javascript.append("\n<script type='text/javascript'>\n");
		javascript.append("var tree;\n");
		javascript.append(getSqlTreeScript());
		javascript.append(sqlTreeEventCall(tempDwViewId));
		javascript.append("</script>\n");
		return javascript.toString();
	}
	
	/**
	 * @return 支持根据SQL来联动
	 */
	public String getSqlTreeScript() {
		DataWindow dw = super.getDw();
		DataView view = dw.getViewById(dwViewId);
		//得到查询对象中的查询框内容
		HashMap contains = view.getSearcher().getConditions();
		StringBuffer sqlTreeEventJs = new StringBuffer();
		sqlTreeEventJs.append("DWtreeHelp.init(function(item){\n");
		sqlTreeEventJs.append(" var tevents = {};\n");
		// Conditions are fetched by index 0..size-1, so getConditions must key its entries by
		// consecutive Integer positions from 0.
		for (int i = 0; i < contains.size(); i++) {
			Condition cc = (Condition) contains.get(i);
			// Disabled conditions are skipped here, while sqlTreeEventCall checks access only, so
			// a disabled condition still gets its function definition but no tevents entry.
			if(SecurityAcUtil.checkAC(me, cc) && !cc.isDisable()){//组件拥有访问权限
				String scope = cc.getScope();
				if(scope.indexOf("treesql:")>-1){
					// The model text is everything after the first colon, e.g. "treesql:ABC" gives
					// "ABC".
					String sqlstr = scope.substring(
							scope.indexOf(":")+1, scope.length());
					TreeSqlModel tm =new TreeSqlModel(null, sqlstr);
					
					// getTitle appends var declarations for the $ fields to this same buffer, so
					// they become locals of the init callback, placed ahead of this tevents entry.
					String scall = getTitle(sqlTreeEventJs,tm.getTreeClick());
					if(!UtilString.isEmpty(scall)){
						DVScript dv = new DVScript(scall);
						dv.addFunctionArgsAtEnd("item");
						dv.addFunctionArgsAtEnd("type");
				        sqlTreeEventJs.append("tevents['"+cc.getId()+"']={func:'")
				        .append(dv.toString())
						.append("',isS:").append(tm.isEventStrengthen()).append(",group:'")
						.append(cc.getGroup()).append("'};\n");	
					}
				}
			}
		}
		sqlTreeEventJs.append("DWtreeHelp.excute(item,tevents);\n");
		sqlTreeEventJs.append("});\n");
		return sqlTreeEventJs.toString();
	}
	
	/**
	 * 树结构的点击事件调用，这里会翻译脚本内部的表达式
	 */
	public String sqlTreeEventCall(String dwViewId){
		StringBuffer treesqleventcall = new StringBuffer();
		DataWindow dw = super.getDw();
		DataView view = dw.getViewById(dwViewId);
		//得到查询对象中的查询框内容
		HashMap contains = view.getSearcher().getConditions();
		for (int i = 0; i < contains.size(); i++) {
			Condition cc = (Condition) contains.get(i);
			if(SecurityAcUtil.checkAC(me, cc)){//组件拥有访问权限
				//树查询
				String scope = cc.getScope();
				if(scope.indexOf("treesql:")>-1){
					String sqlstr = scope.substring(
							scope.indexOf(":")+1, scope.length());
					TreeSqlModel tm =new TreeSqlModel(null, sqlstr);
					if(!UtilString.isEmpty(tm.getTreeClick())){
						// Literal backslash-r-backslash-n pairs are converted first, so the later
						// backslash-n pass cannot leave a stray r. The last step removes any
						// remaining backslash.
						String clickjs = tm.getClickJs()
								.replace("\\r\\n", "\n");
						clickjs = clickjs
								.replace("\\n", "\n")
								.replace("function+", "function ")
								.replace("\n+++", "\n");
						if(clickjs.indexOf("\\")>-1){
							clickjs = clickjs.replace("\\", "");
						}
						DVScript dv = new DVScript(clickjs);
						dv.addFunctionArgsAtEnd("item");
						dv.addFunctionArgsAtEnd("type");
						treesqleventcall.append(dv.toString()+"\n");
					}
				}
			}
		}
		return treesqleventcall.toString();		
	}
	
	/**
	 * @param b 追加变量声明脚本的缓冲区
	 * @param title 待解析的脚本
	 * @return 解析脚本内的表达式
	 */
	private String getTitle(StringBuffer b,String title){
		// The matcher scans the original title while t is rewritten, so a field used twice is
		// declared twice. Each match is $ plus letters, digits and underscores, and a trailing
		// underscore is dropped from the name, e.g. "$ORG_ID_" declares ORG_ID. The emitted check
		// returns from the callback when the grid value equals the null marker.
		String t = title;
		final String REGEX = "\\$[0-9a-zA-Z_]+(.*?)";  //以$开头
		Matcher matcher = Pattern.compile(REGEX).matcher(t);
		while(matcher.find()){
			String field = matcher.group();
			String matched = field;
			if(field.endsWith("_")){//以_结尾的字段再进行处理
				field = field.substring(0, field.length()-1);
			}
			String var = "";
			var = "  var "+field.substring(1)+"=getGridFieldValue(getCurrentRowIndex(), '" +field.substring(1) +"');\n";
			b.append(var);
			b.append("  if(").append(field.substring(1)).append("=='aws_dw_column_value_null'){return;}\n");
			String name = "";
			name = field.substring(1);
			// Every occurrence of the matched text is replaced by "NAME", e.g. "f($ID)" becomes "f(ID)".
			t = t.replace(matched, name);
		}
		return t;
	}
		
}
