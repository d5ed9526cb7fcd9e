/*
 * Gathers the full configuration of an editable grid: size, display flags, sub-models for
 * selection, scrolling, editing, grouping, toolbar, data and paging, plus the column list. Each
 * field starts with a default value, so a new instance already produces a complete literal through
 * the inherited toString. Callers change the settings through setters and getters before calling
 * toString. The getters return the stored objects themselves, so changes made to them show up in
 * the output.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

import com.evvalio.bpms.server.conf.portal.AWSPortalConf;

import java.util.ArrayList;
import java.util.List;

public class EditGridModel extends AbstractModel {
    /**
     * Empty by default, so no title entry is written until a non-empty title is set.
     */
    private String title = "";
    private String width = "100%";
    /**
     * Read from the portal configuration each time an instance is built. A null result leaves the
     * language out of the output.
     */
    private String language = AWSPortalConf.getDefaultLanguage();
    /**
     * Integer fields such as minWidth, height and freezeCols are always written, including their 0
     * defaults.
     */
    private int minWidth = 0;
    private int height = 400;
    /**
     * Every boolean here appears in the output with its current value, false included.
     */
    private boolean flexWidth = false;
    private boolean flexHeight = false;
    private boolean resizable = false;
    private boolean draggable = false;
    private boolean showTop = true;
    private boolean showToolbar = true;
    private boolean showTitle = false;
    private boolean showBottom = true;
    private boolean columnBorders = true;
    private boolean rowBorders = true;
    /**
     * Written only when it is non-empty.
     */
    private String cls = "";
    /**
     * Nested models are written through their own toString; for example, scrollModel and
     * selectionModel become inner braces holding their fields.
     */
    private TrackModel trackModel = new TrackModel();
    private boolean wrap = true;
    private boolean nowrapTitle = true;
    private boolean sortable = true;
    private boolean oddRowsHighlight = true;
    private boolean roundCorners = false;
    private int freezeCols = 0;
    private String hoverMode = "row";
    private NumberCellModel numberCell = new NumberCellModel();
    private SelectionModel selectionModel = new SelectionModel();
    private ScrollModel scrollModel = new ScrollModel();
    private boolean editable = true;
    /**
     * Its dataIndx starts out null, so no groupModel entry appears until grouping columns are set.
     */
    private GroupModel groupModel = new GroupModel();
    /**
     * By default this is written as a nested literal with clicksToEdit:1 and saveKey:"".
     */
    private EditModel editModel = new EditModel();
    /**
     * Left out until at least one item is added to its list.
     */
    private GridToolbarModel toolbar = new GridToolbarModel();
    /**
     * The DataModel branch of toString matches only this exact class. If a PagingDataModel is
     * stored here through the setter, it is written by its own toString instead.
     */
    private DataModel dataModel = new DataModel();
    /**
     * Omitted while its getrPP() value is 0.
     */
    private PageModel pageModel = new PageModel();
    /**
     * Omitted while empty. Otherwise it is written as "[...]", with each column supplying its own
     * toString.
     */
    private List<ColModel> colModel = new ArrayList<>();

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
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

    public boolean isShowTop() {
        return showTop;
    }

    public void setShowTop(boolean showTop) {
        this.showTop = showTop;
    }

    public boolean isShowToolbar() {
        return showToolbar;
    }

    public void setShowToolbar(boolean showToolbar) {
        this.showToolbar = showToolbar;
    }

    public boolean isShowBottom() {
        return showBottom;
    }

    public void setShowBottom(boolean showBottom) {
        this.showBottom = showBottom;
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
        // Returns the stored list itself, so columns added to it are included in the next
        // toString.
        return colModel;
    }

    public void setColModel(List<ColModel> colModel) {
        // The list is stored by reference. Passing null makes toString skip the column entry.
        this.colModel = colModel;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    public TrackModel getTrackModel() {
        return trackModel;
    }

    public void setTrackModel(TrackModel trackModel) {
        this.trackModel = trackModel;
    }

    public GroupModel getGroupModel() {
        return groupModel;
    }

    public void setGroupModel(GroupModel groupModel) {
        this.groupModel = groupModel;
    }

    public NumberCellModel getNumberCell() {
        return numberCell;
    }

    public void setNumberCell(NumberCellModel numberCell) {
        this.numberCell = numberCell;
    }

    public PageModel getPageModel() {
        return pageModel;
    }

    public void setPageModel(PageModel pageModel) {
        this.pageModel = pageModel;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getCls() {
        return cls;
    }

    public void setCls(String cls) {
        this.cls = cls;
    }
}
