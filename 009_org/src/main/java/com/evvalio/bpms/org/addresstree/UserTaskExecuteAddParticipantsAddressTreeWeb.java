/*
 * Builds the JSON arrays, as strings, that a participant-picking tree loads: department nodes,
 * user nodes and a flat list of search hits. getAddParticipantsJsonTree answers browse requests by
 * request type, and the configured people-list priority decides which member-listing routine runs
 * and in what order managers, members, mapped users and sub-departments appear.
 * getAddParticipantsSearchJsonTree first fills the deptLists field with a department subtree, then
 * scans each listed department's users against the search text. Every node is appended with a
 * trailing comma, which both entry points strip before closing the array.
 */
package com.evvalio.bpms.org.addresstree;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Methods that are not handed a UserContext read the current user through getContext() from
 * ActionWeb.
 */
public  class UserTaskExecuteAddParticipantsAddressTreeWeb extends ActionWeb {

	public UserTaskExecuteAddParticipantsAddressTreeWeb(UserContext me) {
		super(me);

	}
		
	/**
	 * Holds department IDs gathered by the search method and getSubModel, which are read
	 * afterwards to scan users. Nothing here clears it, so IDs from every search made on the same
	 * instance stay in it, and a department listed twice has its users scanned twice.
	 */
	private List<String> deptLists = new ArrayList<String>(); 

	//按部门加载
		@SuppressWarnings("unused")
		public String getAddParticipantsJsonTree(UserContext me,String requestType,String departmentId,String reserved1,String reserved2,String condition){
		    // Returns a JSON array string for one browse request. "read" gives the caller's
		    // department as an open root followed by its members but no sub-departments. "Dept"
		    // gives a synthetic root plus the departments at the caller's level. "Dept_1" gives
		    // the members and sub-departments of departmentId. Any other requestType yields "[]",
		    // and the reserved parameters are not read.
		    StringBuilder jsonStr=new StringBuilder();
			
			boolean isMaster=false;
			if(GradeSecurityUtil.isSuperMaster(me.getUID()) || GradeSecurityUtil.isSystemMaster(me.getUID()) ){
				isMaster=true;
			}
			jsonStr.append('[');
			if(requestType.equals("read")){
				//添加部门
				DepartmentModel departModel = DepartmentCache.getModel(me.getUserModel().getDepartmentId());

				// A null pid makes getJsonOfDepartment emit the open, nocheck root whose ID is
				// AWS_NODE_OD_ID_ plus this department's ID, so member nodes built with pid
				// departModel.getId() hang under it.
				jsonStr.append(getJsonOfDepartment(me,departModel,null,condition)).append(',');
			    
				// Only the values "low" and "high" list members; any other setting leaves just the
				// root node. The false argument suppresses sub-department nodes.
				if(OrgUtil.getOrgPeopleListPriority().equals("low")){
					//显示人员
					getPeopleListPriorityLow(jsonStr,isMaster,departModel.getId(),false,condition);
				}else if(OrgUtil.getOrgPeopleListPriority().equals("high")){
					//显示人员
					getPeopleListPriorityHigh(jsonStr,isMaster,departModel.getId(),false,condition);
				}
				
			}else if(requestType.equals("Dept")){  //初始化加载
				//返回当前用户所在部门
				DepartmentModel departModel = DepartmentCache.getModel(me.getUserModel().getDepartmentId());
				// A null parent means the caller's department is top level, which selects the
				// company's layer-1 list below instead of the parent's children.
				DepartmentModel parentDepartModel = DepartmentCache.getModel(departModel.getParentDepartmentId());
				
				//添加部门
				jsonStr.append(getJsonOfDepartment(me,null,null,condition)).append(',');
			    
				//与当前同一级别的部门
				if(parentDepartModel!=null){//不为一级部门
					List<DepartmentModel> subDepartmentList =DepartmentCache.getSubDepartments(parentDepartModel.getId());
					if(subDepartmentList!=null && subDepartmentList.size()>0){
						for(int i=0;i<subDepartmentList.size();i++)
						{
							DepartmentModel departmentModel = subDepartmentList.get(i);
							if(!departmentModel.isClosed()){
								// pid "0" attaches each department under the synthetic root
								// AWS_NODE_OD_ID_0 written above. The parent's children include
								// the caller's own department.
								jsonStr.append(getJsonOfDepartment(me,departmentModel,"0",condition)).append(',');
							}
						}
					}
				}else{
					List<DepartmentModel> departList = DepartmentCache.getDepartmentListOfLayer(1,me.getCompanyModel().getId());
					if(departList!=null && departList.size()>0){
						for(int i=0;i<departList.size();i++){
							DepartmentModel departmentModel = departList.get(i);
							// Only open departments whose parent ID is "0" are kept from the
							// layer-1 list.
							if(departmentModel.getParentDepartmentId().equals("0") && !departmentModel.isClosed()){
								//添加一级部门
								jsonStr.append(getJsonOfDepartment(me,departmentModel,"0",condition)).append(',');
							}
						}
					}
				}
	        //显示下级部门
			}else if(requestType.equals("Dept_1")){
				DepartmentCache.getModel(me.getUserModel().getDepartmentId());
				// departmentId is the department being expanded. The four-argument overloads pass
				// isShowDept true, so its open sub-departments are included alongside its members.
				String rootDepartmentId=departmentId;
				if(OrgUtil.getOrgPeopleListPriority().equals("low")){
					getPeopleListPriorityLow(jsonStr,isMaster,rootDepartmentId,condition);
				}else if(OrgUtil.getOrgPeopleListPriority().equals("high")){
					getPeopleListPriorityHigh(jsonStr,isMaster,rootDepartmentId,condition);
				}
				


			}
			// Every node ends with a comma, so whenever any node was written the last character is
			// a comma and is removed; e.g. "[{a},{b}," becomes "[{a},{b}]". With nothing written
			// there is no comma and the result is "[]".
			if (jsonStr.toString().lastIndexOf(",") > -1) {
				jsonStr.setLength( jsonStr.length() - 1 );
			}
			jsonStr.append(']');
			return jsonStr.toString();
		
		}
		
