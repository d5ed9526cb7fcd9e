/*
 * Dispatches data-window events to handler classes named in a configuration string, for example
 * SQL formatting, loading, custom grid data, grid formatting, deletes, component customizing, tree
 * filtering and quick edits. getEventClassName picks the class name for one event type out of a
 * "type:class|type:class" list. The execute methods then load that class as a bean under the
 * AppContext of the given app, through an instance built by create, test it against the expected
 * interface and call it. Most methods also take a check flag; when it is true the handler is only
 * validated, and the result is an HTML-ready message that is empty when the class is usable.
 * Class-loading and cast failures are caught, printed to standard error and folded into that
 * message instead of being thrown.
 */
package com.evvalio.bpms.dw.design.event;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.event.impl.AbstHandler;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractComponent;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.DataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.data.grid.Grid;
import com.evvalio.bpms.dw.exec.data.grid.GridColumn;
import com.evvalio.bpms.dw.exec.data.grid.GridRow;
import com.evvalio.bpms.dw.exec.data.util.DWJSONutil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

/**
 * 数据表格事件分发器
 */
public class DataWindowEvent extends AbstHandler{
	
	
	/**
	 * Runtime entry point with check false, so the caller gets either the handler's rewritten SQL
	 * or the original sql when no usable handler exists.
	 */
	public static String executeFormatSQLEvent(UserContext me,String event,DataView view,String sql){
		return executeFormatSQLEvent(me, event, view, sql ,false);
	}
	/**
	 * @param eventName 动作事件名
	 * 创建指定事件名的事件处理器
	 */
	public static DataWindowEvent create(String eventName)
	{
		// A new DataWindowEvent is built for every lookup, with the class name as its event name,
		// and getBeans on it loads the class.
		DataWindowEvent valueHandler=new DataWindowEvent();
		valueHandler.setEventName(eventName);
		return valueHandler;
	}
	
	/**
	 * The return value depends on the mode. With check false it is the handler's formatSQL output,
	 * or sql unchanged when the class is missing, of the wrong type or fails to load. With check
	 * true it is the collected message, empty for a valid class. With no format_sql entry at all,
	 * sql comes back in both modes, so a check caller gets the SQL text instead of an empty
	 * message.
	 */
	public static String executeFormatSQLEvent(UserContext me,String event,DataView view,String sql,boolean check){
		boolean error=false;
		// In check mode every message is prefixed with this line break and warning icon so it can
		// be shown directly in an HTML page; at runtime messages are plain text.
		String alertImage = "<br><img src='../apps/_bpm.platform/img/model/nondynamic.gif' align='top' border=0>";
		StringBuffer classInfo = new StringBuffer();
		// Example: for the event string "before_load:a.Load|format_sql:a.Fmt" this yields "a.Fmt";
		// an empty result means no SQL formatter is configured.
		String eventClassName=getEventClassName("format_sql", event);
		DataWindowFormatSQLEventInterface formatSQL = null;
		if(eventClassName.length()>0){
			try {
				AppContext appContext =  SDK.getAppAPI().getAppContext(view.getAppId());
				Object o= create(eventClassName).getBeans(eventClassName,appContext);
				// instanceof is also false for null, so a bean lookup that yields null is reported
				// here as an interface mismatch and never reaches the branch below.
				if(!(o instanceof DataWindowFormatSQLEventInterface)){
					classInfo.append(check ? alertImage : "").append("类构造器匹配错误，必须实现DataWindowFormatSQLEventInterface接口");
				}else if(o!=null){
					formatSQL = (DataWindowFormatSQLEventInterface) o ;
					if(!check){
						return formatSQL.formatSQL(me, view, sql);
					}
				}
			} catch (AWSClassLoaderException ie) {
				classInfo.append(check ? alertImage : "").append(ie.getMessage());
				ie.printStackTrace(System.err);
				error=true;
			} catch (ClassCastException cce) {
				classInfo.append(check ? alertImage : "").append("类构造器匹配错误，可能使用了无效的父类或接口");
				cce.printStackTrace(System.err);
				error=true;
			}
			
			// Any failure at runtime falls back to the original query, so a broken formatter does
			// not stop the data view from loading.
			if(!check){
				return sql;
			}
			return classInfo.toString();
		}
		
		return sql;
	}
	
