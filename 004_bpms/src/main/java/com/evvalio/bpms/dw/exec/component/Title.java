/*
 * Renders a data window's title bar as an HTML string, optionally preceded by a control for
 * switching between views. toString fires the customize-component event, asks getViewListHtml for
 * the switcher markup, and only then checks visibility. A hidden title therefore still emits the
 * switcher, followed by a "<#isHidden>" marker. getViewListHtml reads DwViewId, ShowType and
 * AllViews from the extend params and keeps the views that are shown and pass the access check. It
 * then emits select, link or tab markup, depending on ShowType. Label text comes from
 * getLabelI18N, which looks up the localized data window name.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nMetadataUtil;

import java.util.HashMap;

public class Title extends AbstractComponent{
	/**
	 * Labels longer than this are cut to their first 96 characters plus "..." and keep the full
	 * text in a showTitle attribute; for example, a 120-character label becomes substring(0, 96) +
	 * "...".
	 */
	private final int TEXT_LENGTH=97;
	/**
	 * When false, getViewListHtml returns an empty string, so no view switcher is rendered however
	 * many views exist.
	 */
	private boolean isShowLinkView=true;
	/**
	 * When false, toString leaves out the icon and label spans and gives the title div a fixed
	 * height of 35px instead.
	 */
	private boolean showText = true;
	
	public void setIsShowLinkView(boolean isShowLinkView) {
		this.isShowLinkView = isShowLinkView;
	}
	
	public boolean isShowText() {
		return showText;
	}
	
	public void setShowText(boolean showText) {
		this.showText = showText;
	}
	
	public Title(UserContext me) {
		super(me);
	}
	
	@Override
	public String toString() {
		// Runs before any extend params are read below.
		DataWindowEvent.executeCustomizeComponentEvent(me, this);
		StringBuffer sb = new StringBuffer();
		String showType = (String) this.getExtendParams().get("ShowType");
		// AllViews must be present in the extend params, since its size is read without a null
		// check.
		HashMap<?, ?> views = (HashMap<?, ?>) this.getExtendParams().get("AllViews");
		String searcherToolbarSelectUl = "";
		// The switcher is requested only when more than one view exists; getViewListHtml filters
		// again and may still return an empty string.
		if (views.size() > 1) {
			searcherToolbarSelectUl = this.getViewListHtml();
		}
		sb.append(searcherToolbarSelectUl);
		// Visibility is checked after the switcher is appended, so a hidden title keeps its view
		// switcher and ends with the "<#isHidden>" marker.
		if (!this.getIsShow()) {
			sb.append("<#isHidden>");
			return sb.toString();
		}

		String extendCode = getExtendCode();
		String cssTitleColor = "scheme_title_defaultcolor_white";
		String cssTitleIcon = "black";
		DataWindow dw = super.getDw();
		// urlConfig must be present in the data window's extend params, because it is cast and
		// dereferenced directly; the flag is true when it holds a non-null xpages entry.
		boolean isXpages=((HashMap<?, ?>) dw.getExtendParams().get("urlConfig")).get("xpages") != null;
		String style =showText ? "" : "height:35px;";
		sb.append("<div class=\"DW_title").append(" ").append(cssTitleColor).append("\"  ");
		if(isXpages) {
			style += "";
		}
		sb.append(" style=\"").append(style).append("\" ");
		sb.append(">");
		if(showText) {
			sb.append("<span id='DWTitleIcon' class='awsui-iconfont DWTitleIcon ").append(cssTitleIcon).append("'>")
					.append("&#59128;").append("</span>");
			sb.append("<span id='DWTitle' class='DWTitleText'>");
			sb.append(this.getLabelI18N());
			sb.append("</span>");
		}
		sb.append("</div>").append(extendCode);
		return sb.toString();
	}
	
	/**
	 * Returns an empty string when isShowLinkView is false, when fewer than two views survive
	 * filtering, or when ShowType matches no case.
	 */
	public String getViewListHtml() {
		if(!isShowLinkView) {
			return "";
		}
		String defaultViewId = (String) this.getExtendParams().get("DwViewId");
		String showType = (String) this.getExtendParams().get("ShowType");
		HashMap<?, ?> views = (HashMap<?, ?>) (this.getExtendParams().get("AllViews"));
		HashMap<Object, Object> filterViews = new HashMap<Object, Object>();
		StringBuffer titleSelectHtml = new StringBuffer();
		StringBuffer titleSelectHtmlparent = new StringBuffer();
		// AllViews is read by Integer keys 0 to size-1, so it must be keyed that way. filterViews
		// is rebuilt with consecutive keys from 0, so {0:A, 1:B hidden, 2:C} becomes {0:A, 1:C}.
		for (int j = 0; j < views.size(); j++) {
			DataView v = (DataView) views.get(j);
			if (v.getIsShow() && SecurityAcUtil.checkAC(me, v)) {
				filterViews.put(filterViews.size(), v);
			}
		}
		boolean isbutton=true;
		// A single remaining view yields no switcher.
		if (filterViews.size() > 1) {
			String vid = "";
			String showid = "";
			String showText = "";
			HashMap<Object, Object> options = new HashMap<Object, Object>();
			for (int i = 0; i < filterViews.size(); i++) {
				DataView filterDV = (DataView) filterViews.get(i);
				vid = filterDV.getId();
				String everyText = filterDV.getLabelI18N();
				// ShowType must be non-null, because switching on a null String throws
				// NullPointerException.
				switch (showType) {
				// Select only collects ids and remembers the default view's label for the
				// collapsed header. Link and tab write buttons directly: a passive selected button
				// for the default view, and changeView buttons for the others.
				case "select":
					if (vid.equals(defaultViewId)) {
						showid = defaultViewId;
						showText = filterDV.getLabelI18N();
					}
					// Uses the same consecutive index i as the key, so the loop below can read
					// options from 0 to size-1.
					options.put(i, vid);
					break;

				case "link":
					if (vid.equals(defaultViewId)) {
						titleSelectHtml
								.append("<button type=\"button\" class=\"button DW_view_select\">" + everyText + "</button>");
					} else {
						titleSelectHtml.append("<button type=\"button\" class=\"button DW_view_unselect\" " +
								"onMouseover = 'changeColor(this,false)' "
										+ "onmouseleave='changeColor(this,true)' "
										+ "onclick=\"changeView('"
										+ vid + "');\">" + everyText + "</button>");
					}
					break;
				case "tab":
					if (vid.equals(defaultViewId)) {
						titleSelectHtml
								.append("<button type=\"button\" class=\"button blue\" style=\"float:none\" >" + everyText + "</button>");
					} else {
						titleSelectHtml
								.append("<button type=\"button\" class=\"button\"  style=\"float:none\" "
										+ "onMouseover = 'changeColor(this,false)' " + "onmouseleave='changeColor(this,true)' "
										+ "onclick=\"changeView('"
										+ vid + "');\">" + everyText + "</button>");
					}
					break;
				default:
					break;
				}
			}
			// Wraps the collected markup in a container with id viewMenuDiv that starts hidden
			// (display:none).
			switch (showType) {
			case "select":
				isbutton=false;
				titleSelectHtml.append(
						"<ul id=\"viewmenu\" class=\"awsui-menu\" style=\"display:none;font-weight: 100;\">");
				String right = "<img class=\"checki\" src=\"../commons/js/jquery/themes/default/ui/images/dw-menu-checkmark.png\"/>";
				for (int j = 0; j < options.size(); j++) {
					String cdwViewId = (String) options.get(j);
					DataWindow dw = super.getDw();
					// Every collected id must resolve through getViewById, because the label is
					// read from the result without a null check.
					DataView vv = dw.getViewById(cdwViewId);
					String showt = vv.getLabelI18N();
					// The default view gets the checkmark image and no click handler; every other
					// entry calls changeView with its own id.
					String img = showid.equals(vv.getId()) ? right : "";
					String onc = showid.equals(vv.getId()) ? "" : "onClick=\"changeView('" + vv.getId() + "');\"";
					// 防止view过长导致界面样式错位
					if (showt.length() > TEXT_LENGTH) {
						titleSelectHtml.append("<li " + "  " + "showTitle=\"" + showt + "\"" + "  ").append(onc)
								.append(" >").append(showt.substring(0, TEXT_LENGTH - 1)).append("...").append(img)
								.append("</li>\n");
					} else {
						titleSelectHtml.append("<li " + " ").append(onc).append(" >").append(showt).append(img)
								.append("</li>\n");
					}
				}
				titleSelectHtml.append("</ul>\n");
				titleSelectHtmlparent
						.append("<div id=\"viewMenuDiv\"  class=\"DW_link_view");
				// Adds titleHide when the title itself is hidden, which is the case in which
				// toString still emits this markup.
				if(!this.getIsShow()) {
					titleSelectHtmlparent.append(" titleHide");
				}
				titleSelectHtmlparent.append("\" style=\"display:none;overflow:hidden\"> \n");
				titleSelectHtmlparent.append("<div id=\"viewmore\" class=\"DW_view_menu\">");
				// 防止view过长导致界面样式错位
				if (showText.length() > TEXT_LENGTH) {
					titleSelectHtmlparent.append("<span showTitle=\"" + showText + "\">"
							+ showText.substring(0, TEXT_LENGTH - 1) + "...</span>");
				} else {
					titleSelectHtmlparent
							.append("<span >" + showText + "</span>");
				}
				titleSelectHtmlparent.append("<img src=\"../commons/js/jquery/themes/default/ui/images/triangle-down.png\" style=\"float: right;margin-right: 4px;margin-top: 1px;\"/>");
				titleSelectHtmlparent
						.append("</div>");
				titleSelectHtmlparent.append("</div>");
				titleSelectHtmlparent.append(titleSelectHtml);
				break;
				// 以前的版本(暂留)
			case "以前版本(暂留)":
				isbutton=false;
				titleSelectHtml
						.append("<a id=\"viewmore\" class=\"awsui-button\" style=\"line-height:17px;font-size:13px\">");
				titleSelectHtml.append("<span class=\"icon icon-menu\"></span>");
				if (showText.length() > TEXT_LENGTH) {
					titleSelectHtml.append("<span class=\"title\" " + "showTitle=\"" + showText + "\">"
							+ showText.substring(0, TEXT_LENGTH - 1) + "...</span>");
				} else {
					titleSelectHtml.append("<span class=\"title\" >" + showText + "</span>");
				}
				titleSelectHtml.append("<span class=\"icon down\"></span>");
				titleSelectHtml.append("</a>");
				titleSelectHtml.append("</span>");
				titleSelectHtml.append(
						"<ul id=\"viewmenu\" class=\"awsui-menu\" style=\"width: auto;font-weight: 100;\">");
				for (int j = 0; j < options.size(); j++) {
					String cdwViewId = (String) options.get(j);
					DataWindow dw = super.getDw();
					DataView vv = dw.getViewById(cdwViewId);
					// The default view is left out of this menu, so only the views it can switch
					// to are listed.
					if (!(showid.equals(vv.getId()))) {
						String showt = vv.getLabelI18N();
						// 防止view过长导致界面样式错位
						if (showt.length() > TEXT_LENGTH) {
							titleSelectHtml.append("<li  " + "showTitle=\"" + showt + "\"" + " onClick=\"changeView('"
									+ vv.getId() + "');\">" + showt.substring(0, TEXT_LENGTH - 1) + "..." + "</li>\n");
						} else {
							titleSelectHtml.append(
									"<li onClick=\"changeView('" + vv.getId() + "');\">" + showt + "</li>\n");
						}

					}
				}
				titleSelectHtml.append("</ul>\n");
				titleSelectHtmlparent.append(
						"<span id=\"viewMenuDiv\" class=\"button-group align-right\" style=\"display:none;line-height:23px;top:3px;position:absolute;font-weight: 100;z-index:8\"> \n");
				titleSelectHtmlparent.append(titleSelectHtml);
				titleSelectHtmlparent.append("</span>");
				break;
			// Wraps the link buttons built in the first loop in a hidden container.
			case "link":
				titleSelectHtmlparent.append("<div id=\"viewMenuDiv\" class=\"DW_link_view");
				if (!getIsShow()) {
					titleSelectHtmlparent.append(" titleHide");
				}
				titleSelectHtmlparent
						.append("\"" + " style=\"display:none;\"> \n");
				titleSelectHtmlparent.append(titleSelectHtml);
				titleSelectHtmlparent.append("</div>");
				break;
			// Tab buttons go in a hidden container limited to 600px wide that scrolls horizontally
			// instead of wrapping.
			case "tab":
				titleSelectHtmlparent.append(
						"<div id=\"viewMenuDiv\" class=\"button-group align-right\" style=\"display:none;max-width:600px;overflow-x:auto;white-space:nowrap;wiline-height:23px;top:3px;position:absolute;font-weight: 100;z-index:8\"> \n");
				titleSelectHtmlparent.append(titleSelectHtml);
				titleSelectHtmlparent.append("</div>");
				break;
			default:
				break;
			}
		}
		return titleSelectHtmlparent.toString();
	}
	
	/**
	 * Looks up the localized name using the app id, the "DW_NAME_" prefix, the data window id and
	 * the user's language, and passes the raw label as the last argument.
	 */
	public String getLabelI18N() {
		return I18nMetadataUtil.findValue( getAppId(),"DW_NAME_",
					super.getDw().getId(), me.getLanguage(),super.getLabel());
	}

}
