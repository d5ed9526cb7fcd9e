/*
 * Handles the console.common.addons.securityprofile_save request by building a SecurityAddOnsWeb
 * for the calling user and returning its JSON response for the chosen security processor id.
 */
package com.evvalio.bpms.commons.security.processor.addons;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class SecurityAddOnsController {
	/**
	 * 切换安全认证刷新配置
	 *
	 * @param me
	 * @param securityId
	 * @return
	 */
	@Mapping("console.common.addons.securityprofile_save")
	public String saveSecurityProfile(UserContext me, String securityId) {
		return new SecurityAddOnsWeb(me).saveSecurityProfile(securityId);
	}


}