		//搜索加载
		@SuppressWarnings("unused")
		public String getAddParticipantsSearchJsonTree(UserContext me,String requestType,String param1,String param2,String reserved1,String condition){
			//json串
		    StringBuilder jsonStr=new StringBuilder();

			// Returns the search root followed by every user matching condition within the
			// caller's scope: the departments at the caller's level, or the company's layer-1
			// departments when there is no parent, plus all their open descendants. With an empty
			// condition only the root is returned. requestType, param1, param2 and reserved1 are
			// not read.
			boolean isMaster=false;
			if(GradeSecurityUtil.isSuperMaster(me.getUID()) || GradeSecurityUtil.isSystemMaster(me.getUID()) ){
				isMaster=true;
			}
			jsonStr.append('[');

			//返回当前用户所在部门
			DepartmentModel departModel = DepartmentCache.getModel(me.getUserModel().getDepartmentId());
			// The root appended next has ID AWS_NODE_OD_ID_0001, the same pid that getUserJson
			// gives search hits, so all hits hang directly under it.
			DepartmentModel parentDepartModel = DepartmentCache.getModel(departModel.getParentDepartmentId());
			
			//添加部门
			jsonStr.append(getSearchJsonOfDepartment(me,departModel,null,condition)).append(',');
		    
			//与当前同一级别的部门
			if(parentDepartModel!=null){//不为一级部门
				List<DepartmentModel> subDepartmentList =DepartmentCache.getSubDepartments(parentDepartModel.getId());
				if(subDepartmentList!=null && subDepartmentList.size()>0){
					for(int i=0;i<subDepartmentList.size();i++)
					{
						DepartmentModel departmentModel = subDepartmentList.get(i);
						if(!departmentModel.isClosed()){
	                        // Each open department is recorded before its subtree, so deptLists
	                        // ends up in depth-first order.
	                        deptLists.add(departmentModel.getId());
	            
		                    if(departmentModel.isExistSubModelOfCache()) {
		                    	this.getSubModel(departmentModel.getId(),me);
		                    }           
						}

					}
				}
			}else{
				List<DepartmentModel> departList = DepartmentCache.getDepartmentListOfLayer(1,me.getCompanyModel().getId());
				if(departList!=null && departList.size()>0){
					for(int i=0;i<departList.size();i++){
						DepartmentModel departmentModel = departList.get(i);
						if(!departmentModel.isClosed()){
							
                            deptLists.add(departmentModel.getId());
                            if(departmentModel.isExistSubModelOfCache()) {
        	                    this.getSubModel(departmentModel.getId(),me);
                            }
						}
					}
				}
			}
			
            // Users are scanned per department in deptLists order. A hit's node ID includes that
            // department ID, so a user found in two listed departments appears once for each.
            for (String deptId:deptLists)
            {                    
                Iterator<UserModel> userHash =  UserCache.getUserListOfDepartment(deptId);
                boolean show3PUser=HighSecurityModel.getProperty("show3PUser").equals("true");
                if(userHash != null){
                    while(userHash.hasNext()){
                        UserModel userModel=userHash.next();
                        boolean isTag = false;
                        // Nothing is emitted without search text.
                        if(!StringUtils.isEmpty(condition)){    
                            String uid = userModel.getUID();
                            String userName = userModel.getUserName();
                            // Because && binds tighter than ||, a user passes the security test
                            // when high security is off, when show3PUser is "true", or when the
                            // user is none of auditor, security or system master. The user must
                            // also be open and not the current user.
                            if((!HighSecurity.isON() || show3PUser || !GradeSecurityUtil.isAuditorMaster(userModel.getUID()) && !GradeSecurityUtil.isSecurityMaster(userModel.getUID()) && !GradeSecurityUtil.isSystemMaster(userModel.getUID())) && !userModel.isClosed() && !userModel.getUID().equals(getContext().getUID())){
                                // Matching is a case-sensitive substring test on user name or UID:
                                // condition "Li" matches the name "Zhang Li", but "li" does not
                                // unless the UID contains "li".
                                boolean match = (contains(condition,userName,false))||(contains(condition,uid,false));
                                if(match){
                                    DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
                                    // isSearch true replaces the parent with the search root,
                                    // while the node ID still ends with the department ID.
                                    jsonStr.append(getUserJson(userModel,isMaster,departmentModel.getId(),false,true)).append(',');
                                }
                            }
                        }
                        
                    }
                }
            }
			
			if (jsonStr.toString().lastIndexOf(",") > -1) {
				jsonStr.setLength( jsonStr.length() - 1 );
			}
			jsonStr.append(']');
			return jsonStr.toString();
		
		}
		                 

