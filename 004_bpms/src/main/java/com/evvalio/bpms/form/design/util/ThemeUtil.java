/*
 * Builds the HTML pieces for automatically laid-out form panels. getLayoutHtml loads fields
 * through GenerateFormTemplateUtil and joins three kinds of rows: short fields packed columnNum
 * label/content pairs per row, one wide row per long field, and, for the main form only, one grid
 * row per sub-table. The cells hold [#name] and [#GridN] macros for later substitution. The
 * colgroup and width helpers turn a layout name such as columnTwo into a column count and derive
 * sizes from it. getLayoutContent instead builds a caller-supplied theme class by reflection and
 * calls one of its layout methods.
 */
package com.evvalio.bpms.form.design.util;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.server.DispatcherRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 表单主题工具类
 */
public class ThemeUtil {

	/**
	 * 根据表单风格模板与布局类型获取表单风格内容
	 * 
	 * @param clazz
	 * @param templateFileName
	 * @param formId
	 * @param formItemDefId
	 * @param layoutType
	 * @return
	 */
	public static String getLayoutContent(Class clazz, String templateFileName,
			String formId, String formItemDefId, String layoutType) {
		String content = "";

		try {
			String methodName = layoutType;
			// An empty layout type becomes columnOne, so it resolves to getColumnOne.
			if(layoutType.equals("")){
				layoutType = "columnOne";
			}
			if(layoutType.equals("")){
				layoutType = "default";
				methodName = "get"+toUpperCaseFirstOne(layoutType);
			}else if(layoutType.equals("columnOne")||layoutType.equals("columnTwo")||layoutType.equals("columnThree")||layoutType.equals("columnFour")){
				methodName = "get"+toUpperCaseFirstOne(layoutType);
			}else{
				methodName = layoutType;
			}
			Object[] args = new Object[] { templateFileName, formId,
					formItemDefId };
			Class[] types = new Class[] { String.class, String.class,
					String.class };
			// clazz needs a public constructor taking (templateFileName, formId, formItemDefId)
			// and a public method taking (formId, formItemDefId) whose result is cast to String.
			Object invokeTester = clazz.getConstructor(types).newInstance(args);
			Method addMethod = clazz.getMethod(methodName, new Class[] { String.class, String.class });
			content = (String) addMethod.invoke(invokeTester, new Object[] {new String(formId), new String(formItemDefId) });
		} catch (InstantiationException e) {
				content = e.getMessage();
			System.err.println(e.getMessage());
		} catch (IllegalAccessException e) {
				content = e.getMessage();
			System.err.println(e.getMessage());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
				content = e.getMessage();
			System.err.println(e.getMessage());
		} catch (InvocationTargetException e) {
				content = e.getMessage();
			System.err.println(e.getMessage());
		} catch (NoSuchMethodException e) {
				content = e.getMessage();
			System.err.println(e.getMessage());
		} catch (SecurityException e) {
				content = e.getMessage();
			System.err.println(e.getMessage());
		} catch (Exception e) {
			content = e.getMessage();
			System.err.println(e.getMessage());
		}
		
		return content;
	}

	/**
	 * 得到自动生成表单模块前半段部分内容
	 * 
	 * @param templateUtil
	 * @param columnNum
	 * @return
	 */
	public static String getPart1(GenerateFormTemplateUtil templateUtil,
			int columnNum) {
		StringBuilder str = new StringBuilder();
		Map<Integer, BOItemModel> tab = templateUtil.getRowPart1();
		if (tab.size() > 0) {
			// Trace with columnNum 2 and three fields: the first row takes fields 0 and 1, and the
			// second row takes field 2 plus an empty pair. i then ends at 3, so the outer
			// increment ends the loop.
			for (int i = 0; i < tab.size(); i++) {

				BOItemModel model = tab.get(i);
				str.append("<tr>");
				str.append("<td class='awsui-ux-title'>").append("<label class='aws-form-ux-label' for='"+model.getName()+"'>"+model.getTitle()+"</label>").append(
						"</td><td class = 'aws-form-ux-content' >[#").append(model.getName()).append(
						"]</td>");
				// 单列布局时由外层循环推进到下一字段
				if (columnNum > 1) {
					// Moves to the row's second field before the inner loop fills the remaining
					// columnNum-1 pairs.
					i++;
				}
				
				for (int j = 1; j < columnNum; j++) {
					if (i < tab.size()) {
						model = tab.get(i);
						str.append("<td class='awsui-ux-title'><label for='"+model.getName()+"' class='aws-form-ux-label'>"+model.getTitle()+"</label>").append(
								"</td><td class = 'aws-form-ux-content'>[#").append(model.getName()).append("]</td>");
					} else {
						// Once past the last field, an empty title/content pair keeps the row at
						// columnNum pairs.
						str.append("<td class='awsui-ux-title'>").append("</td><td class = 'aws-form-ux-content'></td>");
					}
					// On the last column, i is not advanced, which leaves the outer loop's i++ to
					// move to the next row's first field.
					i = j == (columnNum-1) ? i : i + 1;
				}
				str.append("</tr>");
			}
		}
		return str.toString();
	}

