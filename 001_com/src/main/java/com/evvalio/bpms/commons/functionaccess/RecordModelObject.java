/*
 * Describes one access record of a platform resource, identified by a numeric type code and a
 * resource id, with tmp1 and tmp2 as extra keys for types 4 and 6; subclasses supply getSystem.
 * Each call resolves the resource again from the cache matching its type, and nothing found is
 * kept between calls. isBad reports whether that lookup fails, getFunctionSName returns a display
 * name, getAppInfo builds an HTML app label plus category, getImgSrc picks an icon string, and
 * getOnClick builds a JSON node wrapped in an onclick attribute. The type code therefore decides
 * the cache used by every lookup method.
 */
package com.evvalio.bpms.commons.functionaccess;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RecordModelObject extends PlatformMetaModelBean {
	/**
	 * Icon string for each type code, filled once by the static block and read only by getImgSrc;
	 * a type with no entry yields "" there.
	 */
	private final static Map<Integer, String> TYPE2SRC = new HashMap<Integer, String>();
	/**
	 * Table and column names for the access record; none of this class's methods read them.
	 */
	public static final String DATABASE_ENTITY = "SYS_FUNCTION_ACCESS";
	public static final String FIELD_ID = "ID";
	public static final String FIELD_CATEGORYTYPE = "CATEGORYTYPE";
	public static final String FIELD_ACCESSUSER = "ACCESSUSER";
	public static final String FIELD_ACCESSTIME = "ACCESSTIME";
	public static final String FIELD_RESOURCETYPE = "RESOURCETYPE";
	public static final String FIELD_RESOURCEID = "RESOURCEID";
	public static final String FIELD_EXT1 = "EXT1";
	public static final String FIELD_EXT2 = "EXT2";
	private String id = "";
	private String uid = "";
	/**
	 * 类别（1：流程，2：表单，3：业务对象）
	 */
	private int type;
	/**
	 * Key passed to whichever cache the type selects; for type 6, ".xml" is appended to it to form
	 * the dictionary file name.
	 */
	private String resourceid = "";
	/**
	 * For types 4 and 6 this is the first argument to DWCache.getModel and Xml2DictUtil.getModel,
	 * and for type 6 getAppInfo also uses it directly as the app id.
	 */
	private String tmp1 = ""; // 扩展适用于数据字典的字段(app)
	/**
	 * Only compared with "createCD" in the type 6 branches, where that value makes isDic false;
	 * any other value, including "", gives true.
	 */
	private String tmp2 = "";// 扩展适用于数据字典判断是字典表还是从表
	private Timestamp opTime;
	/**
	 * Written only by isBad, so it holds the result of the latest isBad call, or false before the
	 * first one.
	 */
	private boolean bad = false;
	static {
		TYPE2SRC.put(Integer.valueOf(2), "&#xe705;");
		TYPE2SRC.put(Integer.valueOf(3), "&#58949;");
		TYPE2SRC.put(Integer.valueOf(1), "&#59106;");
		TYPE2SRC.put(Integer.valueOf(4), "&#59804;");
		TYPE2SRC.put(Integer.valueOf(6), "&#xe7c3;");
		TYPE2SRC.put(Integer.valueOf(61), "cc.png?v=1");
		TYPE2SRC.put(Integer.valueOf(22), "department.png?v=1");
		TYPE2SRC.put(Integer.valueOf(24), "role.png?v=1");
		TYPE2SRC.put(Integer.valueOf(62), "schedule.png?v=1");
		TYPE2SRC.put(Integer.valueOf(41), "securitygroup.png?v=1");
		TYPE2SRC.put(Integer.valueOf(23), "user.png?v=1");
		TYPE2SRC.put(Integer.valueOf(25), "orgteam.png?v=1");
		//内外组织
		TYPE2SRC.put(Integer.valueOf(21), "org.company.png?v=1");
		TYPE2SRC.put(Integer.valueOf(26), "vcompany.png?v=1");
		TYPE2SRC.put(Integer.valueOf(27), "vdept.png?v=1");
		TYPE2SRC.put(Integer.valueOf(28), "vuser.png?v=1");
	}

	/**
	 * RecordThread joins this value with getUID to form the key it counts records under.
	 */
	public abstract int getSystem();

	public Timestamp getOpTime() {
		return opTime;
	}

	public void setOpTime(Timestamp opTime) {
		this.opTime = opTime;
	}

	/**
	 * Picks the cache for the type and reports true when its lookup returns null. Types with no
	 * branch here (21, 26, 27, 28 or unknown codes) leave bad unchanged, so they report false
	 * unless an earlier call set it. For example, type 4 with tmp1 "a1" looks up
	 * DWCache.getModel("a1", resourceid).
	 */
	public boolean isBad() {
		if (type == 61) {
			CCModel model = CCCache.getInstance().getModel(resourceid);
			bad = model == null;
		} else if (type == 22) {
			DepartmentModel model = DepartmentCache.getModel(resourceid);
			bad = model == null;
		} else if (type == 2) {
			FormModel model = FormCache.getInstance().getModel(resourceid);
			bad = model == null;
		} else if (type == 3) {
			BOModel model = BOCache.getInstance().getModel(resourceid);
			bad = model == null;
		} else if (type == 24) {
			RoleModel model = RoleCache.getModel(resourceid);
			bad = model == null;
		} else if (type == 62) {
			AWSScheduleModel scheduleModel = AWSScheduleCache.getInstance().getModel(resourceid);
			bad = scheduleModel == null;
		} else if (type == 41) {
			PermissionModel sercurityGroupmodel = PermissionCache.getModel(resourceid);
			bad = sercurityGroupmodel == null;
		} else if (type == 23) {
			UserModel model = UserCache.getModelOfUniqueId(resourceid);
			bad = model == null;
		} else if (type == 25) {
			TeamModel model = TeamCache.getModel(resourceid);
			bad = model == null;
		} else if (type == 1) {
			ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(resourceid);
			bad = processDefModel == null;
		} else if (type == 4) {
			DWModel dwModel = DWCache.getInstance().getModel(getTmp1(), resourceid);
			bad = dwModel == null;
		} else if(type==6){
			// isDic is false only when tmp2 is exactly "createCD"; it selects which kind of
			// dictionary Xml2DictUtil loads from "<resourceid>.xml".
			boolean isDic="createCD".equals(getTmp2())?false:true;
			DictModel model=Xml2DictUtil.getModel(getTmp1(), getRresourceId()+".xml",isDic) ;
			bad = model == null;
		}

		return bad;
	}

	/**
	 * Returns the TYPE2SRC entry for the type, or "" when none exists; the url value set in the
	 * first block is not used in the result.
	 */
	public String getImgSrc() {
		String url = "";
		if ((type >= 1) && (type <= 20)) {
			url = "biz";
		} else if (((type >= 21) && (type <= 40)) || ((type >= 41) && (type <= 60)) || (type >= 61)) {
			
		}
		// Type 6 records with tmp2 "createCD" get their own icon string and skip the map lookup.
		if(getType() == 6){
			if("createCD".equals(getTmp2())){
				return "&#59063;";
			}
		}
		return TYPE2SRC.get(Integer.valueOf(type)) != null ? TYPE2SRC.get(Integer.valueOf(type)) : "";
	}

	/**
	 * Builds a JSON node with id, baseId, type, name and appid, plus type-specific keys, and
	 * returns it as an onclick attribute that calls parent.tryExpandNode and then returns false.
	 * Only types 1, 2, 3, 4 and 6 fill these values; other types send them as "". Those branches
	 * dereference the looked-up model directly, so the resource must resolve (isBad false) before
	 * this is called.
	 */
	public String getOnClick() {
		JSONObject node = new JSONObject();
		// Fifteen zeros prepended to the model id for types 1 to 3, e.g. model id "abc" gives
		// "000000000000000abc"; types 4 and 6 do not use it.
		String prefix = "000000000000000";
		String id = "";
		String name = "";
		String appId = "";
		// This local shadows the type field, which is why the branches test getType() instead.
		String type = "";
		String baseId = "";
		if (getType() == 3) {
			BOModel model = BOCache.getInstance().getModel(resourceid);
			id = prefix + model.getId();
			baseId = model.getId();
			type = "BMBO";
			name = model.getTitle();
			appId = model.getAppId();
			// The icon class depends on entity and view type: VIEW with BOVIEW, VIEW with COMMON,
			// STRUCTURE, and anything else falls to the plain class.
			if (model.getEntityType().equals("VIEW") && model.getViewType().equals("BOVIEW")) {
				node.put("iconCls", "treeBMBOVBOView");
				node.put("iconClsName", "treeBMBOVBOView");
			} else if (model.getEntityType().equals("VIEW") && model.getViewType().equals("COMMON")) {
				node.put("iconCls", "treeBMBOVCommon");
				node.put("iconClsName", "treeBMBOVCommon");
			} else if (model.getEntityType().equals("STRUCTURE")) {
				node.put("iconCls", "treeBMBOStructure");
				node.put("iconClsName", "treeBMBOStructure");
			} else {
				node.put("iconCls", "treeBMBO");
				node.put("iconClsName", "treeBMBO");
			}
			node.put("category", model.getCategoryName());
		} else if (getType() == 1) {
			ProcessDefinition model = ProcessDefCache.getInstance().getModel(getRresourceId());
			id = prefix + model.getId();
			baseId = model.getId();
			type = "BMPD";
			name = ProcessDefVersionUtil.getProcessNameOfVersion(model);
			appId = model.getAppId();
			// capdId is the MD5 key built from the process group and category by getGroupId.
			node.put("capdId", getGroupId(model));
			node.put("category", model.getCategoryName());
		} else if (getType() == 2) {
			FormModel model = FormCache.getInstance().getModel(getRresourceId());
			id = prefix + model.getId();
			baseId = model.getId();
			type = "BMForm";
			name = model.getTitle();
			appId = model.getAppId();
			node.put("category", model.getCategoryName()); 
		}else if (getType() == 6){
			boolean isDic="createCD".equals(getTmp2())?false:true;
			DictModel model=Xml2DictUtil.getModel(getTmp1(), getRresourceId()+".xml",isDic);
			baseId =  model.getId();
			// Dictionary ids and node types differ by kind: "XD_" and BMDICXD when isDic is true,
			// "CD_" and BMDICCD otherwise.
			if(isDic){
				id = "XD_"+model.getId();
				type="BMDICXD";
			}else{
				type="BMDICCD";
				id = "CD_"+model.getId();
			}
			name = model.getTitle();
			appId = model.getAppId();
			node.put("isDic", isDic);			
			node.put("xmlName",getRresourceId()+".xml");
			node.put("category", model.getCategoryName());		
		}else if(getType()==4){
			DWModel dwModel = DWCache.getInstance().getModel(getTmp1(), resourceid);
			name = dwModel.getTitle().getLabel();
			type = "DWDetailed";
			appId = dwModel.getAppId();
			ProcessDefinition processDef = null;
			// Unless dwType is 2, the group's process definitions in the app are sorted by create
			// time and the first becomes baseId; a null or empty list only logs a warning, so
			// baseId falls back to the DW model id.
			if (dwModel.getDwType() != 2) {
				List<ProcessDefinition> processDefList = ProcessDefCache.getInstance()
						.getListOfGroupId(appId, dwModel.getProcessGroupId());
				if (processDefList == null || processDefList.size() == 0) {
					AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
					AppsLogger.warn(app,
							"数据窗口模型：" + dwModel.getProcessGroupId() + "对应的流程已丢失，如果需要恢复该数据窗口模型，请联系开发人员。");
				} else {
					ProcessDefCache.getInstance().sortByCreateTime(processDefList);
					processDef = processDefList.get(0);
				}
			}
			baseId = (processDef == null) ? dwModel.getId() : processDef.getId();
			// processGroupId carries the record's resourceid, not the id of any process definition
			// found above.
			node.put("processGroupId", getRresourceId());
			node.put("category", dwModel.getCategoryName());
		}
		node.put("id", id);
		node.put("baseId", baseId);
		node.put("type", type);
		node.put("name", name);
		node.put("appid", appId);
		// The JSON text goes through Html.toJSObj and is passed as the single argument of the
		// parent.tryExpandNode call.
		return "onclick='"
				+ Html.toCallJS("parent.tryExpandNode", new Object[] { Html.toJSObj(node.toString()) }) + ";return false;'";
	}
	
	/**
	 * Joins processGroupId, category name and group name with "_", stripping spaces and turning
	 * "." and "-" into "_" in the last two, then returns the MD5 digest. Example: group "g1",
	 * category "Sales Ops.v-2", name "A B" gives "g1_SalesOps_v_2_AB" before hashing.
	 */
	private String getGroupId(ProcessDefinition processDef) {
		MD5 md5 = new MD5();
		StringBuilder id = new StringBuilder();
		id.append(processDef.getProcessGroupId()).append("_");
		id.append(
				processDef.getCategoryName().replaceAll(" ", "").replaceAll("\\.", "_").replaceAll("-", "_"))
				.append("_");
		id.append(processDef.getProcessGroupName().replaceAll(" ", "").replaceAll("\\.", "_").replaceAll("-", "_"));
		return md5.toDigest(id.toString());
	}

	/**
	 * Returns the resolved resource's name or title, or "" when the type has no branch or a
	 * null-checked lookup finds nothing. The type 6 and type 4 branches read their models without
	 * a null check.
	 */
	public String getFunctionSName() {
		String name = "";
		if (type == 61) {
			CCModel model = CCCache.getInstance().getModel(resourceid);
			if (model != null) {
				name = model.getName();
			}
		} else if (type == 22) {
			DepartmentModel model = DepartmentCache.getModel(resourceid);
			if (model != null) {
				name = model.getName();
			}
		} else if (type == 2) {
			FormModel model = FormCache.getInstance().getModel(resourceid);
			if (model != null) {
				name = model.getTitle();
			}
		} else if (type == 3) {
			BOModel model = BOCache.getInstance().getModel(resourceid);
			if (model != null) {
				name = model.getTitle();
			}
		} else if (type == 24) {
			RoleModel model = RoleCache.getModel(resourceid);
			if (model != null) {
				name = model.getName();
			}
		} else if (type == 62) {
			AWSScheduleModel scheduleModel = AWSScheduleCache.getInstance().getModel(resourceid);
			if (scheduleModel != null) {
				name = scheduleModel.getName();
			}
		} else if (type == 41) {
			PermissionModel sercurityGroupmodel = PermissionCache.getModel(resourceid);
			if (sercurityGroupmodel != null) {
				name = sercurityGroupmodel.getPermissionName();
			}
		} else if (type == 23) {
			UserModel model = UserCache.getModelOfUniqueId(resourceid);
			if (model != null) {
				name = model.getUserName();
			}
		} else if (type == 1) {
			ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(resourceid);
			if (processDefModel != null) {
				// The process name is taken in the current request user's language, falling back
				// to the portal default when there is no user context.
				name = ProcessDefVersionUtil.getProcessNameOfVersion(DispatcherRequest.getUserContext()!=null?DispatcherRequest.getUserContext().getLanguage():AWSPortalConf.getDefaultLanguage(),processDefModel);
			}
		} else if (type == 25) {
			TeamModel teamModel = null;
			teamModel = TeamCache.getModel(resourceid);
			if (teamModel != null) {
				name = teamModel.getName();
			}
		} else if (type == 21) {
			CompanyModel companyModel = null;
			companyModel = CompanyCache.getModel(resourceid);
			if(companyModel!=null){
				name = companyModel.getName();
			}
		} else if (type == 26) {
			VUnitModel vcompanyModel = null;
			vcompanyModel = VCompanyCache.getModel(resourceid);
			if (vcompanyModel != null) {
				name = vcompanyModel.getName();
			}
		} else if (type == 27) {
			VDeptModel vDeptModel = null;
			vDeptModel = VDeptCache.getModel(resourceid);
			if(vDeptModel!=null){
				name = vDeptModel.getName();
			}
		} else if (type == 28) {
			VUserModel vUserModel = null;
			vUserModel = VUserCache.getModel(resourceid);
			if(vUserModel!=null){
				// A virtual user shows the name of the user behind its UID, or the raw UID when
				// that user is not in UserCache.
				UserModel us = UserCache.getModel(vUserModel.getUID());
				name = us==null?vUserModel.getUID():us.getUserName();
			}
		}else if (type == 6) {
			boolean isDic="createCD".equals(getTmp2())?false:true;
			DictModel model = Xml2DictUtil.getModel(getTmp1(), getRresourceId()+".xml",isDic);
			name = model.getTitle();
		} else if (type == 4) {
			DWModel dwModel = DWCache.getInstance().getModel(getTmp1(), resourceid);
			name = dwModel.getTitle().getLabel();
		}

		return name;
	}

	/**
	 * First settles appId and category for the type; the organisation types (21 to 28 and 41) keep
	 * appId "", and types 61 and 62 set appId but leave category "". The returned map holds
	 * appInfo and category only when an app context is found, and is empty otherwise.
	 */
	public Map<String, String> getAppInfo(UserContext userContext) {
		String appId = "";
		String category = "";
		if (type == 61) {
			CCModel model = CCCache.getInstance().getModel(resourceid);
			if (model != null) {
				appId = model.getAppId();
			}
		} else if (type == 22) {
			appId = "";
		} else if (type == 2) {
			FormModel model = FormCache.getInstance().getModel(resourceid);
			if (model != null) {
				appId = model.getAppId();
				category = model.getCategoryName();
			}
		} else if (type == 3) {
			BOModel model = BOCache.getInstance().getModel(resourceid);
			if (model != null) {
				appId = model.getAppId();
				category = model.getCategoryName();
			}
		} else if (type == 24) {
			appId = "";
		} else if (type == 62) {
			AWSScheduleModel scheduleModel = AWSScheduleCache.getInstance().getModel(resourceid);
			if (scheduleModel != null) {
				appId = scheduleModel.getAppId();
			}
		} else if (type == 41) {
			appId = "";
		} else if (type == 23) {
			appId = "";
		} else if (type == 1) {
			ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(resourceid);
			if (processDefModel != null) {
				appId = processDefModel.getAppId();
				category = processDefModel.getCategoryName();
			}
		} else if (type == 25) {
			appId = "";
		} else if (type == 21) {
			appId = "";
		} else if (type == 26) {
			appId = "";
		} else if (type == 27) {
			appId = "";
		} else if (type == 28) {
			appId = "";
		} else if (type == 6) {
			// Type 6 takes its app id straight from tmp1 rather than from the loaded dictionary
			// model.
			appId = getTmp1();
			boolean isDic="createCD".equals(getTmp2())?false:true;
			DictModel model = Xml2DictUtil.getModel(getTmp1(), getRresourceId()+".xml",isDic);
			category = model.getCategoryName();
		} else if (type == 4) {
			DWModel dwModel = DWCache.getInstance().getModel(getTmp1(), resourceid);
			appId = dwModel.getAppId();
			category = dwModel.getCategoryName();
		}

		Map<String, String> appInfo = new HashMap<String, String>();
		// When getAppContext returns null, neither key is added, so callers must handle an empty
		// map.
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		if (app != null) {
			StringBuilder s = new StringBuilder();
			// The label is a 16-pixel app icon followed by a div showing the app name, with the
			// app id as its title text.
			s.append("<img src='").append(app.getIcon16Url(userContext)).append("'/> ");
			s.append("<div title='").append(app.getId()).append("'>").append(app.getName()).append("</div>");
			appInfo.put("appInfo", s.toString());
			appInfo.put("category", category);
		}

		return appInfo;
	}

	public String getUID() {
		return uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getRresourceId() {
		return resourceid;
	}

	public void setRresourceId(String resourceid) {
		this.resourceid = resourceid;
	}

	public String getTmp1() {
		// Maps a null tmp1 to "", so the cache lookups never receive null from here.
		return tmp1 == null ? "" : tmp1;
	}

	public void setTmp1(String tmp1) {
		this.tmp1 = tmp1;
	}

	public String getTmp2() {
		// Returns "" when UtilString.isEmpty(tmp2) is true, otherwise tmp2 unchanged.
		return UtilString.isEmpty(tmp2) ? "" : tmp2;
	}

	public void setTmp2(String tmp2) {
		this.tmp2 = tmp2;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