		public String getSearchJsonOfDepartment(UserContext me,
				DepartmentModel model, String pid, String condition) {
	        // With pid null it writes an open root marked nocheck: ID suffix 0 for a null model,
	        // otherwise suffix 0001 with a fixed, non-localized label. With a non-null pid only
	        // iconCls is written, so the node has no ID or name. The search method only calls it
	        // with pid null.
	        JSONObject jsonStr=new JSONObject();
	      if(pid==null){
	        jsonStr.put("open",true);
	        jsonStr.put("nocheck",true);
	        if(model==null){
	          jsonStr.put("id", "AWS_NODE_OD_ID_0");
	          jsonStr.put("name", I18nRes.findValue("_bpm.portal", "当前用户同级部门"));
	        }else{
	          jsonStr.put("id", "AWS_NODE_OD_ID_0001");
	          jsonStr.put("name","搜索用户");
	        }
	      }

	        jsonStr.put("iconCls","department");
	        return jsonStr.toString();
	        
	  }
		//获取子部门ID
		 private void getSubModel(String parentDepartmentId,UserContext me)
		  {
				// Appends to deptLists, depth-first, every open department in the list
				// DepartmentCache.getParentDepartmentList returns for this ID in the caller's
				// company. It recurses into those the cache flags as having sub-departments. A
				// closed department is skipped together with everything below it.
				List<DepartmentModel> departList = DepartmentCache.getParentDepartmentList(parentDepartmentId,me.getCompanyModel().getId());
				if(departList.size()>0){
					for(int i=0;i<departList.size();i++){
						DepartmentModel departmentModel = departList.get(i);
						
						if(!departmentModel.isClosed()){
							deptLists.add(departmentModel.getId());
					        //判断该节点下是否有子部门
					        if(departmentModel.isExistSubModelOfCache()) {
					         // 加载子部门
					        	getSubModel(departmentModel.getId(),me);
					        } 
							
						}
					}
				}
		  }

