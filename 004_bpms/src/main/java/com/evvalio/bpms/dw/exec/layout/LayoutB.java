/*
 * Lays out a data window with the same title on top as LayoutA and a navigation tree on the left.
 * The center is delegated to a new LayoutA built with the same user, view and window. Right and
 * bottom are empty.
 */
package com.evvalio.bpms.dw.exec.layout;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.component.NavTree;
import com.evvalio.bpms.dw.exec.component.Title;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.Map;

public class LayoutB extends AbstractLayout {

	public LayoutB(UserContext me, DataView view, DataWindow dw) {
		super(me, view, dw);
	}

	@Override
	public String getTop() {
		DataWindow dw = super.getDw();
		Title title = dw.getTitle();
		title.setMe(me);
		title.setDw(dw);
		HashMap params = new HashMap();
		params.put("ShowType", view.getShowType());
		params.put("AllViews", dw.getViews());
		params.put("DwViewId",view.getId());
		title.init(params);
		return title.toString();
	}

	@Override
	public String getLeft() {
		String left = "";
		Map.Entry[] set = null;
		HashMap showCondition = view.getSearcher().getShowObject();
		set = view.getSearcher().sortHashMap(showCondition);

		/*获取导航树*/
		NavTree tree = view.getNavTree();
		// Without a tree, the left pane stays empty, so toString drops both its markup and its
		// dwLayout region.
		if (tree != null) {
			tree.setMe(me);
			tree.setDw(dw);
			left = tree.toString();
		}
		return left;
	}

	@Override
	public String getCenter() {
		// A new LayoutA is created on every call, so the center matches LayoutA's output exactly.
		return new LayoutA(me, view,dw).getCenter();
	}

	@Override
	public String getRight() {
		return "";
	}

	@Override
	public String getBottom() {
		return "";
	}
}
