/*
 * Routes address-book and organization-tree requests, each keyed by a mapping command name, to a
 * helper object built from the caller's UserContext, and returns the string the helper produces as
 * an HTML page or JSON. The older endpoints take individual parameters and convert or default a
 * few of them before delegating. The CLIENT_AWSUI_* endpoints pass the whole RequestParams to
 * AddressBookWeb. No state is kept between calls because every handler creates a fresh helper, so
 * the handlers can be called in any order. Two mobile handlers also write appId into the current
 * request's parameter map before delegating.
 */
package com.evvalio.bpms.org;

import com.evvalio.bpms.org.addresstree.ACAddressBookWeb;
import com.evvalio.bpms.org.addresstree.AddressBookWeb;
import com.evvalio.bpms.org.addresstree.OrganizationAddressBookWeb;
import com.evvalio.bpms.org.web.SearchOrgObjectWeb;
import com.evvalio.bpms.org.web.TreeDepartmentWeb;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.bpms.util.UtilString;

/**
 * 地址簿相关控制器
 */
@Controller
public class AddressUIController {
	/**
	 * 获取字典树数据
	 * @param me
	 * @param requestType
	 * @param param1
	 * @param param2
	 * @param param3
	 * @return
	 */
	@Mapping("CLIENT_UI_XMLDICT_PUBLIC_TREE_JSON")
	public String getDictionaryPublicTreeLoaderJSONDATE(UserContext me, String requestType, String param1, String param2, String param3) {
		// The three generic params are passed to the tree builder unchanged, so their meaning
		// depends on requestType.
		TreeDepartmentWeb web = new TreeDepartmentWeb(me);
		return web.getJsonTreeOfORG(requestType, param1, param2, param3);
	}

	/**
	 * 搜索组织机构
	 * @param me
	 * @param filterName
	 * @param groupType
	 * @param companyId
	 * @param departmentObject
	 * @param userObject
	 * @param roleObject
	 * @param query
	 * @param limit
	 * @param currentPage
	 * @return
	 */
	@Mapping("CLIENT_UI_OBJECT_SEARCH")
	public String searchOrg(UserContext me, String filterName,int groupType,String companyId,String departmentObject,String userObject,String roleObject,String query,int limit,int currentPage){
		SearchOrgObjectWeb web = new SearchOrgObjectWeb(me);
		// The search receives the query text, group type and company, plus limit and currentPage
		// for paging.
		return web.getAddressSearchResultToJSON(query, groupType, companyId, limit, currentPage);
	}

	/**
	 * 组织机构地址簿视图
	 * @param me 登陆用户
	 * @param appId 应用ID
	 * @param address 地址簿参数
	 * @return
	 */
	@Mapping("CLIENT_UI_ADDRESSBOOK")
	public String openAddress(UserContext me, @Param(defaultValue="_bpm.portal")String appId, String address){
		OrganizationAddressBookWeb web = new OrganizationAddressBookWeb(me);
		// Always passes 0 as the first argument to addressPage, together with the raw address
		// string.
		return web.addressPage(0,address);
	}

	/**
	 * 选择办理任务用户
	 * @param me 登陆用户
	 * @param keyWord 关键字
	 * @param dept 部门
	 * @param type 地址簿类型
	 * @param havaChooseUser 已经选择的用户
	 * @param addressConfig 地址簿的配置参数
	 * @param isShowUser 是否选择用户
	 * @param taskType 任务类型
	 * @param appId 应用ID
	 * @param todoChoiceType 待办选择类型
	 * @return
	 */
	@Mapping("CLIENT_UI_MOBILE_CHOOSE_TASK_PERSON")
	public String openChooseTaskPerson(UserContext me, String keyWord, String dept, String type, String havaChooseUser,String addressConfig,boolean isShowUser, String taskType,String appId,String todoChoiceType,String nodeType,String fullPathName){
		OrganizationAddressBookWeb web = new OrganizationAddressBookWeb(me);
		// Puts appId into the current exchange's parameter map before the page is built, so the
		// value is present for the rest of this request's handling.
		DispatcherRequest.getContext().getExchange().getParameters().put("appId", appId);
		return web.chooseMobilePersonPage(keyWord, dept, type, havaChooseUser, addressConfig, isShowUser, taskType,todoChoiceType,nodeType,fullPathName);
	}