		//显示部门下的人员
		public void getPeopleListPriorityHigh(StringBuilder jsonStr,boolean isMaster,String rootDepartmentId,String condition) {
			// Expansion overload: the same listing, with sub-department nodes appended at the end.
			getPeopleListPriorityHigh(jsonStr, isMaster, rootDepartmentId, true,condition);
		}
		//显示部门下的人员
		public void getPeopleListPriorityHigh(StringBuilder jsonStr,boolean isMaster,String rootDepartmentId,boolean isShowDept,String condition)
		{
			// Appends, in order: open managers, other open members, open mapped managers from
			// UserMapCache who are not already members, open mapped non-managers who are not
			// members, and, if isShowDept, open sub-departments. No search filter or high-security
			// filter is applied here, and the current user is not excluded. condition only reaches
			// the leader lookup of the sub-department nodes.
			Iterator<UserModel> userHash =  UserCache.getUserListOfDepartment(rootDepartmentId);
			// The iterator can only be walked once, so members are also stored under keys 0, 1, 2…
			// in arrival order. The second pass reads them back by key, which keeps the cache
			// order for non-managers.
			Map<Integer, UserModel> userHashMap = new HashMap<Integer, UserModel>();
			if(userHash != null){
				for(Integer size = 0;userHash.hasNext();size++){
					UserModel userModel=userHash.next();
					userHashMap.put(size,userModel);
					if(!userModel.isClosed() && userModel.isManager()){
						jsonStr.append(getUserJson(userModel,isMaster,rootDepartmentId,false,false)).append(',');
					}
				}

			}
			if(userHashMap != null){
				for(int i=0;i<userHashMap.size();i++)
				{
					UserModel userModel=userHashMap.get(i);
					if(!userModel.isClosed() && !userModel.isManager()){
						jsonStr.append(getUserJson(userModel,isMaster,rootDepartmentId,false,false)).append(',');
					}
				}
			}
			List<UserMapModel> userMapHash = UserMapCache.getMapListOfDepartment(rootDepartmentId);
			List<String> userListExist = new ArrayList<String>();
			if(userMapHash != null){
				for(int i=0;i<userMapHash.size();i++){
					UserMapModel userMapModel = userMapHash.get(i);
					UserModel userModel=UserCache.getModel(userMapModel.getUID());
					if(userModel!=null && !userModel.isClosed() && userModel.isManager()){
						// Membership is tested with values().contains, which relies on UserModel
						// equality and scans all members for each mapped entry.
						if(userHashMap == null || !userHashMap.values().contains(userModel)){
							// Mapped managers are de-duplicated by unique ID and shown only when
							// the map entry's isShow() is true. The non-manager pass below checks
							// isShow() but does not de-duplicate.
							if(userMapModel.isShow() && !userListExist.contains(userModel.getUniqueId())){
								userListExist.add(userModel.getUniqueId());
								jsonStr.append(getUserJson(userModel,isMaster,rootDepartmentId,false,false)).append(',');
							}
						}
					}
				}
			}
			if(userMapHash != null){
				for(int i=0;i<userMapHash.size();i++){
					UserMapModel userMapModel = userMapHash.get(i);
					UserModel userModel=UserCache.getModel(userMapModel.getUID());
					if(userModel!=null && !userModel.isClosed() && !userModel.isManager()){
						if(userHashMap == null || !userHashMap.values().contains(userModel)){
							if(userMapModel.isShow()){
								jsonStr.append(getUserJson(userModel,isMaster,rootDepartmentId,false,false)).append(',');
							}
						}
					}
				}
			}
			//添加部门
			if(isShowDept){
				// Passing rootDepartmentId as pid makes the sub-departments child nodes of the
				// expanded department and fills in their leader names.
				List<DepartmentModel> subDepartmentList = DepartmentCache.getSubDepartments(rootDepartmentId);
				if(subDepartmentList!=null){
					for(int i=0;i<subDepartmentList.size();i++)
					{
						DepartmentModel departmentModel=subDepartmentList.get(i);
						if(!departmentModel.isClosed()){
							jsonStr.append(getJsonOfDepartment(getContext(),departmentModel,rootDepartmentId,condition)).append(',');
						}
					}
				}
			}
		}
		//显示部门下的人员
		public void getPeopleListPriorityLow(StringBuilder jsonStr, boolean isMaster, String rootDepartmentId, String condition) {
	    	// Expansion overload: sub-department nodes are written before the people.
	    	getPeopleListPriorityLow(jsonStr, isMaster, rootDepartmentId, true, condition);
	    }
	    //显示部门下的人员
	    public void getPeopleListPriorityLow(StringBuilder jsonStr, boolean isMaster, String rootDepartmentId, boolean isShowDept, String condition) {
	    	
          // Appends, in order: open sub-departments if isShowDept, managers, mapped managers who
          // are not members, other members, and mapped non-managers. Unlike the high variant,
          // every user is filtered by condition, the current user is left out, and auditor,
          // security and system masters are hidden under high security unless show3PUser is
          // "true". Mapped users go through the three-argument getUserJson.
          Iterator<UserModel> userHash;
        if (isShowDept) {
          //添加部门
            List<DepartmentModel> subDepartmentList = DepartmentCache.getSubDepartments(rootDepartmentId);
	          if(subDepartmentList!=null){
		          for(int i=0;i<subDepartmentList.size();i++)
		          {
		            DepartmentModel departmentModel=subDepartmentList.get(i);
		            if(!departmentModel.isClosed()){
		              jsonStr.append(getJsonOfDepartment(getContext(),departmentModel,rootDepartmentId,condition)).append(',');
		            }
		          }
	          }
	      }
	      userHash = UserCache.getUserListOfDepartment(rootDepartmentId);
	      Map<Integer, UserModel> userHashMap = new HashMap<Integer, UserModel>();
	      // index keys users 0..n-1, so the later loop over i reads them back in iterator order.
	      Integer index = 0; 
	      boolean show3PUser=HighSecurityModel.getProperty("show3PUser").equals("true");
	      if (userHash != null) {
	        while (userHash.hasNext()) {
	            UserModel userModel = userHash.next();
	            // Non-matching users are skipped before they are stored, so userHashMap holds only
	            // condition matches.
	            if(!StringUtils.isEmpty(condition)){   
	            	String uid = userModel.getUID();
	            	String userName = userModel.getUserName();
	            	boolean match = (contains(condition,userName,false))||(contains(condition,uid,false));
	            	if(!match){
	            		continue;
	            	}
	            }
	          // Every matching user is stored, closed or not; the emit checks decide who appears.
	          userHashMap.put(index++, userModel);
	          if (!userModel.isClosed() && userModel.isManager()

	              && !userModel.getUID().equals(getContext().getUID()) &&(!HighSecurity.isON() || show3PUser || !GradeSecurityUtil.isAuditorMaster(userModel.getUID()) && !GradeSecurityUtil.isSecurityMaster(userModel.getUID()) && !GradeSecurityUtil.isSystemMaster(userModel.getUID()))) {
	            jsonStr.append(getUserJson(userModel, isMaster, rootDepartmentId, false, false)).append(',');
	          }
	        }
	      }
	      List<UserMapModel> userMapHash = UserMapCache.getMapListOfDepartment(rootDepartmentId);
	      List<String> userListExist = new ArrayList<String>();
	      if (userMapHash != null) {
	        for (int i = 0; i < userMapHash.size(); i++) {
	          UserMapModel userMapModel = userMapHash.get(i);
	          UserModel userModel = UserCache.getModel(userMapModel.getUID());
	          if(userModel != null && !StringUtils.isEmpty(condition)){   
	            	String uid = userModel.getUID();
	            	String userName = userModel.getUserName();
	            	boolean match = (contains(condition,userName,false))||(contains(condition,uid,false));
	            	if(!match){
	            		continue;
	            	}
	          }
	          if (userModel != null && !userModel.isClosed() && userModel.isManager()) {
	            // Mapped users who are already direct members of this department are left out, so
	            // nobody appears twice from the two sources.
	            if (((userHashMap == null) || !userHashMap.values().contains(userModel))) {
	              // userListExist drops repeated map entries for the same user by unique ID.
	              if (userMapModel.isShow() && !userListExist.contains(userModel.getUniqueId()) &&(!HighSecurity.isON() || show3PUser || !GradeSecurityUtil.isAuditorMaster(userModel.getUID()) && !GradeSecurityUtil.isSecurityMaster(userModel.getUID()) && !GradeSecurityUtil.isSystemMaster(userModel.getUID()))) {
	                userListExist.add(userModel.getUniqueId());
	                // This builder names the expanded department in DEPTNAME. Unless
	                // isDisplayMapText is "false", it also appends the localized mapped-user
	                // marker in parentheses to the name.
	                jsonStr.append(getUserJson(userModel, isMaster, rootDepartmentId)).append(',');
	              }
	            }
	          }
	        }
	      }
	      if (userHashMap != null) {
	    	  // The second pass over the stored members emits the non-managers in iterator order.
	    	  for (int i = 0; i < userHashMap.size(); i++) {
	    		  UserModel userModel = userHashMap.get(i);
		          if(!StringUtils.isEmpty(condition)){   
		            	String uid = userModel.getUID();
		            	String userName = userModel.getUserName();
		            	boolean match = (contains(condition,userName,false))||(contains(condition,uid,false));
		            	if(!match){
		            		continue;
		            	}
		          }
	          if (!userModel.isClosed() && !userModel.isManager()

	              && !userModel.getUID().equals(getContext().getUID()) &&(!HighSecurity.isON() || show3PUser || !GradeSecurityUtil.isAuditorMaster(userModel.getUID()) && !GradeSecurityUtil.isSecurityMaster(userModel.getUID()) && !GradeSecurityUtil.isSystemMaster(userModel.getUID()))) {
	            jsonStr.append(getUserJson(userModel, isMaster, rootDepartmentId, false, false)).append(',');
	          }
	        }
	      }
	      if (userMapHash != null) {
	        for (int i = 0; i < userMapHash.size(); i++) {
	          UserMapModel userMapModel = userMapHash.get(i);
	          UserModel userModel = UserCache.getModel(userMapModel.getUID());
	          if(userModel != null && !StringUtils.isEmpty(condition)){   
	            	String uid = userModel.getUID();
	            	String userName = userModel.getUserName();
	            	boolean match = (contains(condition,userName,false))||(contains(condition,uid,false));
	            	if(!match){
	            		continue;
	            	}
	          }
	          if (userModel != null && !userModel.isClosed() && !userModel.isManager()) {
	            if (((userHash == null) || !userHashMap.values().contains(userModel))) {
	              // Mapped non-managers need isShow() but are not de-duplicated by unique ID,
	              // unlike the manager pass.
	              if (userMapModel.isShow() &&(!HighSecurity.isON() || show3PUser || !GradeSecurityUtil.isAuditorMaster(userModel.getUID()) && !GradeSecurityUtil.isSecurityMaster(userModel.getUID()) && !GradeSecurityUtil.isSystemMaster(userModel.getUID()))) {
	                jsonStr.append(getUserJson(userModel, isMaster, rootDepartmentId)).append(',');
	              }
	            }
	          }
	        }
	      }
	      
	    }
		//返回用户JSON对象
		private String getUserJson(UserModel model,boolean isMaster,String pid){
	          // The node ID is AWS_NODE_OU_ID_ plus the unique ID, an underscore and pid, so the
	          // same user under two departments gets two IDs. pid also sets the parent node and
	          // DEPTNAME, while DEPTID and the company fields come from the user's own department.
	          // Names use the non-localized getters, and the unique ID goes under the key UUID.
	          String deptId = model.getDepartmentId();
		        DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
		        CompanyModel companyModel = CompanyCache.getModel(departmentModel.getCompanyId());
		        
		        JSONObject jsonStr=new JSONObject();
				jsonStr.put("id", "AWS_NODE_OU_ID_"+model.getUniqueId()+"_"+pid);
				String mapStr="("+I18nRes.findValue("_bpm.portal", "兼")+")";
				if("false".equals(SDK.getAppAPI().getProperty("_bpm.portal", "isDisplayMapText"))){
					mapStr="";
				}
		        // The online icon from the portal API goes only into the display name. USERNAME
		        // gets the marker without the icon.
		        jsonStr.put("name", model.getUserName()+mapStr+SDK.getPortalAPI().getOnlineIcon(model.getUID()) );
				if(model.isManager()){
					jsonStr.put("iconCls", "manager");
					jsonStr.put("cls", "treeNodeManager");
				}else{
					jsonStr.put("iconCls", "user");
					jsonStr.put("cls", "treeNodeUser");
				}
				
				jsonStr.put("title", " "+I18nRes.findValue("_bpm.portal", "登录账户")+"："+model.getUID());
				jsonStr.put("pid", "AWS_NODE_OD_ID_"+pid);
		        jsonStr.put("COMPANYNAME", companyModel.getName() );
		        jsonStr.put("COMPANYNO", departmentModel.getCompanyId());
		        jsonStr.put("DEPTID", deptId);
		        jsonStr.put("DEPTNAME", DepartmentCache.getModel(pid).getName() );
		        jsonStr.put("UID", model.getUID());
		        jsonStr.put("USERNAMEALIAS", model.getUserNameAlias());
		        jsonStr.put("USERNO", model.getUserNo());
		        jsonStr.put("ROLEID", model.getRoleId());
		        jsonStr.put("UUID", model.getUniqueId());
		        jsonStr.put("USERNAME", model.getUserName()+mapStr );
		        jsonStr.put("EMAIL", model.getEmail());
		        jsonStr.put("type", "user");

				return jsonStr.toString();
		}
		
		
		private String getUserJson(UserModel model, boolean isMaster, String pid, boolean isCreate, boolean isSearch) {
	        // DEPTNAME and the company fields come from the user's own department, localized,
	        // whatever pid is. pid still forms the node ID; for search hits isSearch makes the
	        // parent the search root with suffix 0001. The unique ID goes under the lowercase key
	        // uuid, and no mapped-user marker is added.
	        String deptId = model.getDepartmentId();
	        DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
	        CompanyModel companyModel = CompanyCache.getModel(departmentModel.getCompanyId());
	        
	        JSONObject jsonStr = new JSONObject();
	        jsonStr.put("id", "AWS_NODE_OU_ID_" + model.getUniqueId() + "_" + pid);
	        jsonStr.put("name", model.getUserNameI18N() + SDK.getPortalAPI().getOnlineIcon(model.getUID()));
	        if (model.isManager()) {
	          jsonStr.put("iconCls", "manager");
	          jsonStr.put("cls", "treeNodeManager");
	        
	        } else {
	          jsonStr.put("iconCls", "user");
	          jsonStr.put("cls", "treeNodeUser");
	        }
	        jsonStr.put("title", " "+I18nRes.findValue("_bpm.portal", "登录账户")+"："+model.getUID());
	        if(isSearch){
	          jsonStr.put("pid", "AWS_NODE_OD_ID_0001");
	        }else{
		        jsonStr.put("pid", "AWS_NODE_OD_ID_" + pid);
		
	        }
	        jsonStr.put("COMPANYNAME", companyModel.getNameI18N());
	        jsonStr.put("COMPANYNO", departmentModel.getCompanyId());
	        jsonStr.put("DEPTID", deptId);
	        jsonStr.put("DEPTNAME", departmentModel.getNameI18N());
	        jsonStr.put("UID", model.getUID());
	        jsonStr.put("USERNAMEALIAS", model.getUserNameAlias());
	        jsonStr.put("USERNO", model.getUserNo());
	        jsonStr.put("ROLEID", model.getRoleId());
	        jsonStr.put("uuid", model.getUniqueId());
	        jsonStr.put("USERNAME", model.getUserNameI18N());
	        jsonStr.put("EMAIL", model.getEmail());
	        jsonStr.put("type", "user");
	        
	        return jsonStr.toString();
	  }
	
