/*
 * Holds the two function settings of a grid column's edit configuration as a plain bean that
 * inherits from AbstractModel.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.column;

import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.AbstractModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.FunctionModel;

public class EditModel extends AbstractModel {
	/**
	 * Both fields start as new FunctionModel instances, so the getters return non-null values
	 * unless a setter stores null.
	 */
	private FunctionModel type  = new FunctionModel();
	private FunctionModel getData = new FunctionModel();
	public FunctionModel getType() {
		return type;
	}
	public void setType(FunctionModel type) {
		this.type = type;
	}
	public FunctionModel getGetData() {
		return getData;
	}
	public void setGetData(FunctionModel getData) {
		this.getData = getData;
	}

}
