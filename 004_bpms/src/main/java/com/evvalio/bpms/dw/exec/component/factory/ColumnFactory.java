/*
 * Builds the column component for a data window, returning the mobile data-list column for a
 * mobile user on a type that supports mobile display, and the desktop Column otherwise.
 */
package com.evvalio.bpms.dw.exec.component.factory;

import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.mobile.dataList.ColumnMobile;
import com.evvalio.bpms.server.UserContext;

public class ColumnFactory {
    /***
     * 实例化数据窗口列
     *
     * @param me   用户信息
     * @param awsdw 数据窗口模型
     * @return 数据窗口列
     */
    public static Column createModel(UserContext me, DWModel awsdw) {
        // Both conditions are required; a mobile user on a type without mobile support gets the
        // desktop Column.
        if(DataWindowUtil.isMobile(me) && DataWindowUtil.isShowMobileForReport(awsdw.getDwType()))
            return new ColumnMobile(me);
        else
            return new Column(me);
    }
}
