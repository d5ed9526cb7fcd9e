/*
 * Declares the same contract as DataFactory: a dictionary model that queries depend on, filtered
 * and paged data rows, candidate choices with optional fuzzy matching, and the source's field
 * metadata. Each call returns a DataResult or fails with AWSDataAccessException, so
 * implementations can be used through either type.
 */
package com.evvalio.bpms.commons.dictionary.core.base;

import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.exception.AWSDataAccessException;

public abstract interface DataFactoryInterface
{
	DataResult queryData(AbstractDictionaryObject dictionaryObject, String paramString, int paramInt1, int paramInt2, boolean isFuzzySearch)
			throws AWSDataAccessException;

	void setDictModel(DictModel paramDictModel);

	DictModel getDictModel();

	String getName();
	
	/**
	 * 备选数据
	 * @param isFuzzySearch 模糊查询
	 */
	DataResult queryChoice(AbstractDictionaryObject dictionaryObject, String paramString, int start, int limit, boolean isFuzzySearch) throws AWSDataAccessException;

	DataResult querySourceField() throws AWSDataAccessException;
}
