/*
 * Turns a connector model's properties into what a SOAP call needs: the endpoint address, the WSDL
 * location, service, port and operation lookups, the SOAP action, the binding id and the WSS4J
 * in/out interceptors. The constructor resolves the model's policy id through the cache. Only when
 * that policy is in effect and passes the web-service check does it build a PolicyUtil and the
 * server and client SysIdUtil from it. getPolicyDesc, useHttpBasic and the two interceptor
 * builders read that shared state and give empty or false results when it is null. Each operation
 * or SOAP action lookup re-parses the "operate" JSON and reloads the WSDL definition.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.OperationType;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.xml.namespace.QName;

import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;

public class WSConfUtil {

	protected CCModel ccModel;
	/**
	 * Stays null when the model names no policy, the policy is missing or not in effect, or the
	 * constructor's web-service check fails; the two SysIdUtil fields are only set together with
	 * it.
	 */
	protected PolicyUtil sso = null;
	protected SysIdUtil serverSysId = null;
	protected SysIdUtil clientSysId = null;

	/**
	 * These are the keys under which keystore Properties are put into the WSS4J property map; the
	 * matching *PropRefId entries name these keys.
	 */
	private final static String ENC_PRO = "encPro";
	private final static String DEC_PRO = "decPro";
	private final static String SIGN_PRO = "signPro";
	private final static String POLICY = "policy";

	// falls back to the older "accessControl" property
	private static String getPolicy(CCModel ccModel) {
		String value = ccModel.optString(POLICY);
		if (UtilString.isEmpty(value)) {
			value = ccModel.optString("accessControl");
		}
		return value;
	}

	public WSConfUtil(CCModel ccModel) {

		String policyId = getPolicy(ccModel);
		this.ccModel = ccModel;
		if (!UtilString.isEmpty(policyId)) {
			CCModel policy = CCCache.getInstance().getModel(policyId);
			if (policy != null && CCUtil.isPolicyEffect(policy)) {
				String effect = policy.getString("typeWebService");
				// The policy is skipped only when typeWebService is set to a non-true value and
				// serviceType is "publish". For example, "false" with "publish" leaves sso null,
				// while "false" with any other serviceType still enables it.
				if (UtilString.isEmpty(effect) || Boolean.parseBoolean(effect) || !"publish".equals(policy.getString("serviceType"))) {
					sso = new PolicyUtil(policy);
					serverSysId = sso.getServerSysId();
					clientSysId = sso.getClientSysId();
				}
			}
		}
	}

	/**
	 * Reads only "policy", not the accessControl fallback. A model with an empty policy, an
	 * uncached target or an "acstrategy"-typed target therefore gets WSACPolicyConfUtil.
	 */
	public static WSConfUtil create(CCModel ccModel) {
		String policy = ccModel.getString(POLICY);
		if (!UtilString.isEmpty(policy)) {
			CCModel m = CCCache.getInstance().getModel(policy);
			if (m != null && !"acstrategy".equals(m.getType())) {
				return new WSConfUtil(ccModel);
			}
		}
		return new WSACPolicyConfUtil(ccModel);
	}

	public String getAddress() {
		JSONObject jo = JSONObject.parseObject(ccModel.getProperties());
		String address = jo.getString("address");//an explicitly configured address takes precedence over the soap:address in the wsdl
		if (!UtilString.isEmpty(address)) {
			return address;
		} else {
			Port p = null;
			// Without a configured address, both serviceName and portName are needed to find the
			// port; otherwise the result is an empty string.
			String sv = jo.containsKey("serviceName") ? jo.getString("serviceName") : null;
			String pt = jo.containsKey("portName") ? jo.getString("portName") : null;
			if (!UtilString.isEmpty(sv) && !UtilString.isEmpty(pt)) {
				Definition d = null;
				try {
					// A failure to load the WSDL is printed and treated as no port, which yields
					// an empty address.
					d = WsdlUtils.getDefinition(ccModel);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (d != null) {
					// serviceName may be in {namespace}local form; only the local part of portName
					// is used to find the port.
					p = d.getService(QName.valueOf(sv)).getPort(QName.valueOf(pt).getLocalPart());
				}
			}
			return p == null ? "" : WsdlUtils.getSoapEndpoint(p);
		}
	}

	/**
	 * Renders a disabled, checked checkbox with the given label; getNoCheck is the unchecked
	 * counterpart.
	 */
	private String getCheck(String title) {
		return "<input class='awsui-checkbox' disabled='disabled' checked type='checkbox' /><label class='awsui-checkbox-label'>" + title + "</label>";
	}

	private String getNoCheck(String title) {
		return "<input class='awsui-checkbox' disabled='disabled' type='checkbox' /><label class='awsui-checkbox-label'>" + title + "</label>";
	}

	/**
	 * Builds an HTML table from the policy flags. The row for UT, enc or sign takes precedence;
	 * the row for the Rec* flags appears only when none of those is set. Returns an empty string
	 * without a policy, and an empty table when no flag on either side is set.
	 */
	public String getPolicyDesc() {
		StringBuilder sb = new StringBuilder();
		if (sso != null) {
			sb.append("<table>");

			boolean x509 = sso.isEnc() || sso.isSign();
			boolean recX509 = sso.isRecEnc() || sso.isRecSign();
			if (sso.isUT() || x509) {
				sb.append("<tr><td>" + "接收结果需要：" + "&nbsp;&nbsp;</td><td>");
				if (sso.isUT()) {
					sb.append(getCheck("验证用户名口令"));
					if (sso.isUTDigest()) {
						sb.append(getCheck("加密密码"));
					} else {
						sb.append(getNoCheck("加密密码"));

					}
				}
				if (sso.isEnc()) {
					sb.append(getCheck("解密消息"));
				}
				if (sso.isSign()) {
					sb.append(getCheck("验证签名"));
				}
				sb.append("</td>");
				sb.append("</tr>");
			} else if (sso.isRecUT() || recX509) {
				sb.append("<tr><td>" + "调用服务需要：" + "&nbsp;&nbsp;</td><td>");
				if (sso.isRecUT()) {
					sb.append(getCheck("提供用户名口令"));
					if (sso.isRecUTDigest()) {
						sb.append(getCheck("加密密码"));
					} else {
						sb.append(getNoCheck("加密密码"));

					}
				}
				if (sso.isRecEnc()) {
					sb.append(getCheck("加密消息"));
				}
				if (sso.isRecSign()) {
					sb.append(getCheck("签名"));
				}
				sb.append("</td>");
				sb.append("</tr>");
			}
			sb.append("</table>");
		}
		return sb.toString();
	}

	public PolicyUtil getPolicyUtil() {
		return this.sso;
	}

	/**
	 * 根据操作名、输入、输出参数获取相应的操作
	 */
	public BindingOperation getOperation() {
		// Returns null when "operate" is absent or empty or the WSDL can't be loaded. Otherwise it
		// returns the binding operation matching opName, with optional input and output names
		// passed to select among operations of the same name.
		String op = ccModel.containsKey("operate") ? ccModel.getString("operate") : null;
		if (UtilString.isEmpty(op)) {
			return null;
		} else {
			JSONObject opjo = JSONObject.parseObject(op);
			String opName = opjo.getString("opName");
			String input = opjo.containsKey("input") ? opjo.getString("input") : null;
			String output = opjo.containsKey("output") ? opjo.getString("output") : null;
			Definition d = WsdlUtils.getDefinition(ccModel);
			if (d != null) {
				Service s = d.getService(getServiceName());
				if (s == null) {
					throw new IllegalArgumentException("cc:" + ccModel + "的服务参数[" + getServiceName() + "]不正确");
				}
				Port port = s.getPort(getPort().getLocalPart());
				if (port == null) {
					throw new IllegalArgumentException("cc:" + ccModel + "的端口参数[" + getPort().getLocalPart() + "]不正确");
				}
				// The service and port are validated before opName, so a bad service is reported
				// even when opName is also empty.
				if (UtilString.isEmpty(opName)) {
					throw new IllegalArgumentException("cc:" + ccModel + "的操作参数[" + opName + "]不正确");
				}
				return port.getBinding().getBindingOperation(opName, input, output);
			} else {
				return null;
			}

		}
	}

	/**
	 * This is false both for other operation styles and when no operation is configured, since
	 * getOperateType then returns null.
	 */
	public boolean isOneWay() throws Exception {
		return OperationType.ONE_WAY == getOperateType();
	}

	public OperationType getOperateType() throws Exception {
		BindingOperation bp = getOperation();
		if (bp != null) {
			return bp.getOperation().getStyle();
		} else {
			return null;
		}
	}

	/**
	 * 是否使用MTOM
	 * @return true/false
	 */
	public boolean isMotm() {
		return ccModel.optBoolean("isMtom");
	}

	public String getWsdl() {
		// The wsdlUrl property is passed through the rule API's executeAtScript before use.
		return SDK.getRuleAPI().executeAtScript(ccModel.getString("wsdlUrl"));
	}

	public URL getWsdlUrl() {
		try {
			// Re-throws with the model's app id and id so the bad property can be located.
			return getWsdlUrl(getWsdl());
		} catch (AWSIllegalArgumentException e) {
			throw new AWSIllegalArgumentException("模型：" + ccModel.getAppId() + "/" + ccModel.getId() + "的[服务WSDL]属性不是合法的URL", e);
		}
	}

	/**
	 * A valid URL string is used as is. Anything else, e.g. the scheme-less path /opt/x.wsdl,
	 * throws MalformedURLException and is turned into a file: URL.
	 */
	public static URL getWsdlUrl(String s) {
		try {
			return new URL(s);
		} catch (MalformedURLException e) {
			File f = new File(s);
			try {
				return f.toURI().toURL();
			} catch (Exception ex) {
				throw new AWSIllegalArgumentException("wsdl不合法：" + s, ex);
			}
		}
	}

	public QName getServiceName() {
		return QName.valueOf(ccModel.getString("serviceName"));
	}

	public QName getPort() {
		// The port takes the service's namespace and only the local part of portName. For example,
		// serviceName "{urn:a}S" with portName "{urn:b}P" gives "{urn:a}P".
		return new QName(getServiceName().getNamespaceURI(), QName.valueOf(ccModel.getString("portName")).getLocalPart());
	}

	public String getInput() {
		// Returns an empty string, not null, when input is missing.
		return ccModel.containsKey("input") ? ccModel.getString("input") : "";
	}

	public boolean useHttpBasic() {
		return sso != null && sso.isHttpBasic();
	}

	/**
	 * 获取soapAction（如果在wsdl里面该操作没有指定，或者没有绑定方式，则返回为空字符）
	 */
	public String getSoapAction() {
		// Returns an empty string when the WSDL can't be loaded, no opName is set or the port
		// isn't found; a missing "operate" is treated as "{}".
		Definition d = WsdlUtils.getDefinition(ccModel);
		if (d == null) {
			return "";
		} else {
			String op = ccModel.getString("operate");
			if (UtilString.isEmpty(op)) {
				op = "{}";
			}
			JSONObject opjo = JSONObject.parseObject(op);
			String opName = opjo.containsKey("opName") ? opjo.getString("opName") : null;
			if (opName == null) {
				return "";
			} else {
				String sv = ccModel.getString("serviceName");
				String pt = ccModel.getString("portName");
				Port p = d.getService(QName.valueOf(sv)).getPort(QName.valueOf(pt).getLocalPart());
				if (p == null) {
					return "";
				} else {
					String input = opjo.containsKey("input") ? opjo.getString("input") : null;
					String output = opjo.containsKey("output") ? opjo.getString("output") : null;
					return WsdlUtils.getSoapAction(p.getBinding().getBindingOperation(opName, input, output));
				}
			}
		}
	}

	public String getBindingId() {
		return getBindingId(false);
	}

	/**
	 * Unless forced, a stored bindingId wins. Otherwise the binding's extensibility elements
	 * decide: SOAP 1.1 is checked first, then SOAP 1.2, and a binding with neither falls back to
	 * the SOAP 1.1 HTTP id.
	 */
	public String getBindingId(boolean force) {

		if (force == false && ccModel.containsKey("bindingId")) {
			return ccModel.getString("bindingId");
		}
		Binding b = WsdlUtils.getDefinition(ccModel).getService(getServiceName()).getPort(getPort().getLocalPart()).getBinding();
		SOAPBinding soapBinding = WsdlUtils.getExtensiblityElement(b.getExtensibilityElements(), SOAPBinding.class);
		if (soapBinding != null) {
			return "http://schemas.xmlsoap.org/wsdl/soap/http";
		}

		SOAP12Binding soap12Binding = WsdlUtils.getExtensiblityElement(b.getExtensibilityElements(), SOAP12Binding.class);
		if (soap12Binding != null) {
			return "http://www.w3.org/2003/05/soap/bindings/HTTP/";
		}
		return "http://schemas.xmlsoap.org/wsdl/soap/http";
	}

	/**
	 * Builds at most one WSS4JOutInterceptor and returns an empty list when there is no policy or
	 * no step is enabled. Steps join in a fixed order, so UT, timeout and sign give the action
	 * "UsernameToken Timestamp Signature".
	 */
	public List getOutWSSec() {
		List result = new ArrayList();
		if (sso == null) {
			return result;
		} else {

			Map<String, Object> outProps = new HashMap<String, Object>();
			List<String> action = new ArrayList<String>();
			if (sso.isUT()) {
				action.add("UsernameToken");
				// A client policy identifies with the client system id; otherwise the server's is
				// used.
				if (sso.isClientPolicy()) {
					outProps.put("user", clientSysId.getSysId());
				} else {
					outProps.put("user", serverSysId.getSysId());
				}
				outProps.put("passwordType", sso.isUTDigest() ? "PasswordDigest" : "PasswordText");
			}
			if (sso.isTimeOut()) {
				action.add("Timestamp");
				outProps.put("timeToLive", sso.getTimeOut());
			}
			if (sso.isSign()) {
				action.add("Signature");
				if (sso.isClientPolicy()) {
					outProps.put("signatureUser", clientSysId.getAlias());
				} else {
					outProps.put("signatureUser", serverSysId.getAlias());
				}
				outProps.put("signatureKeyIdentifier", sso.getSignKeyRef());
				outProps.put("signatureParts", sso.getSignParts());

				// Signing reads its settings from getKeyStore, while encryption below reads them
				// from getTrustStore.
				Properties signPro = new Properties();
				signPro.put("keystore.type", sso.getKeyStore().getType());
				signPro.put("keystore.password", sso.getKeyStore().getPass());
				signPro.put("keystore.file", sso.getKeyStore().getFilePath());
				outProps.put(SIGN_PRO, signPro);
				// signaturePropRefId names the map key that holds these Properties, not the
				// Properties themselves.
				outProps.put("signaturePropRefId", SIGN_PRO);
			}
			if (sso.isEnc()) {
				action.add("Encrypt");
				// The client side encrypts for the server's alias; otherwise "useReqSigCert" has
				// WSS4J encrypt with the certificate that signed the request.
				if (getPolicyUtil().isClientPolicy()) {
					outProps.put("encryptionUser", serverSysId.getAlias());
				} else {
					outProps.put("encryptionUser", "useReqSigCert");
				}
				outProps.put("encryptionKeyIdentifier", sso.getEncKeyRef());
				outProps.put("encryptionParts", sso.getEncParts());
				Properties encPro = new Properties();
				encPro.put("keystore.type", sso.getTrustStore().getType());
				encPro.put("keystore.password", sso.getTrustStore().getPass());
				encPro.put("keystore.file", sso.getTrustStore().getFilePath());
				outProps.put(ENC_PRO, encPro);
				outProps.put("encryptionPropRefId", ENC_PRO);
			}
			if (action.size() > 0) {
				outProps.put("action", org.apache.commons.lang.StringUtils.join(action, " "));
				// The callback is built with false here and with true in getInWSSec.
				outProps.put("passwordCallbackRef", new UTPasswordCallback(ccModel.getId(), false));
				result.add(new WSS4JOutInterceptor(outProps));
			}
			return result;
		}
	}

	/**
	 * Mirrors getOutWSSec for incoming messages using the Rec* and TimeOutIN flags: signature
	 * checks read the truststore and decryption reads the keystore.
	 */
	public List getInWSSec() {
		List result = new ArrayList();
		if (sso == null) {
			return result;
		} else {
			Map<String, Object> inProps = new HashMap<String, Object>();
			List<String> action = new ArrayList<String>();
			if (sso.isRecUT()) {
				action.add("UsernameToken");
				inProps.put("passwordType", sso.isRecUTDigest() ? "PasswordDigest" : "PasswordText");
			}
			if (sso.isTimeOutIN()) {
				action.add("Timestamp");
				inProps.put("timeToLive", sso.getTimeOutIN());
			}
			if (sso.isRecSign()) {
				action.add("Signature");

				Properties signPro = new Properties();
				signPro.put("keystore.type", sso.getTrustStore().getType());
				signPro.put("keystore.password", sso.getTrustStore().getPass());
				signPro.put("keystore.file", sso.getTrustStore().getFilePath());
				// Only a client policy pins the signer alias, to the server's alias.
				if (sso.isClientPolicy()) {
					signPro.put("keystore.alias", serverSysId.getAlias());
				}
				inProps.put(SIGN_PRO, signPro);
				inProps.put("signaturePropRefId", SIGN_PRO);
			}
			if (sso.isRecEnc()) {
				action.add("Encrypt");
				Properties decPro = new Properties();
				decPro.put("keystore.type", sso.getKeyStore().getType());
				decPro.put("keystore.password", sso.getKeyStore().getPass());
				decPro.put("keystore.file", sso.getKeyStore().getFilePath());
				// The decryption alias is the client's under a client policy and the server's
				// otherwise.
				if (sso.isClientPolicy()) {
					decPro.put("keystore.alias", clientSysId.getAlias());
				} else {
					decPro.put("keystore.alias", serverSysId.getAlias());
				}
				inProps.put(DEC_PRO, decPro);
				inProps.put("decryptionPropRefId", DEC_PRO);
			}
			if (action.size() > 0) {
				inProps.put("action", org.apache.commons.lang.StringUtils.join(action, " "));
				inProps.put("passwordCallbackRef", new UTPasswordCallback(ccModel.getId(), true));
				result.add(new WSS4JInInterceptor(inProps));
			}
			return result;
		}
	}

	public CCModel getCcModel() {
		return ccModel;
	}

	public SysIdUtil getServerSysId() {
		return serverSysId;
	}

	public SysIdUtil getClientSysId() {
		return clientSysId;
	}

}
