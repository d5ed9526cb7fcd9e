/*
 * Renders a pager as a div plus a script that calls pagination on it, passing the record total and
 * the PaginationModel's object literal. The constructor pushes pageLimit and a zero-based current
 * page into the caller's model and keeps that model. Afterwards, setCurrentPage and setPageLimit
 * change only this object's fields, not the model, so they do not alter toString's output.
 */
package com.evvalio.bpms.util;

public class PaginationIndex {

	public static void main(String[] args) {
		PaginationModel model = new PaginationModel();
		model.setCallback("alert(1)");
		// Demo: page 4 becomes model page 3, with 16 records and 30 per page, and the callback
		// text becomes the body of the generated page handler.
		PaginationIndex p = new PaginationIndex("Test", 4, 16, 30, model);
		System.out.println(p.toString());
	}

	private int currentPage;
	private String id;
	private PaginationModel paginationModel = new PaginationModel();

	private int pageLimit;

	private long recordsTotalCount;

	public PaginationIndex(String id, int currentPage, long recordsTotalCount, int pageLimit,
			PaginationModel paginationModel) {
		this.recordsTotalCount = recordsTotalCount;
		this.pageLimit = pageLimit;
		this.currentPage = currentPage;
		this.id = id;
		paginationModel.setPageLimit(pageLimit);
		// currentPage counts from 1, the model's from 0
		paginationModel.setCurrentPage(currentPage > 0 ? currentPage - 1 : 0);
		this.paginationModel = paginationModel;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public String getId() {
		return id;
	}

	public int getPageLimit() {
		return pageLimit;
	}

	public PaginationModel getPaginationModel() {
		return paginationModel;
	}

	public long getRecordsTotalCount() {
		return recordsTotalCount;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPageLimit(int pageLimit) {
		this.pageLimit = pageLimit;
	}

	public void setPaginationModel(PaginationModel paginationModel) {
		this.paginationModel = paginationModel;
	}

	public void setRecordsTotalCount(long recordsTotalCount) {
		this.recordsTotalCount = recordsTotalCount;
	}

	@Override
	public String toString() {
		// The local id shadows the field and adds a prefix, so id Test gives the div id
		// PaginationTest.
		String id = "Pagination" + getId();
		StringBuilder sb = new StringBuilder();
		sb.append("<div id='").append(id).append("'></div>\n");
		sb.append("<script>");
		sb.append("").append(id).append("').pagination(").append(getRecordsTotalCount()).append(",");
		sb.append(getPaginationModel().toString());
		sb.append(");").append("\n");
		sb.append("</script>");
		return sb.toString();
	}
}
