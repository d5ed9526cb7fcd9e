/*
 * Holds string constants for form UI components: component ids such as "AWSUI.Time", Chinese
 * display labels with a _NAME suffix, currency symbols, and data-source type and mode keys.
 * Renderers such as the time component compare a field's component id against these ids. A static
 * initializer collects every id into AWSUI_LIST by reflection, so the naming pattern of a field
 * decides whether it is listed. AWSUI_LIST is filled once, when the class is initialised.
 */
package com.evvalio.bpms.ui.constant;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, and the class is used only through its fields.
 */
public class UIConstant
{
	/*
	 * 通用类组件定义
	 */
	public static List<String> AWSUI_LIST = new ArrayList<String>();

	/**
	 * The id values all take the form "AWSUI.<Name>", and these values, not the field names, are
	 * what AWSUI_LIST holds.
	 */
	public final static String AWSUI_COMMON_TEXT = "AWSUI.Text";
	public final static String AWSUI_COMMON_TEXTAREA = "AWSUI.Textarea";
	public final static String AWSUI_COMMON_NUMBER = "AWSUI.Number";
	public final static String AWSUI_COMMON_CURRENCY = "AWSUI.Currency";
	public final static String AWSUI_COMMON_COMBOBOX = "AWSUI.ComboBox";
	public final static String AWSUI_COMMON_RADIOGROUPS = "AWSUI.RadioGroups";
	public final static String AWSUI_COMMON_CHECKBOXGROUPS = "AWSUI.CheckboxGroups";
	public final static String AWSUI_COMMON_FILE = "AWSUI.File";
	public final static String AWSUI_COMMON_DATE = "AWSUI.Date";
	public final static String AWSUI_COMMON_TIME = "AWSUI.Time";
	public final static String AWSUI_COMMON_DATETIME = "AWSUI.DateTime";
	public final static String AWSUI_COMMON_HTMLEDITOR = "AWSUI.HTMLEditor";
	public final static String AWSUI_COMMON_SLIDER = "AWSUI.Slider";
	public final static String AWSUI_COMMON_BUTTON = "AWSUI.Button";
	public final static String AWSUI_COMMON_RATING = "AWSUI.Rating";
	public final static String AWSUI_COMMON_SWITCHBUTTON = "AWSUI.SwitchButton";
	public final static String AWSUI_COMMON_STREAM = "AWSUI.Stream";
	
	public final static String AWSUI_DICT_GRIDDICTIONARY = "AWSUI.GridDictionary";
	public final static String AWSUI_DICT_FLATDICTIONARY = "AWSUI.FlatDictionary";
	public final static String AWSUI_DICT_TREEDICTIONARY = "AWSUI.TreeDictionary";
	public final static String AWSUI_DICT_ADDRESS = "AWSUI.Address";

	public final static String AWSUI_PROCESS_RELATEDPROCESSTASK = "AWSUI.RelatedProcessTask";
	
	public final static String AWSUI_ADV_FIELDTABLE = "AWSUI.FieldTable";
	public final static String AWSUI_ADV_LOGOPHOTO = "AWSUI.LogoPhoto";
	public final static String AWSUI_ADV_BOAC = "AWSUI.BOAC";
	public final static String AWSUI_ADV_AWSCACHET = "AWSUI.AWSCachet";
	public final static String AWSUI_ADV_XCODE  = "AWSUI.XCode";
	