		//返回单个部门信息json对象
		public String getJsonOfDepartment(UserContext me,DepartmentModel model,String pid,String condition) {
			// With pid null it writes an open root marked nocheck: suffix 0 with the
			// sibling-departments label when model is null, otherwise the department's own ID with
			// the current-department label. With a pid it writes a collapsed child node carrying
			// type and requestType "Department", the department and company IDs as param1 and
			// param2, the localized name and the leader string.
			JSONObject jsonStr=new JSONObject();
			if(pid==null){
				jsonStr.put("open",true);
				jsonStr.put("nocheck",true);
				if(model==null){
					jsonStr.put("id", "AWS_NODE_OD_ID_0");
					jsonStr.put("name", I18nRes.findValue("_bpm.portal", "当前用户同级部门"));
				}else{
					jsonStr.put("id", "AWS_NODE_OD_ID_"+model.getId());
					jsonStr.put("name",I18nRes.findValue("_bpm.portal", "当前用户部门"));
				}
			}else{
				jsonStr.put("id", "AWS_NODE_OD_ID_"+model.getId());
				jsonStr.put("type","Department");
				jsonStr.put("requestType","Department");
				jsonStr.put("param1",model.getId());
				jsonStr.put("param2",model.getCompanyId());
				jsonStr.put("open",false);
				jsonStr.put("pid", "AWS_NODE_OD_ID_"+pid);
				jsonStr.put("name", model.getNameI18N());
				jsonStr.put("leader", getDepartmentMaster(me,model,condition));
			}
			jsonStr.put("iconCls","department");
			return jsonStr.toString();
		}
		
