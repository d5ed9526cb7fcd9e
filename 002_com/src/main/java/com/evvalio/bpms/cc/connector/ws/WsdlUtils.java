/*
 * Turns a CC model's WSDL address into a parsed wsdl4j Definition and reads SOAP details out of
 * it. getDefinition(CCModel) resolves the model's @-formula address, reads the WSDL once and
 * caches the result by model id until removeDefinition drops it, while getDefinition(String) reads
 * directly and follows imports. getSoapAction and getSoapEndpoint search the extensibility
 * elements of a binding operation or a port through getExtensiblityElement, preferring SOAP 1.1
 * over 1.2. loadSchemaTypes reads a fresh Definition, gathers the inline schemas of it and of
 * every imported WSDL, and compiles them together with XMLBeans.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Port;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * WSDL helpers of the web-service connections: reading (and caching per CC model) the WSDL
 * definition, the SOAP address and action of its ports and operations, and the XML schema types it
 * declares.
 */
public class WsdlUtils {

	/**
	 * Definitions per CC model id; removeDefinition drops one after its model changed.
	 */
	private static Map<String, Definition> definitions = new ConcurrentHashMap<String, Definition>();

	private WsdlUtils() {
	}

	/**
	 * The WSDL address of a model with its @-formulas resolved.
	 */
	public static String getUrl(CCModel model) {
		return SDK.getRuleAPI().executeAtScript(model.getString("wsdlUrl"));
	}

	/**
	 * The definition of a model's WSDL, read once and kept until removeDefinition.
	 */
	public static Definition getDefinition(CCModel model) {
		// The model's address is resolved only on a cache miss; a hit returns the stored
		// Definition without evaluating wsdlUrl again.
		Definition d = definitions.get(model.getId());
		if (d == null) {
			d = getDefinition(WSConfUtil.getWsdlUrl(getUrl(model)).toString());
			definitions.put(model.getId(), d);
		}
		return d;
	}

	/**
	 * Reads a WSDL (with its imports) from an address; a failure is an AWSIllegalArgumentException
	 * naming the address.
	 */
	public static Definition getDefinition(String wsdl) {
		try {
			WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
			// Verbose output is off and importDocuments is on, so wsdl:import targets are read as
			// well; collectSchemas depends on Import.getDefinition being filled by this.
			reader.setFeature("javax.wsdl.verbose", false);
			reader.setFeature("javax.wsdl.importDocuments", true);
			return reader.readWSDL(wsdl);
		} catch (WSDLException e) {
			throw new AWSIllegalArgumentException("WSDL[" + wsdl + "]无法读取：" + e.getMessage(), e);
		}
	}

	/**
	 * Drops the cached Definition so the next getDefinition(CCModel) reads the WSDL again; a null
	 * model or a null id is ignored.
	 */
	public static void removeDefinition(CCModel model) {
		if (model != null && model.getId() != null) {
			definitions.remove(model.getId());
		}
	}

	/**
	 * The first element of the list that is of the given type, or null.
	 */
	public static <T> T getExtensiblityElement(List list, Class<T> clazz) {
		if (list != null) {
			// The raw list holds mixed element types; the first instance in list order wins, so a
			// later element of the same type is never returned.
			for (Object o : list) {
				if (clazz.isInstance(o)) {
					return clazz.cast(o);
				}
			}
		}
		return null;
	}

	/**
	 * The SOAP action of a binding operation (SOAP 1.1 or 1.2), "" when it has none.
	 */
	public static String getSoapAction(BindingOperation operation) {
		List list = operation.getExtensibilityElements();
		// SOAP 1.1 is tried first, and a soap:operation without a soapAction falls through to
		// soap12:operation; for example an operation carrying only soap12 with action "urn:get"
		// yields "urn:get".
		SOAPOperation op = getExtensiblityElement(list, SOAPOperation.class);
		if (op != null && op.getSoapActionURI() != null) {
			return op.getSoapActionURI();
		}
		SOAP12Operation op12 = getExtensiblityElement(list, SOAP12Operation.class);
		if (op12 != null && op12.getSoapActionURI() != null) {
			return op12.getSoapActionURI();
		}
		return "";
	}

	/**
	 * The endpoint address of a port (soap:address or soap12:address), "" when it has none.
	 */
	public static String getSoapEndpoint(Port port) {
		List list = port.getExtensibilityElements();
		// A soap:address wins whenever it is present, and its location is returned as is, null
		// included.
		SOAPAddress a = getExtensiblityElement(list, SOAPAddress.class);
		if (a != null) {
			return a.getLocationURI();
		}
		SOAP12Address a12 = getExtensiblityElement(list, SOAP12Address.class);
		if (a12 != null) {
			return a12.getLocationURI();
		}
		return "";
	}

	/**
	 * Compiles the XML schemas of the WSDL's types (and of its imported WSDLs) into one XMLBeans type
	 * system, used to build sample messages.
	 */
	public static SchemaTypeSystem loadSchemaTypes(String url) throws Exception {
		// The WSDL is read anew rather than through the per-model cache, so any address string
		// works here.
		Definition d = getDefinition(url);
		List<XmlObject> schemas = new ArrayList<XmlObject>();
		collectSchemas(d, schemas, new HashSet<String>());
		XmlOptions options = new XmlOptions();
		// NoUpa and NoPvr relax the unique-particle-attribution and particle-restriction checks so
		// schemas that break them still compile; DownloadUrls lets the compiler fetch schemas
		// referenced by URL.
		options.setCompileNoUpaRule();
		options.setCompileNoPvrRule();
		options.setCompileDownloadUrls();
		// The built-in type system is linked in, so xs: types resolve without being among the
		// given schemas.
		return XmlBeans.compileXsd(schemas.toArray(new XmlObject[0]), XmlBeans.getBuiltinTypeSystem(), options);
	}

	private static void collectSchemas(Definition d, List<XmlObject> schemas, Set<String> visited) throws Exception {
		// The visited key is the base URI plus "#" plus the target namespace, and String.valueOf
		// turns a missing base URI into "null". A definition already seen returns at once, which
		// ends import cycles such as A importing B importing A.
		if (d == null || !visited.add(String.valueOf(d.getDocumentBaseURI()) + "#" + d.getTargetNamespace())) {
			return;
		}
		Types types = d.getTypes();
		if (types != null) {
			// The schema elements use prefixes declared on wsdl:definitions; they are passed on.
			XmlOptions load = new XmlOptions();
			load.setLoadAdditionalNamespaces(d.getNamespaces());
			load.setDocumentSourceName(d.getDocumentBaseURI());
			for (Object o : types.getExtensibilityElements()) {
				if (o instanceof Schema) {
					// Each schema element is parsed into its own XmlObject, carrying the
					// definition's namespace declarations and the WSDL's base URI as its source
					// name.
					schemas.add(XmlObject.Factory.parse(((Schema) o).getElement(), load));
				}
			}
		}
		Map imports = d.getImports();
		if (imports != null) {
			// getImports maps each namespace to a collection of Import, hence the nested loop;
			// schemas are gathered depth first, a definition's own before those of its imports.
			for (Object v : imports.values()) {
				for (Object i : (Collection) v) {
					collectSchemas(((Import) i).getDefinition(), schemas, visited);
				}
			}
		}
	}
}
