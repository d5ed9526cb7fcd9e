package com.evvalio.bpms.org.addresstree;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.base.AddressUISourceDataAbs;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.ui.dict.address.util.AddressUIUtil;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.StringUtils;

public class OrganizationAddressBookWeb extends ActionWeb {
	UserContext _me;

	public String chooseMobilePersonPage(String keyWord, String deptId, String type, String haveChooseUser, String addressConfig, boolean isShowUser, String taskType, String todoChoiceType, String nodeType, String fullPathName) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Map<DepartmentModel, Boolean> deptListMap;
		Map<VDeptModel, Boolean> vDeptListMap;
		CompanyModel companyModel;
		DepartmentModel deptModel;
		List<DepartmentModel> deptList;
		List<VDeptModel> vDeptList;
		List<UserModel> userList;
		List<UserModel> userygList;
		List<String> userIdList;
		boolean isShowUpParent=true;
		AddressUISourceDataAbs addressSourceData=null;

		String html;
		String appId=(String)DispatcherRequest.getContext().getExchange().getParameters().get("appId");
		JSONObject addressConfigJO=new JSONObject();
		if(!StringUtils.isEmpty(addressConfig)){
			addressConfigJO=JSONArray.parseObject(addressConfig);
			if("task".equals(type)){
				addressConfigJO.put("isAdvMode",true);
				JSONObject addressSetting=addressConfigJO.getJSONObject("addressSetting");
				addressSetting.put("leafType","user");
				addressSetting.put("choiceType","multiple");
				if("0".equals(taskType) || "1".equals(taskType)){
					addressSetting.put("isDisplayMap",true);
				}
				addressConfigJO.put("addressSetting",addressSetting);
				addressConfig=addressConfigJO.toString();
			}
			boolean hasSourceData=addressConfigJO.containsKey("addressSetting");
			if(hasSourceData){
				JSONObject addressSetting=addressConfigJO.getJSONObject("addressSetting");
				String sourceDataClass=addressSetting.getString("sourceDataClass");
				try{
					addressSourceData=AddressBookWeb.getSourceDataClass(sourceDataClass,appId);

				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		//自定义数据源的地址簿
		if(addressSourceData!=null){

			JSONArray subJsonData=null;
			JSONObject parentNode=null;
			if(UtilString.isNotEmpty(keyWord)){
				String sourceField=UtilJson.optString(addressConfigJO,"sourceField");
				JSONObject searchResult=addressSourceData.search(appId,addressConfigJO,getContext(),sourceField,type,keyWord,0,1);
				subJsonData=searchResult.containsKey("list")?searchResult.getJSONArray("list"):new JSONArray();
			}else{
				subJsonData= addressSourceData.getSubJsonData(appId,addressConfigJO, this.getContext(), deptId, nodeType);
				parentNode= addressSourceData.getParentTreeNode(appId,addressConfigJO, this.getContext(), deptId, nodeType);

			}

			html=getMobileUserListHtmlBySourceData(subJsonData,addressConfigJO, keyWord, isShowUpParent, fullPathName, deptId, nodeType,parentNode);
			responseObject.put("html", html);
			responseObject.put("orderType", SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder"));
			boolean isDeptAddress=false;
			try {
				if(UtilJson.optString(addressConfigJO,"addressType").equals("dept")||"dept".equals(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"leafType"))){
					isDeptAddress=true;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			responseObject.put("isDeptAddress", isDeptAddress);

			return responseObject.toString();
		}

		deptListMap = new LinkedHashMap<DepartmentModel, Boolean>();
		vDeptListMap=new LinkedHashMap<VDeptModel,Boolean>();
		companyModel = _me.getCompanyModel();
		deptModel = _me.getDepartmentModel();
		deptList = new ArrayList<DepartmentModel>();
		vDeptList=new ArrayList<VDeptModel>();
		userList = new ArrayList<UserModel>();
		userygList = new ArrayList<UserModel>();
		userIdList = new ArrayList<String>();
		AdvancedAddressModel advancedAddressModel=null;
		if(addressConfigJO!=null && addressConfigJO.getBooleanValue("isAdvMode")){
			advancedAddressModel = initAdvancedAddressModel(addressConfig);
			AddressUIUtil util=AddressUIUtil.getInstance();
			int groupStyle=util.getAddressGroupStyle(advancedAddressModel);

				if(UtilString.isEmpty(deptId)){
					if(!UtilString.isEmpty(advancedAddressModel.getRootDetpId())){
						deptId=advancedAddressModel.getRootDetpId();
					}else{
						deptId=deptModel.getId();
					}
				}
			//流程处理中，起始部门改为当前用户所在部门
			if(("0".equals(taskType) || "1".equals(taskType)) && advancedAddressModel.getRootDetpId().equals(deptId)){
				deptId=deptModel.getId();
			}
			if(!UtilString.isEmpty(deptId)){
				String[] ids = deptId.split("\\|");
				String tempids = "";
				for (int m = 0; m < ids.length; m++) {
					DepartmentModel dp = DepartmentCache.getModel(ids[m]);
					if (dp != null) {
						AddressUIFilterInterface fiter;
						try {
							fiter = AddressUIUtil.getAddressUIFlexFilterInstance(advancedAddressModel.getFilterClass());
							if (fiter == null || fiter.addressUIFlexDepartmentFilter(getContext(), dp, advancedAddressModel)) {
								tempids += ids[m] + "|";
							}
						} catch (Exception e) {
						}

					}
				}
				if (tempids.length() > 0) {
					tempids = tempids.substring(0, tempids.length() - 1);
				}
				deptId = tempids;

			}
			if(UtilString.isEmpty(deptId)){
				if(advancedAddressModel.getLeafType().equals("dept") && UtilJson.optString(addressConfigJO,"range").equals("ownerDept")){
					groupStyle=3;
				}else if(advancedAddressModel.getLeafType().equals("dept") && UtilJson.optString(addressConfigJO,"range").equals("vDept")){
					groupStyle=4;
				}
				html=getAddressJSON(_me.getCompanyModel().getId(), groupStyle, advancedAddressModel, advancedAddressModel.getLeafType());
			}else{
				if(CompanyCache.getModel(deptId)!=null){
					if(advancedAddressModel.getLeafType().equals("dept") && UtilJson.optString(addressConfigJO,"range").equals("ownerDept")){
						groupStyle=3;
					}else if(advancedAddressModel.getLeafType().equals("dept") && UtilJson.optString(addressConfigJO,"range").equals("vDept")){
						groupStyle=4;
					}
					html=getAddressJSON(deptId, groupStyle, advancedAddressModel, advancedAddressModel.getLeafType());
				}else{
					JSONObject filterConfig=new JSONObject();
					filterConfig.put("filter",addressConfig);
					html=getAdvancedJson("Department", deptId, "", "", "",filterConfig.toString());
				}
			}
			JSONArray addressJA=JSONArray.parseArray(html);
			boolean isDeptAddress=false;
			try {
				if(UtilJson.optString(addressConfigJO,"addressType").equals("dept")||"dept".equals(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"leafType"))){
					isDeptAddress=true;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			if(isDeptAddress && !UtilString.isEmpty(keyWord)){
				deptList=new ArrayList<>();
				List<DepartmentModel>allDept=DepartmentCache.getListOfCompany(companyModel.getId());
				for(DepartmentModel model:allDept){
					if (model.getName().toUpperCase().contains(keyWord.toUpperCase())) {
						deptList.add(model);
					}
				}
			}else{
				for(Object addressObj:addressJA){
					JSONObject addressJO=JSONArray.parseObject(JSON.toJSONString(addressObj));
					if(UtilJson.optString(addressJO,"type","").equals("Department")){
						deptList.add(DepartmentCache.getModel(addressJO.getString("DEPTID")));
					}else if(UtilJson.optString(addressJO,"type","").equals("VD")){
						vDeptList.add(VDeptCache.getModel(addressJO.getString("DEPTID")));
						vDeptListMap.put(VDeptCache.getModel(addressJO.getString("DEPTID")),false);
					}else if(UtilJson.optString(addressJO,"type","").equals("user")){
						String uid=UtilJson.optString(addressJO,"UID","");
						if("".equals(uid)){
							uid=SDK.getORGAPI().getUserId(UtilJson.optString(addressJO,"USERNAMEALIAS",""));
						}
						userList.add(UserCache.getModel(uid));
					}
				}
			}

			if("-1".equals(deptId)){
				isShowUpParent=false;
			}else if("0".equals(taskType)){
				isShowUpParent=false;
			}else{
				isShowUpParent = this.getDeptMapByRootDept(deptId, addressConfig, deptList, deptListMap, !UtilString.isEmpty(keyWord));
			}
		}else{
			if (UtilString.isEmpty(deptId)){
				deptId = deptModel.getId();
			}
			deptList = DepartmentCache.getSubDepartments(deptId);
			Iterator deptListIterator = deptList.iterator();
			while (deptListIterator.hasNext()) {
				DepartmentModel next = (DepartmentModel) deptListIterator.next();
				if (next.isClosed()) {
					deptListIterator.remove();
				}
			}
			String newDept=deptId;
			if (UtilString.isEmpty(newDept) && UtilString.isEmpty(keyWord)){
				newDept = deptModel.getId();
			}
			if (!UtilString.isEmpty(newDept)){
				List<UserModel> qunzhonglist = IteratorUtils.toList(UserCache.getUserListOfDepartment(newDept));
				for (Object aQunzhonglist : qunzhonglist) {
					//部门主管放在部门最前面
					UserModel um = (UserModel) aQunzhonglist;
					if (!um.isClosed()) {
						if (um.isManager()) {
							userList.add(um);
						} else {
							userygList.add(um);
						}
						userIdList.add(um.getUID());
					}
				}
				List<UserMapModel> userMapHash = UserMapCache.getMapListOfDepartment(newDept);
				if (userMapHash!=null){
					Iterator<UserMapModel> iterator = userMapHash.iterator();
					while (iterator.hasNext()) {
						UserMapModel userMapModel = iterator.next();
						UserModel userModel = UserCache.getModel(userMapModel.getUID());
						if (userModel != null && !userModel.isClosed() && !userIdList.contains(userModel.getUID())) {
							if (userModel.isManager()) {
								userList.add(userModel);
							} else {
								userygList.add(userModel);
							}
							userIdList.add(userModel.getUID());
						}
					}
				}
				userList.addAll(userygList);
			}
		}

		if (!UtilString.isEmpty(keyWord)) {
			userList = new ArrayList<UserModel>();
			List<UserModel> userlist=new ArrayList<>();
			if(!UtilString.isEmpty(taskType)){
				//若在流程处理时的会签判断
				if(UtilString.isEmpty(deptId)){
					deptId=deptModel.getId();
				}
				Iterator<UserModel> users=(Iterator<UserModel>)UserCache.getUserListOfDepartment(deptId);
				//转办时,可以选择同一层下的部门所有人
				if("0".equals(taskType)){
					users=(Iterator<UserModel>)UserCache.getUserListOfDepartment(deptId);
					while (users.hasNext()) {
						UserModel userModel = users.next();
						if (!userModel.isClosed()) {
							userlist.add(userModel);
						}
					}
					//同时还要检索发现挂在节点的人员
					List<UserMapModel> mapListOfDepartment = UserMapCache.getMapListOfDepartment(deptId);
					for (UserMapModel userMapModel : mapListOfDepartment) {
						UserModel model = UserCache.getModel(userMapModel.getUID());
						if(!model.isClosed()){
							userlist.add(model);
						}
					}
				}else if("1".equals(taskType)){
					userlist=getHuiQianUserList(deptId);
				}
				if("0".equals(taskType)||"1".equals(taskType)){
					//对用户进行去重
					Iterator<UserModel> iterator = userlist.iterator();
					List<String> tmpUIDList=new ArrayList<String>();
					while (iterator.hasNext()) {
						UserModel next = (UserModel)iterator.next();
						if(!tmpUIDList.contains(next.getUID())){
							tmpUIDList.add(next.getUID());
						}else{
							iterator.remove();
						}
					}
				}
			}else{
				userlist=UserCache.getActiveList();
			}
			//添加地址簿过滤器

			try{
				if(advancedAddressModel!=null){
					List<UserModel> userListTmp=new ArrayList<UserModel>();
					AddressUIUtil.getInstance();
					AddressUIFilterInterface addressUIFilterInterface = AddressUIUtil.getAddressUIFlexFilterInstance(advancedAddressModel.getFilterClass());

					for(UserModel userModel :userlist){
						if (addressUIFilterInterface==null || addressUIFilterInterface.addressUIFlexUserFilter(getContext(), userModel, advancedAddressModel)){
							userListTmp.add(userModel);
						}
					}
					if(!userListTmp.isEmpty()){
						userlist.clear();
						userlist.addAll(userListTmp);
					}

					String rootDetpId = advancedAddressModel.getRootDetpId();
					//获取起始部门下的所有部门
					if (!UtilString.isEmpty(rootDetpId) && DepartmentCache.getCache().get(rootDetpId) != null){

						List<DepartmentModel> descDeptList = new ArrayList<DepartmentModel>();
						descDeptList = DepartmentCache.getAllDepartmentList(rootDetpId, descDeptList);
						List<String> descDeptIdList = new ArrayList<String>();
						descDeptIdList.add(rootDetpId);
						for (DepartmentModel temp : descDeptList){
							descDeptIdList.add(temp.getId());
						}

						Iterator<UserModel> iterator = userlist.iterator();
						while(iterator.hasNext()){
							UserModel next = (UserModel) iterator.next();
							String departmentId = next.getDepartmentId();
							//descDeptIdList是否含有departmentId，有则不移除，无则移除人员
							if (!descDeptIdList.contains(departmentId)){
								iterator.remove();
							}
						}
					}


					String layerFromStr = advancedAddressModel.getLayerFrom();
					String layerToStr = advancedAddressModel.getLayerTo();
					//过滤部门层级的起始
					if (!UtilString.isEmpty(layerFromStr)){
						int layerFrom=-1;
						try {
							layerFrom=Integer.parseInt(layerFromStr);
						}catch (Exception e){
							throw new AWSException(I18nRes.findValue("_bpm.portal", "部门层级不能转换为数字"));
						}
						Iterator<UserModel> iterator = userlist.iterator();
						while(iterator.hasNext()){
							UserModel next = (UserModel) iterator.next();
							String departmentId = next.getDepartmentId();
							DepartmentModel departmentModel = (DepartmentModel) DepartmentCache.getCache().get(departmentId);
							if (departmentModel.getLayer()<layerFrom){
								iterator.remove();
							}
						}
					}


					//过滤部门层级的结束
					if (!UtilString.isEmpty(layerToStr)){
						int layerTo=-1;
						try {
							layerTo=Integer.parseInt(layerToStr);
						}catch (Exception e){
							throw new AWSException(I18nRes.findValue("_bpm.portal", "部门层级不能转换为数字"));
						}
						Iterator<UserModel> iterator = userlist.iterator();
						while(iterator.hasNext()){
							UserModel next = (UserModel) iterator.next();
							String departmentId = next.getDepartmentId();
							DepartmentModel departmentModel = (DepartmentModel) DepartmentCache.getCache().get(departmentId);
							if (departmentModel.getLayer() > layerTo){
								iterator.remove();
							}
						}
					}
				}
			}catch(Exception e){
			}

			for (UserModel model : userlist) {
				//如果存在企业微信SaaS，则要对【企业分组权限】进行判断
				if(SDK.getAppAPI().isActive("com.evvalio.apps.wechatsaas")){

					DepartmentModel dModel=DepartmentCache.getModel(model.getDepartmentId());
					if(dModel!=null){
						CompanyModel cModel=CompanyCache.getModel(dModel.getCompanyId());
						boolean b=SDK.getORGAPI().hasCompanySec(cModel.getId(),this.getContext().getUID());
						if(!b){
							continue;
						}

					}
				}
				if (model.getUserName().toUpperCase().contains(keyWord.toUpperCase()) || model.getUID().toUpperCase().contains(keyWord.toUpperCase())) {
					userList.add(model);
				}
			}
		}

		//流程处理中，将当前处理人排除
		if(("0".equals(taskType)||"1".equals(taskType))&&userList!=null){
			Iterator<UserModel> userModelIterator = userList.iterator();
			while(userModelIterator.hasNext()){
				UserModel next = userModelIterator.next();
				if(_me.getUID().equals(next.getUID())){
					userModelIterator.remove();
				}
			}
		}

		if(addressConfigJO!=null && addressConfigJO.getBooleanValue("isAdvMode")){
			if(vDeptListMap.size()==0){
				responseObject.put("html", getMobileUserListHtml(userList, deptListMap, deptId, keyWord, type, haveChooseUser,addressConfigJO,isShowUser,isShowUpParent));
			}else{
				responseObject.put("html", getMobileUserListHtml(userList, vDeptListMap, deptId, keyWord, type,addressConfigJO,isShowUser,false));
			}
		}else{
			responseObject.put("html", getMobileUserListHtml(userList, deptList, deptId, keyWord, type, haveChooseUser,addressConfigJO,todoChoiceType));
		}
		responseObject.put("orderType", SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder"));
		boolean isDeptAddress=false;
		if(addressConfigJO!=null){
			if(addressConfigJO.getBooleanValue("isAdvMode")){
					if(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"leafType").equals("dept")){
						isDeptAddress=true;
					}
			}else{
				if(UtilJson.optString(addressConfigJO,"addressType","").equals("dept")){
					isDeptAddress=true;
				}
			}
		}
		responseObject.put("isDeptAddress",isDeptAddress);
		responseObject.put("currentDeptId", deptId);
		return responseObject.toString();
	}

	public List<UserModel> getHuiQianUserList(String deptId){

			List<UserModel> userlist=new ArrayList<>();
			List<DepartmentModel> curdeptList=DepartmentCache.getSubDepartments(deptId);
			Iterator<UserModel> curuser=(Iterator<UserModel>)UserCache.getUserListOfDepartment(deptId);
			for(int i=0;i<curdeptList.size();i++){
				DepartmentModel departmentModel=curdeptList.get(i);
				List<UserModel> list=getHuiQianUserList(departmentModel.getId());
				userlist.addAll(list);
			}
			while (curuser.hasNext()) {
				UserModel userModel = curuser.next();
				if (!userModel.isClosed()) {
					userlist.add(userModel);
				}
			}

			List<UserMapModel> mapListOfDepartment = UserMapCache.getMapListOfDepartment(deptId);
			for (UserMapModel userMapModel : mapListOfDepartment) {
				UserModel model = UserCache.getModel(userMapModel.getUID());
				if(!model.isClosed()){
					userlist.add(model);
				}
			}
			return userlist;

	}
}
