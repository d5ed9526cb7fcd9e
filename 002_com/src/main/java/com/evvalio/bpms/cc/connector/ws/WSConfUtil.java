package com.evvalio.bpms.cc.connector.ws;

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

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;

/**
 * Reads the web service settings of one CC model and turns its security policy into WSS4J
 * interceptor settings. The policy fields stay null when the model has no "policy" entry or the
 * cache holds no model for it. getPolicyDesc then returns "", both interceptor lists are empty and
 * useHttpBasic is false.
 */
public class WSConfUtil {
	private static final String ENC_PRO = "encPro";
	private static final String DEC_PRO = "decPro";
	private static final String SIGN_PRO = "signPro";
	private static final String POLICY = "policy";

	private CCModel ccModel;
	private PolicyUtil sso = null;

	private SysIdUtil serverSysId = null;
	private SysIdUtil clientSysId = null;

	public WSConfUtil(CCModel model) {
		ccModel = model;
		if (model != null && !UtilString.isEmpty(ccModel.optString(POLICY))) {
			CCModel policy = (CCModel) CCCache.getInstance().getModel(ccModel.optString(POLICY));
			if (policy != null) {
				sso = new PolicyUtil(policy);
				serverSysId = sso.getServerSysId();
				clientSysId = sso.getClientSysId();
			}
		}
	}

