/*
 * Three key strings, implicitly public static final as interface fields.
 */
package com.evvalio.bpms.dw.design.constant;

/**
 * 定义全局型会用到的常量
 *
 */
public interface GlobalParamsConst {

	final String GPKEY_PROCESSGROUPNAME = "PROCESSGROUPNAME";
	final String GPKEY_PROCESSGROUPID = "PROCESSGROUPID";
	final String GPKEY_DwViewId = "DwViewId";
}
