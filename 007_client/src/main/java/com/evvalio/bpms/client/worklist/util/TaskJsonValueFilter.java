/*
 * A fastjson value filter that rewrites task values as they are serialized: nulls become empty
 * strings, timestamps gain an alias, titles are escaped and localized, and user ids gain display
 * names.
 */
package com.evvalio.bpms.client.worklist.util;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.sql.Timestamp;

public class TaskJsonValueFilter implements ValueFilter {

	@Override
	public Object process(Object object, String propertyName, Object propertyValue) {
		if (propertyValue == null) {
			return "";
		}
		if (propertyValue instanceof java.sql.Timestamp) {
			try {
				Timestamp timeStamp = ((java.sql.Timestamp) propertyValue);
				String timeString = UtilDate.datetimeFormat(timeStamp);
				String aliasDate = UtilDate.getAliasDate(timeStamp);
				// Joins the formatted time and its alias with a pipe; if either call throws, the
				// value falls through to the name checks below.
				return timeString + "|" + aliasDate;
			} catch (Exception e) {
			}
		}
		if ("title".equals(propertyName) || "newTitle".equals(propertyName)) {
			// Only '<' is escaped; processDefId stays null when the object is not a TaskInstance.
			String title = propertyValue.toString().replaceAll("<", "&lt;");
			String processDefId = null;
			if (object instanceof TaskInstance) {
				TaskInstance taskInst = (TaskInstance) object;
				processDefId = taskInst.getProcessDefId();
			}
			title = I18nRes.findValueByProcessTitle(I18nRes.getUserLanguage(),
					title, processDefId);
			return title;
		} else if ("owner".equals(propertyName)) {
			UserModel userModel = SDK.getORGAPI().getUser(propertyValue.toString());
			String userName = "";
			if (userModel != null) {
				userName = userModel.getUserNameI18N();
			}
			// Falls back to the raw id when no user is found or the name is empty.
			userName = userName.length() > 0 ? userName : propertyValue.toString();
			return propertyValue.toString() + "|" + userName;
		} else if ("delegateUser".equals(propertyName)) {
			return SDK.getORGAPI().getUserNames(propertyValue.toString());
		}
		return propertyValue;
	}
}
