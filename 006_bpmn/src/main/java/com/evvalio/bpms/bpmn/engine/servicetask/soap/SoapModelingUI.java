/*
 * Reads a SOAP connection's WSDL binding operation once and turns its input, output and fault
 * messages into FieldDefinition trees for the modeler. The constructor resolves the connection
 * through CCCache and fails at once with AWSException, so every later call can rely on a non-null
 * operation. The private parts helper is shared by all three readers. getFaults nests each fault's
 * parts under one object, and getSettingWeb builds the error-code select from those same faults,
 * marking the option that matches the stored fault part.
 */
package com.evvalio.bpms.bpmn.engine.servicetask.soap;

import com.evvalio.bpms.bpmn.engine.servicetask.structure.FieldDefinition;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.ws.WSConfUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.Html;
import com.evvalio.exception.AWSException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.wsdl.BindingOperation;
import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

/**
 * SOAP服务任务的建模信息：按SOAP连接（CC）的WSDL操作给出输入、输出及错误消息的参数
 */
public class SoapModelingUI {

	/** the setting key of the fault part that carries the error code ("faultName/part...") */
	public static final String OPTKEY_ERR_PART = "errorPart";

	private final BindingOperation operation;
	private final String faultPart;

	/**
	 * The operation of the SOAP connection.
	 */
	public SoapModelingUI(String ccId) {
		this(ccId, "");
	}

	/**
	 * The operation of the SOAP connection, with the fault part its service task maps to the
	 * error code.
	 */
	public SoapModelingUI(String ccId, String faultPart) {
		// A null id skips the cache lookup and ends in the same not-found exception, whose message
		// then shows "null".
		CCModel cc = ccId == null ? null : CCCache.getInstance().getModel(ccId);
		if (cc == null) {
			throw new AWSException("SOAP connection [" + ccId + "] not found");
		}
		this.operation = new WSConfUtil(cc).getOperation();
		if (this.operation == null) {
			throw new AWSException("SOAP connection [" + ccId + "] sets no operation");
		}
		// Null is stored as empty text, so getSettingWeb can compare with equals without a null
		// check.
		this.faultPart = faultPart == null ? "" : faultPart;
	}

	/** the parts of the operation's input message */
	public List<FieldDefinition> getInParamDec() {
		// An operation with no input element gets an empty list through parts(null).
		return parts(operation.getOperation().getInput() == null ? null : operation.getOperation().getInput().getMessage());
	}

	/** the parts of the operation's output message */
	public List<FieldDefinition> getOutParamDec() {
		return parts(operation.getOperation().getOutput() == null ? null : operation.getOperation().getOutput().getMessage());
	}

	/** the faults of the operation, one object each with the fault's parts */
	public List<FieldDefinition> getFaults() {
		List<FieldDefinition> list = new ArrayList<FieldDefinition>();
		// The WSDL API returns a raw map of faults. Only its values are used, and they come in
		// whatever order that map gives.
		for (Object o : ((java.util.Map<?, ?>) operation.getOperation().getFaults()).values()) {
			Fault fault = (Fault) o;
			FieldDefinition f = new FieldDefinition();
			f.setName(fault.getName());
			f.setTitle(fault.getName());
			for (FieldDefinition p : parts(fault.getMessage())) {
				f.addChild(p);
			}
			list.add(f);
		}
		return list;
	}

	/** the fault part that carries the error code, "" for none */
	public String getFaultPart() {
		return faultPart;
	}

	/**
	 * The settings row of a SOAP service task: the choice of the fault part whose value is the
	 * error code.
	 */
	public String getSettingWeb() {
		StringBuilder s = new StringBuilder();
		s.append("<tr><td>错误码</td><td><select id='").append(OPTKEY_ERR_PART).append("' name='").append(OPTKEY_ERR_PART).append("'>");
		// The empty first option lets the task map no fault part, which matches the empty default.
		s.append("<option value=''></option>");
		for (FieldDefinition fault : getFaults()) {
			for (FieldDefinition p : fault.getChild().values()) {
				// Each fault part becomes one option with the value "faultName/partName"; for
				// example, fault OrderFault with part code gives "OrderFault/code". A fault with
				// no parts adds no option.
				String v = fault.getName() + "/" + p.getName();
				s.append("<option value='").append(Html.escape(v)).append("'").append(v.equals(faultPart) ? " selected" : "").append(">").append(Html.escape(v)).append("</option>");
			}
		}
		s.append("</select></td></tr>");
		return s.toString();
	}

	private List<FieldDefinition> parts(Message message) {
		List<FieldDefinition> list = new ArrayList<FieldDefinition>();
		if (message == null) {
			return list;
		}
		for (Object o : (Collection<?>) message.getOrderedParts(null)) {
			Part part = (Part) o;
			// A part defined by an element takes the element's name as its type, otherwise the
			// part's type name is used. Only the local part is kept, so xsd:string becomes
			// "string".
			QName type = part.getElementName() != null ? part.getElementName() : part.getTypeName();
			FieldDefinition f = new FieldDefinition();
			f.setName(part.getName());
			f.setTitle(part.getName());
			f.setDataType(type == null ? "" : type.getLocalPart());
			list.add(f);
		}
		return list;
	}
}