	public static String executeBeforeLoadEvent(UserContext me,String event,DataView view){
		return executeBeforeLoadEvent(me, event, view, false);
	}
	/**
	 * At runtime the handler's answer is returned as text, and "true" is returned when the class
	 * is missing, of the wrong type or fails to load, so loading carries on. In check mode the
	 * message is returned, empty for a valid class. Without a before_load entry the result is ""
	 * in both modes.
	 */
	public static String executeBeforeLoadEvent(UserContext me,String event,DataView view,boolean check){
		boolean error=false;
		String alertImage = "<br><img src='../apps/_bpm.platform/img/model/nondynamic.gif' align='top' border=0>";
		StringBuffer classInfo = new StringBuffer();
		String eventClassName=getEventClassName("before_load", event);
		DataWindowBeforeLoadEventInterface beforeLoad = null ;
		if(eventClassName.length()>0){
			try {
				AppContext appContext =  SDK.getAppAPI().getAppContext(view.getAppId());
				Object o= create(eventClassName).getBeans(eventClassName,appContext);
				if(!(o instanceof DataWindowBeforeLoadEventInterface)){
					classInfo.append(check ? alertImage : "").append("类构造器匹配错误，必须实现DataWindowBeforeLoadEventInterface接口");
				}else if(o!=null){
					beforeLoad = (DataWindowBeforeLoadEventInterface) o;
					if(!check){
						// Concatenating with "" turns whatever excute returns into its string
						// form; for example a boolean false becomes "false".
						return beforeLoad.excute(me,view)+"";
					}else{
						return classInfo.toString();
					}
				}
			} catch (AWSClassLoaderException ie) {
				classInfo.append(check ? alertImage : "").append(ie.getMessage());
				ie.printStackTrace(System.err);
				error=true;
			} catch (ClassCastException cce) {
				classInfo.append(check ? alertImage : "").append("类构造器匹配错误，可能使用了无效的父类或接口");
				cce.printStackTrace(System.err);
				error=true;
			}
			if(!check){
				return "true";
			}else{
				return classInfo.toString();
			}
		}
		
		return "";
		
	}
	
	
	public static JSONObject executeCustomGridDataEvent(UserContext me,DataView view,int pageNow,JSONObject condition,Map<String,Object> eventParams){
		return executeCustomGridDataEvent(me, view, pageNow, condition, eventParams, false);
	}
	
	/**
	 * The result always has a "msg" key holding the message text. "dataInfo" is added only at
	 * runtime, when the configured class implements DataWindowCustomGridDataInterface, and holds
	 * what its excute returns for the requested page and condition. The event list is read from
	 * the view's datagrid, not passed in.
	 */
	public static JSONObject executeCustomGridDataEvent(UserContext me,DataView view,int pageNow,JSONObject condition,Map<String,Object> eventParams,boolean check){
		String alertImage = "<br><img src='../apps/_bpm.platform/img/model/nondynamic.gif' align='top' border=0>";
		StringBuffer classInfo = new StringBuffer();
		String eventClassName=getEventClassName("custom_grid_data", view.getDatagrid().getEvent());
		String appId = view.getAppId();
		JSONObject data = new JSONObject();
		if(eventClassName.length()>0){
			try {
				AppContext appContext =  SDK.getAppAPI().getAppContext(appId);
				Object o= create(eventClassName).getBeans(eventClassName,appContext);
				if(!(o instanceof DataWindowCustomGridDataInterface)){
					classInfo.append(check ? alertImage : "").append("类构造器匹配错误，必须实现DataWindowCustomGridDataInterface接口");
				}else if(o!=null){
					if(!check && o instanceof DataWindowCustomGridDataInterface){
						DataWindowCustomGridDataInterface adi = (DataWindowCustomGridDataInterface) o;
						data.put("dataInfo", adi.excute(me, view, pageNow, condition, eventParams));
					}
				}
			} catch (AWSClassLoaderException ie) {
				classInfo.append(check ? alertImage : "").append(ie.getMessage());
				ie.printStackTrace(System.err);
			} catch (ClassCastException cce) {
				classInfo.append(check ? alertImage : "").append("类构造器匹配错误，可能使用了无效的父类或接口");
				cce.printStackTrace(System.err);
			}
		}
		// Written even when no custom_grid_data entry exists, so callers can always read msg. At
		// runtime an empty msg with no dataInfo means no custom source is configured.
		data.put("msg", classInfo.toString());
		return data;
	}
	
	/**
	 * Runtime form: formats gridDatas in place using the event list of the given grid.
	 */
	public static String executeFormatGridEvent(UserContext me,AbstractDataGrid dataGrid,JSONArray gridDatas,String appId){
		return executeFormatGridEvent(me, dataGrid, gridDatas, appId ,false);
	}
	
