/*
 * Builds and saves one user's display settings for a data window view: shown and hidden columns,
 * frozen column count, page size, export checkboxes, visible search conditions and multi-level
 * headers. getUserProfileHtml reads the user's cached profile rows and the grid's column lists,
 * renders HTML fragments into the caller's macro map, and merges that map into a page template.
 * saveCusColumnSet either writes a single column-width row, or writes the page/freeze row and then
 * applies a JSON list of column and header settings in one JDBC transaction. Models written by
 * that batch are then pushed into DWUserProfileCache. resetCusColumnSet deletes every profile row
 * the user has for the view.
 */
package com.evvalio.bpms.dw.exec.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.cache.DWUserProfileCache;
import com.evvalio.bpms.dw.design.dao.DWUserProfileDao;
import com.evvalio.bpms.dw.design.dao.DWUserProfileDaoFactory;
import com.evvalio.bpms.dw.design.model.DWUserProfileModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.Condition;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SysDWUserProfile extends ActionWeb {
	private String processGroupId = "";
	private String appId = "";

	public String getProcessGroupId() {
		return processGroupId;
	}

	public void setProcessGroupId(String processGroupId) {
		this.processGroupId = processGroupId;
	}

	@Override
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public SysDWUserProfile(UserContext userContext) {
		super(userContext);
	}

	/**
	 * Renders the settings dialog and fills macroLibraries as a side effect, so the caller's map
	 * is changed as well as read. The page size comes from the grid in both branches: getPageSize
	 * when the user has no freeze-column row, otherwise getUserProPageSize. ldw is only used to
	 * decide whether a reset option applies.
	 */
	public String getUserProfileHtml(String appId, DataWindow dw, String dwViewId, AbstractDataGrid defaultDatagrid, Map<String, Object> macroLibraries) {
		DWUserProfileModel dm = DWUserProfileCache.getFreezeColModel(this.getContext().getUID(), dwViewId);
		List<DWUserProfileModel> ldw = DWUserProfileCache.getModel(this.getContext().getUID(), dwViewId);
		// Without a saved freeze row, the grid's default freeze count is turned into a string so
		// it can be compared with the option values below.
		String freezeCol = dm == null ? (defaultDatagrid.getUserProFreezeCols() + "") : dm.getProfileVal();
		int page = dm == null ? defaultDatagrid.getPageSize() : defaultDatagrid.getUserProPageSize();

		StringBuffer freezeColHtml = new StringBuffer();
		StringBuffer hideColumnHtml = new StringBuffer();
		List<Column> hideColumnm = defaultDatagrid.getListHideColumns();
		DataView dv = dw.getViewById(dwViewId);
		boolean isReport = dw.getDwType() == 2;
		int freeseSum = 0;
		// freeseSum counts hidden columns first and then shown columns, and only values 0 to 5 get
		// an option. For example, 2 hidden and 5 shown columns give options 0 through 5, and the
		// one equal to freezeCol is marked selected.
		if (hideColumnm.size() > 0) {
			for (Column c : hideColumnm) {
				hideColumnHtml.append("<li field ='").append(c.getField()).append("'>").append(I18nRes.findValue(appId, this.getContext().getLanguage(), c.getLabel())).append("</li>");
				if (freeseSum < 6)
					freezeColHtml.append("<option").append(freezeCol.equals(freeseSum + "") ? " selected" : "").append(" value ='").append(freeseSum).append("'>").append(freeseSum).append("</option>");
				freeseSum++;
			}
		}
		StringBuffer showColumnHtml = new StringBuffer();
		List<Column> columnm = defaultDatagrid.getListShowColumns();
		if (columnm.size() > 0) {
			for (Column c : columnm) {
				showColumnHtml.append("<li field ='").append(c.getField()).append("'>").append(I18nRes.findValue(appId, this.getContext().getLanguage(), c.getLabel())).append("</li>");
				if (freeseSum < 6)
					freezeColHtml.append("<option").append(freezeCol.equals(freeseSum + "") ? " selected" : "").append(" value ='").append(freeseSum).append("'>").append(freeseSum).append("</option>");
				freeseSum++;
			}
		}


		/**
		 * 数据导出生成
		 */
		StringBuffer sbcolumnHtml = new StringBuffer(); // 导出字段
		List<Column> columnExp = defaultDatagrid.getListExportColumns();
		if (columnExp.size() > 0) {
			int fornum = 0;
			sbcolumnHtml.append("<tr>");
			// A column is skipped when ",field" occurs in this list, so _TRACK, _PRESS, _REVOKE
			// and _PRIORITY never get an export checkbox.
			String doNotExport = ",_TRACK,_PRESS,_REVOKE,_PRIORITY";
			for (Column c : columnExp) {
				if (c.isExport() && (doNotExport.indexOf("," + c.getField()) <= -1)) {
					// Lays out three checkboxes per table row; fornum counts only the columns
					// actually rendered.
					if (fornum % 3 == 0 && fornum != 0) {
						sbcolumnHtml.append("</tr><tr>");
					}
					String check = "checked=\"checked\"";
					// The box starts checked unless the column is visible and the user has not
					// hidden it, that is, hide type 0.
					if (!c.getIshidden() && c.getUserHideType() == 0) {
						check = "";
					}
					sbcolumnHtml.append("<td><input type=\"checkbox\" " + check + " name=\"dwExportHideName\" id=\"expK" + c.getField() + "\" class=\"awsui-checkbox\" value=\"" + c.getField() + "\"><label class=\"awsui-checkbox-label\" for=\"expK" + c.getField() + "\">&nbsp;" + I18nRes.findValue(appId, this.getContext().getLanguage(), c.getLabel()) + "</label></td>");
					fornum++;
				}
			}
			// Pads the last row to three cells. For example, 7 rendered columns leave 7 % 3 = 1,
			// so two empty cells are added; 6 columns need none.
			if (fornum % 3 == 1) {
				sbcolumnHtml.append("<td></td><td></td>");
			}
			if (fornum % 3 == 2) {
				sbcolumnHtml.append("<td></td>");
			}
			sbcolumnHtml.append("</tr>");
		}
		/**
		 * 常用查询条件生成
		 */
		StringBuilder conditionHtml = new StringBuilder();
		HashMap<String, Condition> conditionMap = dv.getSearcher().getConditions();
		List<DWUserProfileModel> cdp = DWUserProfileCache.getCustomConditionsModel(this.getContext().getUID(), dwViewId);
		// Each condition starts checked; tree-positioned conditions are left out of the list.
		for (Condition condition : conditionMap.values()) {
			String checkedAttr = "checked=\"checked\"";
			if ("tree".equals(condition.getPositionType())) {
				continue;
			}
			// A saved row whose value equals the condition id and whose display flag is false
			// unchecks it. If several rows match, the last one decides.
			for (DWUserProfileModel model : cdp) {
				if (model.getProfileVal().equals(condition.getId())) {
					checkedAttr = (model.isDisplay()) ? checkedAttr : "";
				}
			}
			StringBuilder check = new StringBuilder("<input type='checkbox' " + checkedAttr
					+ " class='awsui-checkbox' name=\"DW_ConditionName\"");
			check.append(" value='").append(condition.getFieldname()).append("'");
			check.append(" id='").append(condition.getId()).append("'");

			check.append("/>");
			check.append("<label class='awsui-checkbox-label' for='").append(condition.getId()).append("'>")
					.append(I18nRes.findValue(appId, condition.getLabel())).append("</label>");
			conditionHtml.append(check.toString());
		}
		// The break is added whenever the map is non-empty, even if every entry was a skipped tree
		// condition.
		if (conditionMap.size() > 0) {
			conditionHtml.append("<br/>");
		}
		HashMap<String, LikeCondition> likeConditionMap = dv.getSearcher().getLikeConditions();
		// Like conditions get the same checkbox markup, with their field as the value, and are
		// never skipped by position type.
		for (LikeCondition likeCondition : likeConditionMap.values()) {
			String checkedAttr = "checked=\"checked\"";
			for (DWUserProfileModel model : cdp) {
				if (model.getProfileVal().equals(likeCondition.getId())) {
					checkedAttr = (model.isDisplay()) ? checkedAttr : "";
				}
			}
			StringBuilder check = new StringBuilder("<input type='checkbox' " + checkedAttr
					+ " class='awsui-checkbox' name=\"DW_ConditionName\"");
			check.append(" value='").append(likeCondition.getField()).append("'");
			check.append(" id='").append(likeCondition.getId()).append("'");

			check.append("/>");
			check.append("<label class='awsui-checkbox-label' for='").append(likeCondition.getId()).append("'>")
					.append(I18nRes.findValue(appId, likeCondition.getLabel())).append("</label>");
			conditionHtml.append(check.toString());
		}
		StringBuilder html = new StringBuilder();
		// With multi-level headers, the title row gets a header-setup button. customHeader
		// receives the user's saved header if one exists, otherwise the string "false".
		if (defaultDatagrid.isMultiHeaderSet()) {
			html.append("<td style=\"color:rgb(74, 59, 59);font-size:16px\" align=\"left\">字段设置</td>");
			html.append("<td style=\"width:10%\"></td>");
			html.append(
					"<td style=\"width:35%;color:black;\" align=\"left\"><button  type=\"button\" onclick=\"columnSet.openMultiHeader()\" class=\"button\">多级表头设置</button></td>");
			html.append("<td style=\"width:5%\"></td>");
			macroLibraries.put("customHeader",
					defaultDatagrid.isUserMultiHeaderSet() ? defaultDatagrid.getUserProMultiHeader() : "false");
			macroLibraries.put("multHeader", defaultDatagrid.getMultiHeader());
		} else {
			html.append("<td colspan=\"4\" style=\"color:rgb(74, 59, 59);font-size:16px\"><I18N#字段设置></td>");
			macroLibraries.put("customHeader", "");
			macroLibraries.put("multHeader", "false");
		}
		macroLibraries.put("columnSetTitle", html.toString());
		macroLibraries.put("conditionHtml", conditionHtml.toString());
		macroLibraries.put("dwExportHideNames", sbcolumnHtml);
		macroLibraries.put("freezeCol", freezeCol);
		macroLibraries.put("pageSize", page);
		macroLibraries.put("hideColumnHtml", hideColumnHtml);
		macroLibraries.put("showColumnHtml", showColumnHtml);
		macroLibraries.put("freezeColHtml", freezeColHtml);
		// Hides the search-condition section when no condition markup was produced.
		macroLibraries.put("searhide", conditionHtml.length() == 0 ? "display:none;" : "");
		macroLibraries.put("isReset", ldw.size() == 0 ? false : true);
		return HtmlPageTemplate.merge("_bpm.portal", "client.dw.userprofile.htm",
				macroLibraries);
	}

	/**
	 * type "width" stores one column's width keyed by fieId; any other type saves freezeCols and
	 * page, then applies config. The result reflects only the last write in r: a positive count
	 * gives an OK response, anything else gives an error.
	 */
	public String saveCusColumnSet(String dwViewId, String type, String config, String freezeCols, String fieId,
			String width, int page) {
		ResponseObject ro = ResponseObject.newOkResponse();
		StringBuffer dwString = new StringBuffer();
		String uid = this.getContext().getUID();
		int r = 0;
		if ("width".equals(type)) {
			DWUserProfileModel dpm = DWUserProfileCache.getModel(uid, dwViewId, fieId);
			if (dpm == null) {
				dpm = new DWUserProfileModel();
				dpm.setUid(uid);
				dpm.setProfileType(DWUserProfileModel.PROFILE_TYPE_COLUMN);
				dpm.setProfileVal(fieId);
				dpm.setViewId(dwViewId);
				dpm.setDisplay(true);
				// A width-only row uses order index -1, and an existing row keeps its other values
				// and only changes width.
				dpm.setOrderIndex(-1);
				dpm.setWidth(width);
				r = DWUserProfileDaoFactory.createDWUserProfileDao().insert(dpm);
			} else {
				dpm.setWidth(width);
				r = DWUserProfileDaoFactory.createDWUserProfileDao().update(dpm);
			}
		} else {
			DWUserProfileDao dupd = DWUserProfileDaoFactory.createDWUserProfileDao();
			// The page/freeze row is written through the DAO without the shared connection, so it
			// is not part of the transaction below.
			DWUserProfileModel dpm = DWUserProfileCache.getFreezeColModel(uid, dwViewId);
			if (dpm == null) {
				dpm = new DWUserProfileModel();
				dpm.setUid(uid);
				dpm.setProfileType(DWUserProfileModel.PROFILE_TYPE_PAGE);
				dpm.setProfileVal(freezeCols);
				dpm.setPage(page);
				dpm.setViewId(dwViewId);
				dpm.setDisplay(true);
				dpm.setOrderIndex(-1);
				r = dupd.insert(dpm);
			} else {
				dpm.setProfileVal(freezeCols);
				dpm.setPage(page);
				r = dupd.update(dpm);
			}
			List<DWUserProfileModel> ldp = new ArrayList<DWUserProfileModel>();
			// config is a JSON array of objects with type, field, isShow and index; a missing type
			// or index is treated as 0.
			JSONArray jsa = JSONArray.parseArray(config);
			int j = jsa.size();
			Connection conn = DBSql.open();
			try {
				conn.setAutoCommit(false);
				for (int i = 0; i < j; i++) {
					JSONObject jo = jsa.getJSONObject(i);
					// Type 4 entries carry a multi-level header string instead of a field name,
					// looked up with an empty field.
					if (jo.getInteger("type").intValue() == 4) {
						dpm = DWUserProfileCache.getModel(uid, dwViewId, "",
								jo.getInteger("type") != null ? jo.getInteger("type").intValue() : 0);
						String mult = DataWindowUtil.jsonNullDef(jo, "field");
						if (dpm != null) {
							// Old type 4 rows are deleted inside the transaction; if the delete
							// reports no rows, the exception path rolls everything back.
							r = dupd.removeByUIDAndViewIdAndTypeSql(uid, dwViewId, 4, conn);
							if (r > 0) {
								DWUserProfileCache.removeCacheByUIDAndViewIdAndType(uid, dwViewId, 4);
							} else {
								throw new SQLException();
							}
						}
						// "dodelete" means delete only: the old header rows are removed and
						// nothing new is stored.
						if (!"dodelete".equals(mult)) {
							// The header string is split into pieces of
							// PROFILE_SPLIT_MULTIHEADER_SAVE length and stored with order index 0,
							// 1, 2 and so on, so it can be rebuilt in order.
							List<String> strs = DataWindowUtil.splitByLength(mult, DWUserProfileModel.PROFILE_SPLIT_MULTIHEADER_SAVE, null);
							int m = 0;
							for (String s : strs) {
								dpm = new DWUserProfileModel();
								dpm.setUid(uid);
								dpm.setProfileType(4);
								dpm.setProfileVal(s);
								dpm.setViewId(dwViewId);
								dpm.setDisplay(DataWindowUtil.jsonNullDef(jo, "isShow", false));
								dpm.setOrderIndex(m++);
								r = dupd.insert(conn, dpm);
								if (r <= 0) {
									conn.rollback();
									throw new SQLException();
								}
							}
							// Only the last inserted piece goes to the cache, with its value
							// replaced by the whole header string.
							if (dpm != null) {
								dpm.setProfileVal(mult);
								ldp.add(dpm);
							}
						}
					} else {
						// Other entries are keyed by field and type: a missing row is inserted
						// with the given display flag and index, and an existing one has only
						// those two updated.
						dpm = DWUserProfileCache.getModel(uid, dwViewId, DataWindowUtil.jsonNullDef(jo, "field"),
								jo.getInteger("type") != null ? jo.getInteger("type").intValue() : 0);
						if (dpm == null) {
							dpm = new DWUserProfileModel();
							dpm.setUid(uid);
							dpm.setProfileType(jo.getInteger("type") != null ? jo.getInteger("type").intValue() : 0);
							dpm.setProfileVal(DataWindowUtil.jsonNullDef(jo, "field"));
							dpm.setViewId(dwViewId);
							dpm.setDisplay(DataWindowUtil.jsonNullDef(jo, "isShow", false));
							dpm.setOrderIndex(jo.getInteger("index") != null ? jo.getInteger("index").intValue() : 0);
							r = dupd.insert(conn, dpm);
						} else {
							dpm.setDisplay(DataWindowUtil.jsonNullDef(jo, "isShow", false));
							dpm.setOrderIndex(jo.getInteger("index") != null ? jo.getInteger("index").intValue() : 0);
							r = dupd.update(conn, dpm);
						}
						// Any write affecting no rows rolls back and stops the remaining entries.
						if (r <= 0) {
							conn.rollback();
							throw new SQLException();
						}
						ldp.add(dpm);
					}
				}
				conn.commit();
			} catch (SQLException e) {
				// -1 forces the error response after any failure in the batch.
				r = -1;
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} finally {
				DBSql.close(conn);
			}
			// Models collected during the batch, including those added before a failure, are put
			// into the cache.
			if (ldp.size() > 0) {
				for (DWUserProfileModel d : ldp) {
					DWUserProfileCache.putModel(d);
				}
			}
		}
		if (r > 0) {
			return ro.toString();
		} else {
			return ro.err().toString();
		}
	}

	/**
	 * Removes all of this user's profile rows for the view. Zero removed rows yields the error
	 * message, which covers both an earlier reset and a failed statement.
	 */
	public String resetCusColumnSet(String dwViewId) {
		int r = DWUserProfileDaoFactory.createDWUserProfileDao().removeByUIDAndViewId(this.getContext().getUID(),
				dwViewId);
		ResponseObject ro = ResponseObject.newOkResponse();
		if (r <= 0) {
			ro.err("已经重置或SQL错误");
		}
		return ro.toString();
	}

}