	/**
	 * 得到自动生成表单模块中间部分内容
	 * 
	 * @param templateUtil
	 * @param columnNum
	 * @return
	 */
	public static String getPart2(GenerateFormTemplateUtil templateUtil,
			int columnNum) {
		// The content cell spans the rest of the row. With 2 columns, 2*2-1 = 3 cells follow the
		// single title cell, making four in all.
		int colspan = columnNum * 2 - 1;
		String colspanStr = "";
		StringBuilder str = new StringBuilder();
		Map<Integer, BOItemModel> tab = templateUtil.getRowPart2();
		if (tab.size() > 0) {
			for (int i = 0; i < tab.size(); i++) {
				colspanStr = "colspan='" + colspan + "'";

				BOItemModel model = tab.get(i);
				str.append("<tr><td class='awsui-ux-title'>")
						.append("<label for='"+model.getName()+"' class='aws-form-ux-label'>").append(
								model.getTitle()).append("</label>")
						.append("</td><td  ").append(colspanStr).append(
								" class='aws-form-ux-content colspan_3'>").append("[#").append(
								model.getName()).append("]</td></tr>");
			}
		}
		return str.toString();
	}

	/**
	 * 得到自动生成表单模块有引用子表部分内容
	 * 
	 * @param formId
	 * @param columnNum
	 * @return
	 */
	public static String getSubHtml(String formId, int columnNum) {
		// The grid cell spans the whole row, which is two cells per layout column.
		int colspan = columnNum * 2;

		StringBuilder subHtml = new StringBuilder();
		List<FormItemModel> subList = FormDesignUtil
				.getSubItemModelsByFromId(formId);
		List<FormItemModel> subSheetModels = FormCache.getInstance()
				.getSubFormItemList(formId);
		int index = 1;
		// index follows the position in the sub-sheet list, not the number of matches. For
		// example, if the second sub-sheet has no match, the third still emits [#Grid3].
		for (FormItemModel formItemModel : subSheetModels) {
			// A sub-sheet not found among the items from getSubItemModelsByFromId produces no row.
			for (int i = 0; i < subList.size(); i++) {

				FormItemModel subItemModel = subList.get(i);
				if (formItemModel.getId().equals(subItemModel.getId())) {
					subHtml.append(" <tr>");
					String style = "";
					subHtml.append(
							"<td colspan='" + colspan + "' " + "class='"
									+ "aws-form-ux-gridbg" + "'>"
									+ "<div class='" + "aws-form-ux-grid" + "' "
									+ style + ">" + "[#").append("Grid")
							.append(index).append("]</div>");
					subHtml.append("</td></tr>");
					break;
				}

			}
			index++;
		}
		return subHtml.toString();
	}

	/**
	 * 根据布局方式得到表单面板显示模板
	 * 
	 * @param formId
	 * @param formItemDefId
	 * @param columnNum
	 * @return
	 */
	public static String getLayoutHtml(String formId, String formItemDefId,
			int columnNum) {
		GenerateFormTemplateUtil templateUtil = new GenerateFormTemplateUtil();
		String layoutHtml = "";
			// An empty formItemDefId means the main form: its fields minus the hidden ones, plus
			// the sub-table grids. Otherwise only that sub-table's own fields are laid out.
			if (formItemDefId.equals("")) {
				templateUtil.init(formId);
				layoutHtml = getPart1(templateUtil, columnNum) + getPart2(templateUtil, columnNum)+ getSubHtml(formId, columnNum);
			}else{
				templateUtil.initSub(formId, formItemDefId);
				layoutHtml = getPart1(templateUtil, columnNum) + getPart2(templateUtil, columnNum);
			}	
		return layoutHtml;
	}
	/**
	 * 得到面板布局显示模板内的Col标签
	 * 
	 * @param layoutType
	 * @return
	 */
	public static String getCol(String layoutType) {
		int columnNum = getColNum(layoutType);
		return getColGroup(columnNum);
	}

	/**
	 * 得到面板布局显示模板内的宽度标签
	 * 
	 * @param layoutType
	 * @return
	 */
	public static String getTitleWidth(String layoutType) {
		int columnNum = getColNum(layoutType);
		return getColWidth(columnNum);
	}
	/**
	 * 得到面板布局显示模板内的Label宽度标签
	 * 
	 * @param layoutType
	 * @return
	 */
	public static String getTitleLabelWidth(String layoutType) {
		int columnNum = getColNum(layoutType);
		return getColLabelWidth(columnNum);
	}