	public static String executeFormatGridEvent(UserContext me,String event,JSONArray gridDatas,String appId, boolean check){
		// A throwaway DataGrid carries the bare event string, so the same dispatch can run when no
		// real grid object exists.
		AbstractDataGrid adg = new DataGrid(me);
		adg.setEvent(event);
		return executeFormatGridEvent(me, adg, gridDatas, appId, check);
	}
	
	@SuppressWarnings("deprecation")
	public static String executeFormatGridEvent(UserContext me,AbstractDataGrid dataGrid,JSONArray gridDatas,String appId, boolean check){
		String alertImage = "<br><img src='../apps/_bpm.platform/img/model/nondynamic.gif' align='top' border=0>";
		StringBuffer classInfo = new StringBuffer();
		String eventClassName=getEventClassName("format_grid", dataGrid.getEvent());
		if(eventClassName.length()>0){
			try {
				AppContext appContext =  SDK.getAppAPI().getAppContext(appId);
				Object o = create(eventClassName).getBeans(eventClassName,appContext);
				if(!(o instanceof DataWindowFormatGridEventInterface) && !(o instanceof DataWindowFormatDataEventInterface)){
					classInfo.append(check ? alertImage : "").append("类构造器匹配错误，必须实现DataWindowFormatDataEventInterface接口");
				}else if(o != null && !check){
					if(o instanceof DataWindowFormatDataEventInterface){
						DataWindowFormatDataEventInterface formatData = (DataWindowFormatDataEventInterface) o;
						// Exports are marked by an exportLimit key in the grid's extend params.
						// For them, formatReportExport(UserContext, JSONArray) is looked up by
						// reflection on a newly loaded bean and called instead of formatData. Any
						// exception, including a missing method, is swallowed, and the export
						// continues with whatever the rows hold.
						if(dataGrid.getExtendParams().containsKey("exportLimit")){
							//导出时通过反射调用formatReportExport
							try {
								create(eventClassName).getBeans(eventClassName,appContext);
								Object ro = create(eventClassName).getBeans(eventClassName,appContext);
								Method method = ro.getClass().getMethod("formatReportExport", new Class[]{UserContext.class, JSONArray.class});
								method.invoke(ro, new Object[]{me,gridDatas});
							} catch (Exception e) {
								
							} 
						}else{
							formatData.formatData(me, gridDatas);
						}
					}else if(o instanceof DataWindowFormatGridEventInterface){
						DataWindowFormatGridEventInterface formatGrid = (DataWindowFormatGridEventInterface) o ;
						// This path converts the rows to a Grid, lets the handler edit it, then
						// rewrites gridDatas from that same Grid. The Grid returned by formatGrid
						// is ignored, so changes must be made on the one passed in.
						Grid grid = changeJSONArrayToGrid(gridDatas);
						formatGrid.formatGrid(me,grid);
						changeGridToJSONArray(gridDatas,grid);
					}
				}
			} catch (AWSClassLoaderException ie) {
				classInfo.append(check ? alertImage : "").append(ie.getMessage());
				ie.printStackTrace(System.err);
			} catch (ClassCastException cce) {
				classInfo.append(check ? alertImage : "").append("类构造器匹配错误，可能使用了无效的父类或接口");
				cce.printStackTrace(System.err);
			}
		}
		
		return classInfo.toString();
	}
	
	public static String executeAfterDeleteEvent(UserContext me,String event,List<BO> boDatas, String boName,String appId) {
		return executeAfterDeleteEvent(me, event, boDatas, boName, appId,false);
	}
	
