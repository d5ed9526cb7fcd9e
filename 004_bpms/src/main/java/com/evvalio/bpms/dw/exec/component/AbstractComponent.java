/*
 * Base for data-window components: it holds the settings each component carries, builds localised
 * message pages and lays out multi-row table headers. Subclasses get the user context at
 * construction and the owning DataWindow through setDw, and must supply toString. Header layout
 * runs parserMultiHeader, then doParserMultiHeader, then calculateRegion, which walks the header
 * tree recursively, stamps x, y and span values into each node and collects leaf columns from left
 * to right. Both page builders mark titles and messages as I18N keys and resolve them for the
 * current user's language.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.commons.htmlframework.ReplaceKey;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractComponent {
	/**
	 * Filled by init; the getter returns this same map, so changes made through it affect the
	 * component.
	 */
	private HashMap extendParams=new HashMap();
	protected UserContext me;
	private String id="";
	private String label="";
	private boolean isShow=true;
	/**
	 * Stored escaped: setExtendCode escapes and getExtendCode unescapes, and null is stored as
	 * empty.
	 */
	private String extendCode="";
	private String type="";
	private int orderIndex=0;
	private String event="";
	private String processGroupId="";
	/**
	 * -1 means not looked up yet; getEngineType fills it on first call.
	 */
	private int engineType=-1;
	private String dwViewId="";
	
	public String getDwViewId() {
		return dwViewId;
	}
	public void setDwViewId(String dwViewId) {
		this.dwViewId = dwViewId;
	}
	public String getEvent() {
		return event;
	}
	public String getExtendCode() {
		return JavascriptEscape.unescape(extendCode);
	}
	public HashMap getExtendParams() {
		return extendParams;
	}
	
	public String getId() {
		return id;
	}
	public boolean getIsShow() {
		return isShow;
	}
	public String getLabel() {
		return label;
	}
	public UserContext getMe() {
		return me;
	}
	public int getOrderIndex() {
		return orderIndex;
	}
	public String getType() {
		return type;
	}
	
	private String appId="";
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getProcessGroupId() {
		return processGroupId;
	}
	public void setProcessGroupId(String processGroupId) {
		this.processGroupId = processGroupId;
	}
	/**
	 * Merges into extendParams without clearing it: matching keys are overwritten and other keys
	 * are kept.
	 */
	public void init(HashMap params){
		extendParams.putAll(params);
	}
	public void setEvent(String event) {
		this.event = (event == null) ? "" : event;
	}
	public void setExtendCode(String extendCode) {
		String v = (extendCode != null) ? extendCode : "";
		this.extendCode = JavascriptEscape.escape(v);
	}
	
	public void setId(String id) {
		this.id = id;
	}
	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}
	public void setLabel(String label) {
		this.label=(label!=null)?label:"";
	}
	public void setMe(UserContext me) {
		this.me = me;
	}
	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	protected DataWindow dw;
	
	@Override
	public abstract String toString();
	
	public DataWindow getDw() {
		return dw;
	}
	public void setDw(DataWindow dw) {
		this.dw = dw;
	}
	public AbstractComponent(UserContext me){
		this.me=me;
	}
	/**
	 * 按组件的orderIndex对map中的条目排序，map的值须为AbstractComponent
	 */
	public Map.Entry[] sortHashMap(HashMap map){
		Set set =map.entrySet();
		Map.Entry[] entries=(Map.Entry[])set.toArray(new Map.Entry[set.size()]); 
		// Ascending by orderIndex; Arrays.sort on objects is stable, so equal orderIndex values
		// keep the HashMap's undefined iteration order. A value that is not an AbstractComponent
		// throws ClassCastException here.
		Arrays.sort(entries, new Comparator(){
			@Override
			public int compare(Object arg0, Object arg1){ 
				int key1 = ((AbstractComponent)((java.util.Map.Entry) arg0).getValue()).orderIndex;
				int key2 = ((AbstractComponent)((java.util.Map.Entry) arg1).getValue()).orderIndex;
				return Integer.valueOf(key1).compareTo(key2);
			}
		});
		
		
		return entries;
	}
	
	/**
	 * Non-mobile callers get the compact div from the three-argument overload; mobile callers get
	 * a full page in which icon is an image path, with a default when it is empty.
	 */
	public static String getPage(String title, String msg, String icon, boolean isMobile) {
	    if (!isMobile) {
	      return getPage(title, msg, icon);
	    }
	    if (title == null) {
	      title = "";
	    }
	    if (msg == null) {
	      msg = "";
	    }
	    if (UtilString.isEmpty(icon)) {
	      icon = "../commons/js/jquery/themes/default/ui/images/messagePage/info.png";
	    }

	    StringBuilder html = new StringBuilder();
	    html.append("<script>dwerror = true; $(\"#firstmainid\").height($(window).height());</script>");
	    html.append("<style>body{" + 
	    		"    background-color: #fff !important;" + 
	    		"}</style>");
	    html.append("<!DOCTYPE html>\n");
	    html.append("<html>\n");
	    html.append("<head>\n");
	    html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
	    // Untagged text is wrapped as a key, e.g. "Save failed" becomes "<I18N#Save failed>",
	    // which replaceI18NTag later turns into the user's language; text already holding "<I18N#"
	    // is kept, and empty stays empty.
	    html.append("<title>" + (title.length() == 0 || title.indexOf("<I18N#") != -1 ? title : new StringBuilder().append("<I18N#").append(title).append(">").toString()) + "</title>\n");
	    html.append("</head>\n");
	    html.append("<body >\n<br/><br/><br/>");
	    html.append("<div style='width:80%;margin:0 auto;min-height: 120px;' class=\"awsui-box\">\n");
	    html.append(" <div class=\"awsui-box-left\">\n");
	    html.append(" <div style=\"text-align:center;\">\n");
	    html.append(" <img style=\"margin-top:23px;margin-left:15px;width:73px;\" src=\"").append(icon).append("\">\n");
	    html.append(" </div>\n");
	    html.append(" </div>\n");
	    html.append(" <div class=\"awsui-box-right\">\n");
	    html.append(" <div class=\"awsui-box-right-content\"><br>\n");
	    if (!UtilString.isEmpty(title)) {
	      html.append("  <h2>" + (title.length() == 0 || title.indexOf("<I18N#") != -1 ? title : new StringBuilder().append("<I18N#").append(title).append(">").toString()) + "</h2>\n");
	    }
	    if (!UtilString.isEmpty(msg)) {
	      html.append("  <div>" + (msg.length() == 0 || msg.indexOf("<I18N#") != -1 ? msg : new StringBuilder().append("<I18N#").append(msg).append(">").toString()) + "</div>\n");
	    }
	    html.append(" </div>\n");
	    html.append(" </div>\n");
	    html.append("</div>\n");
	    html.append("</body>\n");
	    html.append("</html>\n");
	    // Any failure to reach the request's user context leaves the language at "cn" rather than
	    // failing the page.
	    String lang="cn";
	    try{
	    	lang=DispatcherRequest.getContext().getUserContext().getLanguage();
	    }catch(Exception e){}
	    return ReplaceKey.replaceI18NTag("_bpm.platform", lang, html.toString());
	  }
	  /**
	   * Here the third argument is a message-type name written to the icon span's attribute, not
	   * an image path; empty becomes "info".
	   */
	  public static String getPage(String title, String msg, String iconType) {
	    if (title == null) {
	      title = "";
	    }
	    if (msg == null) {
	      msg = "";
	    }
	    if (UtilString.isEmpty(iconType)) {
	      iconType = "info";
	    }
	    StringBuilder html = new StringBuilder();
	    html.append("<div class=\"awsui-message-page\" style=\"z-index: 99999;\">\n");
	    html.append("    <div class=\"content\">\n");
	    html.append("        <span class=\"icon\" message-type=\"").append(iconType).append("\"></span>\n");
	    if (!UtilString.isEmpty(title)) {
	      html.append("        <span class=\"title\" style=\"display: \">").append(title.length() == 0 || title.indexOf("<I18N#") != -1 ? title : new StringBuilder().append("<I18N#").append(title).append(">").toString()).append("</span>\n");
	    }
	    if (!UtilString.isEmpty(msg)) {
	      html.append("        <span class=\"description\" style=\"display: \">").append(msg.length() == 0 || msg.indexOf("<I18N#") != -1 ? msg : new StringBuilder().append("<I18N#").append(msg).append(">").toString()).append("</span>\n");
	    }
	    html.append("    </div>\n");
	    html.append("</div>\n");
	    String lang="cn";
	    try{
	    	lang=DispatcherRequest.getContext().getUserContext().getLanguage();
	    }catch(Exception e){}
	    return ReplaceKey.replaceI18NTag("_bpm.platform", lang, html.toString());
	  }
	  
	  public JSONObject parserMultiHeader(String djHeader,List<Column> showColumnList,List<Column>headerShowColumnList ) {
				
		//将所有带引号的<#...>标签替换为空对象{}，这些是内部参数，前台无需解析
		djHeader=djHeader.replaceAll("\"<#.*?>\"", "{}");
		// The {} left by the replacement are skipped by calculateRegion; the brackets let a
		// comma-separated list of top-level headers parse as one array, and the non-greedy .*?
		// keeps two tags on one line from merging into one match.
		String djHeaderResut="["+djHeader+"]";
		JSONArray jadj=JSONArray.parseArray(djHeaderResut);
		
		return doParserMultiHeader(jadj,showColumnList,headerShowColumnList);
	}
	public JSONObject doParserMultiHeader(JSONArray jadj,List<Column> showColumnList,List<Column>headerShowColumnList ) {
		JSONArray ja=new JSONArray();//根据坐标x，y输出的序列，序列为深度优先遍历树结构的输出结果
		JSONObject deepMap=new JSONObject();//深度map，按y坐标分组
		//递归遍历，生成x，c，y坐标
		int[] max={0,0};
		// y starts at -1 because calculateRegion increments it first, so top-level headers get row
		// 0. Example: group A over leaves a and b, then leaf c, gives a(x0,y1), b(x1,y1),
		// A(x0,y0,c2) and c(x2,y0), with max={2,1}.
		calculateRegion(deepMap,ja/* 用于输出坐标的json序列集合*/,jadj,/*当前x的坐标初始值为0*/0,/*y的初始值为-1*/-1,/*x方向的个数(列)初始值为0*/0,/*最大的长度和深度初始为0*/max,showColumnList, headerShowColumnList);
		JSONObject jo=new JSONObject();
		//输出当前的最大长度和深度
		jo.put("maxLength", max[0]+1);
		jo.put("maxDeep", max[1]+1);
		//输出多行表头的序列化输出
		jo.put("multiHeaderList", ja);
		//多行表头的树结构数据输出
		jo.put("multiHeaderDeepMap", deepMap);
		  //将多行表头的数据输出
		jo.put("multiHeader", jadj);
		return jo;
	}
	/**
	 * 递归遍历子多行表头，详细计算出子多行表头的坐标数据和当前的指针所在的坐标数据
	 * @param deepMap
	 * @param ja
	 * @param jadj
	 * @param x
	 * @param y
	 * @param c
	 * @param max--包括2个参数，分别为最大的x和最大的y坐标的值
	 * @param showColumnList
	 * @param headerShowColumnList
	 * @return 返回子多行表头的坐标数据，下标0是当前的y坐标深度，下标1为当前的子多行表头的宽度
	 */
	public int[] calculateRegion(JSONObject deepMap,JSONArray ja,JSONArray jadj,int x,int y,int c,int[] max,List<Column> showColumnList,List<Column> headerShowColumnList) {
		//每次递归，y++
		y++;
		// The passed c is reset so each level counts its own width from zero; x already carries
		// this subtree's offset.
		c=0;
		int size=jadj.size();
		for(int i=0;i<size;i++) {
			Object obj=jadj.get(i);
			if(obj instanceof java.lang.String) {
				continue;
			}
			JSONObject jo=jadj.getJSONObject(i);
			//跳过空的标题
			JSONObject join= new JSONObject();
			if(jo.size()==0)continue;
			jo.put("x", x+c);
			//有field的为叶子列，占一列
			if(jo.getString("field")!=null) {
				c++;
				
				// Leaf columns are appended from left to right; a field with no matching column
				// adds null.
				headerShowColumnList.add(findColumnByList(jo.getString("field"),showColumnList));
			}else {
				//分组标题，递归计算子表头，宽度为子表头的列数
				int[] coordinateb=calculateRegion(deepMap,ja,jo.getJSONArray("colModel"),x+c,y,c,max,showColumnList,headerShowColumnList);
				c+=coordinateb[1];
				jo.put("c", coordinateb[1]);
			}
			
			//最大的x和最大的y坐标的值
			if(max[0]<jo.getIntValue("x")) {
				max[0]=jo.getIntValue("x");
			}
			if(max[1]<y) {
				max[1]=y;
			}
			jo.put("y", y);
			//将当前指针所在的坐标提取可输出部分直接存入排序序列
			join.put("y", jo.getIntValue("y"));
			join.put("x", jo.getIntValue("x"));
			if(jo.getString("field")!=null) {
				join.put("field", jo.getString("field"));
			}else {
				join.put("c", jo.getIntValue("c"));
				join.put("title", jo.getString("title"));
				join.put("align", jo.getString("align"));
			}
			
			// Rows are keyed by y as a string, each listing its cells from left to right.
			if(deepMap.get(y+"")!=null) {
				deepMap.getJSONArray(y+"").add(join);
			}else {
				JSONArray jma=new JSONArray();
				jma.add(join);
				deepMap.put(y+"", jma);
			}
			
			ja.add(join);
		}
	
		return new int[] {y,c};
	}
	public Column findColumnByList(String field,List<Column> showColumnList) {
		for(Column c:showColumnList) {
			if(c.getField().equals(field)) return c;
		}
		return null;
	}
	/**
	 * Cached after the first lookup, so changing processGroupId later has no effect; if the cache
	 * returns -1, the lookup repeats on each call.
	 */
	public int getEngineType(){
		if(this.engineType==-1){
			engineType=ProcessDefCache.getInstance().getEngineType(this.getProcessGroupId());
		}
		return engineType;
	}
}
