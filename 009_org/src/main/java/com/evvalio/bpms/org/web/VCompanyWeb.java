/*
 * Backs the console screens for virtual organization units. It renders the unit list page and the
 * add/edit form from HTML templates, and returns the list as paged JSON in which each row carries
 * edit, secondary-admin and status links. It also toggles status, deletes units and saves them.
 * Units and departments are read from VCompanyCache, VDeptCache and DepartmentCache, while every
 * write goes through VOrgDaoFactory.createUnit(). The list page calls getVCompanyJson with a page
 * number and page size, and the row links call client functions named execMyCommand2, openAc and
 * changeStatus.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.VCompanyACCM;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.dao.VOrgDaoFactory;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.impl.VUnitModelImpl;
import com.evvalio.bpms.org.util.ACUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilQTip;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VCompanyWeb extends ActionWeb {

	public VCompanyWeb(UserContext me) {
		super(me);
	}

	public String getCompanyList(String group) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The flag is the string "true" when the current user is a super master or a system
		// master, and "false" otherwise.
		macroLibraries.put("orgNumber", Boolean.toString(
				GradeSecurityUtil.isSuperMaster(this.getContext().getUID()) || GradeSecurityUtil.isSystemMaster(this.getContext().getUID())));
		macroLibraries.put("page_title", I18nRes.findValue("_bpm.platform", "虚拟组织单元列表"));
		macroLibraries.put("sid", this.getSIDFlag());
		// The group name reaches the template HTML-escaped, so it can be shown as markup.
		macroLibraries.put("groupName", Html.escape(group));
		macroLibraries.put("resourceType", VCompanyACCM.resourceType);
		// The platform property is read with a default of false when it is not set.
		macroLibraries.put("orgIdentityManagedByThird", SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "orgIdentityManagedByThird", false));
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.v.companylist.htm", macroLibraries);
	}

	public String getVCompanyJson(UserContext me, String currentPage, String limit, String groupName) {

		ResponseObject responseObject = ResponseObject.newOkResponse();

		// Page 0 is treated as page 1, and non-numeric input makes parseInt throw. Example:
		// currentPage "3" with limit "20" gives start (3-1)*20 = 40, so the page covers rows 40 to
		// 59.
		int start = Integer.parseInt(currentPage) == 0 ? 1 : Integer.parseInt(currentPage);
		int end = Integer.parseInt(limit);
		start = (start - 1) * end;

		Map<String, Object> newJson = new HashMap<String, Object>();

		JSONArray vCompanyGroupJson = new JSONArray();
		JSONObject vCompanyJson = null;
		JSONArray returnJson = new JSONArray();

		// When the group has no list, no rows are built and totalRecords is reported as 0.
		List<VUnitModel> companies = VCompanyCache.getListOfGroup(groupName);

		if (companies != null) {
			for (int i = 0; i < companies.size(); i++) {
				VUnitModel model = companies.get(Integer.valueOf(i));

				// Units the current user cannot manage are dropped before paging, so totalRecords
				// and page offsets count only the rows that user can see.
				if (!ACUtil.canManager(this.getContext(), model)) {
                    continue;
                }
				// The department list is used only for its size in totleDepartmentSize.
				List<VDeptModel> departments = VDeptCache.getListOfCompany(model.getId());

				StringBuffer operatecommand = new StringBuffer();

				// Only whether any entry exists is used; it picks the tooltip text and the icon
				// colour of the secondary-admin link.
				Iterator<AccessControlModel> ac = AccessControlCache.getACList(VCompanyACCM.resourceType, model.getId());

				boolean hasAc = ac.hasNext();
				// The name is placed inside a single-quoted JavaScript string within an onclick
				// attribute. Its single quotes are therefore backslash-escaped first, and the
				// result is then HTML-escaped.
				operatecommand.append("<a href='#' onclick=\"execMyCommand2(frmMain,'" + model.getId()
						+ "','CONSOLE_M_ORG_V_COMPANY_OPEN','" + Html.escape(model.getName().replaceAll("'", "\\\\'"))
						+ "'); return false;\"><span"
						+ UtilQTip.getString(I18nRes.findValue("_bpm.platform",
						I18nRes.findValue("_bpm.platform", "修改"))) + "><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>&#58934;</i></span></a>");
				operatecommand.append("&nbsp;&nbsp;<a href='#' onclick=\"openAc(frmMain,'" + model.getId() + "','"
						+ VCompanyACCM.resourceType
						+ "'); return false;\"><span "
						+ UtilQTip.getString(I18nRes.findValue("_bpm.platform",
						I18nRes.findValue("_bpm.platform",
								(hasAc ? "有二级管理员" : "设置二级管理员"))))
								+ "><i class='awsui-iconfont' style='font-size:14px;color:" + ((hasAc) ? "#E8574E" : "#f9a9a9") + ";cursor:pointer;'>&#59212;</i></span></a>");


				// Status 0 gets the active icon and tooltip; every other value gets the cancelled
				// icon.
				String s = model.getStatus() == 0 ?
						"<span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform",
						I18nRes.findValue("_bpm.platform", "激活状态")))
						+ "><i class='awsui-iconfont' style='font-size:16px;color:#e69b43;cursor:pointer;'>&#xe7bc;</i></span>"
						: "<span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform",
						I18nRes.findValue("_bpm.platform", "注销状态")))
						+ "><i class='awsui-iconfont' style='font-size:16px;color:#e69b43;cursor:pointer;'>&#xe7b3;</i></span>";

				// The current status is passed to changeStatus together with the id and the quoted
				// name.
				operatecommand.append("&nbsp;&nbsp;<a href='#' status = " + model.getStatus()
						+ " onclick=\"changeStatus(frmMain,'" + model.getId() + "'," + model.getStatus() + ",'"
						+ Html.escape(model.getName().replaceAll("'", "\\\\'")) + "'); return false;\">" + s + "</a>");

				vCompanyJson = new JSONObject();
				String uuid = "<span class='monospaced center' >" + model.getId() + "</span>";
				// Spaces become &nbsp;, so runs of spaces in a name survive HTML rendering.
				vCompanyJson.put("name", Html.escape(model.getName()).replace(" ", "&nbsp;"));
				vCompanyJson.put("operatecommand", operatecommand.toString());
				vCompanyJson.put("totleDepartmentSize", departments.size());
				vCompanyJson.put("id", model.getId());
				vCompanyJson.put("uuid", uuid);
				vCompanyGroupJson.add(vCompanyJson);
			}
			// Paging slices the fully built, filtered list, and the loop stops at its end.
			// Example: with 45 rows, start 40 and limit 20, only rows 40 to 44 are returned.
			for (int i = start; i < start + end; i++) {

				if (i > (vCompanyGroupJson.size() - 1)) {
                    break;
                }
				returnJson.add(vCompanyGroupJson.get(i));
			}
		}

		newJson.put("totalRecords", vCompanyGroupJson.size());
		newJson.put("curPage", currentPage);
		newJson.put("data", returnJson);

		// Serialising the map and parsing it back turns it into a JSONObject before it is attached
		// to the response.
		responseObject.put("data", JSONObject.parseObject(JSON.toJSONString(newJson)));

		return responseObject.toString();

	}

	public String getCompanyForm(String companyId, String companyGroupName, int active) {
		VUnitModel model = new VUnitModelImpl();

		String openstyle = "";
		// A non-empty id means edit mode: openstyle is "0", the unit is loaded from the cache, and
		// its own group replaces the group argument. Otherwise a blank model is used and openstyle
		// is "1".
		if (!UtilString.isEmpty(companyId)) {
			openstyle = "0";
			model = VCompanyCache.getModel(companyId);
			companyGroupName = model.getGroup();
		} else {
			openstyle = "1";
		}

		// The group field stays editable only when the group name is at most one character long,
		// for example "" or "A".
		String companyGroupDisable = (companyGroupName.length() <= 1 ? "" : "disabled='disabled'");

		// The unit whose id is "1" gets a disabled name field, while new units with no id stay
		// editable.
		String companyName = "<input type='text' name='companyName'  class ='awsui-input' value='"
				+ escapeAttr(model.getName()) + "' "
				+ (model.getId() == null ? "" : (model.getId().equals("1") ? "disabled" : "")) + ">";

		// 虚拟组织组
		String companyGroup = "<input type='text' name='companyGroup' id='companyGroup' " + companyGroupDisable
				+ " class ='awsui-input' value='" + escapeAttr(companyGroupName)
				+ "'><input type='hidden' name='md5Group' id='md5Group' value="
				+ new MD5().toDigest(model.getGroup()) + ">";

		// All values go through escapeAttr, because every attribute in this form is single-quoted.
		String master = "<input type='text' name='companyMaster' class ='awsui-input' value='"
				+ escapeAttr(model.getAdministrators()) + "'>";

		// 描述信息
		String companyDesc = "<textarea class ='awsui-textarea' type='text' name='companyDesc'  rows=3>"
				+ escapeAttr(model.getDesc()) + "</textarea>";

		String status = "<input type='hidden' name='status' class ='awsui-input' value='" + model.getStatus()
				+ "'>";
		String ext1 = "<input type='text' name='ext1'  class ='awsui-input'  value='" + escapeAttr(model.getExt1())
				+ "'>";
		String ext2 = "<input type='text' name='ext2'  class ='awsui-input'  value='" + escapeAttr(model.getExt2())
				+ "'>";
		String ext3 = "<input type='text' name='ext3'  class ='awsui-input'  value='" + escapeAttr(model.getExt3())
				+ "'>";
		String ext4 = "<textarea class ='awsui-textarea' type='text' name='ext4'  rows=3>"
				+ escapeAttr(model.getExt4()) + "</textarea>";
		String ext5 = "<textarea class ='awsui-textarea' type='text' name='ext5'  rows=3>"
				+ escapeAttr(model.getExt5()) + "</textarea>";

		String rDeptId = "<input type='hidden' name='rDeptId' id='rDeptId' class ='awsui-input'  value='"
				+ escapeAttr(model.getrDeptId()) + "'>";

		// With no linked department the display field is blank. Otherwise it shows the
		// department's path name from DepartmentCache, or stays blank if the cache has no such
		// department.
		if (UtilString.isEmpty(model.getrDeptId())) {
			rDeptId += ("<input type='text' name='rDeptName' id='rDeptName' disabled class ='awsui-input' style='width:100%;' value=''>");
		} else {
			DepartmentModel dept = DepartmentCache.getModel(model.getrDeptId());
			rDeptId += ("<input type='text' name='rDeptName' id='rDeptName' disabled class ='awsui-input' style='width:100%;' value='"
					+ (dept == null ? "" : escapeAttr(dept.getPathNameOfCache())) + "'>");
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>(12);
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("openstyle", openstyle);
		macroLibraries.put("companyName", companyName);
		macroLibraries.put("companyGroup", companyGroup);
		macroLibraries.put("companyDesc", companyDesc);
		macroLibraries.put("master", master);
		macroLibraries.put("rDeptId", rDeptId);
		macroLibraries.put("ext1", ext1);
		macroLibraries.put("ext2", ext2);
		macroLibraries.put("ext3", ext3);
		macroLibraries.put("ext4", ext4);
		macroLibraries.put("ext5", ext5);
		macroLibraries.put("status", status);
		macroLibraries.put("companyId", companyId);
		macroLibraries.put("page_title", I18nRes.findValue("_bpm.platform", "组织单元信息"));
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.v.companyform.htm", macroLibraries);

	}

	/**
	 * This overload passes 0 for active.
	 */
	public String getCompanyForm(String companyId, String companyGroup) {
		return getCompanyForm(companyId, companyGroup, 0);
	}

	/**
	 * String.valueOf turns a null field into the text "null". Single quotes become &#39; so that a
	 * value cannot close the single-quoted attributes it is written into.
	 */
	private static String escapeAttr(String value) {
		return Html.escape(String.valueOf(value)).replace("'", "&#39;");
	}

	/**
	 * 查询所有的虚拟组,返回json格式
	 */
	public String listGroupOfJson() {
		// Each visible group becomes an object with a single "name" key. The list is wrapped as
		// {fields:[...]}, where the key is unquoted.
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Iterator<String> it = VCompanyCache.getGroups(this.getContext()).iterator(); it.hasNext(); ) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("name", it.next());
			l.add(m);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("{fields:");
		sb.append(JSON.toJSONString(l));
		sb.append('}');
		return sb.toString();
	}

	/**
	 * 更新当前虚拟账户状态
	 *
	 * @param companyId 虚拟账户Id
	 */
	public String getSetStatus(String companyId) {

		ResponseObject response = ResponseObject.newOkResponse();

		// The cast relies on the cache returning VUnitModelImpl. An unknown id yields an ok
		// response with no message.
		VUnitModelImpl model = (VUnitModelImpl) VCompanyCache.getModel(companyId);

		if (model != null) {
			// The status flips 0 to 1, and any non-zero value to 0, on the model instance returned
			// by the cache, before the DAO call runs.
			model.setStatus(model.getStatus() == 0 ? 1 : 0);

			try {
				// A DAO exception is returned as an error response carrying the exception message.
				VOrgDaoFactory.createUnit().disableAccount(model);
			} catch (Exception e) {
				response.err();
				response.msg(e.getMessage());
				return response.toString();
			}

			// The success message is chosen from the new status: activated when it is 0, cancelled
			// otherwise.
			response.msg(model.getStatus() == 0 ?
					(I18nRes.findValue("_bpm.platform", "激活成功")) :
					(I18nRes.findValue("_bpm.platform", "注销成功")));
		}

		return response.toString();

	}

	// 删除选中虚拟账号
	public String removeCompany(String vCompanyIds) {

		ResponseObject response = ResponseObject.newOkResponse();

		UtilString myStr = new UtilString(vCompanyIds);
		// IDs are separated by spaces. Deletion stops at the first failure, and units deleted
		// before that failure stay deleted.
		List<String> myArray = myStr.split(" ");

		for (int i = 0; i < myArray.size(); i++) {
			try {

				VOrgDaoFactory.createUnit().delete(myArray.get(i));
			} catch (Exception e) {
				e.printStackTrace();
				response.err(I18nRes.findValue("_bpm.platform", "删除失败"));
				return response.toString();
			}
		}

		response.msg(I18nRes.findValue("_bpm.platform", "删除成功"));

		return response.toString();
	}

	/**
	 * 添加或修改虚拟组织模型的基本公共信息
	 */
	public String saveCompany(VUnitModel model) {
		ResponseObject object = ResponseObject.newOkResponse();

		// 若id存在，则更新
		if (!UtilString.isEmpty(model.getId())) {
			// Updates skip the duplicate-name check that applies to inserts.
			VOrgDaoFactory.createUnit().update(model);
			object.msg(I18nRes.findValue("_bpm.platform", "修改成功"));
			return object.toString();
		}

		VUnitModel vModel = null;
		// The scan is an exact, case-sensitive name match within the unit's group; if several
		// units share the name, the last match is kept.
		for (VUnitModel unit : VCompanyCache.getListOfGroup(model.getGroup())) {
			if (unit.getName().equals(model.getName())) {
				vModel = unit;
			}
		}
		// A duplicate blocks saving only when the group is also among the groups visible to the
		// current user context.
		Set<String> set = VCompanyCache.getGroups(this.getContext());

		// 若同一虚拟组织组下出现重复相同的单元名称，则保存失败
		if (set.contains(model.getGroup()) && vModel != null) {
			object.err();
			object.msg(I18nRes.findValue("_bpm.platform", "虚拟组织下的虚拟公司名称不能重复"));
			return object.toString();
		}

		// 否则保存
		VOrgDaoFactory.createUnit().insert(model);
		object.msg(I18nRes.findValue("_bpm.platform", "保存成功"));

		return object.toString();
	}
}
