/*
 * Keeps, in one mutable bean, who holds the three administrative roles, which menu ids and command
 * ids each role may use, and the password length and expiry settings per security level. The role,
 * menu, command and complexity setters pass values through wrap so null becomes an empty string;
 * the derivative, length, cycle and numeric setters store values exactly as given. A static
 * property map shared by all instances supplies the security level lists. getProperty reads that
 * map and parseSecurityLevels turns its "level:name,..." text into pairs, falling back to a
 * built-in four-level default when the text is empty.
 */
package com.evvalio.bpms.commons.security.high.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighSecurityModel {
	
	private boolean isON;
	private boolean isSecurityLevel;
	
	private String sysAdmin ="";  //系统管理员
	private String derivativeSysAdmin ="";  //系统管理员派生
	private String secAdmin ="";  //保密管理员
	private String derivativeSecAdmin ="";  //保密管理员派生
	private String auditor ="";  //审计员
	private String derivativeAuditor ="";  //审计员派生
	
	private String sysAdminMenu =""; //系统管理员菜单权限
	private String secAdminMenu =""; //保密管理员菜单权限
	private String auditorMenu =""; //审计员菜单权限
	private String sysCmd = ""; //系统管理员Cmd
	private String secCmd = "";  //保密管理员Cmd
	private String auditorCmd = ""; //审计员Cmd
	
	/**
	 * Lengths and cycles are kept as strings, with "0" as the default, and are not parsed or
	 * checked here.
	 */
	private String level0MinLength = "0"; //普级密码最小长度
	private String level1MinLength = "0"; //秘密密码最小长度
	private String level2MinLength = "0"; //机密密码最小长度
	private String level3MinLength = "0"; //绝密密码最小长度
	
	private String level0Cycle ="0"; //普级密码过期天数
	private String level1Cycle ="0"; //秘密密码过期天数
	private String level2Cycle ="0"; //机密密码过期天数
	private String level3Cycle ="0"; //绝密密码过期天数
	
	private String complexityRegular = ""; //密码复杂性
	
	private Integer s0 = 60;
	private Integer s1 = 180;
	private Integer s2 = 360;
	
	private Integer accessWarningTime = 168;
	
	private String userDefaultRole= ""; // 默认角色
	
	/**
	 * The map is static, so every instance and every caller sees the same properties until
	 * setProperties swaps in another map.
	 */
	private static Map<String,String> properties = new HashMap();

	/**
	 * The fallback used whenever neither the user nor the form property gives any non-blank text.
	 */
	private static final String DEFAULT_USER_SECURITY_LEVELS = "0:内部,1:秘密,2:机密,3:绝密";

	/**
	 * A null key yields null, but a missing key yields "", so callers passing a literal key can
	 * call trim() on the result without a null check.
	 */
	public static String getProperty(String key) {
		if (key == null) {
			return null;
		}
		// The key is trimmed and upper-cased before lookup, so "userSecurityLevels" is looked up
		// as "USERSECURITYLEVELS"; map entries must be stored under upper-case keys to be found.
		String result = properties.get(key.trim().toUpperCase());
		if (result == null) {
			result = "";
		}
		return result;
	}
	
	public static Map<String,String> getProperties(){
		return HighSecurityModel.properties;
	}
	
	/**
	 * The passed map itself is kept, not a copy, so later changes to it are seen by getProperty.
	 */
	public static void setProperties(Map<String,String> properties){
		HighSecurityModel.properties = properties;
	}

	public boolean isON() {
		return isON;
	}

	public void setON(boolean isON) {
		this.isON = isON;
	}
	
	/**
	 * The flag counts only while the whole setup is on: with isON false this returns false
	 * whatever setSecurityLevel stored.
	 */
	public boolean isSecurityLevel() {
		if(isON && this.isSecurityLevel){
			return true;
		}else{
			return false;
		}
	}

	public void setSecurityLevel(boolean isSecurityLevel) {
		this.isSecurityLevel =isSecurityLevel;
	}

	public String getSysAdmin() {
		return sysAdmin;
	}

	public void setSysAdmin(String sysAdmins) {
		this.sysAdmin = wrap(sysAdmins);
	}

	public String getSecAdmin() {
		return secAdmin;
	}

	public void setSecAdmin(String secAdmins) {
		this.secAdmin = wrap(secAdmins);
	}

	public String getAuditor() {
		return auditor;
	}

	public void setAuditor(String auditor) {
		this.auditor = wrap(auditor);
	}

	public String getSysAdminMenu() {
		return sysAdminMenu;
	}

	public void setSysAdminMenu(String sysAdminMenu) {
		this.sysAdminMenu = wrap(sysAdminMenu);
	}

	public String getSecAdminMenu() {
		return secAdminMenu;
	}

	public void setSecAdminMenu(String secAdminMenu) {
		this.secAdminMenu = wrap(secAdminMenu);
	}

	public String getAuditorMenu() {
		return auditorMenu;
	}

	public void setAuditorMenu(String auditorMenu) {
		this.auditorMenu = wrap(auditorMenu);
	}

	public String getSysCmd() {
		return sysCmd;
	}

	public void setSysCmd(String sysCmd) {
		this.sysCmd = wrap(sysCmd);
	}

	public String getSecCmd() {
		return secCmd;
	}

	public void setSecCmd(String secCmd) {
		this.secCmd = wrap(secCmd);
	}

	public String getAuditorCmd() {
		return auditorCmd;
	}

	public void setAuditorCmd(String auditorCmd) {
		this.auditorCmd = wrap(auditorCmd);
	}

	public String getLevel0MinLength() {
		return level0MinLength;
	}

	public void setLevel0MinLength(String level0MinLength) {
		this.level0MinLength = level0MinLength;
	}

	public String getLevel1MinLength() {
		return level1MinLength;
	}

	public void setLevel1MinLength(String level1MinLength) {
		this.level1MinLength = level1MinLength;
	}

	public String getLevel2MinLength() {
		return level2MinLength;
	}

	public void setLevel2MinLength(String level2MinLength) {
		this.level2MinLength = level2MinLength;
	}

	public String getLevel3MinLength() {
		return level3MinLength;
	}

	public void setLevel3MinLength(String level3MinLength) {
		this.level3MinLength = level3MinLength;
	}
	

	public String getLevel0Cycle() {
		return level0Cycle;
	}

	public void setLevel0Cycle(String level0Cycle) {
		this.level0Cycle = level0Cycle;
	}

	public String getLevel1Cycle() {
		return level1Cycle;
	}

	public void setLevel1Cycle(String level1Cycle) {
		this.level1Cycle = level1Cycle;
	}

	public String getLevel2Cycle() {
		return level2Cycle;
	}

	public void setLevel2Cycle(String level2Cycle) {
		this.level2Cycle = level2Cycle;
	}

	public String getLevel3Cycle() {
		return level3Cycle;
	}

	public void setLevel3Cycle(String level3Cycle) {
		this.level3Cycle = level3Cycle;
	}

	public String getComplexityRegular() {
		return complexityRegular;
	}

	public void setComplexityRegular(String complexityRegular) {
		this.complexityRegular = wrap(complexityRegular);
	}
	
	/**
	 * Turns null into "", so the getters of wrapped fields never return null and callers can call
	 * length() or concatenate directly.
	 */
	private String wrap(String s){
		return s==null?"":s;
	}
	
	public String getDerivativeSysAdmin() {
		return derivativeSysAdmin;
	}

	/**
	 * Unlike the role setters above, the derivative values are stored without wrap, so a null
	 * passed in is returned as null.
	 */
	public void setDerivativeSysAdmin(String derivativeSysAdmin) {
		this.derivativeSysAdmin = derivativeSysAdmin;
	}

	public String getDerivativeSecAdmin() {
		return derivativeSecAdmin;
	}

	public void setDerivativeSecAdmin(String derivativeSecAdmin) {
		this.derivativeSecAdmin = derivativeSecAdmin;
	}

	public String getDerivativeAuditor() {
		return derivativeAuditor;
	}

	public void setDerivativeAuditor(String derivativeAuditor) {
		this.derivativeAuditor = derivativeAuditor;
	}

	public Integer getS0() {
		return s0;
	}

	public void setS0(Integer s0) {
		this.s0 = s0;
	}

	public Integer getS1() {
		return s1;
	}

	public void setS1(Integer s1) {
		this.s1 = s1;
	}

	public Integer getS2() {
		return s2;
	}

	public void setS2(Integer s2) {
		this.s2 = s2;
	}

	public Integer getAccessWarningTime() {
		return accessWarningTime;
	}

	public void setAccessWarningTime(Integer accessWarningTime) {
		this.accessWarningTime = accessWarningTime;
	}

	public String getUserDefaultRole() {
		return userDefaultRole;
	}

	public void setUserDefaultRole(String userDefaultRole) {
		this.userDefaultRole = userDefaultRole;
	}

	/**
	 * The security levels a user can hold, as [level, name] pairs in level order. They come from
	 * the property "userSecurityLevels" ("0:name0,1:name1,..."); without it the four levels of the
	 * password settings are used.
	 */
	public List<List<String>> getUserSecurityList() {
		return parseSecurityLevels(getProperty("userSecurityLevels"));
	}

	/**
	 * The security levels of form files and comments, as [level, name] pairs, from the property
	 * "formSecurityLevels" in the same form; without it the user levels apply.
	 */
	public List<List<String>> getFormSecurityList() {
		String levels = getProperty("formSecurityLevels");
		// getProperty gives "" for an unset key, so an unset form property falls through to the
		// user list, which itself falls back to the default.
		if (levels.trim().length() == 0) {
			return getUserSecurityList();
		}
		return parseSecurityLevels(levels);
	}

	/**
	 * The text the form security levels are read from ("level:name,..."): the property
	 * "formSecurityLevels", else the user levels
	 */
	public String getFormSecurityMap() {
		String levels = getProperty("formSecurityLevels");
		if (levels.trim().length() == 0) {
			levels = getProperty("userSecurityLevels");
		}
		// Looks up the form property, then the user property, then the default, and trims the
		// result. Unlike the list getters, it returns the raw text rather than parsed pairs.
		return levels.trim().length() == 0 ? DEFAULT_USER_SECURITY_LEVELS : levels.trim();
	}

	private static List<List<String>> parseSecurityLevels(String levels) {
		// Blank or whitespace-only text is replaced by the default, so empty input never yields an
		// empty list. A null argument is not handled, and the callers pass getProperty results,
		// which are non-null for literal keys.
		if (levels.trim().length() == 0) {
			levels = DEFAULT_USER_SECURITY_LEVELS;
		}
		List<List<String>> list = new ArrayList<List<String>>();
		// Pairs keep the order of the text, with no sorting and duplicates kept. For example,
		// "0:A, 1 :B,bad,:x,2:a:b" gives [0,A], [1,B] and [2,a:b]. "bad" has no colon and ":x" has
		// its colon at index 0, so both are skipped. Only the first colon splits a pair.
		for (String item : levels.split(",")) {
			int index = item.indexOf(':');
			if (index > 0) {
				// Arrays.asList returns a fixed-size list, so callers cannot add to or remove from
				// a pair.
				list.add(Arrays.asList(item.substring(0, index).trim(), item.substring(index + 1).trim()));
			}
		}
		return list;
	}
	
	
}
