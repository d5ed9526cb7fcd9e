/*
 * Constant integer codes 0, 1 and 2 naming three kinds of link page.
 */
package com.evvalio.bpms.cc.urlmanager.conf;

public class UrlRespositoryConf {
	/**
	 * 系统内部链接
	 */
	public final static int HUMAN_URL_INNER = 0;
	/**
	 * 系统内部链接（无工具栏）
	 */
	public final static int HUMAN_URL_INNER_NOTOOLBAR = 1;
	/**
	 * 第3方界面
	 */
	public final static int HUMAN_URL_PAGE = 2;
}
