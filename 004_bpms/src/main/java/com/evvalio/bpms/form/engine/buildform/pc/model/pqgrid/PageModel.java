/*
 * Holds paging settings: type starts as "remote", rPP at 0 and rPPOptions as a list of 10, 20, 50
 * and 100.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * pageModel: rPP is the number of rows per page. The grid leaves the whole page model out while
 * rPP is 0, so paging is off until a page size is set.
 */
public class PageModel extends AbstractModel {

	private String type = "remote";
	private int rPP = 0;
	/**
	 * Copying into an ArrayList makes the options growable through getrPPOptions, since the list
	 * from Arrays.asList alone is fixed-size and throws on add or remove.
	 */
	private List<Integer> rPPOptions = new ArrayList<Integer>(Arrays.asList(10, 20, 50, 100));

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getrPP() {
		return rPP;
	}

	public void setrPP(int rPP) {
		this.rPP = rPP;
	}

	public List<Integer> getrPPOptions() {
		return rPPOptions;
	}

	public void setrPPOptions(List<Integer> rPPOptions) {
		this.rPPOptions = rPPOptions;
	}
}
