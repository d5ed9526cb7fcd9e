/*
 * Renders the access-control permission field as an icon, and the script that initializes it in
 * the browser. getUI shows a clickable icon block with an evaluated tooltip and the hidden-field
 * markup when the field is editable; otherwise it shows a dimmer icon and the readonly markup.
 * getInitScript passes the field name and the rule-evaluated component setting to
 * UIInit.initUIComponentBOAC. In grids the cell always holds one of two static images, and no
 * validation script is produced.
 */
package com.evvalio.bpms.ui.adv.boac;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.sdk.local.SDK;

/**
 * 访问控制权限设置组件
 */
public class FormUIComponentBOACImpl extends AbstractUIComponent {

	public FormUIComponentBOACImpl(UIContext context) {
		super(context);
	}

	@Override
	public String getInitScript(UIContext context,boolean readonly) {
		BOItemModel boItemModel=context.getBoItemModel();
		StringBuilder initScript=new StringBuilder();
		// The field name is the first script argument, in single quotes. The component setting is
		// run through executeAtScript for this context, then JSON-encoded, and becomes the second
		// argument.
		initScript.append("UIInit.initUIComponentBOAC('"+boItemModel.getName()+"',"+Html.encodeForJSON(SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(),context))+");\n");
		return initScript.toString();
	}

	
	@Override
	public String getValidateScript(UIContext context,boolean readonly) {
		return null;
	}

	@Override
	public String getGridDisplayHtmlValue(UIContext context,boolean readonly,String eventStart, String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		String currentData = context.getValue();
		columnHtml.append(eventStart);
		if(readonly){
			// The value read from the context is overwritten here, so the cell never shows stored
			// data. Only the readonly flag picks the image.
			currentData="<img src='../apps/_bpm.platform/img/ui/AWSUI.BOAC.READONLY.png' border=0 >";
		}else{
			currentData="<img src='../apps/_bpm.platform/img/ui/AWSUI.BOAC.png' border=0 >";
		}
		columnHtml.append(currentData);
		columnHtml.append(eventEnd);
		return columnHtml.toString();
	}

	@Override
	public String getUI(UIContext context,boolean readonly) {
		StringBuilder html=new StringBuilder();
		BOItemModel itemModel=context.getBoItemModel();
		
		// Mobile and weixin clients always take the readonly branch, whatever flag the caller
		// passed.
		if(context.getDeviceType().equals("mobile") || context.getDeviceType().equals("weixin")){
			readonly = true;
		}
	
		if(!readonly){
			// The element id is BOAC_ plus the field name. For example, field ACL gives BOAC_ACL.
			html.append("<div style='cursor:pointer' id=BOAC_"+itemModel.getName()+" name = '"+itemModel.getName()+"' ").append(" title='").append(Html.escape(SDK.getRuleAPI().executeAtScript(itemModel.getTooltip(), context))).append("' >");
			html.append("<i class='awsui-iconfont' style='font-size:14px;color:#E8574E;cursor:pointer;'>&#59212;</i><I18N#设置权限></div>");	
			html.append(getHiddenUI(context));
		}else{
			html.append("<i class='awsui-iconfont' style='font-size:14px;color:#E8574EAD;cursor:pointer;'>&#59212;</i>");	
			html.append(getReadonlyUI(context));
		}
		return html.toString();
	}

}