	/**
	 * 获取移动端地址簿树形结构数据
	 * @param me 登陆用户
	 * @param deptId 当前部门ID
	 * @param addressConfig 地址簿配置参数
	 * @param appId 应用ID
	 * @param companyId 公司ID
	 * @param type 类型
	 * @return
	 */
	@Mapping("CLIENT_UI_MOBILE_PARENT_DEPT_USER_HTML")
	public String CLIENT_UI_PARENT_DEPT_HTML(UserContext me,String deptId,String addressConfig,String appId,String companyId,String type,String fullPathName){
		OrganizationAddressBookWeb web = new OrganizationAddressBookWeb(me);
		// Same appId step as the task-person handler, done before the mobile department HTML is
		// produced.
		DispatcherRequest.getContext().getExchange().getParameters().put("appId", appId);
		return web.getMobileParentDepartmentUserHtml(deptId, addressConfig, companyId, type,fullPathName);
	}

	/**
	 * 获取地址簿的JSON结构数据
	 * @param me 登陆用户
	 * @param companyId 公司ID
	 * @param group 分组
	 * @param addressType 地址簿类型
	 * @param sourceField 来源字段
	 * @return
	 */
	@Mapping("CLIENT_UI_ADDRESS_JSON")
	public String openAddressJSON(UserContext me, String companyId,String group, String addressType,String sourceField){
		OrganizationAddressBookWeb web = new OrganizationAddressBookWeb(me);
		// group arrives as text and is parsed to an int. An empty or non-numeric value throws
		// NumberFormatException before any lookup. The third argument is always null.
		return web.getAddressJSON(companyId, Integer.parseInt(group), null, addressType);
	}

	/**
	 * 获取高级地址簿的JSON结构数据
	 * @param me 登陆用户
	 * @param companyId 公司ID
	 * @param group 分组
	 * @param config 地址簿配置参数
	 * @return
	 */
	@Mapping("CLIENT_UI_ADVANCED_ADDRESS_JSON")
	public String openAdvaneceAddressJSON(UserContext me, String companyId,String group, String config){
		OrganizationAddressBookWeb web = new OrganizationAddressBookWeb(me);
		// Same int parsing of group as the plain address JSON handler, with the advanced config
		// string passed alongside.
		return web.getAdvaneceAddressJSON(companyId, Integer.parseInt(group), config);
	}

	/**
	 * 获取树节点的子节点JSON数据
	 * @param me 登陆用户
	 * @param requestType 请求类型
	 * @param param1
	 * @param param2
	 * @param param3
	 * @param param4 为空时按"0"处理
	 * @return
	 */
	@Mapping("CLIENT_UI_ADDRESS_SUBJSON")
	public String getAddressSubJSON(UserContext me, String requestType, String param1,String param2,String param3,String param4){
		OrganizationAddressBookWeb web = new OrganizationAddressBookWeb(me);
		// A blank or whitespace-only param4 is replaced by "0". For example, "  " becomes "0",
		// while " 5 " is passed on untrimmed as " 5 ".
		param4 = param4.trim().length()==0?"0":param4;
		return web.getJsonTreeOfORG(requestType, param1, param2, param3,param4);
	}

	/**
	 * 获取高级地址簿的树节点的子节点JSON数据
	 * @param me 登陆用户
	 * @param requestType 请求类型
	 * @param param1
	 * @param param2
	 * @param param3
	 * @param param4 为空时按"0"处理
	 * @param config 地址簿配置参数
	 * @param appId 应用ID
	 * @return
	 */
	@Mapping("CLIENT_UI_ADDRESS_ADVANCED_SUBJSON")
	public String getAdvanecedAddressJSON(UserContext me, String requestType, String param1,String param2,String param3,String param4,String config,String appId){
		OrganizationAddressBookWeb web = new OrganizationAddressBookWeb(me);
		// Applies the same param4 defaulting as getAddressSubJSON, then delegates to
		// getAdvancedJson with the config string.
		param4 = param4.trim().length()==0?"0":param4;
		return web.getAdvancedJson(requestType, param1, param2, param3,param4,config);
	}

