/*
 * Passes delegation lookups by user id to the DelegationAPIManager singleton: the delegations an
 * applicant user filed, and the valid ones in which a user is the delegate.
 */
package com.evvalio.sdk.local.api.internal;

import java.util.List;

import com.evvalio.bpms.commons.security.delegation.DelegationAPIManager;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.sdk.local.api.DelegationAPI;

/**
 * The delegation API on the delegation manager.
 */
public class DelegationAPIImpl implements DelegationAPI {

	@Override
	public List<DelegationModel> getListByApplicantUser(String uid) {
		return DelegationAPIManager.getInstance().getListByApplicantUser(uid);
	}

	@Override
	public List<DelegationModel> getListOfValidByDelegateUser(String uid) {
		return DelegationAPIManager.getInstance().getListOfValidByDelegateUser(uid);
	}
}
