/*
 * Builds the query-condition component for a data window, choosing the mobile searcher condition
 * when the user is mobile and the data window type supports mobile display, and the desktop
 * Condition otherwise.
 */
package com.evvalio.bpms.dw.exec.component.factory;

import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.Condition;
import com.evvalio.bpms.dw.exec.component.mobile.searcher.ConditionMobile;
import com.evvalio.bpms.server.UserContext;

public class ConditionFactory {
    /***
     * 实例化数据窗口查询条件
     *
     * @param me   用户信息
     * @param awsdw 数据窗口模型
     * @return 数据窗口查询条件
     */
    public static Condition createModel(UserContext me ,DWModel awsdw) {
        // The mobile check alone is not enough; the type check must also pass, or a plain
        // Condition is returned.
        if(DataWindowUtil.isMobile(me) && DataWindowUtil.isShowMobileForReport(awsdw.getDwType()))
            return new ConditionMobile(me);
        else
            return new Condition(me);
    }
}
