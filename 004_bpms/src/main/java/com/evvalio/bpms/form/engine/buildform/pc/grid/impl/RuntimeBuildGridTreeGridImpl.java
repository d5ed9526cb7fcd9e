/*
 * Holds tree-grid constants: setting keys for the master column, root title, row class and
 * expand-all options, the column names ISLEAF, RID and RPARENTID, and two grid panel class names.
 */
package com.evvalio.bpms.form.engine.buildform.pc.grid.impl;

import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.buildform.grid.AbstFormGridBehavior;

public class RuntimeBuildGridTreeGridImpl extends AbstFormGridBehavior {
	public static final String TREE_GRID_MASTER_COLUMN_ID = "master_column_id";
	public static final String TREE_GRID_ROOT_TITLE = "root_title";
	public static final String TREE_GRID_LEAF = "ISLEAF";
	public static final String TREE_GRID_RID = "RID";
	public static final String TREE_GRID_RPARENTID = "RPARENTID";

	public static final String TREE_GRID_CONFIG_VIEW_GETROWCLASS = "getRowClass";
	public static final String TREE_GRID_CONFIG_EXPANDALL = "expandAll";

	public static final String TREE_GRID_CLASS = "Ext.ux.maximgb.treegrid.GridPanel";
	public static final String TREE_GRID_CLASS_EDIT = "Ext.ux.maximgb.treegrid.EditorGridPanel";

	public RuntimeBuildGridTreeGridImpl(FormEngineContext context) {
		super(context);
	}

	@Override
	public String getWidget(FormEngineContext context,FormItemModel formItemModel) {
		// Both overrides return null, so this behaviour yields no widget markup and no page data.
		return null;
	}

	@Override
	public String getPageData(FormEngineContext context,FormItemModel formItemModel) {

		return null;
	}

	
}
