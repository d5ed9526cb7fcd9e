/*
 * Renders the mobile data-window title and a row of buttons for switching views. toString runs the
 * customize event and returns a hidden marker when the title is not shown. Otherwise it outputs
 * the translated label with the extend code, but only when that code contains "mobileTitle", then
 * appends the view list when AllViews holds more than one view. getViewListHtml keeps visible,
 * permitted views whose layout is not LayoutC. When at least two views remain, it renders one
 * button per view, marking the current one as selected.
 */
package com.evvalio.bpms.dw.exec.component.mobile;

import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.component.Title;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;

import java.util.HashMap;

public class TitleMobile extends Title {
    /**
     * Maximum label length before truncation: a 120-character label becomes its first 96
     * characters plus "...", with the full text kept in showTitle.
     */
    private final int TEXT_LENGTH= 97;
	/**
	 * Defaults to true; when false, getViewListHtml returns an empty string.
	 */
	private boolean isShowLinkView = true;
	@Override
	public void setIsShowLinkView(boolean isShowLinkView){
		this.isShowLinkView  = isShowLinkView;
	}

	public TitleMobile(UserContext me) {
		super(me);
	}

	@Override
	public String toString() {
		DataWindowEvent.executeCustomizeComponentEvent(me, this);
		StringBuffer sb = new StringBuffer();
		String showType=(String)this.getExtendParams().get("ShowType");
		HashMap views=(HashMap)this.getExtendParams().get("AllViews");
		String searcherToolbarSelectUl = "";
		// Only a first filter; getViewListHtml further requires two views that pass its own
		// checks.
		if(views.size()>1){
			searcherToolbarSelectUl = this.getViewListHtml();
		}
	    String extendCode = this.getExtendCode();
	    
		// A hidden title returns only the marker, discarding the view list already computed above.
		if (!this.getIsShow()){
			sb.append("<#isHidden>");
			return sb.toString();
		}
		if(UtilString.isNotEmpty(extendCode)&&extendCode.indexOf("mobileTitle")>-1){
			sb.append("<div class=\"DW_title").append("  \">");
			sb.append("<span id='DWTitle' class='DWTitleText'>");
			sb.append(I18nRes.findValue(super.getAppId(), me.getLanguage(), this.getLabel()));
			sb.append("</span>").append(extendCode);
			sb.append("</div>");
		}
		sb.append(searcherToolbarSelectUl);
		return sb.toString();
		
	}
	@Override
	public String getViewListHtml(){
		if(!this.isShowLinkView)return "";
		String defaultViewId = (String)this.getExtendParams().get("DwViewId");
		String showType=(String)this.getExtendParams().get("ShowType");
		// The type read from the extend params is replaced, so output always takes the "link"
		// form.
		showType = "link";
		HashMap views=(HashMap)this.getExtendParams().get("AllViews");
		HashMap filterViews = new HashMap();
		StringBuffer titleSelectHtml = new StringBuffer();
		StringBuffer titleSelectHtmlparent = new StringBuffer();
		//只显示  未隐藏的视图
		for(int j=0;j<views.size();j++){ 
			DataView v=(DataView)views.get(j);
			//判断视图的权限
			if(v.getIsShow() && SecurityAcUtil.checkAC(me, v) &&  !v.getLayout().getClassName().equals("com.evvalio.bpms.dw.exec.layout.LayoutC")){
				filterViews.put(filterViews.size(), v);
			}
		}
		//filterViews.size()=1 则不显示隐藏的下拉
		boolean isbutton = true;
		// With zero or one remaining view there is nothing to switch to, so an empty string is
		// returned.
		if(filterViews.size()>1){
			String vid ="";
			String showid="";
			String showText = "";
			HashMap options = new HashMap();
			for(int i=0;i<filterViews.size();i++){
				DataView filterDV=(DataView)filterViews.get(i);
				vid =filterDV.getId();
				// The label is translated with the data window's app id.
				String everyText=I18nRes.findValue(getDw().getAppId(), filterDV.getLabel());
				switch (showType) {
					case "select":
						//当前选中
						if(vid.equals(defaultViewId)){
							showid = defaultViewId;
							//选中的名称
							showText = filterDV.getLabel();
						}
						options.put(i, vid);
						break;
					case "link":
						// Other views get class "unselect" and a dvid attribute holding their id;
						// the current view gets "select" and no dvid.
						if(!vid.equals(defaultViewId)){
							titleSelectHtml.append("<button type=\"button\" class=\"button DW_view unselect\" dvid=\""+vid+"\"   >"+everyText+"</button>");
						}else{
							titleSelectHtml.append("<button type=\"button\" class=\"button DW_view select\">"+everyText+"</button>");
						}
						break;
					default:
						break;
				}
			}
			switch(showType) {
				case "select":
					isbutton = false;
					//显示下拉
					titleSelectHtml.append("<ul id=\"viewmenu\" class=\"awsui-menu\" style=\"display:none;font-weight: 100;\">");
					String right = "<img class=\"checki\" src=\"../commons/js/jquery/themes/default/ui/images/dw-menu-checkmark.png\"/>";
					for(int j=0;j<options.size();j++){
						String cdwViewId = (String)options.get(j); 	 
						DataWindow dw = super.getDw();
						DataView vv = dw.getViewById(cdwViewId);
						String showt = vv.getLabel();
						String img = showid.equals(vv.getId())?right:"";
						String onc = showid.equals(vv.getId())?"":"onClick=\"changeView('"+vv.getId()+"');\"";
						// Same truncation rule as the selected label: longer labels are cut and
						// keep their full text in showTitle.
						if(showt.length()>TEXT_LENGTH)
						titleSelectHtml.append("<li   showTitle=\""+showt+"\"  ").append(onc).append( " >").append(showt.substring(0, TEXT_LENGTH-1)).append("...").append(img).append("</li>\n");
						else
						titleSelectHtml.append("<li  ").append(onc).append( " >").append(showt).append( img).append("</li>\n");
					}
					titleSelectHtml.append("</ul>\n");
					titleSelectHtmlparent.append("<div id=\"viewMenuDiv\"  class=\"DW_link_view");
					if(!this.getIsShow()) titleSelectHtmlparent.append(" titleHide");
					titleSelectHtmlparent.append("\" style=\"display:none;overflow:hidden\"> \n");
					titleSelectHtmlparent.append("<div id=\"viewmore\" class=\"DW_view_menu\">");
					if(showText.length()>TEXT_LENGTH)
						titleSelectHtmlparent.append("<span showTitle=\""+showText+"\">"+showText.substring(0, TEXT_LENGTH-1)+"...</span>");
					else
						titleSelectHtmlparent.append("<span >"+showText+"</span>");
					titleSelectHtmlparent.append("<img src=\"../commons/js/jquery/themes/default/ui/images/triangle-down.png\" style=\"float: right;margin-right: 4px;margin-top: 1px;\"/>");
					titleSelectHtmlparent.append("</div>");
					titleSelectHtmlparent.append("</div>");
					titleSelectHtmlparent.append(titleSelectHtml);
					break;
				case "link":
					titleSelectHtmlparent.append("<div id=\"viewMenuDiv\" class=\"DW_link_view");
					// Adds titleHide when the component is not shown, since this method can be
					// called apart from toString.
					if(!this.getIsShow()) titleSelectHtmlparent.append(" titleHide");
					titleSelectHtmlparent.append("\"  > \n");
					titleSelectHtmlparent.append(titleSelectHtml);
					titleSelectHtmlparent.append("</div>");
					break;
				default:
					break;
			}
			return titleSelectHtmlparent.toString();
		}
		return "";
		
	}
}
