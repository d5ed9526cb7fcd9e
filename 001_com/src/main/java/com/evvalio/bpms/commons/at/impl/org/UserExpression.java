/*
 * Yields chosen properties of each named user. Argument 1 lists property names separated by
 * semicolons, argument 2 names the users and argument 3 is the delimiter between users. Each
 * property is read by reflection on the user model, and one user's values are joined by
 * semicolons.
 */
package com.evvalio.bpms.commons.at.impl.org;

import java.lang.reflect.Method;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @user(key,uidAliasName,delimiter)：账户的指定信息。key为一个或多个(半角分号隔开)属性名，值用半角分号隔开；
 * 未指定key时返回全部公开属性；多个账户的值用delimiter(默认空格)隔开。
 */
public class UserExpression extends AbstUserExpression {

	// the password and the login/session state keep their places in the list, empty
	private static final String ALL_KEYS = "UID;;;closed;departmentId;email;ext1;ext2;ext3;ext4;ext5;manager;mobile;officeFax;officeTel;orderIndex;outerId;;photoLastModified;positionLayer;positionName;positionNo;preSpell;reportTo;roleId;;singleLogin;uniqueId;userIp;userName;userNameAlias;userNo;wechat;wechatEId;workStatus;workcanlendar";

	/**
	 * Set by execute before join runs, and read by getValue for every user of that same call.
	 */
	private String[] keys;

	public UserExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String key = getParameter(expression, 1).trim();
		// A blank key list takes ALL_KEYS, whose empty entries give empty slots; for example, key
		// "UID;email" for two users gives "u1;e1 u2;e2".
		keys = (key.length() == 0 ? ALL_KEYS : key).split(";");
		return join(getUsers(getParameter(expression, 2)), getParameter(expression, 3));
	}

	@Override
	protected String getValue(UserModel user) {
		StringBuilder sb = new StringBuilder();
		// Semicolons go between values only, so n keys always give n slots for each user, empty
		// slots included.
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sb.append(';');
			}
			sb.append(getProperty(user, keys[i].trim()));
		}
		return sb.toString();
	}

	/**
	 * The value of a property by its getter (getX or isX), empty when the user has none
	 */
	private static String getProperty(UserModel user, String key) {
		// An empty name, such as a blank slot of ALL_KEYS, gives an empty value without any
		// reflection.
		if (key.length() == 0) {
			return "";
		}
		// Only the first letter is upper-cased, so key userName looks for getUserName and then
		// isUserName.
		String name = Character.toUpperCase(key.charAt(0)) + key.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method m = user.getClass().getMethod(prefix + name);
				Object v = m.invoke(user);
				return v == null ? "" : String.valueOf(v);
			} catch (NoSuchMethodException e) {
				// try the next prefix
			} catch (ReflectiveOperationException e) {
				// Any other reflection failure, such as an exception thrown by the getter, gives
				// an empty value instead of failing the formula.
				return "";
			}
		}
		return "";
	}
}
