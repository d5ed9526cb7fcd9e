package com.evvalio.sdk.local.api;

import java.util.List;

import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;

/**
 * Delegations of work from one user to others.
 */
public interface DelegationAPI {

	/**
	 * The delegations a user made.
	 */
	public List<DelegationModel> getListByApplicantUser(String uid);

	/**
	 * The delegations in force that give work to a user.
	 */
	public List<DelegationModel> getListOfValidByDelegateUser(String uid);
}
