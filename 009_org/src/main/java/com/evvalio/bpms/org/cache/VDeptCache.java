/*
 * Keeps virtual departments (VDeptModel) in memory keyed by id. Departments form a tree through
 * parentId and belong to a unit through unitId. Before each put, synchronizationTempCache derives
 * the department's slash-separated path name and path id from its ancestors and refreshes the
 * existSubModel flags. For that reason parents must be in the cache for paths to be complete. Tree
 * queries (children, descendants, ancestors, layers) scan the whole cache, and most of them sort
 * by orderIndex. load stores every row first and only then computes the paths, because path
 * building looks up parents that may come later in the data.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.dao.VOrgDaoFactory;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.model.impl.VDeptModelImpl;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VDeptCache extends Cache<String, VDeptModel> {

	public VDeptCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Sorts ascending by orderIndex. For values 3 and 5 it returns -1, so 3 comes first, and equal
	 * values return 0.
	 */
	public final static Comparator<VDeptModel> SORT_ORDERINDEX = new Comparator<VDeptModel>() {
		public int compare(VDeptModel o1, VDeptModel o2) {
			if (o1.getOrderIndex() > o2.getOrderIndex()) {
				return 1;
			} else if (o1.getOrderIndex() < o2.getOrderIndex()) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	public static void putModel(VDeptModel model) {
		// Paths must be rebuilt before the put, because the rebuild walks the parent chain already
		// in the cache. It also marks the parent as having children.
		synchronizationTempCache(model);
		getCache().put(model.getId(), model);
	}

	/**
	 * The parent is stored first, and then every descendant is stored in depth-first order. As a
	 * result each child's path is rebuilt from a parent whose path is already current, so a
	 * renamed department renames its whole subtree.
	 */
	public static void updateModel(VDeptModel newModel) {
		putModel(newModel);
		for (VDeptModel sub : getAllDepartmentList(newModel.getId(), new ArrayList<VDeptModel>())) {
			putModel(sub);
		}
	}

	public static VDeptModel getModel(String id) {
		return getCache().get(id);
	}
	
	public static VDeptModel getModelOfNo(String departmentNo) {
		Iterator<VDeptModel> it = getCache().iterator();
		while(it.hasNext()){
			VDeptModel tmpModel = it.next();
			// Calling equals on departmentNo means the argument must be non-null. The first
			// department with that number is returned.
			if(departmentNo.equals(tmpModel.getNo())){
				return tmpModel;
			}
		}
		return null;
	}
	
	public static boolean isExistSubModel(String id) {
		VDeptModel departmentModel = getModel(id);
		// An id missing from the cache makes getModel return null, and this call then throws
		// NullPointerException.
		return departmentModel.isExistSubModel();
	}

	/**
	 * 获取某个机构下的所有部门
	 * 
	 * @param companyId
	 * @return
	 */
	public static List<VDeptModel> getListOfCompany(String companyId) {
		List<VDeptModel> listOfCompany = new ArrayList<VDeptModel>();
		Iterator<VDeptModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			VDeptModel model = it.next();
			// Every cached department needs a non-null unitId for this comparison.
			if (model.getUnitId().equals(companyId)) {
				listOfCompany.add(model);
			}
		}
		return listOfCompany;
	}
	
	
	/**
	 * 获取某个机构下的所有部门
	 * 
	 * @param companyId
	 * @return
	 */
	public static Map<String,VDeptModel> getListOfCompanyKeyId(String companyId) {
		Map<String,VDeptModel> listOfCompany = new HashMap<String,VDeptModel>();
		// The result is a HashMap keyed by department id, so no sorting is done.
		Iterator<VDeptModel> it = getCache().iterator();
		while (it.hasNext()) {
			VDeptModel model = it.next();
			if (model.getUnitId().equals(companyId)) {
				listOfCompany.put(model.getId(),model);
			}
		}
		return listOfCompany;
	}

	/**
	 * 获取某一部门所在的级别
	 * 
	 * @param departmentId
	 * @return
	 */
	public static int getLayer(String departmentId) {
		// Counts parent hops until it reaches a department whose parentId is empty or an id not in
		// the cache, then adds one. A department with an empty parentId gives 1 and its child
		// gives 2. An unknown departmentId also gives 1.
		int layer = 0;
		VDeptModel model = getModel(departmentId);
		while (model != null && !UtilString.isEmpty(model.getParentId())) {
			layer++;
			model = getModel(model.getParentId());
		}
		layer++;
		return layer;
	}

	/**
	 * 获取某一部门的所有下级部门
	 * 
	 * @param id
	 *            部门ID
	 * @return
	 */
	public static List<VDeptModel> getSubDepartmentList(String id) {
		List<VDeptModel> subDepartmentList = new ArrayList<VDeptModel>();
		Iterator<VDeptModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			VDeptModel model = it.next();
			// Every cached department needs a non-null parentId. Only direct children are
			// returned, sorted by orderIndex.
			if (model.getParentId().equals(id)) {
				subDepartmentList.add(model);
			}
		}
		return subDepartmentList;
	}
	

	/**
	 * 获取用户的所有部门
	 * @param uid
	 * @return
	 */
	public static List<VDeptModel> getAllDepartmentList(String uid) {
		List<VDeptModel> departmenList=new ArrayList<VDeptModel>();
		List<VUserModel> vUserList = VUserCache.getListOfUid(uid);
		// There is one entry per VUserModel of the user. A deptId missing from this cache adds
		// null to the list.
		for (VUserModel model : vUserList) {
			VDeptModel tempDeptModel = getModel(model.getDeptId());
			departmenList.add(tempDeptModel);
		}
		return departmenList;
	}
	
	
	/**
	 * Descendants are appended depth-first in preorder, excluding the starting department. If A
	 * has children B and C, and B has child D, the result is B, D, C. The list passed in is filled
	 * and also returned.
	 */
	public static List<VDeptModel> getAllDepartmentList(String departmentId,List<VDeptModel> departmenList) {
		List<VDeptModel> subVDeptModels = getSubDepartmentList(departmentId);
		for (VDeptModel deptModel : subVDeptModels) {
			departmenList.add(deptModel);
			getAllDepartmentList(deptModel.getId(),departmenList);
		}
		return departmenList;
	}
	
	/**
	 * Descendants are grouped by their stored layer value, then appended layer by layer from 0
	 * upward. Leading absent layers are skipped, and the walk stops at the first gap after a
	 * present layer. Layers {2,3} append 2 then 3, while {2,4} append only layer 2. The method
	 * prints a message and returns once a present layer above 20000 is reached.
	 */
	public static void getAllDepartmentListOrder(String departmentId,List<VDeptModel> departmenList) {
		Map<Integer,List<VDeptModel>> departmenListMap=new HashMap<Integer,List<VDeptModel>>();
		buildDeptMapOrder(departmentId, departmenListMap);
		if(departmenListMap.size()>0){
			boolean isBegin=false;
			for(int i=0;departmenListMap.get(i)!=null||!isBegin;i++){
				if(departmenListMap.get(i)!=null){
					departmenList.addAll(departmenListMap.get(i));
					isBegin=true;
					if(i>20000){
				      System.out.println("路由方案：查找部门及以下出现循环问题");
				      return;
					}
				}
			}
		
		}	
	}
	
	private static void buildDeptMapOrder(String departmentId,Map<Integer,List<VDeptModel>> departmenListMap) {
		List<VDeptModel> subVDeptModels = getSubDepartmentList(departmentId);
		for (VDeptModel vDeptModel : subVDeptModels) {
		   // Within each layer, departments appear in depth-first visiting order, and siblings
		   // follow orderIndex.
		   if(departmenListMap.get(vDeptModel.getLayer()) != null){
			   departmenListMap.get(vDeptModel.getLayer()).add(vDeptModel);
		   }else{
			   List<VDeptModel>  ld=new ArrayList<VDeptModel>();
			   ld.add(vDeptModel);
			   departmenListMap.put(vDeptModel.getLayer(), ld);
		   }
		   buildDeptMapOrder(vDeptModel.getId(), departmenListMap);
		}
	}	

	/**
	 * 获取某个机构下某个层级的所有部门
	 * 
	 * @param layer
	 *            部门所在的层级
	 * @param companyId
	 * @return
	 */
	public static List<VDeptModel> getDepartmentListOfLayer(int layer,String companyId) {
		List<VDeptModel> departmentListOfLayerList = new ArrayList<VDeptModel>();
		Iterator<VDeptModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			VDeptModel model = it.next();
			// This uses the layer value stored on each model, not the value getLayer computes.
			if (model.getLayer() == layer) {
				if(model.getUnitId().equals(companyId)){
					departmentListOfLayerList.add(model);
				}
			}
		}
		return departmentListOfLayerList;
	}
	

	/**
	 * 获取某个机构下上级部门为指定部门的所有部门
	 * 
	 * @param parentDepartmentId
	 * @param companyId
	 * @return
	 */
	public static List<VDeptModel> getParentDepartmentList(
			String parentDepartmentId, String companyId) {
		List<VDeptModel> listOfDepartment = new ArrayList<VDeptModel>();
		Iterator<VDeptModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			VDeptModel model = it.next();
			// Keeps direct children of the given parent that also belong to companyId. parentId
			// and unitId must be non-null.
			if (model.getParentId().equals(parentDepartmentId)) {
				if (model.getUnitId().equals(companyId)) {
					listOfDepartment.add(model);
				}
			}
		}
		return listOfDepartment;
	}

	/**
	 * 获取部门以上的所有部门
	 * 
	 * @param vDeptModel
	 * @param vDeptModels
	 */
	public static void getDepartmentsAbove(VDeptModel vDeptModel,List<VDeptModel> vDeptModels) {
		// A parentId of "0" marks the top. Ancestors are appended nearest first, so the list runs
		// from the direct parent up to the root.
		if (!"0".equals(vDeptModel.getParentId())) {
			VDeptModel dm = getModel(vDeptModel.getParentId());
			vDeptModels.add(dm);
			getDepartmentsAbove(dm, vDeptModels);
		}
	}
	
	private static void synchronizationTempCache(VDeptModel model) {
		String fullName = "";
		String fullId = "";
		VDeptModel tmpModel = model;
		// The walk prepends each name while climbing, and stops when the parent id is not in the
		// cache. For Dev under Chengdu under Group, fullName goes "Dev/", then "Chengdu/Dev/",
		// then "Group/Chengdu/Dev/", which keeps the trailing slash.
		while (tmpModel != null) {
			fullName = tmpModel.getName() + "/" + fullName;
			fullId = tmpModel.getId() + "/" + fullId;
			tmpModel = getModel(tmpModel.getParentId());
		}
		//组装全名称和全ID
		VDeptModelImpl currentModel = (VDeptModelImpl) model;
		currentModel.setPathName(fullName);
		currentModel.setPathId(fullId);
		
		//如果当前部门有下级，则更新当前部门的下级状态为true
	    currentModel.setExistSubModel(getSubDepartmentList(model.getId()).size()>0);
	    VDeptModelImpl myParent = (VDeptModelImpl) getModel(model.getParentId());
	    //部门的上级，刷新部门的下级状态
	    if(myParent!=null){
	    	myParent.setExistSubModel(true);
	    }
	}
	
	/**
	 * 根据部门ID来获取其在树结构中从上到下全部部门名称，部门间以半角斜杠间隔；如“集团公司/成都公司/研发部门”
	 * @param departmentId 部门ID
	 * @return 完整层级的部门组合名字
	 */
	public static String getFullName(String departmentId){
		// This returns the path precomputed by synchronizationTempCache, or "" for an id not in
		// the cache.
		VDeptModel model = getModel(departmentId);
		if(model !=null){
			return model.getPathName();
		}
		return "";
	}
	
	
	public static String getFullID(String departmentId){
		VDeptModel model = getModel(departmentId);
		if(model !=null){
			return model.getPathId();
		}
		return "";
	}

	@Override
	public void load() {
		String pmpt = "Cache加载虚拟部门对象实例";
		// Rows are read with Integer keys 0 to size-1. The DAO's map must therefore be keyed by
		// consecutive positions starting at 0, or h.get returns null.
		Map<Integer,VDeptModel> h = VOrgDaoFactory.createDepartment().getInstance(" ORDERINDEX ");
		if (h != null) {
			for (int i = 0; i < h.size(); i++) {
				VDeptModel model = h.get(i);
				getCache().put(model.getId(), model,false);
			}
		}
		
		// 构造部门树全路径名字/全路径ID缓存到内存,从上到下
		Iterator<VDeptModel> it = getCache().iterator();
		while (it.hasNext()){
			VDeptModel tmpModel = it.next();
			synchronizationTempCache(tmpModel);
		}
		
		pmpt += " [" + (h == null ? 0 : h.size()) + "个][成功]";
		ConsolePrinter.info(pmpt);
	}

	public static VDeptCache getCache() {
		return CacheManager.getCache(VDeptCache.class);
	}
}
