package com.evvalio.bpms.ui.dict.address.base;

import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Data source behind the address control. It supplies the tree roots, the children of a node,
 * keyword search with paging, the display data for a stored value, and the ancestor chain of a
 * node. All five methods take filter, the extension model as a JSONObject, and the current user as
 * their first arguments. None has a default body, so adding a method here breaks every
 * implementation that lacks it.
 */
public interface AddressUISourceDataInterface {

	/**
	 * 获取组织树列表元素
	 * 
	 * @param filter
	 *            数据过滤参数
	 * @param addressModel
	 *            扩展Model
	 * @param me
	 *            当前用户
	 * @return JSONArray组织树数据列表
	 */
	public JSONArray getOrgTreeData(String filter, JSONObject addressModel, UserContext me);

	/**
	 * 获取子节点列表
	 * 
	 * @param filter
	 *            数据过滤参数
	 * @param addressModel
	 *            扩展Model
	 * @param me
	 *            当前用户
	 * @param parentID
	 *            父节点ID
	 * @param ou
	 *            组织常量，获取群组传'/ugr'，获取部门传'/ou'，传''时获取全量数据
	 * @return JSONArray组织下面子组织列表或子用户数据
	 */
	public JSONArray getSubJsonData(String filter, JSONObject addressModel, UserContext me, String parentID, String ou);

	/**
	 * 根据关键字搜索 <br>
	 * 特殊说明：
	 * <blockquote>
	 * 
	 * <pre>
     *JSONObject addressModel对象在前端控件"拦截器"环境中,可以做为参数存在,调用地址为   参数名: "my.search"
     *search接口传递参数为: searchUrl: function(searchkey,page) { 
     *				return this.myURL(this.SEARCH,JSON.stringify(this.addressModel),searchkey,page); 
     *		} 
     *界面控件里传递的参数是" {"rootDept":"部门范围","sourceField":"用户Json字符串","delimiter":"分隔符","range":"/姓名|$","filterClass":"bpm.struct.filter" } "
     *可在参数里面用{}分隔,就可以从界面控件里面拿到参数
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * @param filter
	 *            数据过滤参数
	 * @param addressModel
	 *            扩展Model
	 * @param me
	 *            当前用户
	 * @param inputKeyWord
	 *            关键字
	 * @param ou
	 *            组织常量，获取群组传'/ugr'，获取部门传'/ou'，传''时获取全量数据
	 * @param parentID
	 *            父节点ID
	 * @param pageNumber
	 *            数据分页定位
	 * @param pageSize
	 *            获取数据分页限制
	 * @return JSONObject组织树组合数据
	 */
	public JSONObject search(String filter, JSONObject addressModel, UserContext me, String inputKeyWord, String ou, String parentID, int pageNumber, int pageSize);

	/**
	 * 获取地址值对应的显示数据
	 * 
	 * @param filter
	 *            数据过滤参数
	 * @param addressModel
	 *            扩展Model
	 * @param me
	 *            当前用户
	 * @param value
	 *            地址值
	 * @return JSONObject显示数据
	 */
	public JSONObject addressDisplayValue(String filter, JSONObject addressModel, UserContext me, String value);

	/**
	 * 查询某一个节点的祖父列表节点 <br>
	 * 特殊说明：
	 * <blockquote>
	 * 
	 * <pre>
     *public void onReady(AddressUI addressUI) { 
		var url = this.url(this.GET_PARENT_TREE_NODE,JSON.stringify(this.addressModel),searchkey); 	
     }
     *界面控件里传递的参数是" {"rootDept":"部门范围","sourceField":"用户Json字符串","delimiter":"分隔符","range":"/姓名|$","filterClass":"bpm.struct.filter" } "
     *可在参数里面用{}分隔,就可以从界面控件里面拿到参数
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * @param filter
	 *            数据过滤参数
	 * @param addressModel
	 *            扩展Model
	 * @param me
	 *            当前用户
	 * @param ou
	 *            组织常量，获取群组传'/ugr'，获取部门传'/ou'，传''时获取全量数据
	 * @param id
	 *            节点ID
	 * @return JSONObject
	 */
	public JSONObject getParentTreeNode(String filter, JSONObject addressModel, UserContext me, String ou, String id);

}