	/**
	 * 获取自定义的执行人
	 * @param me 登陆用户
	 * @param leafType 节点类型
	 * @param sourceIds 相关资源ID
	 * @param atString 执行人表达式
	 * @return
	 */
	@Mapping("CLIENT_UI_ADDRESS_ADVANCED_CUSTOM_EXECUTEAT")
	public String getCustomExecuteAt(UserContext me, String leafType,String sourceIds, String atString){
		OrganizationAddressBookWeb web = new OrganizationAddressBookWeb(me);
		return web.getCustomExecuteAt(leafType, sourceIds, atString);
	}

	/**
	 * Builds the access-control address book for a resource. orgType chooses the tree (1 for
	 * roles, 0 for organization), and select_company is the value submitted by the company
	 * drop-down that ACAddressBookWeb renders.
	 */
	@Mapping("CLIENT_UI_AC_ADDRESSBOOK_PAGE")
	public String getWebNotifyRange(UserContext me,
			String resourceId,
			String resourceType,
			String defAssignmentTypes,
			String select_company,
			int accessMode,
			int orgType,
			String search,
			String invoke){
		ACAddressBookWeb web = new ACAddressBookWeb(me);
		// An empty company choice falls back to the logged-in user's own company.
		if (UtilString.isEmpty(select_company)) {
			select_company = me.getCompanyModel().getId();
		}
		// The role tree calls trim on search, so null is turned into an empty string, which means
		// no search filtering.
		search = search == null ? "" : search;
		// Passes -1 as the access mode, false for isRead and an empty reminder text, and forwards
		// orgType as the showType.
		return web.getAcAddressPage(resourceId, resourceType, defAssignmentTypes, -1, false,select_company,"", orgType, search, invoke);
	}


	/**
	 * Each CLIENT_AWSUI_* handler below hands the full RequestParams to a new AddressBookWeb and
	 * returns its result.
	 */
	@Mapping("CLIENT_AWSUI_ADDRESSBOOK")
	public String openNewAddress(UserContext me,RequestParams params){
		AddressBookWeb web = new AddressBookWeb(me);
		return web.addressPage(params);
	}
	
	@Mapping("CLIENT_AWSUI_ADDRESS_VALUE")
	public String addressDisplayValue(UserContext me,RequestParams params){
		AddressBookWeb web = new AddressBookWeb(me);
		return web.addressDisplayValue(params);
	}
	
	@Mapping("CLIENT_AWSUI_ADDRESSBOOK_GROUPDATA")
	public String addressGroupData(UserContext me,RequestParams params){
		AddressBookWeb web = new AddressBookWeb(me);
		// The tree data object is converted with toString before it is returned.
		return web.getAddressTreeData(params).toString();
	}

	@Mapping("CLIENT_AWSUI_ADDRESS_SEARCH")
	public String search(UserContext me,RequestParams params){
		AddressBookWeb web = new AddressBookWeb(me);
		return web.search(params);
	}
	
	@Mapping("CLIENT_AWSUI_ADDRESS_SUBJSON")
	public String subJson(UserContext me,RequestParams params){
		AddressBookWeb web = new AddressBookWeb(me);
		return web.getSubJsonData(params);
	}

	@Mapping("CLIENT_AWSUI_ADDRESS_ADD_HISTORY_DATA")
	public String addUserSelectHistory(UserContext me,RequestParams params){
		AddressBookWeb web = new AddressBookWeb(me);
		// History handlers pass me again alongside the params.
		return web.addUserSelectHistory(me,params);
	}
	
	@Mapping("CLIENT_AWSUI_ADDRESS_GET_HISTORY_DATA")
	public String getUserSelectHistory(UserContext me,RequestParams params){
		AddressBookWeb web = new AddressBookWeb(me);
		return web.getUserSelectHistory(me,params);
	}
}
