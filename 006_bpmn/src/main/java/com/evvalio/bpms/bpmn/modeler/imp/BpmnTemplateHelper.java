/*
 * Reads UTF-8 template files from the BPMN template directory and fills in their tags from a map.
 * Two readers build file paths from a type suffix, one for definition templates and one for the
 * import subfolder. Both public methods pass the loaded text through the same tag replacement.
 * getPubTags prepares the shared uuid, title and no entries such a map carries.
 */
package com.evvalio.bpms.bpmn.modeler.imp;

import com.evvalio.bpms.bpmn.modeler.constant.BpmnTemplateConstant;
import com.evvalio.bpms.commons.htmlframework.ReplaceKey;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;

import java.io.IOException;
import java.util.Map;

/**
 * helper 负责获取即时模板，替换必要字段的信息
 */
public class BpmnTemplateHelper {
	
	/**
	 * 获取bpmn导入即时模板文件内容 fileName 模板文件名称后缀
	 */
	private static String getBpmnTemplateStr(String fileName) throws IOException {
		String sb = "";
		// For type "process" this reads BPMN_TEMPLATE_FILEPATH + "bpmn2-process-def.tpl"; the type
		// is inserted without any check.
		String newfileName = BpmnTemplateConstant.BPMN_TEMPLATE_FILEPATH + "bpmn2-" + fileName + "-def" + ".tpl";
		UtilFile utilFile = new UtilFile(newfileName);
		sb = utilFile.readStrUTF8();
		return sb;
	}
	
	/**
	 * 获取bpmn导模板文件，来自于目录 fileName 文件名称
	 */
	private static String getBPMNImpTemplateContent(String fileName) throws IOException {
		String sb = "";
		// For type "process" the path becomes BPMN_TEMPLATE_FILEPATH +
		// "imp/bpmn2-imp-process.tpl".
		String newfileName = BpmnTemplateConstant.BPMN_TEMPLATE_FILEPATH + "imp/bpmn2-imp-" + fileName + ".tpl";
		UtilFile utilFile = new UtilFile(newfileName);
		sb = utilFile.readStrUTF8();
		return sb;
	}
	
	/**
	 * 返回拼装的基础配置json文件信息 type 具体的bpmndef类型 table 即可属性
	 */
	public static String getComponentJsonStrFromTemplate(String type, Map<String, Object> table)
			throws IOException {
		String jsonStr = getBpmnTemplateStr(type);
		jsonStr = replaceAllTag(jsonStr, table);
		return jsonStr;
	}
	
	/**
	 * 从bpmn导入模板文件夹中读取模板，并替换对应的Tag
	 */
	public static String getComponentJsonFromBPMNImpTemplate(String type, Map<String, Object> table)
			throws IOException {
		String jsonStr = getBPMNImpTemplateContent(type);
		jsonStr = replaceAllTag(jsonStr, table);
		return jsonStr;
	}
	
	/**
	 * @param str bpmn模板 替换函数，替换对应的Tag
	 */
	private static String replaceAllTag(String str, Map<String, Object> table) {
		str = ReplaceKey.replace("_bpm.platform", str, table);
		return str;
	}
	
	/**
	 * @param tags        模板文件中，需要被替换的Tag
	 * @param title       组件的显示名称
	 */
	public static Map<String,Object> getPubTags(Map<String,Object> tags, String title) {
		// Changes and returns the same map: a missing or empty uuid is replaced by a new object
		// id, a missing no becomes "0", and title is always overwritten.
		String uuid = tags.get("uuid") == null ? "" : String.valueOf(tags.get("uuid"));
		String no = tags.get("no") == null ? "0" : String.valueOf(tags.get("no"));
		if (uuid.equals("")) {
			uuid = UUIDGener.getObjectId();
		}
		tags.put("uuid", uuid);
		tags.put("title", title);
		tags.put("no", no);
		return tags;
	}
}
