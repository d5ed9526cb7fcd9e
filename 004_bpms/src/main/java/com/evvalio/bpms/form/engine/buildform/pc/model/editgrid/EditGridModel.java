/*
 * Holds every option of one editable grid, such as size, borders, wrapping, grouping, sorting,
 * hover and frozen columns. It also holds the nested selection, scroll, edit, toolbar, data and
 * column models, all preset to defaults. Callers adjust it through the setters and then call the
 * inherited AbstractModel.toString, which returns one object literal with each nested model as its
 * own nested literal. Which options appear follows AbstractModel's rules: ints and booleans
 * always, strings and FunctionModels only when non-empty, lists and toolbars only with entries,
 * and null fields never.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.editgrid;

import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.FunctionModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.GridToolbarModel;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;

import java.util.ArrayList;
import java.util.List;

public class EditGridModel extends AbstractModel{
	/**
	 * Empty by default, so no title entry is written until one is set.
	 */
	private String title = "";
	private String width = "100%";
	/**
	 * Read from AWSPortalConf once, when the model is constructed, so a later change to the portal
	 * default does not reach an existing model.
	 */
	private String language = AWSPortalConf.getDefaultLanguage();
	/**
	 * Written even at zero, because AbstractModel writes every int.
	 */
	private int minWidth = 0;
	private int height = 400;
	private boolean flexWidth = false;
	private boolean flexHeight = false;
	private boolean resizable = false;
	private boolean draggable = false;
	private boolean topVisible = true;
	private boolean bottomVisible = true;
	private boolean columnBorders = true;
	private boolean rowBorders = true;
	private boolean numberCell = true;
	/**
	 * Written as numberCellWidth:50 by default, like every int field.
	 */
	private int numberCellWidth = 50;
	private boolean groupRow = false;
	/**
	 * Empty by default, so it is left out of the output.
	 */
	private String groupFileId = "";
	/**
	 * Null by default, so it matches no type check and no groupFormatter entry is written until a
	 * FunctionModel is set.
	 */
	private FunctionModel groupFormatter = null;
	private boolean wrap = true;
	private boolean nowrapTitle = true; //默认不换行
	private boolean sortable = true;
	private boolean oddRowsHighlight= true;
	private boolean roundCorners= false;
	private int freezeCols = 0;
	private String hoverMode = "row";
	private SelectionModel selectionModel = new SelectionModel();
	private ScrollModel scrollModel = new ScrollModel();
	private boolean editable = true;
	private EditModel editModel = new EditModel();
	/**
	 * Written only when getItems() is non-empty.
	 */
	private GridToolbarModel toolbar = new GridToolbarModel();
	
	/**
	 * Declared as DataModel but may hold a PagingDataModel. AbstractModel has a separate branch
	 * for each exact class, and the paging branch uses PagingDataModel's own toString, which also
	 * covers the inherited fields.
	 */
	private DataModel dataModel = new DataModel();
	/**
	 * Written as colModel:[...] from each ColModel's toString, and left out while empty.
	 */
	private List<ColModel> colModel = new ArrayList<ColModel>();
	
	public EditGridModel(){}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public FunctionModel getGroupFormatter() {
		return groupFormatter;
	}

	public void setGroupFormatter(FunctionModel groupFormatter) {
		this.groupFormatter = groupFormatter;
	}

	public GridToolbarModel getToolbar() {
		return toolbar;
	}

	public void setToolbar(GridToolbarModel toolbar) {
		this.toolbar = toolbar;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public int getMinWidth() {
		return minWidth;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isFlexWidth() {
		return flexWidth;
	}

	public void setFlexWidth(boolean flexWidth) {
		this.flexWidth = flexWidth;
	}

	public boolean isFlexHeight() {
		return flexHeight;
	}

	public void setFlexHeight(boolean flexHeight) {
		this.flexHeight = flexHeight;
	}

	public boolean isResizable() {
		return resizable;
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	public boolean isTopVisible() {
		return topVisible;
	}

	public void setTopVisible(boolean topVisible) {
		this.topVisible = topVisible;
	}

	public boolean isBottomVisible() {
		return bottomVisible;
	}

	public void setBottomVisible(boolean bottomVisible) {
		this.bottomVisible = bottomVisible;
	}

	public boolean isColumnBorders() {
		return columnBorders;
	}

	public void setColumnBorders(boolean columnBorders) {
		this.columnBorders = columnBorders;
	}

	public boolean isRowBorders() {
		return rowBorders;
	}

	public void setRowBorders(boolean rowBorders) {
		this.rowBorders = rowBorders;
	}

	public boolean isNumberCell() {
		return numberCell;
	}

	public void setNumberCell(boolean numberCell) {
		this.numberCell = numberCell;
	}

	public int getNumberCellWidth() {
		return numberCellWidth;
	}

	public void setNumberCellWidth(int numberCellWidth) {
		this.numberCellWidth = numberCellWidth;
	}

	public boolean isGroupRow() {
		return groupRow;
	}

	public void setGroupRow(boolean groupRow) {
		this.groupRow = groupRow;
	}

	public String getGroupFileId() {
		return groupFileId;
	}

	public void setGroupFileId(String groupFileId) {
		this.groupFileId = groupFileId;
	}
	
	public boolean isWrap() {
		return wrap;
	}

	public void setWrap(boolean wrap) {
		this.wrap = wrap;
	}
	

	public boolean isNowrapTitle() {
		return nowrapTitle;
	}

	public void setNowrapTitle(boolean nowrapTitle) {
		this.nowrapTitle = nowrapTitle;
	}

	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public boolean isOddRowsHighlight() {
		return oddRowsHighlight;
	}

	public void setOddRowsHighlight(boolean oddRowsHighlight) {
		this.oddRowsHighlight = oddRowsHighlight;
	}

	public boolean isRoundCorners() {
		return roundCorners;
	}

	public void setRoundCorners(boolean roundCorners) {
		this.roundCorners = roundCorners;
	}

	public int getFreezeCols() {
		return freezeCols;
	}

	public void setFreezeCols(int freezeCols) {
		this.freezeCols = freezeCols;
	}

	public String getHoverMode() {
		return hoverMode;
	}

	public void setHoverMode(String hoverMode) {
		this.hoverMode = hoverMode;
	}
	
	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	/**
	 * A null selection model is dropped from the output rather than written as null.
	 */
	public void setSelectionModel(SelectionModel selectionModel) {
		this.selectionModel = selectionModel;
	}

	public ScrollModel getScrollModel() {
		return scrollModel;
	}

	public void setScrollModel(ScrollModel scrollModel) {
		this.scrollModel = scrollModel;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public EditModel getEditModel() {
		return editModel;
	}

	public void setEditModel(EditModel editModel) {
		this.editModel = editModel;
	}

	public List<ColModel> getColModel() {
		return colModel;
	}

	/**
	 * Passing null or an empty list removes colModel from the output.
	 */
	public void setColModel(List<ColModel> colModel) {
		this.colModel = colModel;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	/**
	 * A subclass of PagingDataModel passed here matches neither data-model branch in AbstractModel
	 * and is left out of the output.
	 */
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

}
