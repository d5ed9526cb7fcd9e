/*
 * Helps manage the lock settings of a navigation system. Settings travel as a string of
 * "{id:offer:orderIndex}" groups: decoding parses them into models sorted by order index, and
 * encoding writes models back out. isOffer and getoffer decode a system's portal-locked string to
 * find its holder, with getoffer also weighing access-control grants and the holder's account
 * state. getInheritorList describes the grants on one resource.
 */
package com.evvalio.bpms.commons.portal.skins.mgt;

import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.NavExtACCM;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StyleManagerUtil {

	public static NavigationSystemExtendModel[] decodingNavagationSystemExtendStr(
			String param) {
		Map<Integer, NavigationSystemExtendModel> record = new HashMap<Integer, NavigationSystemExtendModel>();

		// Matches brace groups with no nested braces; for example, "{3:u1:2}{5:u2:1}" yields
		// "{3:u1:2}" and then "{5:u2:1}".
		Pattern pattern = Pattern.compile("\\{[^{}]*\\}");
		Matcher matcher = pattern.matcher(param);
		String value = "";
		while (matcher.find()) {
			value = matcher.group();

			value = value.replace("{", "");
			value = value.replace("}", "");

			// Groups that do not split into exactly three fields are skipped. A non-numeric id or
			// order index throws NumberFormatException out of the method.
			String[] valueArray = value.split(":");

			NavigationSystemExtendModel model = null;
			if (valueArray != null && valueArray.length == 3) {
				model = new NavigationSystemExtendModel();
				model.setId(Integer.parseInt(valueArray[0]));
				model.setOffer(valueArray[1]);
				model.setOderIndex(Integer.parseInt(valueArray[2]));
			}

			if (model != null) {
				// Using the current size as the key gives keys 0, 1, 2… in parse order, which lets
				// the sort read entries back by index.
				record.put(record.size(), model);
			}
		}

		return sortNavagationSystemExtend(record);
	}

	// 排序方法
	private static NavigationSystemExtendModel[] sortNavagationSystemExtend(
			Map<Integer, NavigationSystemExtendModel> record) {
		NavigationSystemExtendModel[] srcArray = new NavigationSystemExtendModel[record.size()];

		NavigationSystemExtendModel temp = null;

		for (int i = 0; i < record.size(); i++) {
			srcArray[i] = record.get(i);
		}

		// Insertion sort on order index. It is stable, so equal indices keep their parse order;
		// the example above comes out as id 5 (index 1) and then id 3 (index 2).
		for (int i = 0; i < srcArray.length; i++) {
			for (int j = i; j > 0; j--) {
				if (srcArray[j].getOderIndex() < srcArray[j - 1].getOderIndex()) {
					temp = srcArray[j];
					srcArray[j] = srcArray[j - 1];
					srcArray[j - 1] = temp;
				} else {
					break;
				}
			}
		}
		return srcArray;
	}

	public static String encodingNavagationSystemExtendStr(
			NavigationSystemExtendModel[] data) {

		StringBuilder str = new StringBuilder();

		// Null slots are skipped, so the output can hold fewer groups than the array length.
		for (int i = 0; i < data.length; i++) {

			if (data[i] != null) {
				str.append('{');
				str.append(data[i].getId());
				str.append(":");
				str.append(data[i].getOffer());
				str.append(":");
				str.append(data[i].getOderIndex());
				str.append('}');
			}
		}

		return str.toString();
	}

	public static String getInheritorList(String systemId, int resId) {
		StringBuilder acList = new StringBuilder();

		// Grants are looked up with the resource id converted to a string.
		Iterator<AccessControlModel> acRecord = AccessControlCache.getACList(
				NavExtACCM.resourceType, resId + "");

		// Stays true only when the resource has no grants at all, giving "*". Grants of
		// unrecognised assignment types add no text, so they give an empty string instead.
		boolean isNull = true;

		while (acRecord.hasNext()) {
			isNull = false;

			AccessControlModel acModel = acRecord.next();
			if (acModel._assignmentType.equals("company")) {
				CompanyModel objModel = CompanyCache
						.getModel(acModel._assignmentId);
				acList.append(" [公司：").append(objModel.getName()).append(']');
			} else if (acModel._assignmentType.equals("department")) {
				DepartmentModel objModel = DepartmentCache
						.getModel(acModel._assignmentId);

				acList.append(" [部门：").append(objModel.getName()).append(']');
			} else if (acModel._assignmentType.equals("role")) {
				RoleModel objModel = RoleCache.getModel(acModel._assignmentId);

				acList.append(" [角色：").append(objModel.getName()).append(']');
			} else if (acModel._assignmentType.equals("team")) {
				TeamModel objModel = TeamCache.getModel(acModel._assignmentId);

				acList.append(" [团队：").append(objModel.getName()).append(']');
			} else if (acModel._assignmentType.equals("user")) {
				UserModel objModel = UserCache
						.getModelOfUniqueId(acModel._assignmentId);
				acList.append(" [用户：").append(objModel.getUserName())
						.append(']');
			}
		}

		if (isNull) {
			return "*";
		}

		return acList.toString();
	}

	public static boolean isOffer(String systemId, String uid) {
		// 对当前用户做一次分析
		NavigationSystemModel navModel = NavigationSystemCache
				.getModel(systemId);
		String extendsAdmin = navModel.getPortalLocked();
		// Without a lock string there is no holder to match.
		if (extendsAdmin == null) {
			return false;
		}
		NavigationSystemExtendModel[] data = decodingNavagationSystemExtendStr(extendsAdmin);
		for (int i = 0; i < data.length; i++) {
			NavigationSystemExtendModel model = data[i];
			// Compares the uid with the offer field of each decoded entry.
			if (data[i].getOffer().equals(uid)) {
				return true;
			}
		}
		return false;
	}

	public static String getoffer(String systemId, UserContext user) {
		// An empty system id returns the fixed value "admin" without looking at the cache.
		if (UtilString.isEmpty(systemId)) {
			return "admin";
		}
		// 对当前用户做一次分析
		NavigationSystemModel navModel = NavigationSystemCache
				.getModel(systemId);
		String extendsAdmin = navModel.getPortalLocked();

		if (extendsAdmin == null) {
			return null;
		}

		NavigationSystemExtendModel[] data = decodingNavagationSystemExtendStr(extendsAdmin);
		// First pass: if the current user is listed as a holder, their own uid is returned at
		// once.
		for (int i = 0; i < data.length; i++) {
			NavigationSystemExtendModel model = data[i];
			if (data[i] != null) {
				if (data[i].getOffer().equals(user.getUID())) {
					return user.getUID();
				}
			}
		}

		// Second pass, in order-index order. The first entry that either has grants giving the
		// user manager permission, or has no grants at all, decides the result. It yields that
		// entry's holder, or null if that account is missing or closed. Entries with grants the
		// user lacks are skipped; for example, A(granted, user lacks permission) then B(no grants)
		// returns B's holder.
		for (int j = 0; j < data.length; j++) {
			NavigationSystemExtendModel model = data[j];

			Iterator<AccessControlModel> listByResource = AccessControlAPI
					.getInstance().getListByResource(
							NavExtACCM.resourceType,
							String.valueOf(model.getId()));
			if (listByResource.hasNext()
					&& AccessControlAPI.getInstance().havingPermission(
							user,
							NavExtACCM.resourceType,
							Integer.toString(model.getId()),
							NavExtACCM.MANAGER.getType())) {
				UserModel offerModel = UserCache.getModel(SDK.getORGAPI()
						.getUserId(model.getOffer()));
				if (offerModel == null || offerModel.isClosed()) {
					return null;
				}
				return model.getOffer();
			} else if (!listByResource.hasNext()) {
				UserModel offerModel = UserCache.getModel(SDK.getORGAPI()
						.getUserId(model.getOffer()));
				if (offerModel == null || offerModel.isClosed()) {
					return null;
				}
				return model.getOffer();
			}
		}
		return null;
	}
}
