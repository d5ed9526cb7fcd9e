/*
 * Describes one data view design as a JAXB-bound object with root element AWSDWModel, and
 * propOrder fixes the order its child elements are written in. Text fields start as empty strings,
 * dwType starts at 1, and the three lists start empty. Code can therefore add to or scan the lists
 * without null checks, unless a setter stores null. Callers add views through addNewView and find
 * them with getViewById. isAdministrator combines the stored administrator string with the app id
 * inherited from the base bean.
 */
package com.evvalio.bpms.dw.design.model;

import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelBean;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelHelper;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.TitleModel;
import com.evvalio.bpms.dw.design.model.awsdw.UserextendbehaviorModel;
import com.evvalio.bpms.dw.design.model.awsdw.UserextendbuttonModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 应用工具：数据视图设计模型
 *
 */
@XmlRootElement(name = "AWSDWModel")
@XmlType(propOrder = { "processGroupId", "processGroupName", "categoryName"
		,"dwType","processAdministrator","title","dataView","userextendbutton","userextendbehavior","iconFontCode","iconFontColor"})
public class DWModel extends PlatformXMetaModelBean{
	
	private String processGroupId = "";
	
	private String processGroupName = "";
	
	private String categoryName = "";
	
	private String processAdministrator = "";
	
	private String iconFontCode = "";
	
	private String iconFontColor = "";
	
	private int dwType = 1;
	
	private TitleModel title;
	
	private List<DataViewModel> dataView = new ArrayList<DataViewModel>();

	private List<UserextendbuttonModel> userextendbutton = new ArrayList<UserextendbuttonModel>();//自定义按钮
	
	private List<UserextendbehaviorModel> userextendbehavior = new ArrayList<UserextendbehaviorModel>();//自定义行为
	
	public String getProcessGroupId() {
		return processGroupId;
	}

	@XmlElement
	public void setProcessGroupId(String processGroupId) {
		this.processGroupId = processGroupId;
	}

	public String getProcessGroupName() {
		return processGroupName;
	}

	@XmlElement
	public void setProcessGroupName(String processGroupName) {
		this.processGroupName = processGroupName;
	}

	// An empty category reads back as the fixed label 未分类, e.g. after setCategoryName(""). A null
	// category slips past this check and comes back as null.
	public String getCategoryName() {
		if("".equals(categoryName)){
			return "未分类";
		}
		return categoryName;
	}

	@XmlElement
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getDwType() {
		return dwType;
	}

	@XmlElement
	public void setDwType(int dwType) {
		this.dwType = dwType;
	}

	public String getProcessAdministrator() {
		return processAdministrator;
	}
	
	@XmlElement
	public void setProcessAdministrator(String processAdministrator) {
		this.processAdministrator = processAdministrator;
	}

	public TitleModel getTitle() {
		return title;
	}
	
	@XmlElement
	public void setTitle(TitleModel title) {
		this.title = title;
	}

	public List<DataViewModel> getDataView() {
		return dataView;
	}

	@XmlElement
	public void setDataView(List<DataViewModel> dataView) {
		this.dataView = dataView;
	}
	
	public List<UserextendbuttonModel> getUserextendbutton() {
		return userextendbutton;
	}
	// The wrapper annotation nests the items, so the XML has a userextendbuttons element holding
	// one userextendbutton element per list entry; the behavior list below follows the same
	// pattern.
	@XmlElementWrapper(name = "userextendbuttons")
	@XmlElement(name = "userextendbutton")
	public void setUserextendbutton(List<UserextendbuttonModel> userextendbutton) {
		this.userextendbutton = userextendbutton;
	}

	public List<UserextendbehaviorModel> getUserextendbehavior() {
		return userextendbehavior;
	}

	@XmlElementWrapper(name = "userextendbehaviors")
	@XmlElement(name = "userextendbehavior")
	public void setUserextendbehavior(List<UserextendbehaviorModel> userextendbehavior) {
		this.userextendbehavior = userextendbehavior;
	}

	// The view is appended before it is returned, so the caller fills in the same instance the
	// list already holds.
	public DataViewModel addNewView(){
		DataViewModel viewModel = new DataViewModel();
		dataView.add(viewModel);
		return viewModel;
	}
	
	// A linear scan that returns the first match. A stored view whose id is null makes the equals
	// call throw, and a null or unknown dwViewId falls through to null.
	public DataViewModel getViewById(String dwViewId){
		for(DataViewModel v : dataView){
			if(v.getId().equals(dwViewId)){
				return v;
			}
		}
		return null;
	}
	
	/**
	 * 判断指定的uid是否为当前数据视图的管理员
	 * @param uid
	 * @return true=是管理员，false=不是管理员
	 */
	public boolean isAdministrator(String uid){
		// Reads through the getter rather than the field, then lets the helper decide from appId,
		// uid and that string.
		String admStr = getProcessAdministrator();
		String appId = getAppId();
		return PlatformXMetaModelHelper.isAdministrator(appId, uid, admStr);
	}

	public String getIconFontCode() {
		return iconFontCode;
	}

	public void setIconFontCode(String iconFontCode) {
		this.iconFontCode = iconFontCode;
	}

	public String getIconFontColor() {
		return iconFontColor;
	}

	public void setIconFontColor(String iconFontColor) {
		this.iconFontColor = iconFontColor;
	}

}
