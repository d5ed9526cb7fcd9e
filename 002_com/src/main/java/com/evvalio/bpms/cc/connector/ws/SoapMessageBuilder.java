/*
 * Builds sample SOAP request text from a WSDL binding operation. Header parts come from the
 * soap:header elements of the binding input, and body parts from soap:body. Their schema types are
 * looked up in the given XmlBeans type system and written as indented XML. Every namespace met on
 * the way gets a generated prefix in the prefixes map. For that reason the envelope, which
 * declares the prefixes, is written only after the header and body are complete. One builder keeps
 * that map as state between calls.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.connector.ws.support.SoapVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaLocalElement;
import org.apache.xmlbeans.SchemaParticle;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlAnySimpleType;
import org.apache.xmlbeans.XmlBeans;

/**
 * Builds a sample request of a WSDL operation: the SOAP envelope with the header parts and the body
 * (document style: the elements of the message parts; rpc style: a wrapper named after the
 * operation holding one element per part), each value a "?" to fill in.
 */
public class SoapMessageBuilder {

	/**
	 * Element nesting past this depth is written as an empty element, which keeps deep but
	 * non-recursive schemas finite.
	 */
	private static final int MAX_DEPTH = 12;

	private final Definition definition;
	private final SchemaTypeSystem types;
	private final SoapVersion version;

	/**
	 * Prefixes of the namespaces used in the message, declared on the envelope.
	 */
	private final Map<String, String> prefixes = new LinkedHashMap<String, String>();

	public SoapMessageBuilder(Definition definition, SchemaTypeSystem types, SoapVersion version) {
		this.definition = definition;
		this.types = types;
		this.version = version;
	}