	/**
	 * At runtime the handler receives the business objects and the BO name. Only class-loading and
	 * cast errors are caught, so any other exception thrown by excute reaches the caller. The
	 * result is the message text, empty on success or when no after_delete entry exists.
	 */
	public static String executeAfterDeleteEvent(UserContext me,String event,List<BO> boDatas, String boName,String appId,boolean check) {
		String alertImage = "<br><img src='../apps/_bpm.platform/img/model/nondynamic.gif' align='top' border=0>";
		StringBuffer classInfo = new StringBuffer();
		String eventClassName=getEventClassName("after_delete", event);
		if(eventClassName.length()>0){
			try {
				AppContext appContext =  SDK.getAppAPI().getAppContext(appId);
				Object o = create(eventClassName).getBeans(eventClassName,appContext);
				if(!(o instanceof DataWindowAfterDeleteInterface)){
					classInfo.append(check ? alertImage : "").append("类构造器匹配错误，必须实现DataWindowAfterDeleteInterface接口");
				}else if(o != null && !check && o instanceof DataWindowAfterDeleteInterface){
					DataWindowAfterDeleteInterface adi = (DataWindowAfterDeleteInterface) o;
					adi.excute(me, boDatas, boName);
				}
			} catch (AWSClassLoaderException ie) {
				classInfo.append(check ? alertImage : "").append(ie.getMessage());
				ie.printStackTrace(System.err);
			} catch (ClassCastException cce) {
				classInfo.append(check ? alertImage : "").append("类构造器匹配错误，可能使用了无效的父类或接口");
				cce.printStackTrace(System.err);
			}
		}
		
		return classInfo.toString();
	}
	
	public static String executeBeforeDeleteEvent(UserContext me,String event,String ids, String bindIds, String boName,String appId) {
		return executeBeforeDeleteEvent(me, event, ids, bindIds, boName, appId, false);
	}
	
	/**
	 * Same pattern as the after-delete dispatch, but the handler gets the raw ids and bindIds
	 * strings. Nothing excute produces is passed back; only the message text is returned.
	 */
	public static String executeBeforeDeleteEvent(UserContext me,String event,String ids, String bindIds, String boName,String appId,boolean check) {
		String alertImage = "<br><img src='../apps/_bpm.platform/img/model/nondynamic.gif' align='top' border=0>";
		StringBuffer classInfo = new StringBuffer();
		String eventClassName=getEventClassName("before_delete", event);
		if(eventClassName.length()>0){
			try {
				AppContext appContext =  SDK.getAppAPI().getAppContext(appId);
				Object o = create(eventClassName).getBeans(eventClassName,appContext);
				if(!(o instanceof DataWindowBeforeDeleteInterface)){
					classInfo.append(check ? alertImage : "").append("类构造器匹配错误，必须实现DataWindowBeforeDeleteInterface接口");
				}else if(o != null && !check && o instanceof DataWindowBeforeDeleteInterface){
					DataWindowBeforeDeleteInterface adi = (DataWindowBeforeDeleteInterface) o;
					adi.excute(me, ids, bindIds, boName);
				}
			} catch (AWSClassLoaderException ie) {
				classInfo.append(check ? alertImage : "").append(ie.getMessage());
				ie.printStackTrace(System.err);
			} catch (ClassCastException cce) {
				classInfo.append(check ? alertImage : "").append("类构造器匹配错误，可能使用了无效的父类或接口");
				cce.printStackTrace(System.err);
			}
		}
		
		return classInfo.toString();
	}
	
	public static String executeCustomizeComponentEvent(UserContext me, AbstractComponent comp){
		return executeCustomizeComponentEvent(me, comp, false);
	}
	
	/**
	 * The event list and the app come from the component itself, and at runtime the handler
	 * adjusts the component in place. The return is the message text, empty when the class is
	 * valid or when no customize_comp entry exists.
	 */
	public static String executeCustomizeComponentEvent(UserContext me, AbstractComponent comp, boolean check){
		boolean error=false;
		String alertImage = "<br><img src='../apps/_bpm.platform/img/model/nondynamic.gif' align='top' border=0>";
		StringBuffer classInfo = new StringBuffer();
		String eventClassName=getEventClassName("customize_comp", comp.getEvent());
		DataWindowCustomizeComponentEventInterface customize = null;
		if(eventClassName.length()>0){
			try {
				AppContext appContext =  SDK.getAppAPI().getAppContext(comp.getAppId());
				Object o= create(eventClassName).getBeans(eventClassName,appContext);
				if(!(o instanceof DataWindowCustomizeComponentEventInterface)){
					classInfo.append(check ? alertImage : "").append("类构造器匹配错误，必须实现DataWindowCustomizeComponentEventInterface接口");
				}else if(o!=null){
					customize = (DataWindowCustomizeComponentEventInterface) o;
					if(!check){
						customize.customizeComponent(comp);
					}
				}
			} catch (AWSClassLoaderException ie) {
				classInfo.append(check ? alertImage : "").append(ie.getMessage());
				ie.printStackTrace(System.err);
			} catch (ClassCastException cce) {
				classInfo.append(check ? alertImage : "").append("类构造器匹配错误，可能使用了无效的父类或接口");
				cce.printStackTrace(System.err);
			}
		}
		return classInfo.toString();
	}
	
