/*
 * Supports an organisation address picker: it chooses which departments to show as root and child
 * nodes from a configured root-department list and layer range, and reads the grouping style from
 * the configured range. It also builds pipe-joined target values from user, department or company
 * models, parses a bound form string into a map, and loads filter and sort plug-ins by class name.
 * Department and company data come only from DepartmentCache and CompanyCache, and no mutable
 * state is kept between calls. getRootDepartmentList relies on isNumber, null2Zero and the
 * recursive getLayerDepartmentModelList to turn the layer setting into a list of departments.
 */
package com.evvalio.bpms.ui.dict.address.util;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.event.impl.ValueHandler;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.base.AddressUISortInterface;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressUIUtil {
	/**
	 * Marker in a bind value; text after it is a JSON object for the current grid row, and text
	 * before it holds the form entries.
	 */
	private static final String _PREFX = "_prefix:";

	private AddressUIUtil() {
		super();
	}

	/**
	 * 获得实例
	 */
	public static AddressUIUtil getInstance() {
		// The instance methods need an object, and each call returns a new, stateless one.
		return new AddressUIUtil();
	}

	/**
	 * 判断是否显示当前记录
	 */
	public static boolean isShowUnit(AdvancedAddressModel model, String companyId) {

		// Both the unit list and the company id are wrapped in pipes so only whole ids match:
		// "A|B" with "B" tests "|A|B|" for "|B|" and shows the record, while "BB" does not. A null
		// or empty unit list shows the record for every company.
		if (model.getOu() != null && (!"".equals(model.getOu()))) {
			return ("|" + model.getOu() + "|").indexOf("|" + companyId + "|") != -1;
		} else {
			return true;
		}

	}

	/**
	 * Walks the given departments depth-first and adds each one whose layer is at least layerFrom;
	 * shallower ones are replaced by their sub-departments from the cache. With layerFrom 3, a
	 * layer-1 department contributes its layer-3 grandchildren, not itself or its layer-2
	 * children.
	 */
	private static void getLayerDepartmentModelList(List<DepartmentModel> listAll, int layerFrom, List list) {

		for (int i = 0; i < listAll.size(); i++) {
			DepartmentModel deptModel = listAll.get(i);
			// 递归一个一个判断，
			// 拿到当前层，
			int curDeptLayer = deptModel.getLayer();

			// 只要有一个小于layer后，
			// 就可以封装成一个
			// 部门号起始层
			if (curDeptLayer >= layerFrom) {
				list.add(deptModel);
			} else {
				List<DepartmentModel> subListAll = DepartmentCache.getSubDepartments(deptModel.getId());
				getLayerDepartmentModelList(subListAll, layerFrom, list);
			}

		}
	}

	public static AddressUIFilterInterface getAddressUIFlexFilterInstance(String className) throws Exception {
		// The app id comes from the request parameter "appId" and falls back to the id of the
		// request's own app context when the parameter is empty.
		Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
		String appId = parameters.get("appId");
		if (UtilString.isEmpty(appId)) {
			appId = DispatcherRequest.getContext().getAppContext().getId();
		}
		AddressUIFilterInterface instance = null;
		if (className == null || className.trim().length() == 0) {
			return null;
		}
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		try {
			// Class-loader and cast failures are logged against the app and leave the result null;
			// any other exception from the bean lookup reaches the caller.
			Object o = ValueHandler.create("ADDRESS_UI_FILTER_EVENT").getBeans(className,
					appContext);
			if (o != null)
				instance = (AddressUIFilterInterface) o;
		} catch (AWSClassLoaderException ie) {
			AppsLogger.err(appContext, "构建组件时出错", "检查错误日志",  ie);
		} catch (ClassCastException cce) {
			AppsLogger.err(appContext, "构建组件时出错", "检查错误日志", cce);
		}
		return instance;
	}

	/**
	 * Same lookup as the filter variant but under the sort event key, with the app id given by the
	 * caller instead of read from the request.
	 */
	public static AddressUISortInterface getAddressUIFlexSortInstance(String className, String appId) {
		AddressUISortInterface instance = null;
		if (className == null || className.trim().length() == 0) {
			return null;
		}
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		try {
			Object o = ValueHandler.create("ADDRESS_UI_SORT_EVENT").getBeans(className,
					appContext);
			if (o != null)
				instance = (AddressUISortInterface) o;
		} catch (AWSClassLoaderException ie) {
			AppsLogger.err(appContext, "构建组件时出错", "检查错误日志",  ie);
		} catch (ClassCastException cce) {

			AppsLogger.err(appContext, "构建组件时出错", "检查错误日志", cce);
		}
		return instance;
	}

	private String getDisValueElement(String cmd, String disValue) {
		Pattern pattern = Pattern.compile("<" + cmd + ">[^>]+</" + cmd + ">");
		Matcher matcher = pattern.matcher(disValue);
		String value = "";
		if (matcher.find()) {
			value = matcher.group();
			value = value.replace("<" + cmd + ">", "");
			value = value.replace("</" + cmd + ">", "");
			if (!"filterClass".equals(cmd) && !"targetField".equals(cmd)) {
				value = value.toUpperCase();
			}
		}
		return value;
	}

	public boolean isNumber(String disValue) {
		disValue = disValue.replaceAll(" ", "");
		// After spaces are removed, the whole string must be an optional minus, then 0 or an
		// integer without leading zeros, then an optional fraction: "-12.5" and "0" pass, while
		// "007", "1." and "" fail.
		Pattern pattern = Pattern.compile("[\\-]?([1-9]+[0-9]*|0)(\\.[\\d]+)?");
		Matcher matcher = pattern.matcher(disValue);
		return matcher.matches();
	}

	/**
	 * 获得特定机构信息生成器的分类样式
	 * 
	 * @param addressUIFlexModel
	 *            特定机构配置信息
	 * @return int 机构分组样式 [0:按组织展示|1:按角色组展示|2:按团队展示]
	 */
	public int getAddressGroupStyle(AdvancedAddressModel addressUIFlexModel) {
		// The range is matched by prefix, ignoring case: "role_a" gives 1 and "Team" gives 2,
		// while a blank, "ORG…" or any other range gives 0.
		if (addressUIFlexModel == null
				|| (addressUIFlexModel.getRange() == null || addressUIFlexModel
						.getRange().trim().length() == 0))
			return 0;
		if (addressUIFlexModel.getRange().toUpperCase().indexOf("ORG") == 0) {
			return 0;
		}
		if (addressUIFlexModel.getRange().toUpperCase().indexOf("ROLE") == 0) {
			return 1;
		}
		if (addressUIFlexModel.getRange().toUpperCase().indexOf("TEAM") == 0) {
			return 2;
		}
		return 0;
	}

	/**
	 * 获得特定机构信息生成器的根节点机构列表
	 * 
	 * @param addressUIFlexModel
	 *            特定机构配置信息
	 * @param companyid
	 *            所属公司ID
	 * @param user
	 *            当前用户
	 * @return List 机构模型列表
	 * 
	 */
	public List<DepartmentModel> getRootDepartmentList(
			AdvancedAddressModel addressUIFlexModel, String companyid,
			UserContext user) {
		List<DepartmentModel> list = new ArrayList<DepartmentModel>();
		String root = addressUIFlexModel.getRootDetpId();
		String LayerFrom = addressUIFlexModel.getLayerFrom();
		String layerTo = addressUIFlexModel.getLayerTo();
		// The from and to settings are joined with a pipe, so the value always contains "|"; later
		// steps keep only the part before it, e.g. "2|4" yields a start layer of 2.
		String layer = LayerFrom + "|" + layerTo;
		DepartmentModel deptModel = null;

		//root[1|2]
		// 如果有配置部门号，且layerfrom也有配置层号
		if (root != null && root.trim().length() > 0
				&& (!root.trim().equals("0")) && (!"|".equals(root))
				&& (!"0|0".equals(root))
				&& layer != null && layer.trim().length() > 0
				&& !"0|0".equals(layer) && !"|".equals(layer)) {

			if (layer.indexOf("|") == -1) {
				layer = layer + "|";
			}

			layer = layer.substring(0, layer.indexOf("|"));
			// A start layer that is not a number ("", "null", "x") becomes 1, while "0" passes and
			// turns the layer test below off.
			layer = isNumber(layer) ? layer : "1";
			int layerFrom = Integer.parseInt(null2Zero(layer));

			//有配置部门号
			//多个部门可以用|这个符号来分隔填写
			String[] rootArray = root.split("\\|");

			String roots = null;
			String deptid = null;

			int count = 0;

			for (int i = 0; i < rootArray.length; i++) {

				roots = rootArray[i];

				if (roots != null && roots.trim().length() > 0) {
					deptid = roots;
					deptModel = DepartmentCache.getModel(deptid);
					if (deptModel != null) {
						List<DepartmentModel> listAll = DepartmentCache
								.getSubDepartments(deptid);
						// Roots are only added or expanded, and counted, when the start layer is
						// non-zero; a root that is missing from the cache is skipped.
						if (layerFrom != 0) { // 有可能没有配置层号

							// 如果部门层号和层配置的一样就可以直接要了，
							// 如果部门层号大于层配置，也可以了。
							int curDeptLayer = deptModel.getLayer();
							// A root already at or below the start layer is shown itself;
							// otherwise its subtree is searched for the first departments that
							// reach that layer.
							if (curDeptLayer >= layerFrom) {
								list.add(deptModel);
							} else {
								// 如果所有部门都小于层，就要去部门下面的子部门了

								getLayerDepartmentModelList(listAll,
										layerFrom, list);
							}
							count++;
						}
					}
				}
			}
			// When no root was counted, the picker falls back to a whole layer of the company,
			// with 0 read as layer 1.
			if (count > 0) {
				return list;
			} else if (layer != null && layer.trim().length() > 0
					&& (!"0|0".equals(layer))) {
				// layer 此时已只含起始层号
				layerFrom = Integer.parseInt(null2Zero(layer));
				layerFrom = layerFrom == 0 ? 1 : layerFrom;
				return DepartmentCache.getDepartmentListOfLayer(layerFrom,
						companyid);
			} else {
				return DepartmentCache.getDepartmentListOfLayer(1,
						companyid);
			}
		} else if (root != null && root.trim().length() > 0
				&& (!root.trim().equals("0")) && (!"|".equals(root))) {
			String roots = null;
			String deptid = null;

			int count = 0;

			//有配置部门号
			//多个部门可以用|这个符号来分隔填写
			String[] rootArray = root.split("\\|");

			for (int i = 0; i < rootArray.length; i++) {
				roots = rootArray[i];
				// 有配置部门号
				if (roots != null && roots.trim().length() > 0) {
					deptid = roots;

					// 动态获取部门ID号
					deptid = SDK.getRuleAPI().executeAtScript(deptid);
					deptModel = DepartmentCache.getModel(deptid);
					if (deptModel != null) {
						list.add(deptModel);
						count++;
					}
				}
			}
			if (count > 0) {
				return list;
			} else {
				// If none of the roots resolved, layer 1 of the given company is shown instead.
				return DepartmentCache.getDepartmentListOfLayer(1,
						companyid);
			}
		} else {
			// 直接判断有无部门层，如果有层就
			if (layer != null && layer.trim().length() > 0
					&& (!"0|0".equals(layer)) && (!"|".equals(layer))) {

				// With no root configured, only the start layer is used: "3|5" shows all layer-3
				// departments of the company, and a non-numeric or zero start shows layer 1.
				if (layer.indexOf("|") == -1) {
					layer = layer + "|";
				}

				layer = layer.substring(0, layer.indexOf("|"));
				layer = isNumber(layer) ? layer : "1";
				int layerFrom = Integer.parseInt(null2Zero(layer));
				layerFrom = layerFrom == 0 ? 1 : layerFrom;
				// 获取一整层的部门
				return DepartmentCache
						.getDepartmentListOfLayer(layerFrom, companyid);
			} else {
				// 指定公司全部的一级部门
				return DepartmentCache.getDepartmentListOfLayer(1, companyid);
			}
		}
	}

	/**
	 * 获得特定机构信息生成器的指定机构节点的下级机构，设置了层级控制时只保留层号在范围内的
	 * 
	 * @param addressUIFlexModel
	 *            特定机构配置信息
	 * @param parentDepartmentId
	 *            上级机构ID，多个用|分隔
	 * @return List 机构模型列表
	 * 
	 */
	public List<DepartmentModel> getNodeDepartmentList(
			AdvancedAddressModel addressUIFlexModel, String parentDepartmentId) {
		// The request counts as the initial page only when isShowUser is "false"; a missing
		// request context or any error while reading it leaves this false.
		boolean isInitPage = false;
		// 判断当前是否是初始化页面，不是初始化页面才可以走以下程序①如果有layerfrom，走以下程序②如果没有就，直接getsubdep
		try {
			Map<String, String> parameters = DispatcherRequest.getContext()
					.getExchange().getParameters();
			String isShowUser = parameters.get("isShowUser");
			if ("false".equals(isShowUser)) {
				isInitPage = true;
			}
		} catch (Exception e) {
		}

		// 获得用户配置的根机构节点
		String rootDeptId = addressUIFlexModel.getRootDetpId();

		// 下级机构的最小层数
		String LayerFrom = addressUIFlexModel.getLayerFrom();
		// 下级机构的最大层数
		String layerTo = addressUIFlexModel.getLayerTo();

		// 设置了层级控制的
		if (!UtilString.isEmpty(LayerFrom) && !UtilString.isEmpty(layerTo)) {
			// A non-numeric layerTo makes parseInt throw NumberFormatException. Only this upper
			// bound filters the children; layerFrom is just tested for being present.
			int layerEnd = Integer.parseInt(this.null2Zero(layerTo));
			if (layerEnd > 0) {
				// Children of every pipe-separated parent are merged in parent order and kept when
				// their layer is at most layerTo; a layerTo of zero or less returns null instead
				// of a list.
				String[] ids = parentDepartmentId.split("\\|");
				List<DepartmentModel> subDepartmentListNew = new ArrayList<DepartmentModel>();
				for (int m = 0; m < ids.length; m++) {
					List<DepartmentModel> subDepartmentList = DepartmentCache
							.getSubDepartments(ids[m]);
					for (int i = 0; i < subDepartmentList.size(); i++) {
						DepartmentModel departmentModel = subDepartmentList
								.get(i);
						if (departmentModel != null
								&& departmentModel.getLayer() <= layerEnd) {
							subDepartmentListNew.add(departmentModel);
						}
					}
				}
				return subDepartmentListNew;
			} else {
				return null;
			}

		} else if (isInitPage && !UtilString.isEmpty(rootDeptId)
				&& rootDeptId.contains("|")) {
			// 加载配置的全部根机构
			List<DepartmentModel> departmentList = new ArrayList<DepartmentModel>();
			// On the initial page with several configured roots, the roots themselves are returned
			// and the parentDepartmentId argument is not used.
			String[] ids = rootDeptId.split("\\|");
			DepartmentModel dept;
			for (String id : ids) {
				dept = DepartmentCache.getModel(id);
				if (dept != null) {
					departmentList.add(dept);
				}
			}
			return departmentList;
		} else {// 返回各上级机构的全部下级机构
			// Without layer limits, all cached children of each parent are concatenated; the same
			// child listed under two parents would appear twice.
			String[] ids = parentDepartmentId.split("\\|");
			List<DepartmentModel> subDepartmentList = new ArrayList<DepartmentModel>();
			for (int m = 0; m < ids.length; m++) {
				List<DepartmentModel> item = DepartmentCache
						.getSubDepartments(ids[m]);
				subDepartmentList.addAll(item);
			}
			return subDepartmentList;
		}

	}

	/**
	 * 获得用户配置的角色列表
	 */
	public Map getRoleList(AdvancedAddressModel addressUIFlexModel) {
		return null;
	}

	/**
	 * Turns null or blank into "0" so parseInt receives a number; any other string is returned
	 * unchanged.
	 */
	private String null2Zero(String arg) {
		if (arg == null || arg.trim().length() == 0)
			return "0";
		return arg;
	}

	/**
	 * 设置用户的目标字段值
	 * 
	 * @param model
	 *            用户模型
	 * @return string
	 */
	public String getAddressUIFlexTargetFieldValueUser(UserModel model,
			AdvancedAddressModel addressUIFlexModel) {
		String sourceField = addressUIFlexModel.getSourceField();
		// Each configured field adds one segment followed by a pipe; unknown field names add an
		// empty segment to keep positions aligned. Fields prefixed "ORGDEPARTMENT." or
		// "ORGCOMPANY." read the user's department or its company, and fields with no prefix or
		// "ORGUSER." read the user. Names are matched in upper case.
		String[] sourceFields = sourceField.split("\\|");
		StringBuilder targetFieldValue = new StringBuilder();
		for (int i = 0; i < sourceFields.length; i++) {
			String filed = sourceFields[i];
			filed = filed.toUpperCase();
			if (filed.indexOf("ORGDEPARTMENT.") == 0) {
				DepartmentModel departmentModel = DepartmentCache.getModel(model
						.getDepartmentId());
				filed = filed.substring(filed.indexOf(".") + 1, filed.length());
				// If the user's department is not cached or the name after the dot is blank, no
				// segment is added, so later values shift one place left.
				if (departmentModel != null && filed != null
						&& filed.trim().length() > 0) {
					if (filed.equals("COMPANYID")) {
						targetFieldValue.append(
								departmentModel.getCompanyId()).append("|");
					} else if (filed.equals("ID")) {
						targetFieldValue.append(departmentModel.getId()).append(
								"|");
					} else if (filed.equals("DEPARTMENTNAME")) {
						targetFieldValue.append(departmentModel.getName())
								.append("|");
					} else if (filed.equals("DEPARTMENTDESC")) {
						targetFieldValue.append(departmentModel.getDesc())
								.append("|");
					} else if (filed.equals("DEPARTMENTNO")) {
						targetFieldValue.append(departmentModel.getNo()).append(
								"|");
					} else if (filed.equals("DEPARTMENTZONE")) {
						targetFieldValue.append(departmentModel.getNo()).append(
								"|");
					} else if (filed.equals("EXT1")) {
						targetFieldValue.append(departmentModel.getExt1())
								.append("|");
					} else if (filed.equals("EXT2")) {
						targetFieldValue.append(departmentModel.getExt2())
								.append("|");
					} else {
						targetFieldValue.append("").append("|");
					}
				}
			} else if (filed.indexOf("ORGCOMPANY.") == 0) {
				DepartmentModel departmentModel = DepartmentCache.getModel(model
						.getDepartmentId());
				filed = filed.substring(filed.indexOf(".") + 1, filed.length());
				if (departmentModel != null && filed != null
						&& filed.trim().length() > 0) {
					// A department whose company is missing from the cache likewise adds no
					// segment for this field.
					CompanyModel companModel = CompanyCache
							.getModel(departmentModel.getCompanyId());
					if (companModel != null) {
						if (filed.equals("ID")) {
							targetFieldValue.append(companModel.getId())
									.append("|");
						} else if (filed.equals("COMPANYNAME")) {
							targetFieldValue.append(companModel.getName())
									.append("|");
						} else if (filed.equals("COMPANYDESC")) {
							targetFieldValue.append(companModel.getDesc())
									.append("|");
						} else if (filed.equals("COMPANYTYPE")) {
							targetFieldValue.append(companModel.getType())
									.append("|");
						} else {
							targetFieldValue.append("").append("|");
						}
					}
				}
			} else {
				if (filed.indexOf("ORGUSER.") == 0) {
					filed = filed.substring(filed.indexOf(".") + 1,
							filed.length());
				}
				if (filed != null && filed.trim().length() > 0) {
					if (filed.equals("ID")) {
						targetFieldValue.append(model.getUniqueId()).append("|");
					} else if (filed.equals("DEPARTMENTID")) {
						targetFieldValue.append(model.getDepartmentId())
								.append("|");
					} else if (filed.equals("EMAIL")) {
						targetFieldValue.append(model.getEmail()).append("|");
					} else if (filed.equals("EXT1")) {
						targetFieldValue.append(model.getExt1()).append("|");
					} else if (filed.equals("EXT2")) {
						targetFieldValue.append(model.getExt2()).append("|");
					} else if (filed.equals("EXT3")) {
						targetFieldValue.append(model.getExt3()).append("|");
					} else if (filed.equals("EXT4")) {
						targetFieldValue.append(model.getExt4()).append("|");
					} else if (filed.equals("EXT5")) {
						targetFieldValue.append(model.getExt5()).append("|");
					} else if (filed.equals("USERID")
							|| filed.equals("UID")) {
						// USERID and UID both give the alias names from the ORG API for the user's
						// UID, whereas SUID gives the raw UID.
						targetFieldValue
								.append(SDK.getORGAPI().getUserAliasNames(
										model.getUID())).append("|");
					} else if (filed.equals("SUID")) {
						targetFieldValue.append(model.getUID()).append("|");
					} else if (filed.equals("POSITION_LAYER")) {
						targetFieldValue.append(model.getPositionLayer())
								.append("|");
					} else if (filed.equals("POSITION_NAME")) {
						targetFieldValue.append(model.getPositionName()).append("|");
					} else if (filed.equals("POSITION_NO")) {
						targetFieldValue.append(model.getPositionNo()).append(
								"|");
					} else if (filed.equals("USERNAME")) {
						targetFieldValue.append(model.getUserName()).append(
								"|");
					} else if (filed.equals("USERNO")) {
						targetFieldValue.append(model.getUserNo()).append("|");
					} else if (filed.equals("ROLEID")) {
						targetFieldValue.append(model.getRoleId()).append("|");
					} else {
						targetFieldValue.append("").append("|");
					}
				}
			}

		}
		// Only the trailing pipe is cut: "orguser.userName|orgdepartment.id" gives "name|deptId".
		// A lone "|", from a single unknown field, is returned unchanged, and a null getter result
		// is appended as "null".
		String value = targetFieldValue.toString();
		if (!value.equals("|")) {
			if (targetFieldValue.toString().endsWith("|")) {
				value = value
						.substring(0, value.lastIndexOf("|"));
			}
		}
		return value;
	}

	/**
	 * 设置机构的目标字段值
	 * 
	 * @param model
	 *            机构模型
	 * @return string
	 */
	public String getAddressUIFlexTargetFieldValueDept(DepartmentModel model,
			AdvancedAddressModel addressUIFlexModel) {

		String sourceField = addressUIFlexModel.getSourceField();
		String[] sourceFields = sourceField.split("\\|");
		StringBuilder targetFieldValue = new StringBuilder();
		for (int i = 0; i < sourceFields.length; i++) {
			String filed = sourceFields[i];
			filed = filed.toUpperCase();
			// Company fields come from the department's own company; all other names, with or
			// without the "ORGDEPARTMENT." prefix, read the department itself.
			if (filed.indexOf("ORGCOMPANY.") == 0) {
				filed = filed.substring(filed.indexOf(".") + 1, filed.length());
				CompanyModel companModel = CompanyCache.getModel(model
						.getCompanyId());
				if (companModel != null) {
					if (filed.equals("ID")) {
						targetFieldValue.append(companModel.getId())
								.append("|");
					} else if (filed.equals("COMPANYNAME")) {
						targetFieldValue.append(companModel.getName()).append(
								"|");
					} else if (filed.equals("COMPANYDESC")) {
						targetFieldValue.append(companModel.getDesc()).append(
								"|");
					} else if (filed.equals("COMPANYTYPE")) {
						targetFieldValue.append(companModel.getType()).append(
								"|");
					} else {
						targetFieldValue.append("").append("|");
					}
				}
			} else {
				if (filed.indexOf("ORGDEPARTMENT.") == 0) {
					filed = filed.substring(filed.indexOf(".") + 1, filed.length());
				}
				if (model != null && filed != null
						&& filed.trim().length() > 0) {
					if (filed.equals("COMPANYID")) {
						targetFieldValue.append(model.getCompanyId()).append(
								"|");
					} else if (filed.equals("ID")) {
						targetFieldValue.append(model.getId()).append("|");
					} else if (filed.equals("DEPARTMENTNAME")) {
						targetFieldValue.append(model.getName()).append("|");
					} else if (filed.equals("DEPARTMENTDESC")) {
						targetFieldValue.append(model.getDesc()).append("|");
					} else if (filed.equals("DEPARTMENTNO")) {
						targetFieldValue.append(model.getNo()).append("|");
					} else if (filed.equals("DEPARTMENTZONE")) {
						targetFieldValue.append(model.getNo()).append("|");
					} else if (filed.equals("EXT1")) {
						targetFieldValue.append(model.getExt1()).append("|");
					} else if (filed.equals("EXT2")) {
						targetFieldValue.append(model.getExt2()).append("|");
					} else {
						targetFieldValue.append("").append("|");
					}
				}
			}
		}
		String value = targetFieldValue.toString();
		// Unlike the user variant, a lone "|" is cut here too and the method returns an empty
		// string.
		if (targetFieldValue.toString().endsWith("|")) {
			value = value
					.substring(0, value.lastIndexOf("|"));
		}
		return value;
	}

	/**
	 * 设置表单数据
	 * 
	 * @param bindValue
	 *            绑定值
	 * @return Map
	 */
	public Map setWebFormData(String bindValue) {
		Map _webFormData = new HashMap();
		String _gridRowData = null;
		// The part after the marker is kept as grid JSON, and only the part before it is parsed as
		// form entries.
		if (bindValue.indexOf(_PREFX) != -1) {
			_gridRowData = bindValue.substring(bindValue.indexOf(_PREFX)
					+ _PREFX.length());
			bindValue = bindValue
					.substring(0, bindValue.indexOf(_PREFX));
		}
		bindValue = bindValue.trim();
		// Each pass cuts off text up to and including the first "}" as one entry, then drops the
		// rest through its next "_" and trims it; the loop ends once no "{" remains.
		while (bindValue.length() > 0 && bindValue.indexOf("{") > -1) {
			String entry = bindValue.substring(0, bindValue.indexOf("}") + 1);
			bindValue = bindValue.substring(bindValue.indexOf("}") + 1);
			bindValue = bindValue.substring(bindValue.indexOf("_") + 1).trim();
			// UtilString.matchValue is asked for the text between "_" and "{" as the key and
			// between "{" and "}" as the value; entries with an empty key are dropped, and a
			// missing value is stored as "".
			String key = new UtilString(entry).matchValue("_", "{");
			String value = new UtilString(entry).matchValue("{", "}");
			value = value == null ? "" : value;
			if (key != null && value != null && key.length() > 0) {
				_webFormData.put(key, value);
			}
		}
		Map currentGridRow = new HashMap();
		if (_gridRowData != null) {
			JSONObject jo = UtilSerialize
					.parseObject(_gridRowData);
			Iterator it = jo.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				// Every grid value is read as a string, and null becomes "".
				String value = jo.getString(key);
				value = (value == null) ? "" : value;
				if (key != null && value != null) {
					currentGridRow.put(key, value);
				}
			}
		}
		// "GRID" is always present, holding an empty map when the bind value had no grid part.
		_webFormData.put("GRID", currentGridRow);
		return _webFormData;
	}
}
