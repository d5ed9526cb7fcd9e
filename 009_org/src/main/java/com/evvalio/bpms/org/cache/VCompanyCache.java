/*
 * Keeps virtual unit records (VUnitModel) in memory keyed by id, reached through CacheManager by
 * static helpers. Every query scans all cached units. The list queries return units ordered by
 * name under Chinese collation. A status of 0 counts as active: getRDeptList keeps only those
 * units, while getDepartmentOfDeactiveOfKeyId asks VDeptCache for the departments of every unit
 * with any other status. load copies each unit from the unit DAO's map into the registered
 * instance.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.dao.VOrgDaoFactory;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.util.ACUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ConsolePrinter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VCompanyCache extends Cache<String, VUnitModel> {

	public VCompanyCache(CachePluginProfile configuration) {
		super(configuration);
	}

	public static void putModel(VUnitModel model) {
		getCache().put(model.getId(), model);
	}

	public static void updateModel(VUnitModel model) {
		putModel(model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	/**
	 * Names are compared with java.text.Collator rules for Locale.CHINESE rather than plain String
	 * ordering. Both names must be non-null.
	 */
	public final static Comparator<VUnitModel> SORT_ORDERINDEX = new Comparator<VUnitModel>() {
		public int compare(VUnitModel o1, VUnitModel o2) {
			return Collator.getInstance(Locale.CHINESE).compare(o1.getName(), o2.getName());
		}
	};

	/**
	 * Keeps only units whose rDeptId equals the given department's id and whose status is 0.
	 * dMmodel and each unit's rDeptId must be non-null.
	 */
	public static List<VUnitModel> getRDeptList(DepartmentModel dMmodel) {
		List<VUnitModel> vUnitModels = new ArrayList<VUnitModel>();
		Iterator<VUnitModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			VUnitModel vm = it.next();
			if (vm.getrDeptId().equals(dMmodel.getId())&&vm.getStatus()==0) {
				vUnitModels.add(vm);
			}
		}
		return vUnitModels;
	}
	
	
	public static Map<String,VDeptModel> getDepartmentOfDeactiveOfKeyId() {
		Map<String,VDeptModel> h = new HashMap<String,VDeptModel>();
		Iterator<VUnitModel> it = getCache().iterator();
		while(it.hasNext()){
			VUnitModel vm = it.next();
			if(vm.getStatus()!=0){
			  // The merged map is keyed by department id, so a department returned for two units
			  // is stored only once.
			  h.putAll(VDeptCache.getListOfCompanyKeyId(vm.getId()));
			}
		}
		return h;
	}
	
	/**
	 * 根据分组获取虚拟单位，分组为空时返回全部
	 * 
	 * @param group
	 * @return
	 */
	public static List<VUnitModel> getListOfGroup(String group) {
		List<VUnitModel> vUnitModels = new ArrayList<VUnitModel>();
		Iterator<VUnitModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			VUnitModel model = it.next();
			// A null or empty group lets every unit through. Otherwise each unit's group must be
			// non-null and equal to the argument.
			if (group != null && !"".equals(group) && !model.getGroup().equals(group)) {
				continue;
			}
			vUnitModels.add(model);
		}
		return vUnitModels;
	}

	public static Set<String> getGroups(UserContext me) {
		// LinkedHashSet drops duplicate group names and keeps the order in which they were first
		// seen. Only units that ACUtil.canManager allows for this user contribute a group.
		Set<String> s = new LinkedHashSet<String>();
		Iterator<VUnitModel> it = getCache().iterator();
		while (it.hasNext()) {
			VUnitModel model = it.next();
			if (ACUtil.canManager(me, model)) {
				s.add(model.getGroup());
			}
		}
		return s;
	}

	public static VUnitModel getModel(String id) {
		return getCache().get(id);
	}
	
	/**
	 * The first unit with exactly this name is returned, or null if none matches. When names
	 * repeat, the cache's iteration order decides which unit wins.
	 */
	public static VUnitModel getModelByName(String companyName) {
		Iterator<VUnitModel> it = getCache().iterator();
		while(it.hasNext()){
			VUnitModel model = it.next();
			if(model.getName().equals(companyName)){
				return model;
			}
		}
		return null;
	}
	
	@Override
	public void load() {
		String pmpt = "Cache加载虚拟单位对象实例";
		Map<Integer,VUnitModel> _list = VOrgDaoFactory.createUnit().getInstance();
		if (_list != null) {
			for (VUnitModel model : _list.values()) {
				// Units go into the instance CacheManager returns, not into this object directly.
				// The log count is the map's size, or 0 when the DAO returns null.
				getCache().put(model.getId(), model,false);
			}
		}
		pmpt += " [" + (_list == null ? 0 : _list.size()) + "个][成功]";
		ConsolePrinter.info(pmpt);
	}

	public static VCompanyCache getCache() {
		return CacheManager.getCache(VCompanyCache.class);
	}
}
