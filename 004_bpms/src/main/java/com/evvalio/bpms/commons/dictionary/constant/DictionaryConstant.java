/*
 * Names the three dictionary slot modes, each with an id and a display label, plus a cap on the
 * number of dictionary data rows.
 */
package com.evvalio.bpms.commons.dictionary.constant;

/**
 * 字典常量集合
 *
 */
public interface DictionaryConstant {
	/**
	 * 字典槽位的常规模式的关联名称。
	 * <br/>此槽位上字典脚本设计时只能添加一个相同脚本事件。
	 */
	String DICTIONATY_CONTAINERID_COMMON = "common";
	/**
	 * 字典槽位的多选模式的关联名称。
	 * <br/>此槽位上字典脚本设计时能添加多个相同脚本事件。
	 */
	String DICTIONATY_CONTAINERID_MULTICHOICE = "multichoice";
	/**
	 * 字典槽位的反向模式的关联名称。
	 * <br/>此槽位上字典脚本设计时能添加多个相同脚本事件。
	 */
	String DICTIONATY_CONTAINERID_COPY2GRID = "copy2grid";
	
	/**
	 * These display labels pair in order with the three ids above: common, multi-choice and copy
	 * to grid.
	 */
	String DICTIONATY_CONTAINERTYPE_COMMON = "常规";
	String DICTIONATY_CONTAINERTYPE_MULTICHOICE = "多选";
	String DICTIONATY_CONTAINERTYPE_COPY2GRID = "参考录入";
	/**
	 * 字典数据的条数上限。
	 */
	int DICTIONATY_CONTAINERTYPE_PAGELIMIT = 1000;
}