	/**
	 * 根据布局方式得到面板布局列数
	 * 
	 * @param layoutType
	 * @return
	 */
	private static int getColNum(String layoutType) {
		// An unknown layout name gives 0 columns. The helpers then produce an empty colgroup, a
		// content width of 100, and title widths capped at 146 and 126.
		int columnNum = 0;
		if (layoutType.equals("columnOne")) {
			columnNum = 1;
		} else if (layoutType.equals("columnTwo")) {
			columnNum = 2;
		} else if (layoutType.equals("columnThree")) {
			columnNum = 3;
		} else if (layoutType.equals("columnFour")) {
			columnNum = 4;
		}
		return columnNum;
	}
	
	
	/**
	 * 根据列数得到布局方式
	 * 
	 * @param col
	 * @return
	 */
	public static String getColNum(int col) {
		// Column counts outside 1 to 4 fall back to columnOne.
		String cl = "columnOne";
		if (col==1) {
			cl = "columnOne";
		} else if (col==2) {
			cl = "columnTwo";
		} else if (col==3) {
			cl = "columnThree";
		} else if (col==4) {
			cl = "columnFour";
		}
		return cl;
	}

	/**
	 * 根据布局方式得到面板布局列宽
	 * 
	 * @param columnNum
	 * @return
	 */
	private static double getContentWidth(int columnNum) {
		
		double width = 100;
		
		// For 4 columns, 100/4 gives 25, stored as 25.0; with 0 columns the width stays 100.
		if (columnNum > 0) {
			width = 100/columnNum;
			width = new BigDecimal(width).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		}
		return width;
		
	}

	/**
	 * 得到面板布局显示模板内的Col标签
	 * 
	 * @param columnNum
	 * @return
	 */
	private static String getColGroup(int columnNum) {

		StringBuilder colGroup = new StringBuilder();
		double width = getContentWidth(columnNum);
		String themeStructure = "";
		// Without a dispatcher context, themeStructure stays empty and the non-vertical branch is
		// used.
		if(DispatcherRequest.getContext()!=null){
			Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
			themeStructure = parameters.get("themeStructure");
		}
		colGroup.append("<colgroup>");

		// A vertical structure emits one percentage col per column. Otherwise each column gets a
		// title col followed by a content col, so 2 columns yield four col tags.
		if ("vertical".equals(themeStructure)) {
			double wid = columnNum > 0 ? 100 / columnNum : 100;
			for (int i = 0; i < columnNum; i++) {
				colGroup.append("<col style=\"width:" + wid + "%\"/>");
			}
		} else {
			for(int i = 0 ;i<columnNum;i++){
				colGroup.append("<col class=\"awsui-ux-title\"/>");
				colGroup.append("<col style=\"width:" + width + "%\"/>");
			}
		}
		
		colGroup.append("</colgroup>");

		return colGroup.toString();
	}

	/**
	 * 根据布局方式得到面板布局标题列宽
	 * 
	 * @param columnNum
	 * @return
	 */
	private static String getColWidth(int columnNum) {

		StringBuilder colWidth = new StringBuilder();
		double titleColWidth = 0;
		if (columnNum >= 6) {
			titleColWidth = 5;
		} else {
			// The title width is (6-columnNum)*50 pixels, capped at 146. For example, 1 column
			// gives 250, capped to 146; 4 columns give "100.0px"; 6 or more give 5.
			titleColWidth = (6 - columnNum) * 5*10;
		}
		if(titleColWidth>146){
			titleColWidth = 146;
		}
		colWidth.append(titleColWidth).append("px");
		return colWidth.toString();

	}
	
	/**
	 * 根据布局方式得到面板布局Label列宽
	 * 
	 * @param columnNum
	 * @return
	 */
	private static String getColLabelWidth(int columnNum) {

		StringBuilder colWidth = new StringBuilder();
		double titleColWidth = 0;
		if (columnNum >= 6) {
			titleColWidth = 5;
		} else {
			// The label width is 30 less, with a cap of 126: 3 columns give 120.0px, 4 give
			// 70.0px, and 2 give 170, capped to 126.
			titleColWidth = (6 - columnNum) * 5*10-30;
		}
		if(titleColWidth>126){
			titleColWidth = 126;
		}
		colWidth.append(titleColWidth).append("px");
		return colWidth.toString();

	}

	/**
	 * 把一个字符串的第一个字符大写
	 * 
	 * @param s
	 * @return
	 */
	public static String toUpperCaseFirstOne(String s) {
		// s must be non-empty, because charAt(0) throws on an empty string. If the first letter is
		// already upper case, s is returned unchanged.
		if (Character.isUpperCase(s.charAt(0)))
			return s;
		else
			return (new StringBuilder())
					.append(Character.toUpperCase(s.charAt(0)))
					.append(s.substring(1)).toString();
	}
}
