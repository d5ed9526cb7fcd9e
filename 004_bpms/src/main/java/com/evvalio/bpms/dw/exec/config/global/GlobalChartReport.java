/*
 * Describes one chart type entry: type key, default config text, order index, display name,
 * implementing class name and extra settings as JSON. extend starts as an empty JSONObject, and
 * its setter takes text and parses it.
 */
package com.evvalio.bpms.dw.exec.config.global;

import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

public class GlobalChartReport {

	//图表类型
	private String type;
	
	//默认配置
	private String defalutConfig;
	
	//图表类型的顺序
	private int index;
	
	//图表类型的名称
	private String name;
		
	//实现类
	private String className;
	
	//扩展内容
	private JSONObject extend = new JSONObject();
	
		
	/**
	 * Name and className stay null and extend stays empty after this constructor.
	 */
	public GlobalChartReport(String type,String defalutConfig,int index){
		this.type = type;
		this.defalutConfig = defalutConfig;
		this.index = index;
	}
	
	public GlobalChartReport(){
		
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDefalutConfig() {
		return defalutConfig;
	}

	public void setDefalutConfig(String defalutConfig) {
		this.defalutConfig = defalutConfig;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JSONObject getExtend() {
		return extend;
	}

	/**
	 * Empty input or text that fails to parse keeps the current value; "{\"a\":1}" replaces it,
	 * while "" leaves the initial empty object in place.
	 */
	public void setExtend(String extend) {
		
		if(!UtilString.isEmpty(extend)){
			try{
				this.extend = JSONObject.parseObject(extend);
			}catch(Exception e){
				// 解析失败时保留原有扩展内容
			}
		}
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	
	
}
