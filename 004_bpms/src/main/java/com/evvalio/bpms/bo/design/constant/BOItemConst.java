/*
 * Holds the string keys used by BO item definitions: the extension property names with two ui
 * values, the ENTITY and VIRTUAL persistence kinds, five basic value types, and the identifiers of
 * the form UI controls.
 */
package com.evvalio.bpms.bo.design.constant;

public interface BOItemConst {
	/**
	 * Fields in an interface are implicitly public static final, so the mix of modifiers in this
	 * file changes nothing.
	 */
	public String EXT_PROP_NAME = "name";
	public String EXT_PROP_TITLE = "title";
	public String EXT_PROP_UI = "ui";
	public String EXT_PROP_VDEF = "vdef";
	/**
	 * These are the two values used with the ui extension property.
	 */
	public static final String EXT_PROP_UI_INPUT = "input";
	public static final String EXT_PROP_UI_CHECKBOX = "chkbox";
	
	/**
	 * BOItem checks persistence kind. Creating a VIRTUAL item runs no ALTER TABLE, and turning an
	 * existing item VIRTUAL drops its column. remove drops a column only for ENTITY items.
	 */
	public static String MAP_MAP_ENTITY = "ENTITY";
	public static String MAP_MAP_VIRTUAL = "VIRTUAL";
	/**
	 * These are the basic value types of a field. Each trailing comment gives its Chinese label:
	 * number, string, date, big text and big number.
	 */
	public static String MAP_TYPE_NUMBER = "NUMBER";		//字段实体类-基本类型-数字
	public static String MAP_TYPE_TEXT = "TEXT";			//字段实体类-基本类型-字符串
	public static String MAP_TYPE_DATE = "DATE";			//字段实体类-基本类型-日期
	public static String MAP_TYPE_BIGTEXT = "BIGTEXT";		//字段实体类-基本类型-大字节
	public static String MAP_TYPE_LONG = "LONG";			//字段实体类-基本类型-大数字
	
	/**
	 * Control type identifiers share one dotted prefix, and each trailing comment names the kind
	 * of control.
	 */
	public static final String AWSUI_TEXT = "AWSUI.Text";   						//Element.Ext 文本控件
	public static final String AWSUI_NUMBER = "AWSUI.Number";   					//Element.Ext 数字控件
	public static final String AWSUI_TEXTAREA = "AWSUI.Textarea";  				//Element.Ext 多行文本控件
	public static final String AWSUI_DATE = "AWSUI.Date";         					//Element.Ext 日期控件
	public static final String AWSUI_CURRENCY = "AWSUI.Currency";					//Element.Ext 金额控件
	public static final String AWSUI_COMBOBOX ="AWSUI.ComboBox";					//Element.Ext 下拉框控件
	public static final String AWSUI_RADIOGROUPS = "AWSUI.RadioGroups";				//Element.Ext 单选框组控件
	public static final String AWSUI_CHECKBOXGROUPS  = "AWSUI.CheckboxGroups";		//Element.Ext 多选框组控件
	public static final String AWSUI_FILE = "AWSUI.File";							//Element.Ext 文件上传控件
	public static final String AWSUI_TIME = "AWSUI.Time";							//Element.Ext 时间控件
	public static final String AWSUI_DATETIME = "AWSUI.DateTime";					//Element.Ext 日期时间控件
	public static final String AWSUI_HTMLEDITOR = "AWSUI.HTMLEditor";				//Element.Ext 富文本编辑器
	public static final String AWSUI_SLIDER = "AWSUI.Slider";						//Element.Ext 滑块控件
	public static final String AWSUI_BUTTON = "AWSUI.Button";						//Element.Ext 按钮控件
	public static final String AWSUI_RATING = "AWSUI.Rating";						//Element.Ext 等级控件
	public static final String AWSUI_GRIDDICTIONARY = "AWSUI.GridDictionary";		//Element.Ext 表单字典控件
	public static final String AWSUI_FLATDICTIONARY = "AWSUI.FlatDictionary";		//Element.Ext 平面字典控件
	public static final String AWSUI_TREEDICTIONARY = "AWSUI.TreeDictionary";		//Element.Ext 树形字典控件
	public static final String AWSUI_ADDRESS = "AWSUI.Address";						//Element.Ext 地址控件
	public static final String AWSUI_RELATEDPROCESSTASK = "AWSUI.RelatedProcessTask";//Element.Ext 外部流程控件
	public static final String AWSUI_FIELDTABLE = "AWSUI.FieldTable";				//Element.Ext 表格控件
	public static final String AWSUI_LOGOPHOTO = "AWSUI.LogoPhoto";					//Element.Ext 照片文件控件	
	public static final String AWSUI_BOAC = "AWSUI.BOAC";							//BOAC控件
	public static final String AWSUI_AWSCACHET = "AWSUI.AWSCachet";					//AWSCachet印章控件	
}
