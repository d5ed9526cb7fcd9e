/*
 * Layout identifiers for forms: four column layouts, each paired with a display title from "1列" to
 * "4列", and two table layouts that have no title.
 */
package com.evvalio.bpms.form.design.constant;

/**
 * 表单的样式常量
 */
public interface LayoutConstant {

	public static final String LAYOUT_COLUMNONE = "columnOne";

	public static final String LAYOUT_COLUMNONE_TITLE = "1列";

	public static final String LAYOUT_COLUMNTOW = "columnTwo";

	public static final String LAYOUT_COLUMNTOW_TITLE = "2列";

	public static final String LAYOUT_COLUMNTHREE = "columnThree";

	public static final String LAYOUT_COLUMNTHREE_TITLE = "3列";

	public static final String LAYOUT_COLUMNFOUR = "columnFour";

	public static final String LAYOUT_COLUMNFOUR_TITLE = "4列";

	public static final String LAYOUT_SIMPLETABLE = "simpleTable";

	public static final String LAYOUT_TITLETABLE = "titleTable";

}
