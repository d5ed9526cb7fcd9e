/*
 * Holds one parsed entry of a portal-lock string. offer never holds null, because its setter turns
 * null into an empty string; id and oderIndex default to 0.
 */
package com.evvalio.bpms.commons.portal.skins.mgt;

/**
 * One entry of the portal-lock string of a navigation system, {id:offer:orderIndex}: the user who
 * offers (provides) the system to the users that the access control of the entry id names
 */
public class NavigationSystemExtendModel {
	private int id;
	private String offer = "";
	private int oderIndex;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOffer() {
		return offer;
	}

	public void setOffer(String offer) {
		this.offer = offer == null ? "" : offer;
	}

	public int getOderIndex() {
		return oderIndex;
	}

	public void setOderIndex(int oderIndex) {
		this.oderIndex = oderIndex;
	}
}