	public String buildSoapMessageFromInput(BindingOperation bindingOperation, boolean buildOptional, boolean alwaysBuildHeaders)
			throws Exception {
		// Cleared per message, so prefix numbers restart at ns1 and an earlier message's
		// namespaces are not declared.
		prefixes.clear();
		BindingInput input = bindingOperation.getBindingInput();
		// An operation without an input message gives an empty body.
		Message message = bindingOperation.getOperation().getInput() == null ? null
				: bindingOperation.getOperation().getInput().getMessage();

		StringBuilder header = new StringBuilder();
		List ext = input == null ? null : input.getExtensibilityElements();
		if (ext != null) {
			for (Object o : ext) {
				QName msg = null;
				String partName = null;
				if (o instanceof SOAPHeader) {
					msg = ((SOAPHeader) o).getMessage();
					partName = ((SOAPHeader) o).getPart();
				} else if (o instanceof SOAP12Header) {
					msg = ((SOAP12Header) o).getMessage();
					partName = ((SOAP12Header) o).getPart();
				}
				// Header entries that name no message or no part are skipped rather than failing.
				if (msg == null || partName == null) {
					continue;
				}
				Message hm = definition.getMessage(msg);
				Part part = hm == null ? null : hm.getPart(partName);
				if (part != null) {
					// Six spaces: header parts sit one level inside soapenv:Header.
					buildPart(header, part, buildOptional, "      ");
				}
			}
		}

		StringBuilder body = new StringBuilder();
		List<Part> parts = getBodyParts(input, message);
		if (isRpc(bindingOperation)) {
			// The wrapper's namespace is the soap:body namespace attribute, else the WSDL target
			// namespace.
			String ns = getBodyNamespace(input);
			String wrapper = qualify(ns, bindingOperation.getName());
			body.append("      <").append(wrapper);
			if (isEncoded(input)) {
				// The encoding style is written only for rpc; document-style parts never get it.
				body.append(" soapenv:encodingStyle=\"").append(version.getEncodingNamespace()).append("\"");
			}
			body.append(">\n");
			for (Part part : parts) {
				// Nine spaces: rpc parts sit one level inside the wrapper.
				buildPart(body, part, buildOptional, "         ");
			}
			body.append("      </").append(wrapper).append(">\n");
		} else {
			for (Part part : parts) {
				buildPart(body, part, buildOptional, "      ");
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<soapenv:Envelope xmlns:soapenv=\"").append(version.getEnvelopeNamespace()).append("\"");
		for (Map.Entry<String, String> e : prefixes.entrySet()) {
			// Each entry is declared as xmlns:ns1="namespace" in first-use order.
			sb.append(" xmlns:").append(e.getValue()).append("=\"").append(e.getKey()).append("\"");
		}
		sb.append(">\n");
		// With alwaysBuildHeaders an empty soapenv:Header is written even when no header part
		// exists.
		if (header.length() > 0 || alwaysBuildHeaders) {
			sb.append("   <soapenv:Header>\n").append(header).append("   </soapenv:Header>\n");
		}
		sb.append("   <soapenv:Body>\n").append(body).append("   </soapenv:Body>\n");
		sb.append("</soapenv:Envelope>");
		return sb.toString();
	}

	/**
	 * The parts the soap:body names, or all parts of the message.
	 */
	private List<Part> getBodyParts(BindingInput input, Message message) {
		List<Part> list = new ArrayList<Part>();
		if (message == null) {
			return list;
		}
		List names = null;
		if (input != null) {
			SOAPBody b = WsdlUtils.getExtensiblityElement(input.getExtensibilityElements(), SOAPBody.class);
			SOAP12Body b12 = WsdlUtils.getExtensiblityElement(input.getExtensibilityElements(), SOAP12Body.class);
			// The SOAP 1.1 body wins over a SOAP 1.2 one. Null names makes getOrderedParts return
			// all parts of the message.
			names = b != null ? b.getParts() : (b12 != null ? b12.getParts() : null);
		}
		List ordered = message.getOrderedParts(names);
		for (Object o : ordered) {
			list.add((Part) o);
		}
		return list;
	}

	private String getBodyNamespace(BindingInput input) {
		if (input != null) {
			SOAPBody b = WsdlUtils.getExtensiblityElement(input.getExtensibilityElements(), SOAPBody.class);
			if (b != null && b.getNamespaceURI() != null) {
				return b.getNamespaceURI();
			}
			SOAP12Body b12 = WsdlUtils.getExtensiblityElement(input.getExtensibilityElements(), SOAP12Body.class);
			if (b12 != null && b12.getNamespaceURI() != null) {
				return b12.getNamespaceURI();
			}
		}
		return definition.getTargetNamespace();
	}

	/**
	 * soap:body use="encoded" (SOAP encoding instead of literal XML).
	 */
	private boolean isEncoded(BindingInput input) {
		if (input == null) {
			return false;
		}
		SOAPBody b = WsdlUtils.getExtensiblityElement(input.getExtensibilityElements(), SOAPBody.class);
		if (b != null) {
			// When a SOAP 1.1 body exists its use decides, even if a SOAP 1.2 body is also
			// present.
			return "encoded".equals(b.getUse());
		}
		SOAP12Body b12 = WsdlUtils.getExtensiblityElement(input.getExtensibilityElements(), SOAP12Body.class);
		return b12 != null && "encoded".equals(b12.getUse());
	}

	/**
	 * rpc when the operation or else its binding says so.
	 */
	private boolean isRpc(BindingOperation bindingOperation) {
		List ext = bindingOperation.getExtensibilityElements();
		SOAPOperation op = WsdlUtils.getExtensiblityElement(ext, SOAPOperation.class);
		if (op != null && op.getStyle() != null) {
			return "rpc".equalsIgnoreCase(op.getStyle());
		}
		SOAP12Operation op12 = WsdlUtils.getExtensiblityElement(ext, SOAP12Operation.class);
		if (op12 != null && op12.getStyle() != null) {
			return "rpc".equalsIgnoreCase(op12.getStyle());
		}
		// No style on the operation: the style of the binding that holds this operation decides,
		// and with no style anywhere the operation is document style.
		Collection bindings = definition.getAllBindings().values();
		for (Object o : bindings) {
			Binding b = (Binding) o;
			if (b.getBindingOperations().contains(bindingOperation)) {
				SOAPBinding sb = WsdlUtils.getExtensiblityElement(b.getExtensibilityElements(), SOAPBinding.class);
				if (sb != null && sb.getStyle() != null) {
					return "rpc".equalsIgnoreCase(sb.getStyle());
				}
				SOAP12Binding sb12 = WsdlUtils.getExtensiblityElement(b.getExtensibilityElements(), SOAP12Binding.class);
				if (sb12 != null && sb12.getStyle() != null) {
					return "rpc".equalsIgnoreCase(sb12.getStyle());
				}
			}
		}
		return false;
	}

	private void buildPart(StringBuilder sb, Part part, boolean buildOptional, String indent) {
		if (part.getElementName() != null) {
			QName en = part.getElementName();
			// Element parts are written under their global element name. Without a type system, or
			// when the element is not found, the type is null and the element gets "?" as its
			// value.
			SchemaGlobalElement ge = types == null ? null : types.findElement(en);
			String tag = qualify(en.getNamespaceURI(), en.getLocalPart());
			buildElement(sb, tag, ge == null ? null : ge.getType(), buildOptional, indent, new HashSet<SchemaType>(), 0);
		} else {
			QName tn = part.getTypeName();
			SchemaType type = null;
			if (tn != null) {
				type = types == null ? null : types.findType(tn);
				if (type == null) {
					// Type parts fall back to the built-in schema types, so a part typed
					// xsd:string is still found.
					type = XmlBeans.getBuiltinTypeSystem().findType(tn);
				}
			}
			// Type parts use the unqualified part name as the tag.
			buildElement(sb, part.getName(), type, buildOptional, indent, new HashSet<SchemaType>(), 0);
		}
	}

	private void buildElement(StringBuilder sb, String tag, SchemaType type, boolean buildOptional, String indent, Set<SchemaType> path,
			int depth) {
		sb.append(indent).append("<").append(tag);
		// Simple types, unknown types and no-type elements get a text value and no attributes.
		if (type == null || type.isSimpleType() || type.isNoType()) {
			sb.append(">").append(sample(type)).append("</").append(tag).append(">\n");
			return;
		}
		for (SchemaProperty a : type.getAttributeProperties()) {
			// Attributes with minOccurs 0 (optional) are left out unless buildOptional is set.
			if (!buildOptional && a.getMinOccurs().intValue() == 0) {
				continue;
			}
			QName an = a.getName();
			String name = qualify(an.getNamespaceURI(), an.getLocalPart());
			sb.append(" ").append(name).append("=\"").append(sample(a.getType())).append("\"");
		}
		if (type.getContentType() == SchemaType.SIMPLE_CONTENT) {
			sb.append(">").append(sample(type)).append("</").append(tag).append(">\n");
			return;
		}
		SchemaParticle particle = type.getContentModel();
		// A type that contains itself is not expanded again.
		if (particle == null || depth > MAX_DEPTH || path.contains(type)) {
			// A type without content, one past MAX_DEPTH, or one already open on the current path
			// is closed as an empty element.
			sb.append("/>\n");
			return;
		}
		sb.append(">\n");
		path.add(type);
		buildParticle(sb, particle, buildOptional, indent + "   ", path, depth + 1);
		// Removed again after its children, so the same type used by a sibling is expanded there;
		// only nesting inside itself is cut.
		path.remove(type);
		sb.append(indent).append("</").append(tag).append(">\n");
	}

	private void buildParticle(StringBuilder sb, SchemaParticle particle, boolean buildOptional, String indent, Set<SchemaType> path,
			int depth) {
		// An optional particle is skipped without buildOptional, and so is all of its content,
		// including required children.
		if (!buildOptional && particle.getIntMinOccurs() == 0) {
			return;
		}
		switch (particle.getParticleType()) {
		case SchemaParticle.ELEMENT:
			SchemaLocalElement el = (SchemaLocalElement) particle;
			QName n = el.getName();
			String tag = qualify(n.getNamespaceURI(), n.getLocalPart());
			buildElement(sb, tag, el.getType(), buildOptional, indent, path, depth);
			break;
		case SchemaParticle.SEQUENCE:
		case SchemaParticle.ALL:
			for (SchemaParticle child : particle.getParticleChildren()) {
				buildParticle(sb, child, buildOptional, indent, path, depth);
			}
			break;
		case SchemaParticle.CHOICE:
			// The first alternative stands for the choice.
			SchemaParticle[] children = particle.getParticleChildren();
			if (children.length > 0) {
				sb.append(indent).append("<!--choice-->\n");
				// Passes true for buildOptional, so the first alternative is written even when it
				// is optional itself.
				buildParticle(sb, children[0], true, indent, path, depth);
			}
			break;
		default:
			// wildcards: anything may stand here
			break;
		}
	}

	/**
	 * "?" to fill in, or the first allowed value of an enumeration.
	 */
	private static String sample(SchemaType type) {
		if (type != null && type.isSimpleType()) {
			XmlAnySimpleType[] values = type.getEnumerationValues();
			if (values != null && values.length > 0) {
				// Example: an enumeration of "A" and "B" gives "A"; simple types without an
				// enumeration and complex types give "?".
				return values[0].getStringValue();
			}
		}
		return "?";
	}

	/**
	 * prefix:local, or local alone for no namespace.
	 */
	private String qualify(String ns, String local) {
		String p = prefix(ns);
		return p.length() == 0 ? local : p + ":" + local;
	}

	private String prefix(String ns) {
		if (ns == null || ns.length() == 0) {
			return "";
		}
		String p = prefixes.get(ns);
		if (p == null) {
			// Prefixes are numbered by first use: the first namespace gets ns1, the second ns2,
			// and a namespace seen again keeps its prefix.
			p = "ns" + (prefixes.size() + 1);
			prefixes.put(ns, p);
		}
		return p;
	}
}
