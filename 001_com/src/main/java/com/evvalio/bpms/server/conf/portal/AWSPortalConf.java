/*
 * Reads the portal XML file once, when the class loads, into static fields. The fields cover the
 * portal and mobile URLs, security and password rules, SSO settings, free-form properties, the
 * language list and mobile portal flags. readXML checks each child element of the root by name and
 * stores its attributes through protected setters. The public getters supply defaults at read
 * time, and most of them write the default back into the field, so a blank value is replaced once
 * and then kept. A missing or unparseable file is passed to ShutdownAWSServer.errDown.
 */
package com.evvalio.bpms.server.conf.portal;

import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestContext;
import com.evvalio.bpms.server.ShutdownAWSServer;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.ConfigConst;
import com.evvalio.bpms.util.UtilString;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * portal配置文件
 */
public final class AWSPortalConf {
	/**
	 * Set before parsing starts, so any later readXML call returns at once. A same-package caller
	 * must reset it to false to force a second parse.
	 */
	protected static boolean isInit = false;

	/**
	 * The file's timestamp at the moment it was read, available to package code through
	 * getLastModified.
	 */
	private static long lastModified;

	public static String SSO_NTLM = "NTLM";

	public static String SSO_CAS = "CAS";

	private static String location;

	private static String url;

	private static String mobileUrl;

	private static String securityLoginAdapter;

	private static int securityFailLockedTimes;

	private static long securityUnlockTime;

	private static String securityPwdDefault;

	private static int securityMinPwdLength;

	private static int securityMaxPwdLength;

	private static int securityPwdCycle;

	private static boolean securityPwdComplexity;

	private static boolean securityPwdChange;

	private static String securityCode;

	private static String requiredUserInfo;

	private static String ssoProvider;

	private static String ssoKeystore;

	private static String ssoKeyPwd;

	private static String ssoJndiCC;

	/**
	 * Stays null until a language element is read; getLanguages then puts a one-entry default in
	 * its place.
	 */
	private static List<LanguageModel> language;

	/**
	 * Keys are stored trimmed and upper-cased, which makes lookups through getProperty
	 * case-insensitive on the name.
	 */
	private static Map<String, String> properties = new HashMap<String, String>();

	/**
	 * One shared instance, changed in place on each parse. If the file has no mobilePortal
	 * element, all of its booleans stay false, including the three that default to true when the
	 * element is present.
	 */
	private static MobilePortalConfig mobilePortalConfig = new MobilePortalConfig();

	/**
	 * Returns a boxed Boolean built from the primitive flag.
	 */
	public static Boolean isInit() {
		return isInit;
	}

	static {
		// Runs on first use of the class, so the first call to any getter triggers the parse.
		readXML();
	}

