/*
 * Derives all paging values once in the constructor from a requested page, a page size and a row
 * count, clamping each into range. The getters only read these values or compute neighbours such
 * as the previous and next page. For example, page 5 of size 10 over 23 rows becomes page 3 of 3,
 * rows 21 to 23.
 */
package com.evvalio.bpms.cc.util;

/**
 * Page arithmetic of a list: pages count from 1, start_size and end_size are the 1-based first and
 * last row of the current page (end_size never beyond total_count).
 */
public class Pager {
	private int current_page;
	private int page_size;
	private int total_count;
	private int total_page;
	private int start_size;
	private int end_size;

	/**
	 * A current page below 1 becomes 1, one beyond the last page becomes the last page; a page size
	 * below 1 becomes 1.
	 */
	public Pager(int currentPage, int pageSize, int totalCount) {
		this.page_size = pageSize < 1 ? 1 : pageSize;
		this.total_count = totalCount < 0 ? 0 : totalCount;
		// Ceiling division: 23 rows of 10 give (23+9)/10 = 3 pages, and 0 rows give 0 pages.
		this.total_page = (this.total_count + this.page_size - 1) / this.page_size;
		int cur = currentPage < 1 ? 1 : currentPage;
		// With no rows the page is not clamped, so page 2 of size 10 over 0 rows keeps start_size
		// 11 and end_size 0.
		if (this.total_page > 0 && cur > this.total_page) {
			cur = this.total_page;
		}
		this.current_page = cur;
		this.start_size = (cur - 1) * this.page_size + 1;
		this.end_size = Math.min(cur * this.page_size, this.total_count);
	}

	public int getCurrent_page() {
		return current_page;
	}

	public int getPage_size() {
		return page_size;
	}

	public int getTotal_count() {
		return total_count;
	}

	public int getTotal_page() {
		return total_page;
	}

	public int getStart_size() {
		return start_size;
	}

	public int getEnd_size() {
		return end_size;
	}

	public int getFirst_page() {
		return 1;
	}

	public int getLast_page() {
		// An empty list still has one page for navigation.
		return total_page < 1 ? 1 : total_page;
	}

	public int getPre_page() {
		return current_page > 1 ? current_page - 1 : 1;
	}

	public int getNext_page() {
		return current_page < getLast_page() ? current_page + 1 : getLast_page();
	}

	public boolean isIs_first() {
		return current_page == 1;
	}

	public boolean isIs_last() {
		return current_page >= getLast_page();
	}
}
