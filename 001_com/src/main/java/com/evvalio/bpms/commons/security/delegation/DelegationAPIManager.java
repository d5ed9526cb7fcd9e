package com.evvalio.bpms.commons.security.delegation;

import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.util.DelegationDaoUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton entry point. Writes go through DelegationDaoUtil, which updates both the database and
 * the cache. Reads come only from DelegationCache.
 */
public class DelegationAPIManager {
	private static DelegationAPIManager _api = new DelegationAPIManager();

	private DelegationAPIManager() {
	}

	public static DelegationAPIManager getInstance() {
		return _api;
	}

	public void create(DelegationModel delegationModel) {
		DelegationDaoUtil.getInstance().create(delegationModel);
	}

	public void remove(String id) {
		DelegationDaoUtil.getInstance().remove(id);
	}

	public void changeDelegateUser(String id, String userIds) {
		DelegationDaoUtil.getInstance().changeDelegateUser(id, userIds);
	}

	public void changeEndtime(String id, Date endTime) {
		// A null end time is passed on as null, and the DAO rejects it with
		// AWSIllegalArgumentException.
		Timestamp tims = endTime == null ? null : new Timestamp(endTime.getTime());
		DelegationDaoUtil.getInstance().changeEndtime(id, tims);
	}

	public DelegationModel getModel(String id) {
		return DelegationCache.getModel(id);
	}

	public List<DelegationModel> getListByApplicantUser(String userId) {
		return DelegationCache.getListByApplicantUser(userId);
	}

	/**
	 * Valid means the end time is strictly after now. The begin time is not checked, so a
	 * delegation that has not started yet is included.
	 */
	public List<DelegationModel> getListOfValidByDelegateUser(String userId) {
		List<DelegationModel> list = new ArrayList<DelegationModel>();
		List<DelegationModel> listAll = DelegationCache.getListByDelegateUser(userId);
		long currentTime = System.currentTimeMillis();
		for (DelegationModel model : listAll) {
			if (model.getEndTime().getTime() > currentTime) {
				list.add(model);
			}
		}
		return list;
	}

}
