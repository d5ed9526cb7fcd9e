/*
 * Carries seven string lists together as one value object, with no XML or persistence mapping of
 * its own. Each list starts as an empty ArrayList, so callers can add through the getters at once.
 * The getters hand back the live list, so additions through them change this object. The setters
 * replace the reference outright and can leave a field null.
 */
package com.evvalio.bpms.dw.design.model;

import java.util.ArrayList;
import java.util.List;

public class DWSchemeUtilModel {
	
	/**
	 * Nothing here ties the lists' lengths or positions to one another; any pairing by index is
	 * left to callers.
	 */
	private List<String>	userTaskNameList = new ArrayList<String>();
	
	private List<String>	userTaskIdList = new ArrayList<String>();
	
	private List<String>	formModelIdList = new ArrayList<String>();
	
	private List<String>	appSchemaPolicyList = new ArrayList<String>();
	
	private List<String>    printList = new ArrayList<String>();
	
	private List<String>    printTimeList = new ArrayList<String>();
	
	private List<String>    noList = new ArrayList<String>();
	
	public List<String> getUserTaskNameList() {
		return userTaskNameList;
	}
	public void setUserTaskNameList(List<String> userTaskNameList) {
		this.userTaskNameList = userTaskNameList;
	}
	public List<String> getUserTaskIdList() {
		return userTaskIdList;
	}
	public void setUserTaskIdList(List<String> userTaskIdList) {
		this.userTaskIdList = userTaskIdList;
	}
	public List<String> getAppSchemaPolicyList() {
		return appSchemaPolicyList;
	}
	public void setAppSchemaPolicyList(List<String> appSchemaPolicyList) {
		this.appSchemaPolicyList = appSchemaPolicyList;
	}
	public List<String> getPrintList() {
		return printList;
	}
	public void setPrintList(List<String> printList) {
		this.printList = printList;
	}
	public List<String> getPrintTimeList() {
		return printTimeList;
	}
	public void setPrintTimeList(List<String> printTimeList) {
		this.printTimeList = printTimeList;
	}
	public List<String> getFormModelIdList() {
		return formModelIdList;
	}
	public void setFormModelIdList(List<String> formModelIdList) {
		this.formModelIdList = formModelIdList;
	}
	public List<String> getNoList() {
		return noList;
	}
	public void setNoList(List<String> noList) {
		this.noList = noList;
	}
	
	
}
