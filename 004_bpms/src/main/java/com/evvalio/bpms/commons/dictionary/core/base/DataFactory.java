/*
 * Contract for a dictionary data source. Queries read their SQL and fields from the dictionary
 * model, so setDictModel must come before them. Callers then page through filtered rows, fetch
 * candidate choices, or read the source's field metadata; each call returns a DataResult or fails
 * with AWSDataAccessException.
 */
package com.evvalio.bpms.commons.dictionary.core.base;

import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.exception.AWSDataAccessException;

public abstract interface DataFactory
{
	DataResult queryData(AbstractDictionaryObject dictionaryObject, String paramString, int paramInt1, int paramInt2, boolean isFuzzySearch)
			throws AWSDataAccessException;
	DataResult querySourceField() throws AWSDataAccessException;
	void setDictModel(DictModel paramDictModel);
	DictModel getDictModel();
	String getName();
	DataResult queryChoice(AbstractDictionaryObject dictionaryObject, String choice, int start, int limit, boolean isFuzzySearch) throws AWSDataAccessException;
}
