/*
 * Builds the smart-search condition component for a data window: the mobile variant when the user
 * is mobile and the data window type supports mobile display, otherwise the desktop LikeCondition.
 */
package com.evvalio.bpms.dw.exec.component.factory;

import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.dw.exec.component.mobile.searcher.LikeConditionMobile;
import com.evvalio.bpms.server.UserContext;

public class LikeConditionFactory {
    /***
     * 实例化数据窗口查询条件智能搜索条件
     *
     * @param me   用户信息
     * @param awsdw 数据窗口模型
     * @return 数据窗口查询条件智能搜索条件
     */
    public static LikeCondition createModel(UserContext me, DWModel awsdw) {
        // Both tests must hold, so a mobile user on a type without mobile support gets the desktop
        // LikeCondition.
        if(DataWindowUtil.isMobile(me) && DataWindowUtil.isShowMobileForReport(awsdw.getDwType()))
            return new LikeConditionMobile(me);
        else
            return new LikeCondition(me);
    }
}
