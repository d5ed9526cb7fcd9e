/*
 * Renders one data view by creating the configured layout class through reflection and returning
 * its text. The view is taken from the owning data window by this component's view id, and the
 * result is empty when either is missing. The class needs a public constructor taking UserContext,
 * DataView and DataWindow. A failure to load or build it returns an error page instead.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.server.UserContext;

import java.lang.reflect.Constructor;

/**
 * The layout of one data view. className names the layout class (LayoutA … LayoutF of
 * com.evvalio.bpms.dw.exec.layout) that arranges the title, searcher, toolbar and grid; toString
 * builds it for this view and returns its page.
 */
public class Layout extends AbstractComponent {

	private String className = "com.evvalio.bpms.dw.exec.layout.LayoutA";

	public Layout(UserContext me) {
		super(me);
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public String toString() {
		DataWindow dw = getDw();
		DataView view = dw == null ? null : dw.getViewById(getDwViewId());
		if (view == null) {
			return "";
		}
		try {
			Constructor<?> c = Class.forName(className).getConstructor(UserContext.class, DataView.class, DataWindow.class);
			return c.newInstance(me, view, dw).toString();
		} catch (ReflectiveOperationException e) {
			e.printStackTrace(System.err);
			return getPage("数据窗口", "布局[" + className + "]不存在或无法创建", "error", me.isMobileClient());
		}
	}
}
