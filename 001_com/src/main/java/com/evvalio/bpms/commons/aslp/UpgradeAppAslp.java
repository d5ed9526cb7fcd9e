/*
 * Upgrades apps named in a comma-separated appIds parameter. Each non-blank id becomes an
 * "<id>.app" file name, the list goes to AppUpgrader.upgrade, and every entry of the returned map
 * is copied into an OK response. Any exception becomes an error response carrying its message.
 */
package com.evvalio.bpms.commons.aslp;

import com.evvalio.apps.lifecycle.AppUpgrader;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 按appId列表升级应用的接口
 * <p>
 * 返回每个应用的升级结果
 *
 */
public class UpgradeAppAslp implements ASLP {

	@Meta(parameter = "name:'appIds',required:true,desc:'待升级的appId，多个用半角逗号分隔'")
	public ResponseObject call(Map<String, Object> params) {
		String appIds = (String) params.get("appIds");
		if (UtilString.isEmpty(appIds)) {
			return ResponseObject.newErrResponse("appIds不能为空");
		}
		try {
			List<String> appIdList = new UtilString(appIds).split(",");
			List<String> appFileNames = new ArrayList<String>();
			// Ids are trimmed and blank entries are skipped, so "a, ,b " yields a.app and b.app.
			for (String appId : appIdList) {
				if (appId != null && appId.trim().length() > 0) {
					appFileNames.add(appId.trim()+".app");
				}
			}
			Map<String, String> upgradeAppResult = AppUpgrader.upgrade(appFileNames);
			ResponseObject ro = ResponseObject.newOkResponse();
			for (Map.Entry<String, String> entry : upgradeAppResult.entrySet()) {
				ro.put(entry.getKey(), entry.getValue());
			}

			return ro;
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseObject.newErrResponse(e.getMessage());
		}
	}
}