		//获取部门的负责人
		private String getDepartmentMaster(UserContext me,DepartmentModel model,String condition){
			// Joins, with spaces, the aliases of the department's open managers other than me,
			// then trims the result; e.g. aliases wang and li build " wang li", which is returned
			// as "wang li". With a non-empty condition only managers whose name or UID contains it
			// count. The result is empty when no manager qualifies.
			String master="";
			Iterator<UserModel> userHash =  UserCache.getUserListOfDepartment(model.getId());
			while(userHash.hasNext()){
				UserModel userModel=userHash.next();
				if(userModel != null){
					if(!StringUtils.isEmpty(condition)){    
						String uid = userModel.getUID();
						String userName = userModel.getUserName();
						boolean match = (contains(condition,userName,false))||(contains(condition,uid,false));
						if(!match){
							continue;
						}
					}
					if(!userModel.isClosed() && !userModel.getUID().equals(me.getUID())){
						if(userModel.isManager()){
							master+=" "+userModel.getUserNameAlias();
						}
					}
				}
			}
			return  master.trim();
		}

		//判断s2是否包含s1，s2为空时返回false
		private boolean contains(String s1, String s2, boolean ignoreCase) {
			// With ignoreCase only s2 is upper-cased, so s1 must already be upper case to match.
			// Every call here passes false, which keeps matching case-sensitive.
			if (UtilString.isEmpty(s2)) {
				return false;
			}
			if (!ignoreCase) {
				return s2.contains(s1);
			}
			return s2.toUpperCase().contains(s1);
		}
}