	/**
	 * 获取端点地址
	 * 
	 * @return
	 */
	public String getAddress() {
		// An explicit "address" property wins over the WSDL. Without it, both serviceName and
		// portName are needed for the lookup. A failure to read the WSDL is printed and yields "".
		JSONObject jo = JSONObject.parseObject(ccModel.getProperties());
		String address = jo.getString("address");
		if (!UtilString.isEmpty(address)) {
			return address;
		}
		Port p = null;
		String sv = jo.containsKey("serviceName") ? jo.getString("serviceName") : null;
		String pt = jo.containsKey("portName") ? jo.getString("portName") : null;
		if (!UtilString.isEmpty(sv) && !UtilString.isEmpty(pt)) {
			Definition d = null;
			try {
				d = WsdlUtils.getDefinition(ccModel);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (d != null) {
				// The service is matched by its full QName, e.g. "{urn:a}Svc", but the port only
				// by its local part.
				p = d.getService(QName.valueOf(sv)).getPort(QName.valueOf(pt).getLocalPart());
			}
		}
		return p == null ? "" : WsdlUtils.getSoapEndpoint(p);
	}

	private String getCheck(String title) {
		return new StringBuilder().append(
				"<input class='awsui-checkbox' disabled='disabled' checked type='checkbox' /><label class='awsui-checkbox-label'>")
				.append(title).append("</label>").toString();
	}

	private String getNoCheck(String title) {
		return new StringBuilder()
				.append("<input class='awsui-checkbox' disabled='disabled' type='checkbox' /><label class='awsui-checkbox-label'>")
				.append(title).append("</label>").toString();
	}

	/**
	 * 获取策略描述信息
	 * 
	 * @return
	 */
	public String getPolicyDesc() {
		StringBuilder sb = new StringBuilder();
		if (sso != null) {
			sb.append("<table>");
			// Only one row is ever rendered: the outgoing flags (username token, encrypt, sign)
			// take precedence over the receiving flags.
			boolean x509 = sso.isEnc() || sso.isSign();
			boolean recX509 = sso.isRecEnc() || sso.isRecSign();
			if (sso.isUT() || x509) {
				sb.append("<tr><td>接收结果需要：&nbsp;&nbsp;</td><td>");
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
				sb.append("</td></tr>");
			} else if (sso.isRecUT() || recX509) {
				sb.append("<tr><td>调用服务需要：&nbsp;&nbsp;</td><td>");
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
				sb.append("</td></tr>");
			}
			sb.append("</table>");
		}
		return sb.toString();
	}

	public PolicyUtil getPolicyUtil() {
		return sso;
	}

	public BindingOperation getOperation() {

		// "operate" holds a JSON string with opName and optional input and output message names. A
		// missing or empty value yields null rather than an error.
		String op = ccModel.containsKey("operate") ? ccModel.getString("operate") : null;
		if (UtilString.isEmpty(op)) {
			return null;
		}
		JSONObject opjo = JSONObject.parseObject(op);
		String opName = opjo.getString("opName");
		/**
		 * 输入消息的名称
		 */
		String input = opjo.containsKey("input") ? opjo.getString("input") : null;
		/**
		 * 输出消息名称
		 */
		String output = opjo.containsKey("output") ? opjo.getString("output") : null;
		Definition d = WsdlUtils.getDefinition(ccModel);
		if (d != null) {
			Service s = d.getService(getServiceName());
			if (s == null) {
				throw new IllegalArgumentException(new StringBuilder().append("cc:").append(ccModel).append("的服务参数[")
						.append(getServiceName()).append("]不正确").toString());
			}
			Port port = s.getPort(getPort().getLocalPart());
			if (port == null) {
				throw new IllegalArgumentException(new StringBuilder().append("cc:").append(ccModel).append("的端口参数[")
						.append(getPort().getLocalPart()).append("]不正确").toString());
			}
			// opName is checked only after the service and port, so a bad service or port is
			// reported first.
			if (UtilString.isEmpty(opName)) {
				throw new IllegalArgumentException(new StringBuilder().append("cc:").append(ccModel).append("的操作参数[")
						.append(opName).append("]不正确").toString());
			}
			// The input and output names are passed to tell apart operations that share opName;
			// either may be null.
			return port.getBinding().getBindingOperation(opName, input, output);
		}
		return null;
	}

	/**
	 * 是否为无返回服务
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean isOneWay() throws Exception {
		// Also false when no operation is configured, because getOperateType then returns null.
		if (OperationType.ONE_WAY == getOperateType()) {
			return true;
		}
		return false;
	}

	/**
	 * 获取操作类型
	 * 
	 * @return
	 * @throws Exception
	 */
	public OperationType getOperateType() throws Exception {
		BindingOperation bp = getOperation();
		if (bp != null) {
			// The style comes from the abstract operation, not from the binding.
			return bp.getOperation().getStyle();
		}
		return null;
	}

	public boolean isMotm() {
		return ccModel.optBoolean("isMtom");
	}

	/**
	 * 返回执行@公式后的WSDL地址
	 * 
	 * @return
	 */
	public String getWsdl() {
		// The configured URL may contain @ formulas, which are evaluated on every call.
		String real = SDK.getRuleAPI().executeAtScript(ccModel.getString("wsdlUrl"));
		return real;
	}

	public URL getWsdlUrl() {
		try {
			return getWsdlUrl(getWsdl());
		} catch (AWSIllegalArgumentException e) {
			// Rewraps the error so it names the model by app id and model id.
			throw new AWSIllegalArgumentException(
					new StringBuilder().append("模型：").append(ccModel.getAppId()).append("/").append(ccModel.getId())
							.append("的[服务WSDL]属性不是合法的URL").toString(),
					e);
		}
	}

	/**
	 * Anything that is not a valid URL is treated as a file path. E.g. "/data/a.wsdl" becomes
	 * "file:/data/a.wsdl", and a relative path resolves against the working directory.
	 */
	public static URL getWsdlUrl(String s) {
		try {
			URL u = new URL(s);
			return u;
		} catch (MalformedURLException e) {
			File f = new File(s);
			try {
				return f.toURI().toURL();
			} catch (Exception ex) {
				throw new AWSIllegalArgumentException(new StringBuilder().append("wsdl不合法：").append(s).toString(), ex);
			}
		}
	}

	/**
	 * 获取服务名称
	 * 
	 * @return
	 */
	public QName getServiceName() {
		return QName.valueOf(ccModel.getString("serviceName"));
	}

	/**
	 * 获取端口
	 * 
	 * @return
	 */
	public QName getPort() {
		// The port takes its namespace from serviceName, and any namespace written in portName is
		// dropped. E.g. serviceName "{urn:a}Svc" and portName "{urn:b}P" give "{urn:a}P".
		return new QName(getServiceName().getNamespaceURI(),
				QName.valueOf(ccModel.getString("portName")).getLocalPart());
	}

	public String getInput() {
		// Returns an empty string rather than null when "input" is absent.
		return ccModel.containsKey("input") ? ccModel.getString("input") : "";
	}

	/**
	 * 是否使用HTTP Basic认证
	 * 
	 * @return
	 */
	public boolean useHttpBasic() {
		if (sso != null && sso.isHttpBasic()) {
			return true;
		} else {
			return false;
		}
	}

	public String getSoapAction() {
		// A missing definition, opName or port returns "" instead of throwing.
		Definition d = WsdlUtils.getDefinition(ccModel);
		if (d == null) {
			return "";
		}
		String op = ccModel.getString("operate");
		if (UtilString.isEmpty(op)) {
			// An empty "operate" is treated as an empty object, so the opName check below returns
			// "".
			op = "{}";
		}
		JSONObject opjo = JSONObject.parseObject(op);
		String opName = opjo.containsKey("opName") ? opjo.getString("opName") : null;
		if (opName == null) {
			return "";
		}
		String sv = ccModel.getString("serviceName");
		String pt = ccModel.getString("portName");
		Port p = d.getService(QName.valueOf(sv)).getPort(QName.valueOf(pt).getLocalPart());
		if (p == null) {
			return "";
		}
		/**
		 * 输入消息的名称
		 */
		String input = opjo.containsKey("input") ? opjo.getString("input") : null;
		/**
		 * 输出消息名称
		 */
		String output = opjo.containsKey("output") ? opjo.getString("output") : null;
		BindingOperation bp = p.getBinding().getBindingOperation(opName, input, output);
		return WsdlUtils.getSoapAction(bp);
	}

	/**
	 * 获取绑定信息，优先选择配置中的
	 * 
	 * @return
	 */
	public String getBindingId() {

		return getBindingId(false);
	}

	/**
	 * 获取绑定信息，未强制且配置中存在时取配置，否则按wsdl解析
	 * 
	 * @return
	 */
	public String getBindingId(boolean force) {
		// A configured bindingId wins unless force is set. Otherwise SOAP 1.1 is checked before
		// SOAP 1.2, and a binding with neither falls back to the SOAP 1.1 transport URI.
		if (!force && ccModel.containsKey("bindingId")) {
			return ccModel.getString("bindingId");
		}

		Binding b = WsdlUtils.getDefinition(ccModel).getService(getServiceName()).getPort(getPort().getLocalPart())
				.getBinding();

		SOAPBinding sb = WsdlUtils.getExtensiblityElement(b.getExtensibilityElements(), SOAPBinding.class);
		if (sb != null) {
			return "http://schemas.xmlsoap.org/wsdl/soap/http";
		}
		SOAP12Binding sb2 = WsdlUtils.getExtensiblityElement(b.getExtensibilityElements(), SOAP12Binding.class);
		if (sb2 != null) {
			return "http://www.w3.org/2003/05/soap/bindings/HTTP/";
		}
		return "http://schemas.xmlsoap.org/wsdl/soap/http";
	}

	@SuppressWarnings({ "rawtypes", "unchecked", "resource" })
	public List getOutWSSec() {
		List l = new ArrayList();
		if (sso == null) {
			return l;
		}

		Map<String, Object> outProps = new HashMap<String, Object>();
		List<String> action = new ArrayList<String>();
		/**
		 * 用户令牌
		 */
		if (sso.isUT()) {
			action.add("UsernameToken");
			// A client policy sends the client's system id, and any other policy sends the
			// server's.
			if (sso.isClientPolicy()) {
				outProps.put("user", clientSysId.getSysId());
			} else {
				outProps.put("user", serverSysId.getSysId());
			}
			// 设置密码类型（生成password的类型）
			// PasswordText（一般类型 ， 密码为明文）
			// PasswordDigest（密码加密）
			outProps.put("passwordType", sso.isUTDigest() ? "PasswordDigest" : "PasswordText");
		}
		/**
		 * 时间戳
		 */
		if (sso.isTimeOut()) {
			action.add("Timestamp");
			outProps.put("timeToLive", sso.getTimeOut());
		}
		/*
		 * 签名验证
		 */
		if (sso.isSign()) {
			action.add("Signature");
			if (sso.isClientPolicy()) {
				outProps.put("signatureUser", clientSysId.getAlias());
			} else {
				outProps.put("signatureUser", serverSysId.getAlias());
			}
			outProps.put("signatureKeyIdentifier", sso.getSignKeyRef());
			outProps.put("signatureParts", sso.getSignParts());
			Properties signPro = new Properties();
			signPro.put("org.apache.ws.security.crypto.merlin.keystore.type", sso.getKeyStore().getType());
			signPro.put("org.apache.ws.security.crypto.merlin.keystore.password", sso.getKeyStore().getPass());
			signPro.put("org.apache.ws.security.crypto.merlin.keystore.file", sso.getKeyStore().getFilePath());
			outProps.put(SIGN_PRO, signPro);
			// signaturePropRefId names the map key that holds the Properties object, so it must
			// stay equal to SIGN_PRO.
			outProps.put("signaturePropRefId", SIGN_PRO);
		}

		/*
		 * 数据加密
		 */
		if (sso.isEnc()) {
			action.add("Encrypt");
			// Under a client policy the message is encrypted for the server's alias. Otherwise
			// "useReqSigCert" encrypts with the certificate that signed the request.
			if (getPolicyUtil().isClientPolicy()) {
				outProps.put("encryptionUser", serverSysId.getAlias());
			} else {
				outProps.put("encryptionUser", "useReqSigCert");
			}
			outProps.put("encryptionKeyIdentifier", sso.getEncKeyRef());
			outProps.put("encryptionParts", sso.getEncParts());
			Properties encPro = new Properties();
			// Encryption reads the trust store, which holds peer certificates, while signing reads
			// the key store.
			encPro.put("org.apache.ws.security.crypto.merlin.keystore.type", sso.getTrustStore().getType());
			encPro.put("org.apache.ws.security.crypto.merlin.keystore.password", sso.getTrustStore().getPass());
			encPro.put("org.apache.ws.security.crypto.merlin.keystore.file", sso.getTrustStore().getFilePath());
			outProps.put(ENC_PRO, encPro);
			outProps.put("encryptionPropRefId", ENC_PRO);
		}

		if (action.size() > 0) {
			outProps.put("action", StringUtils.join(action, " "));
			outProps.put("passwordCallbackRef", new UTPasswordCallback(ccModel.getId(), false));
			l.add(new WSS4JOutInterceptor(outProps));
		}
		return l;
	}

	@SuppressWarnings({ "resource", "unchecked", "rawtypes" })
	public List getInWSSec() {
		List l = new ArrayList();
		if (sso == null) {
			return l;
		}

		Map<String, Object> inProps = new HashMap<String, Object>();
		List<String> action = new ArrayList<String>();
		/**
		 * 用户令牌
		 */
		if (sso.isRecUT()) {
			action.add("UsernameToken");
			inProps.put("passwordType", sso.isRecUTDigest() ? "PasswordDigest" : "PasswordText");
		}
		/**
		 * 时间戳
		 */
		if (sso.isTimeOutIN()) {
			action.add("Timestamp");
			inProps.put("timeToLive", sso.getTimeOutIN());
		}
		/**
		 * 签名验证
		 */
		if (sso.isRecSign()) {
			action.add("Signature");
			Properties signPro = new Properties();
			signPro.put("org.apache.ws.security.crypto.merlin.keystore.type", sso.getTrustStore().getType());
			signPro.put("org.apache.ws.security.crypto.merlin.keystore.password", sso.getTrustStore().getPass());
			signPro.put("org.apache.ws.security.crypto.merlin.keystore.file", sso.getTrustStore().getFilePath());
			if (sso.isClientPolicy()) {
				// Only a client policy pins verification to the server's alias.
				signPro.put("org.apache.ws.security.crypto.merlin.keystore.alias", serverSysId.getAlias());
			}
			inProps.put(SIGN_PRO, signPro);
			inProps.put("signaturePropRefId", SIGN_PRO);
		}
		/*
		 * 数据解密
		 */
		if (sso.isRecEnc()) {
			action.add("Encrypt");
			Properties decPro = new Properties();
			decPro.put("org.apache.ws.security.crypto.merlin.keystore.type", sso.getKeyStore().getType());
			decPro.put("org.apache.ws.security.crypto.merlin.keystore.password", sso.getKeyStore().getPass());
			decPro.put("org.apache.ws.security.crypto.merlin.keystore.file", sso.getKeyStore().getFilePath());
			// The key used to decrypt is the client's under a client policy and the server's
			// otherwise.
			if (sso.isClientPolicy()) {
				decPro.put("org.apache.ws.security.crypto.merlin.keystore.alias", clientSysId.getAlias());
			} else {
				decPro.put("org.apache.ws.security.crypto.merlin.keystore.alias", serverSysId.getAlias());
			}
			inProps.put(DEC_PRO, decPro);
			// decryptionPropRefId must match the DEC_PRO key used above.
			inProps.put("decryptionPropRefId", DEC_PRO);
		}
		if (action.size() > 0) {
			inProps.put("action", StringUtils.join(action, " "));
			inProps.put("passwordCallbackRef", new UTPasswordCallback(ccModel.getId(), true));
			l.add(new WSS4JInInterceptor(inProps));
		}
		return l;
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