	protected static void readXML() {
		if (isInit()) {
			return;
		}
		// Set before the file check, so a missing or broken file is not read again on later calls.
		isInit = true;
		File xmlFile = new File(ConfigConst.FILE_CONF_PORTAL);
		if (!xmlFile.exists()) {
			ShutdownAWSServer.errDown("Not find[" + ConfigConst.FILE_CONF_PORTAL + "]");
		}
		AWSPortalConf.setLastModified(xmlFile.lastModified());
		SAXReader saxreader = new SAXReader();
		try {
			// Turns off resolving of external general and parameter entities while the file is
			// parsed.
			saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = DocumentFactory.getInstance().createDocument();
			doc = saxreader.read(xmlFile);
			Element root = doc.getRootElement();
			// Attributes that are absent come back as null and are stored that way; the getters
			// substitute defaults later.
			String location = root.attributeValue("location");
			String url = root.attributeValue("url");
			String mobileUrl = root.attributeValue("mobileUrl");
			AWSPortalConf.setLocation(location);
			AWSPortalConf.setUrl(url);
			AWSPortalConf.setMobileUrl(mobileUrl);
			// Children are handled in document order. A repeated element name is processed again,
			// and its values overwrite the earlier ones.
			Iterator iter = root.elementIterator();
			while (iter.hasNext()) {
				Element element = (Element) iter.next();
				if (element != null) {
					if (element.getName().equals("security")) {
						String loginAdapter = element.attributeValue("loginAdapter");
						String failLockedTimes = element.attributeValue("failLockedTimes");
						String unlockTime = element.attributeValue("unlockTime");
						String pwdDefault = element.attributeValue("pwdDefault");
						String minPwdLength = element.attributeValue("minPwdLength");
						String maxPwdLength = element.attributeValue("maxPwdLength");
						String pwdCycle = element.attributeValue("pwdCycle");
						String pwdComplexity = element.attributeValue("pwdComplexity");
						String pwdChange = element.attributeValue("pwdChange");
						String code = element.attributeValue("code");
						String requiredUserInfo = element.attributeValue("requiredUserInfo");

						// String attributes are stored as read, null when absent, and defaulted
						// only in their getters.
						AWSPortalConf.setSecurityLoginAdapter(loginAdapter);
						AWSPortalConf.setSecurityPwdDefault(pwdDefault);
						AWSPortalConf.setSecurityCode(code);
						AWSPortalConf.setRequiredUserInfo(requiredUserInfo);
						// Each number is parsed in its own try block. A bad value such as
						// failLockedTimes="abc" only prints a stack trace and leaves that field at
						// its earlier value (0 on the first load); the other attributes still
						// apply.
						try {
							if (failLockedTimes != null) {
								AWSPortalConf.setSecurityFailLockedTimes(Integer.valueOf(failLockedTimes));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
						try {
							if (unlockTime != null) {
								AWSPortalConf.setSecurityUnlockTime(Long.valueOf(unlockTime));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
						try {
							if (minPwdLength != null) {
								AWSPortalConf.setSecurityMinPwdLength(Integer.valueOf(minPwdLength));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
						try {
							if (maxPwdLength != null) {
								AWSPortalConf.setSecurityMaxPwdLength(Integer.valueOf(maxPwdLength));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}

						try {
							if (pwdCycle != null) {
								AWSPortalConf.setSecurityPwdCycle(Integer.valueOf(pwdCycle));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
						try {
							// Boolean.valueOf gives true only for "true" in any letter case; every
							// other value, including "yes", gives false without throwing.
							if (pwdComplexity != null) {
								AWSPortalConf.setSecurityPwdComplexity(Boolean.valueOf(pwdComplexity));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
						try {
							if (pwdChange != null) {
								AWSPortalConf.setSecurityPwdChange(Boolean.valueOf(pwdChange));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
					} else if (element.getName().equals("sso")) {
						String provider = element.attributeValue("provider");
						String keystore = element.attributeValue("keystore");
						String keyPwd = element.attributeValue("keyPwd");
						String jndiCC = element.attributeValue("jndiCC");

						AWSPortalConf.setSsoProvider(provider);
						AWSPortalConf.setSsoKeystore(keystore);
						AWSPortalConf.setSsoKeyPwd(keyPwd);
						AWSPortalConf.setSsoJndiCC(jndiCC);
					} else if (element.getName().equals("properties")) {
						// Builds a fresh map that replaces the whole current one. For a duplicate
						// name the last value wins. A property with no name attribute makes
						// name.trim() throw, and that exception reaches the outer catch.
						Map<String, String> properties = new HashMap<String, String>();
						Iterator iter2 = element.elementIterator();
						while (iter2.hasNext()) {
							Element property = (Element) iter2.next();
							String name = property.attributeValue("name");
							String value = property.getTextTrim();
							properties.put(name.trim().toUpperCase(), value);
						}
						AWSPortalConf.setProperties(properties);
					} else if (element.getName().equals("language")) {
						List<LanguageModel> languages = new ArrayList<LanguageModel>();
						Iterator iter2 = element.elementIterator();
						while (iter2.hasNext()) {
							Element layout = (Element) iter2.next();
							String title = layout.attributeValue("title");
							String name = layout.attributeValue("name");
							String def = layout.attributeValue("default");
							boolean isDef = false;
							// Only the value "true", in any letter case, marks a default. Several
							// entries may be marked; getDefaultLanguage takes the first.
							if (!UtilString.isEmpty(def) && def.equalsIgnoreCase("true")) {
								isDef = true;
							}
							languages.add(new LanguageModel(name, title, isDef));
						}
						AWSPortalConf.setLanguages(languages);
					} else if (element.getName().equals("mobilePortal")) {
						String enabled = element.attributeValue("enabled");
						String mdmEnabled = element.attributeValue("mdmEnabled");
						String bannerUrl = element.attributeValue("bannerUrl");
						String bannerLink = element.attributeValue("bannerLink");
						String padBackground = element.attributeValue("padBackground");
						String phoneBackground = element.attributeValue("phoneBackground");
						String iOSMDMPermPwd = element.attributeValue("iOSMDMPermPwd");
						String appleId = element.attributeValue("appleId");
						String apnsCreate = element.attributeValue("apnsCreate");
						String userUnregister = element.attributeValue("userUnregister");
						String multiDevice = element.attributeValue("multiDevice");
						
						// For an empty or missing attribute, enabled and apnsCreate become false,
						// while mdmEnabled, userUnregister and multiDevice become true. For
						// example, mdmEnabled="" gives true and mdmEnabled="no" gives false.
						mobilePortalConfig.setEnabled((enabled != null && enabled.length() > 0) ? Boolean.valueOf(enabled).booleanValue() : false);
						mobilePortalConfig.setBannerUrl(bannerUrl);
						mobilePortalConfig.setiOSMDMPermPwd(iOSMDMPermPwd);
						mobilePortalConfig.setPadBackground(padBackground);
						mobilePortalConfig.setPhoneBackground(phoneBackground);
						mobilePortalConfig.setAppleId(appleId);
						mobilePortalConfig.setApnsCreate((apnsCreate != null && apnsCreate.length() > 0) ? Boolean.valueOf(apnsCreate).booleanValue() : false);
						mobilePortalConfig.setBannerLink(bannerLink);
						mobilePortalConfig.setMdmEnabled((mdmEnabled != null && mdmEnabled.length() > 0) ? Boolean.valueOf(mdmEnabled).booleanValue() : true);
						mobilePortalConfig.setUserUnregister((userUnregister != null && userUnregister.length() > 0) ? Boolean.valueOf(userUnregister).booleanValue() : true);
						mobilePortalConfig.setMultiDevice((multiDevice != null && multiDevice.length() > 0) ? Boolean.valueOf(multiDevice).booleanValue() : true);
					}
				}
			}
		} catch (Exception e) {
			// Any failure inside the parse, including a runtime exception in the loop above, is
			// printed and then reported to errDown along with its message.
			e.printStackTrace(System.err);
			ShutdownAWSServer.errDown("Parser [" + ConfigConst.FILE_CONF_PORTAL + "] error! [" + e.getMessage() + "]");
		}
	}

	public static String getLocation() {
		// A blank value is replaced by the built-in portal directory, which is stored so later
		// calls return it directly.
		if (location == null || location.trim().length() == 0) {
			location = "../webserver/webapps/portal/";
		}
		return location;
	}

	protected static void setLocation(String location) {
		AWSPortalConf.location = location;
	}

	public static String getUrl() {
		// Depends on the current request: mobile and tablet clients get getMobileUrl instead. With
		// no request context or no user context, the desktop URL is returned.
		RequestContext resuestContext = DispatcherRequest.getContext();
		if (resuestContext != null) {
			UserContext userContext = resuestContext.getUserContext();
			if (userContext != null && (userContext.isMobileClient() || userContext.isTabletClient())) {
				return getMobileUrl();
			}
		}
		if (url == null || url.trim().length() == 0) {
			url = "http://localhost:8088/portal";
		}
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	protected static void setUrl(String url) {
		AWSPortalConf.url = url;
	}

	/**
	 * Falls back to the raw url field as read from the file, not to getUrl's result, and to the
	 * built-in default when that is blank too. One trailing slash is stripped and stored.
	 */
	public static String getMobileUrl() {
		if (mobileUrl == null || mobileUrl.trim().length() == 0) {
			// Once copied here, mobileUrl is no longer blank. A later setUrl does not change it
			// unless setMobileUrl clears it again.
			mobileUrl = url;
		}
		if (mobileUrl == null || mobileUrl.trim().length() == 0) {
			mobileUrl = "http://localhost:8088/portal";
		}
		if (mobileUrl.endsWith("/")) {
			mobileUrl = mobileUrl.substring(0, mobileUrl.length() - 1);
		}
		return mobileUrl;
	}

	protected static void setMobileUrl(String sslUrl) {
		mobileUrl = sslUrl;
	}

	public static String getSecurityLoginAdapter() {
		// Blank values fall back to the built-in login implementation class name, which is stored
		// back.
		if (securityLoginAdapter == null || securityLoginAdapter.trim().length() == 0) {
			securityLoginAdapter = "com.evvalio.bpms.commons.login.LoginImpl";
		}
		return securityLoginAdapter;
	}

	protected static void setSecurityLoginAdapter(String securityLoginAdapter) {
		AWSPortalConf.securityLoginAdapter = securityLoginAdapter;
	}

	public static int getSecurityFailLockedTimes() {
		// Returns the parsed value as is, 0 when the attribute was absent or invalid; no default
		// is applied.
		return securityFailLockedTimes;
	}

	protected static void setSecurityFailLockedTimes(int securityFailLockedTimes) {
		AWSPortalConf.securityFailLockedTimes = securityFailLockedTimes;
	}

	public static long getSecurityUnlockTime() {
		// Zero, whether unset or written as 0 in the file, is replaced by 600000 and stored back.
		if (securityUnlockTime == 0) {
			securityUnlockTime = 600000;
		}
		return securityUnlockTime;
	}

	protected static void setSecurityUnlockTime(long securityUnlockTime) {
		AWSPortalConf.securityUnlockTime = securityUnlockTime;
	}

	public static String getSecurityPwdDefault() {
		// Blank values fall back to a built-in default that is stored back into the field.
		if (securityPwdDefault == null || securityPwdDefault.trim().length() == 0) {
			securityPwdDefault = "123456";
		}
		return securityPwdDefault;
	}

	protected static void setSecurityPwdDefault(String securityPwdDefault) {
		AWSPortalConf.securityPwdDefault = securityPwdDefault;
	}

	public static int getSecurityMinPwdLength() {
		// Returns the parsed value as is, 0 when unset; it is not checked against the maximum.
		return securityMinPwdLength;
	}

	protected static void setSecurityMinPwdLength(int securityMinPwdLength) {
		AWSPortalConf.securityMinPwdLength = securityMinPwdLength;
	}

	public static int getSecurityMaxPwdLength() {
		// Values outside 1..32 are clamped to 32 and stored: 40 gives 32, 0 gives 32, and 20 stays
		// 20.
		if (securityMaxPwdLength <= 0 || securityMaxPwdLength > 32) {
			securityMaxPwdLength = 32;
		}
		return securityMaxPwdLength;
	}

	protected static void setSecurityMaxPwdLength(int securityMaxPwdLength) {
		AWSPortalConf.securityMaxPwdLength = securityMaxPwdLength;
	}

	public static int getSecurityPwdCycle() {
		// Returns the parsed value as is, 0 when unset.
		return securityPwdCycle;
	}

	protected static void setSecurityPwdCycle(int securityPwdCycle) {
		AWSPortalConf.securityPwdCycle = securityPwdCycle;
	}

	public static boolean isSecurityPwdComplexity() {
		return securityPwdComplexity;
	}

	protected static void setSecurityPwdComplexity(boolean securityPwdComplexity) {
		AWSPortalConf.securityPwdComplexity = securityPwdComplexity;
	}

	public static boolean isSecurityPwdChange() {
		return securityPwdChange;
	}

	protected static void setSecurityPwdChange(boolean securityPwdChange) {
		AWSPortalConf.securityPwdChange = securityPwdChange;
	}

	public static String getSecurityCode() {
		// Blank values fall back to a built-in constant that is stored back into the field.
		if (securityCode == null || securityCode.trim().length() == 0) {
			securityCode = "AH{%C1%F5%BD%F0%D6%F9}";
		}
		return securityCode;
	}

	protected static void setSecurityCode(String securityCode) {
		AWSPortalConf.securityCode = securityCode;
	}

	public static String getRequiredUserInfo() {
		// Normalizes null and blank to "", so callers never get null.
		if (requiredUserInfo == null || requiredUserInfo.trim().length() == 0) {
			requiredUserInfo = "";
		}
		return requiredUserInfo;
	}

	protected static void setRequiredUserInfo(String requiredUserInfo) {
		AWSPortalConf.requiredUserInfo = requiredUserInfo;
	}

	public static String getSsoProvider() {
		// Null when the file has no sso element or no provider attribute; the other SSO getters
		// behave the same way.
		return ssoProvider;
	}

	protected static void setSsoProvider(String ssoProvider) {
		AWSPortalConf.ssoProvider = ssoProvider;
	}

	public static String getSsoKeystore() {
		return ssoKeystore;
	}

	protected static void setSsoKeystore(String ssoKeystore) {
		AWSPortalConf.ssoKeystore = ssoKeystore;
	}

	public static String getSsoKeyPwd() {
		return ssoKeyPwd;
	}

	protected static void setSsoKeyPwd(String ssoKeyPwd) {
		AWSPortalConf.ssoKeyPwd = ssoKeyPwd;
	}

	public static String getSsoJndiCC() {
		return ssoJndiCC;
	}

	protected static void setSsoJndiCC(String ssoJndiCC) {
		AWSPortalConf.ssoJndiCC = ssoJndiCC;
	}

	public static Map<String, String> getProperties() {
		// Returns the live map, so changes made by a caller affect later getProperty results.
		return properties;
	}

	public static String getProperty(String name) {
		// A null name gives null. An unknown name gives "", so a missing key cannot be told apart
		// from an empty value. The name is trimmed and upper-cased to match the stored keys, so "
		// portal.Title " looks up "PORTAL.TITLE".
		if (name == null) {
			return null;
		}
		name = name.trim();
		String str = properties.get(name.toUpperCase());
		if (str == null) {
			str = "";
		}
		return str;
	}

	protected static void setProperties(Map<String, String> properties) {
		AWSPortalConf.properties = properties;
	}

	protected static void setProperty(String name, String value) {
		// Writes into whatever map is current, with the same key normalization as readXML.
		properties.put(name.trim().toUpperCase(), value);
	}

	public static List<LanguageModel> getLanguages() {
		if (language == null) {
			// With no language element read, a single default "cn" entry is created and kept.
			language = new ArrayList<LanguageModel>();
			language.add(new LanguageModel("cn", "中文简体", true));
		}
		return language;
	}

	public static String getDefaultLanguage() {
		List<LanguageModel> languages = getLanguages();
		// Returns the name of the first entry marked default; if none is marked, it returns "cn".
		for (LanguageModel m : languages) {
			if (m.isDefault()) {
				return m.getName();
			}
		}
		return "cn";
	}

	public static String getDefaultLanguageTitle() {
		List<LanguageModel> languages = getLanguages();
		for (LanguageModel m : languages) {
			if (m.isDefault()) {
				return m.getTitle();
			}
		}
		// When no entry is marked default, the fallback is "cn", the same string as the name
		// fallback.
		return "cn";
	}

	protected static void setLanguages(List<LanguageModel> language) {
		AWSPortalConf.language = language;
	}

	public static boolean isNTLM() {
		// Case-insensitive match; with no provider configured, equalsIgnoreCase(null) gives false.
		return SSO_NTLM.equalsIgnoreCase(ssoProvider);
	}

	public static boolean isCAS() {
		return SSO_CAS.equalsIgnoreCase(ssoProvider);
	}

	protected static long getLastModified() {
		return lastModified;
	}

	protected static void setLastModified(long lastModified) {
		AWSPortalConf.lastModified = lastModified;
	}

	public static MobilePortalConfig getMobilePortalConfig() {
		return mobilePortalConfig;
	}

	public static void main(String[] args) {
		// Referencing the class here triggers the static parse before the provider is printed.
		System.out.println(getSsoProvider());
	}
}
