/*
 * Builds the title component for a data window, choosing the mobile title when the user is mobile
 * and the type supports mobile display, and the desktop Title otherwise.
 */
package com.evvalio.bpms.dw.exec.component.factory;

import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.Title;
import com.evvalio.bpms.dw.exec.component.mobile.TitleMobile;
import com.evvalio.bpms.server.UserContext;

public class TitleFactory {
    /***
     * 实例化数据窗口标题
     *
     * @param me   用户信息
     * @param awsdw 数据窗口模型
     * @return 数据窗口标题
     */
    public static Title createModel(UserContext me ,DWModel awsdw) {
        // Both conditions must hold; otherwise the desktop Title is returned.
        if(DataWindowUtil.isMobile(me) && DataWindowUtil.isShowMobileForReport(awsdw.getDwType()))
            return new TitleMobile(me);
        else
            return new Title(me);
    }
}
