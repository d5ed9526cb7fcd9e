/*
 * Decides whether a user may manage a virtual unit. Users for whom isSuperMaster or isSystemMaster
 * holds always may; others need the MANAGER permission on the unit's id.
 */
package com.evvalio.bpms.org.util;

import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.VCompanyACCM;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.server.UserContext;

public class ACUtil {
    public static boolean canManager(UserContext me, VUnitModel vc) {
		if(GradeSecurityUtil.isSuperMaster(me.getUID()) || GradeSecurityUtil.isSystemMaster(me.getUID())) return true;
        return AccessControlAPI.getInstance().havingPermission(me,
				VCompanyACCM.resourceType,
				String.valueOf(vc.getId()),
				VCompanyACCM.MANAGER.getType());
    }
}