	public final static String AWSUI_MOBILE_GETBARCODE  = "AWSUI.MobileGetBarCode";
	public final static String AWSUI_MOBILE_LOCATION = "AWSUI.MobileLocation";
	
	
	
	
	/*
	 * 显示的中文名字定义
	 */
	public final static String AWSUI_COMMON_TEXT_NAME = "单行";
	/**
	 * The labels are paired with the ids by field name, the id name plus "_NAME". The static block
	 * uses that suffix to leave them out of AWSUI_LIST.
	 */
	public final static String AWSUI_COMMON_TEXTAREA_NAME = "多行";
	public final static String AWSUI_COMMON_NUMBER_NAME = "数值";
	public final static String AWSUI_COMMON_CURRENCY_NAME = "货币";
	public final static String AWSUI_COMMON_COMBOBOX_NAME = "列表";
	public final static String AWSUI_COMMON_RADIOGROUPS_NAME = "单选组";
	public final static String AWSUI_COMMON_CHECKBOXGROUPS_NAME = "复选组";
	public final static String AWSUI_COMMON_FILE_NAME = "附件";
	public final static String AWSUI_COMMON_DATE_NAME = "日期";
	public final static String AWSUI_COMMON_TIME_NAME = "时间";
	public final static String AWSUI_COMMON_DATETIME_NAME = "日期时间";
	public final static String AWSUI_COMMON_HTMLEDITOR_NAME = "HTML排版";
	public final static String AWSUI_COMMON_SLIDER_NAME = "滑杆";
	public final static String AWSUI_COMMON_BUTTON_NAME = "按钮";
	public final static String AWSUI_COMMON_RATING_NAME = "星级打分";
	public final static String AWSUI_COMMON_SWITCHBUTTON_NAME = "开关";
	public final static String AWSUI_COMMON_STREAM_NAME = "信息流";
	
	
	public final static String AWSUI_DICT_GRIDDICTIONARY_NAME = "网格数据字典";
	public final static String AWSUI_DICT_FLATDICTIONARY_NAME = "平板数据字典";
	public final static String AWSUI_DICT_TREEDICTIONARY_NAME = "树型数据字典";
	public final static String AWSUI_DICT_ADDRESS_NAME = "地址簿";
	
	
	public final static String AWSUI_PROCESS_RELATEDPROCESSTASK_NAME = "关联流程任务";
	
	
	public final static String AWSUI_ADV_FIELDTABLE_NAME = "字段子表";
	public final static String AWSUI_ADV_LOGOPHOTO_NAME = "图片标识";
	public final static String AWSUI_ADV_BOAC_NAME = "自定义权限";
	public final static String AWSUI_ADV_AWSCACHET_NAME = "表单印章";
	public final static String AWSUI_ADV_XCODE_NAME = "条形/二维码";
	
	
	public final static String AWSUI_MOBILE_GETBARCODE_NAME = "扫码组件";
	public final static String AWSUI_MOBILE_LOCATION_NAME = "扫码组件";
	
	
	
	
	
	
	
	
	
	

	/**
	 * Fills AWSUI_LIST with the value of every public String field whose name starts with "AWSUI_" and
	 * does not end in "_NAME". A new display label must keep that suffix, or it is added as a component id.
	 */
	static
	{
		try
		{
			Class<?> clazz = UIConstant.class;

			// getFields gives no guaranteed order, so the list need not follow declaration order.
			// AWSUI_LIST is itself a public field; it is skipped as it is not a String.
			Field[] fields = clazz.getFields();

			for (Field field : fields)
			{
				// A field is kept only if its name has the AWSUI_ prefix, lacks the _NAME suffix
				// and is of type String. So only the id constants qualify, and the currency and
				// data-source constants are skipped because of their prefix.
				if (field.getName().endsWith("_NAME") || !field.getName().startsWith("AWSUI_") || field.getType() != String.class) {
					continue;
				}
				// Field.get ignores its object argument for static fields, so passing the name
				// string still returns the constant's value.
				String value = field.get(field.getName()).toString();

				AWSUI_LIST.add(value);
			}
		}
		catch (SecurityException e)
		{
			// Reflection errors are only printed, so AWSUI_LIST may be left partly filled and
			// class loading still succeeds.
			e.printStackTrace();

		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();

		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();

		}
	}
	
    /**
     * Currency symbols and, below, data-source settings: no component ids, so they lack the "AWSUI_"
     * prefix that AWSUI_LIST takes.
     */
    public final static String CURRENCY_RMB = "￥";
    public final static String CURRENCY_DOLLAR = "$";
    public final static String CURRENCY_HK = "HK";
    public final static String CURRENCY_EUR = "EUR";
    
    
    /**
     * The data-source type keys name where a component's options come from: sample text, a local
     * JDBC query, a "ccJDBC" source, a dictionary key or inline JSON.
     */
    public final static String DS_DATATYPE_SAMPLETEXT = "sampleText";
    public final static String DS_DATATYPE_LOCALJDBC = "localJDBC";
    public final static String DS_DATATYPE_CCJDBC = "ccJDBC";
    public final static String DS_DATATYPE_DICTKEY = "dictKey";
    public final static String DS_DATATYPE_JSON = "json";
    
    /**
     * The mode keys choose between the adv and common data-source settings.
     */
    public final static String DS_MODE_ADV = "adv";
    public final static String DS_MODE_COMMON = "common";
    
    
	
}
