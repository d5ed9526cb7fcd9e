/*
 * Renders the data view's fuzzy-search box as an HTML string, either a bare styled input or a
 * fixed-width input followed by an inline jQuery script that runs the search on Enter or on a
 * search-button click. The stored title text feeds both the tooltip and the placeholder. Each
 * getter trims one trailing "、" from the field itself, not just from the returned text. toString
 * fires the customize-component event first and only then reads getIsShow.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.server.UserContext;

/**
 * 用于描述一个数据视图模糊查询组件
 */
public class XCondition  extends AbstractComponent {

	public XCondition(UserContext me){
		super(me);
	}

	/**
	 * Field labels joined by "、". It starts empty, so until the setter is called the title is just
	 * the fixed prefix.
	 */
	private String xTitleText="";
	/**
	 * Chooses the markup. True gives a plain awsui-input with a placeholder; false gives the 167px
	 * input plus its keyboard and button script.
	 */
	private boolean tile=false;

	public String getxTitleText() {
		// Trims the stored field. For example "Name、Code、" becomes "Name、Code", and the title
		// reads the prefix followed by "Name、Code".
		if(xTitleText.endsWith("、"))
			xTitleText=xTitleText.substring(0,xTitleText.length()-1);
		return "模糊查询范围包括"+xTitleText;
	}

	public String getxPlaceHoldText(){
		// Uses the same in-place trim as the title getter, so whichever getter runs first changes
		// what the other one sees.
		if(xTitleText.endsWith("、"))
			xTitleText=xTitleText.substring(0,xTitleText.length()-1);
		return "搜索："+xTitleText;
	}

	public void setxTitleText(String xTitleText) {
		this.xTitleText = xTitleText;
	}

	public void setTile(boolean tile) {
		this.tile = tile;
	}
    /**
	 * 输出元素 html标签
	 */
	@Override
	public String toString(){
		// The event fires before visibility is checked, so any change it makes to this component
		// affects the output below.
		DataWindowEvent.executeCustomizeComponentEvent(this.me,this);
		// A hidden component renders as an empty string, not null.
		if(!getIsShow())return "";
		StringBuffer  xCondition =new StringBuffer ();

		//样式相关
		if(tile){
		 // The tile branch emits no script. Search wiring for this input must come from elsewhere
		 // on the page.
		 xCondition.append("<input type='text' title='"+this.getxTitleText()+"' placeHolder='"+this.getxPlaceHoldText()+"'");
     	 xCondition.append(" id=\"").append(this.getId()).append("\" name=\"xcond\"  class=\"awsui-input\" ");
		 xCondition.append("/>");
		}else{
			// This branch has no placeholder, only the tooltip title.
			xCondition.append("\n<input type='text' title='"+this.getxTitleText()+"'");
	     	 xCondition.append(" id=\"").append(this.getId()).append("\" name=\"xcond\" class=\"txt\" style=\"width:167px;\"");
		     xCondition.append("/>\n");
		     xCondition.append("<script language=\"javascript\">\n");
		     xCondition.append("$(document).ready(function() {\n");
		     // Enter calls getFixedValue with this component's id. The search button below passes
		     // the same arguments.
		     xCondition.append(" $(\"#").append(this.getId()).append("\").on(\"keydown\", function(evt){\n");
		     xCondition.append("  var keycode = (event.keyCode ? event.keyCode : event.which); \n ");
		     xCondition.append("  if(keycode == $.ui.keyCode.ENTER){\n");
		     xCondition.append("    getFixedValue('").append(this.getId()).append("',false);\n");
		     xCondition.append("  }\n");
		     xCondition.append(" });\n");
		     // isAbleRest runs after every key release.
		     xCondition.append(" $(\"#").append(this.getId()).append("\").on(\"keyup\", function(evt){\n");
		     xCondition.append("  isAbleRest()\n ");
		     xCondition.append(" });\n");
		     // buttonedit attaches a search icon whose click runs the same search as Enter.
		     xCondition.append(" $(\"#").append(this.getId()).append("\").buttonedit({iconCls:\"forms-icon search\",onClick:function(e){getFixedValue('").append(this.getId()).append("',false);}});");
		  // Aligns the input and its wrapper to the top after buttonedit has wrapped it.
		  xCondition.append("\n var xo = $(\"#").append(this.getId()).append("\");");
		  xCondition.append("\n xo.parent().css({\"vertical-align\": \"top\",\"margin-top\":\"3px\"});");
		  xCondition.append("\n xo.css({\"vertical-align\": \"top\",\"padding-top\":\"5px\"});");
		     xCondition.append("});\n");
			 xCondition.append("</script>\n");
		}
		return xCondition.toString();
	}
}
