/*
 * customizeComponent receives one view component, tests it against a series of component types,
 * and hides or relabels it in place. Each check is a separate if, so a component passing several
 * instanceof tests receives every matching change. Columns, grids, titles, toolbars, data views,
 * searchers and custom conditions are changed unconditionally. Buttons and conditions are changed
 * only when their refbuttonid or label matches.
 */
package com.evvalio.bpms.dw.design.event.test;

import com.evvalio.bpms.dw.design.event.DataWindowCustomizeComponentEventInterface;
import com.evvalio.bpms.dw.exec.component.AbstractComponent;
import com.evvalio.bpms.dw.exec.component.Button;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.Condition;
import com.evvalio.bpms.dw.exec.component.DataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.dw.exec.component.Searcher;
import com.evvalio.bpms.dw.exec.component.Title;
import com.evvalio.bpms.dw.exec.component.Toolbar;
import com.evvalio.bpms.dw.exec.component.XCondition;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

/**
 * @descript 平台使用定制组件接口时，这是一个demo。如果要实现定制组件，请实现DataWindowCustomizeComponentEventInterface接口
 * @statement 根据实际要求去找到组件的ID，在相应的组件上进行操作修改组件
 *
 */
public class DataWindowCustomizeComponentEvent implements DataWindowCustomizeComponentEventInterface{

	@Override
	public void customizeComponent(AbstractComponent component) {
		if(component instanceof Button){
			Button button = (Button)component;
			// Only the button whose refbuttonid is refresh is hidden; other buttons are left as
			// they are.
			if("refresh".equals(button.getRefbuttonid())){
				button.setIsShow(false);
			}
		}
		if(component instanceof Column){
			Column column = (Column)component;
			column.setIsShow(false);
			// The column is hidden and also gets a suffix on its label, so a label Name becomes
			// Name格式化.
			column.setLabel(column.getLabel() + "格式化");		
		}
		if(component instanceof DataGrid){
			DataGrid dataGrid = (DataGrid)component;
			dataGrid.setShowCheckBox(false);	
		}
		if(component instanceof Title){
			Title title = (Title)component;
			title.setIsShow(false);
			title.setLabel(title.getLabel()+"被格式化");
		}
		if(component instanceof Toolbar){
			Toolbar toolbar = (Toolbar)component;
			toolbar.setIsShow(false);
		}
		if(component instanceof DataView){
			DataView dataView = (DataView)component;
			dataView.setIsShow(false);
		}
		if(component instanceof LikeCondition){
			LikeCondition likeCondition = (LikeCondition)component;
			// uiRef holds JSON text. When the parsed text has an addressSetting object, its
			// rootDetpId is set to a fixed department id on the parsed object, and the result is
			// printed to standard output.
			if(!UtilString.isEmpty(likeCondition.getUiRef())){
				JSONObject jo = JSONObject.parseObject(likeCondition.getUiRef());
				JSONObject addressSetting = jo.getJSONObject("addressSetting");
				if(addressSetting != null){
					addressSetting.put("rootDetpId", "4ced2f21-257d-4bb2-b96a-8d0041de8bd7");
				}
				System.out.println(jo.toJSONString());
			}
		}
		
		//隐藏前年
		if(component instanceof Condition){
			Condition condition = (Condition)component;
			// Only a condition whose label is exactly 前年 is hidden.
			if(condition.getLabel().equals("前年")){
				condition.setIsShow(false);
			}
		}
		//隐藏搜索框
		if(component instanceof Searcher){
			Searcher searcher = (Searcher) component;
			searcher.setIsShow(false);
		}
		//隐藏自定义条件
		if(component instanceof XCondition){
			XCondition xCondition = (XCondition) component;
			xCondition.setIsShow(false);
		}
	}

}
