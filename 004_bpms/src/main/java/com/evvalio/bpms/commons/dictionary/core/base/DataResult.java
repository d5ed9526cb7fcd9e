/*
 * Defines a forward-only cursor over dictionary records: callers advance with next, read values of
 * the current record, and call close when finished. The record count and paging flag are plain
 * values set by whoever fills the result.
 */
package com.evvalio.bpms.commons.dictionary.core.base;

import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.exception.AWSDataAccessException;

public abstract class DataResult {
	private int total;
	
	private boolean usePaging = false;


	/**
	 * 返回数据记录总数
	 * @return
	 */
	public int getTotal() {
		return total;
	}


	public void setTotal(int total) {
		this.total = total;
	}

	
	public boolean  isUsePaging() {
        return usePaging;
    }


    public void setUsePaging(boolean usePaging) {
        this.usePaging = usePaging;
    }


	public abstract boolean next();
	
	
	public abstract Object getFiledValue(DictFieldModel fm) throws AWSDataAccessException;

	public abstract Object getFiledValue(String field) throws AWSDataAccessException;
	
	/**
	 * 返回字段类型，默认为空字符串
	 * @param field
	 * @return
	 */
	public Object getFiledType(String field) throws AWSDataAccessException  {
		// Subclasses that do not override this report every field's type as an empty string.
		return "";
	}
	
	public abstract void close();
	
	
}
