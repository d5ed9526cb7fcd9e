/*
 * Top-level data-window component that stores ownership and audit metadata, the title, the default
 * view, all views, and user-extended behaviors and buttons. Rendering goes only through the
 * default view. An overload first applies a query condition to that view's data grid. DataCardList
 * uses getViewById to find its view and getUserExtendBehaviors to resolve behavior ids.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;

import java.util.Date;
import java.util.HashMap;

public class DataWindow extends AbstractComponent {
	private String createUser = "";
	/**
	 * Both timestamps are formatted when the object is created, so a new window's create and
	 * update times are its construction time.
	 */
	private String createTime = UtilDate.datetimeFormat(new Date());
	private String updateTime = UtilDate.datetimeFormat(new Date());
	private String appId = "";
	private String processGroupId = "";
	private String processAdministrator = "";
	private int dwType = 1;
	private String categoryName = "";
	private boolean printing = false;

	@Override
	public String getProcessGroupId() {
		return processGroupId;
	}

	@Override
	public void setProcessGroupId(String processGroupId) {
		this.processGroupId = processGroupId;
	}

	@Override
	public String getAppId() {
		return appId;
	}

	@Override
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getDwType() {
		return dwType;
	}

	public void setDwType(int dwType) {
		this.dwType = dwType;
	}

	public String getProcessAdministrator() {
		return processAdministrator;
	}

	public void setProcessAdministrator(String processAdministrator) {
		this.processAdministrator = processAdministrator;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	private Title title;
	private DataView defaultView;

	/**
	 * getViewById reads this with int positions 0..size-1, so views must be stored under Integer
	 * keys in that range.
	 */
	private HashMap views = new HashMap();

	private HashMap userExtendBehaviors = new HashMap();

	private HashMap userExtendButtons = new HashMap();

	public DataWindow(UserContext me, String appId) {
		super(me);
		this.appId = appId;
	}

	public DataView getDefaultView() {
		return defaultView;
	}

	public void setDefaultView(DataView view) {
		this.defaultView = view;
	}

	/**
	 * Checks positions 0..size-1 and returns the first view whose id equals dwViewId. Returns null
	 * when none matches or the map is empty.
	 */
	public DataView getViewById(String dwViewId) {
		for (int i = 0; i < this.views.size(); i++) {
			DataView view = (DataView) this.views.get(i);
			if (view.getId().equals(dwViewId)) {
				return view;
			}
		}
		return null;
	}

	public Title getTitle() {
		return title;
	}

	public void setTitle(Title title) {
		this.title = title;
	}

	public HashMap getViews() {
		return views;
	}

	public void setViews(HashMap views) {
		this.views = views;
	}

	public HashMap getUserExtendBehaviors() {
		return userExtendBehaviors;
	}

	public void setUserExtendBehaviors(HashMap userExtendBehaviors) {
		this.userExtendBehaviors = userExtendBehaviors;
	}

	public HashMap getUserExtendButtons() {
		return userExtendButtons;
	}

	public void setUserExtendButtons(HashMap userExtendButtons) {
		this.userExtendButtons = userExtendButtons;
	}

	public boolean isPrinting() {
		return printing;
	}

	public void setPrinting(boolean printing) {
		this.printing = printing;
	}

	/**
	 * Requires a default view that has a data grid. The condition is applied to that grid before
	 * the view is rendered.
	 */
	public String toString(String condition) {
		this.defaultView.getDatagrid().setCondition(condition);
		return toString();
	}

	/**
	 * Only the default view is rendered. Other views in the map produce no output here.
	 */
	public String toString() {
		return this.defaultView.toString();
	}
}
