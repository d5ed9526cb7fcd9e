/*
 * Runs one SOAP service task. The constructor reads the task's option settings for the error part,
 * binds a client by the cc key, and builds the modeling delegate. execute() maps process context
 * values onto the operation's input parts, invokes it, and writes a single-part response back into
 * the context. A SOAP fault whose detail entry matches a configured fault becomes a BPMNError
 * carrying a code read by XPath; any other exception is rethrown.
 */
package com.evvalio.bpms.bpmn.engine.servicetask.soap;

import com.evvalio.apps.cc.connector.soap.MyAdaptor;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.core.helper.MappingUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.servicetask.structure.FieldDefinition;
import com.evvalio.bpms.bpmn.engine.servicetask.util.NsContext;
import com.evvalio.exception.BPMNError;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.ws.soap.SOAPFaultException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.cxf.service.model.MessagePartInfo;
import org.apache.cxf.service.model.OperationInfo;

public class SoapEngine {

	public static final String OPTKEY_ERR_PART = "errorPart";

	private ProcessExecutionContext ctx;
	private MyAdaptor ccClient = null;
	private SoapModelingUI uiDelegate = null;

	public SoapEngine(String cc, ProcessExecutionContext ctx) {
		this.ctx = ctx;
		JSONObject configData = JSONObject.parseObject(((ServiceTaskModel) ctx.getProcessElement()).getOptSetting()).getJSONObject("configData");
		// When configData is absent, the error part is the empty string, which later makes fault
		// handling rethrow the raw exception.
		this.uiDelegate = new SoapModelingUI(cc, configData == null ? "" : configData.getString(OPTKEY_ERR_PART));
		this.ccClient = MyAdaptor.binding(cc);
	}

	private SoapModelingUI getUiDelegate() {
		return uiDelegate;
	}

	private MyAdaptor getCcClient() {
		return ccClient;
	}

	/**
	 * Every path ends in a throw, so the caller's code after this call runs only on success.
	 */
	private void handerError(Object response, Exception e) throws Exception {
		if (e instanceof SOAPFaultException) {
			XPath xpath = XPathFactory.newInstance().newXPath();
			NsContext nsContext = new NsContext();
			xpath.setNamespaceContext(nsContext);
			Detail fault = ((SOAPFaultException) e).getFault().getDetail();
			@SuppressWarnings("unchecked")
			Iterator<DetailEntry> iterator = fault.getDetailEntries();
			List<FieldDefinition> faults = getUiDelegate().getFaults();
			if (faults != null) {
				String errorPart = getUiDelegate().getFaultPart();
				if ("".equals(errorPart))
					throw e;
				while (iterator.hasNext()) {
					DetailEntry detailEntry = iterator.next();
					QName qn = detailEntry.getElementQName();
					for (FieldDefinition paramDec : faults) {
						// The first detail entry whose local name equals a configured fault name
						// decides the error code.
						if (paramDec.getName().equals(qn.getLocalPart())) {
							String exp = ".";
							if (!errorPart.equals(paramDec.getName())) {
								// Takes the text after the first '/', so "myFault/code" gives
								// "code", evaluated relative to the entry; with no '/', indexOf
								// gives -1 and the whole string is kept.
								exp = errorPart.substring(errorPart.indexOf('/') + 1);
							}
							String errCode = xpath.evaluate(exp, detailEntry);
							throw new BPMNError(errCode);
						}
					}

				}
			}
			// Reached when no fault definitions exist or no detail entry matched.
			throw e;
		} else
			throw e;

	}

	/**
	 * 从流程上下文映射出调用参数，未映射的参数为null
	 */
	private Object[] resolveArguments(OperationInfo info) throws Exception {
		Object[] args = null;
		List<MessagePartInfo> parts = info.getInput().getMessageParts();
		if (parts != null) {
			args = new Object[parts.size()];
			int index = 0;
			Object v;
			for (MessagePartInfo messagePartInfo : parts) {
				String name = messagePartInfo.getElementQName().getLocalPart();
				Class<?> cls = messagePartInfo.getTypeClass();
				v = MappingUtil.mapProcess2Obj(name, cls, null, null, ctx);
				// The NO_MAP sentinel becomes null, so unmapped parts are passed as null in
				// message-part order.
				args[index++] = (v == MappingUtil.NO_MAP ? null : v);
			}
		}
		return args;
	}

	public boolean execute() throws Exception {
		OperationInfo info = ccClient.getOperation();
		Object[] args = resolveArguments(info);
		Object response = null;
		try {
			Object[] objs = getCcClient().invokeWrapped(null, args);
			if (objs != null && objs.length > 0) {
				if (objs[0] != null)
					response = objs[0];
			}
		} catch (Exception e) {
			handerError(response, e);
		}
		if (response != null) {
			List<MessagePartInfo> parts = info.getOutput().getMessageParts();
			if (parts != null) {
				// Only single-part outputs are mapped, using the response's runtime class;
				// multi-part responses are left unmapped.
				if (parts.size() == 1)
					MappingUtil.mapObj2Process(response, response.getClass(), ctx);
			}
		}
		return true;
	}

}
