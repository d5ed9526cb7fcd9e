/*
 * Builds the searcher component of a data window, returning the mobile searcher for a mobile user
 * on a type with mobile display support and the desktop Searcher otherwise.
 */
package com.evvalio.bpms.dw.exec.component.factory;

import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.Searcher;
import com.evvalio.bpms.dw.exec.component.mobile.SearcherMobile;
import com.evvalio.bpms.server.UserContext;

public class SearcherFactory {
    /***
     * 实例化数据窗口查询条件
     *
     * @param me   用户信息
     * @param awsdw 数据窗口模型
     * @return 数据窗口查询条件
     */
    public static Searcher createModel(UserContext me ,DWModel awsdw) {
        // A mobile user alone does not get the mobile searcher; the type check must pass as well.
        if(DataWindowUtil.isMobile(me) && DataWindowUtil.isShowMobileForReport(awsdw.getDwType()))
            return new SearcherMobile(me);
        else
            return new Searcher(me);
    }
}
