/*
 * Builds the HTML and script for a tree-dictionary filter field in a data view. getViewDefine
 * picks the field id, copies the condition's UI config JSON with its fill-back and mapping target
 * forced to that id, and wraps it in a BOItemModel held by a UIContextImpl. On desktop
 * FormUIComponentTreeDictionaryImpl renders the control from that context, while mobile clients
 * get two plain inputs. A script is then appended that sizes the tree element and pushes the id
 * and config JSON onto treeDictConfig.
 */
package com.evvalio.bpms.dw.exec.component.ui;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.ui.dict.treedictionary.FormUIComponentTreeDictionaryImpl;
import com.alibaba.fastjson.JSONObject;

public class DataViewTreeDictUIComponent extends AbstractDataViewUIComponent {
	
	/**
	 * Read only to tell mobile clients from desktop ones when rendering.
	 */
	private UserContext me;
	
	public DataViewTreeDictUIComponent(UserContext me, boolean optimize){
		this.me = me;
		super.setOptimize(optimize);
	}
	
	@Override
	public String toString(){
		return null;
	}
	
	@Override
	public String getSettingWeb(Object obj) {
		return null;
	}
	
	@Override
	public String getValidateJavaScript(LikeCondition likeCondition) {
		return null;
	}
	
	@Override
	public String getValueJavaScript(LikeCondition likeCondition) {
		return null;
	}
	
	@Override
	public String getViewDefine(LikeCondition likeC) {
		
		StringBuffer dict = new StringBuffer();
		String fieldId = likeC.getField();
		// The alias wins when it is non-null and non-empty; field "A" with alias "B" gives the id
		// "B".
		if(likeC.getAsField() != null && !likeC.getAsField().equals("")){
			fieldId = likeC.getAsField();
		}
		String html = null;
		
		String config = likeC.getUiRef();
		
		UIContextImpl context = new UIContextImpl(); //表单上下文
		BOItemModel boItemModel = new BOItemModel();  //bo模型
		boItemModel.setName(fieldId);
		boItemModel.setTitle(likeC.getLabel());
		boItemModel.setColumnType(likeC.getType());
		
		// The config must hold a "mapping" object, otherwise getJSONObject returns null and the
		// put below throws.
		JSONObject configObj = JSONObject.parseObject(config);
		// Both keys are overwritten with the field id, so whatever the stored config named is
		// replaced.
		configObj.put("fillBackFields", fieldId);
		configObj.getJSONObject("mapping").put("target", fieldId);
		
		config = configObj.toJSONString();
		
		//加到boItemModel里
		boItemModel.setComponentSetting(config); //控件设置
		boItemModel.setNullable(true); //可为空
		boItemModel.setComponentId("AWSUI.TreeDictionary"); //控件类型
		context.setBoItemModel(boItemModel);
		
		//控件实例
		FormUIComponentTreeDictionaryImpl futdd = new FormUIComponentTreeDictionaryImpl();
		// The context must be attached before getUI and getConfigJson, which both read it.
		futdd.setContext(context);
		
		//默认值
		context.setValue(likeC.getUiDefault());
		
		//生成控件
		//futdd.getUI根据上下文和模型生成控件
		if(me.isMobileClient()) {
			
			// Hidden input carries the component id under the field id; the visible read-only
			// input uses the id plus "VAL".
			html =  "<input class=\"awsui-input\" componentid=\"AWSUI.TreeDictionary\" type=\"text\" id=\"" + fieldId + "\" style='display:none;'>";
			html += "<input class=\"awsui-input\" type=\"text\" id=\"" + fieldId + "VAL\" readonly >";
		}else {
			html = futdd.getUI(context, false);
		}
		
		dict.append(html);
		
		//配置控件
		dict.append("<script>$(\"#").append(fieldId.replace(".", "\\\\.")).append("dicttree\").css({\"width\":178,\"white-space\":\"nowrap\",\"overflow\":\"auto\"});");
		// The Java literal "\\\\." yields two backslashes, so inside the JS string "a.b" becomes
		// the selector a\.b and jQuery does not read the dot as a class. getConfigJson also runs
		// on the mobile path.
		dict.append("\ntreeDictConfig.push([\"" + fieldId.replace(".", "\\\\.") + "\"," + futdd.getConfigJson(boItemModel, context).toJSONString() + "]);</script>");
		
		return dict.toString();
	}
	
}