	// 获取对应的类名
	public static String getEventClassName(String eventType,String eventLsit) {
		String event="";
		UtilString us=new UtilString(eventLsit);
		List<String> vc=us.split("|");
		for(int i=0;i<vc.size();i++) {
			String e=vc.get(i).toString();
			if(e.startsWith(eventType)){
				event=e.substring((eventType+":").length());
			}
		}
		return event;
	}
	
	 /**
	  * The class name is passed directly instead of being parsed from an event list, and there is
	  * no check mode. Returns the handler's verdict for the given result set. Returns false when
	  * className is empty, when the class does not implement the filter interface, or when loading
	  * fails.
	  */
	 public static boolean executeTreeSqlFiterEvent(String className,String appId,UserContext me,ResultSet rs){
		boolean isFileter=false;
	    DataWindowTreeFilterEventInterface treesqlevent=null;
		if(className.length()>0){
			try {
				Object o= create(className).getBeans(className,SDK.getAppAPI().getAppContext(appId));
				if(!(o instanceof DataWindowTreeFilterEventInterface)){
					isFileter=false;
				}
				else if(o!=null){
					treesqlevent=(DataWindowTreeFilterEventInterface) o;
				    isFileter=treesqlevent.treeSqlFilter(me, rs);
					
				}
			} catch (AWSClassLoaderException ie) {
				ie.printStackTrace(System.err);
	
			} catch (ClassCastException cce) {
				cce.printStackTrace(System.err);
			}
		}
		return isFileter;
		
	}
	 
	/**
	 * Also takes the class name directly and has no check mode. Returns the string from
	 * updateBeforeEvent. Returns "" when className is empty, when the class is of the wrong type,
	 * or when loading fails.
	 */
	public static String executeQuickChangedBeforeEvent(String className,String appId,UserContext me,String cellName,String dataSource,JSONObject changedBeforeCellRow,Map changedAfterCellMap){
		String isUpdate = "";
		boolean error=false;
		StringBuffer classInfo = new StringBuffer();
		AbstractDataWindowQuickChangedBeforeEvent quickevent = null;
		if(className.length()>0){
			try {
				AppContext appContext =  SDK.getAppAPI().getAppContext(appId);
				Object o= create(className).getBeans(className, appContext);
				if(!(o instanceof AbstractDataWindowQuickChangedBeforeEvent)){
					classInfo.append("类构造器匹配错误，必须实现AbstractDataWindowQuickChangedBeforeEvent接口");
				}else if(o!=null){
					quickevent=(AbstractDataWindowQuickChangedBeforeEvent) o;
					isUpdate=quickevent.updateBeforeEvent(me, cellName, dataSource, changedBeforeCellRow, changedAfterCellMap);
					
				}
			} catch (AWSClassLoaderException ie) {
				classInfo.append(ie.getMessage());
				ie.printStackTrace(System.err);
			} catch (ClassCastException cce) {
				classInfo.append("类构造器匹配错误，可能使用了无效的父类或接口");
				cce.printStackTrace(System.err);
			}
			if(error){
				isUpdate = "事件接口:[" +className+"]在执行中发生异常：["+classInfo+"]";
			}	
			
		}
		
        return isUpdate;
		
	}
	
	 @Deprecated
	private static void changeGridToJSONArray(JSONArray ja, Grid grid) {
		ja.clear();
		int size = grid.getRows().size();
		for (int i = 0; i < size; i++) {
			GridRow row = grid.getRow(i);
			JSONObject jo = new JSONObject();
			int jsize = row.getCols().size();
			for (int j = 0; j < jsize; j++) {
				GridColumn gc = row.getColumn(j);
				jo.put(gc.getColumnName(), DWJSONutil.getProbablyJSONObject(gc.getColumnValue()));
			}
			ja.add(jo);
		}
	}
	
	@Deprecated
	private static Grid changeJSONArrayToGrid(JSONArray ja) {
		Grid grid = new Grid();
		int size = ja.size();
		for (int i = 0; i < size; i++) {
			GridRow gr = new GridRow();
			JSONObject jo = ja.getJSONObject(i);
			for (Map.Entry<String, Object> key : jo.entrySet()) {
				GridColumn gc = new GridColumn();
				gc.setColumnName(key.getKey());
				gc.setColumnValue(DataWindowUtil.jsonNullDef(jo, key.getKey()));
				gr.addColumn(gc);
			}
			grid.addRow(gr);
		}
		return grid;
	}

}
