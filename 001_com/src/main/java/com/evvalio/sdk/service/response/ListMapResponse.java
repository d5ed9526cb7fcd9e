/*
 * Holds the rows an API call returns, as a list of maps under data.
 */
package com.evvalio.sdk.service.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The answer of an API service that returns rows (a list of maps). Rows have no fixed shape, so
 * the answer is given as JSON only.
 */
public class ListMapResponse {
	/**
	 * Starts empty, so a response that is never filled carries an empty list; setData can still
	 * put null here.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	public List<Map<String, Object>> getData() {
		return data;
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}
}
