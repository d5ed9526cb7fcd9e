package com.evvalio.bpms.ui.dict.address.base;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;

import java.util.List;

/**
 * 实现此接口可对组织控件的组织数据进行加工（如排序等）
 */
public interface AddressUISortInterface {
	/**
	 * 组织树二次加工
	 * 
	 * @param me
	 *            当前用户
	 * @param nodes
	 *            组织树数据（含人）
	 * @param addressModel
	 *            扩展Model
	 */
	void addressUIFlexSort(UserContext me, List nodes, AdvancedAddressModel addressModel);
}
