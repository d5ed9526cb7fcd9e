/*
 * A singleton gateway to the service bus mapping files. xmtFile resolves a path given by the
 * caller against XBUS_DIR and rejects any path that leaves it. getAllVariables parses a file's
 * variable elements into an ordered map. execute runs three checks in order (licence, bus state,
 * then the file), each failing with its own exception type.
 */
package com.evvalio.sdk.local.api.cc;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.evvalio.bpms.cc.TongESB;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSQuotaException;

/**
 * The XBus service (the adapters of the enterprise service bus): the mapping files (.xmt) kept in
 * XBUS_DIR (server property xbus.path, ../xbus/ by default) and their execution by the bus.
 * <p>
 * The service needs the XBUS licence and a running bus (TongESB, conf ti.xml); the bus engine is an
 * outside product that runs the mappings, so without it a mapping cannot be executed here.
 */
public final class XBusAPI {
	/**
	 * The folder of the mapping files.
	 */
	public static final File XBUS_DIR = new File(UtilString.isEmpty(AWSServerConf.getProperty("xbus.path")) ? "../xbus/" : AWSServerConf.getProperty("xbus.path"));

	/**
	 * Created when the class loads; the private constructor keeps this the only instance.
	 */
	private static final XBusAPI INSTANCE = new XBusAPI();

	private XBusAPI() {
	}

	public static XBusAPI getInstance() {
		return INSTANCE;
	}

	/**
	 * The mapping file of a path relative to XBUS_DIR, which must stay inside it.
	 */
	private static File xmtFile(String xmtPath) {
		// new File(parent, child) joins the two paths without checking them, so a value such as
		// ../x can point outside XBUS_DIR; the canonical comparison below catches that case.
		File f = new File(XBUS_DIR, xmtPath);
		try {
			// Canonical paths resolve . and .. segments. Appending the separator keeps a sibling
			// folder such as xbus2 from passing as inside xbus, and it also rejects XBUS_DIR
			// itself. Example: a/../../b.xmt resolves to outside the folder and throws.
			if (!f.getCanonicalPath().startsWith(XBUS_DIR.getCanonicalPath() + File.separator)) {
				throw new AWSIllegalArgumentException("xmt", "ILLEGAL", "xmt文件不在XBus目录中:" + xmtPath);
			}
		} catch (java.io.IOException e) {
			// A failure to build the canonical path is reported as the same illegal-argument
			// error, so callers see a single exception type for bad paths.
			throw new AWSIllegalArgumentException("xmt", "ILLEGAL", e);
		}
		return f;
	}

	/**
	 * The variables a mapping file declares (variable elements: name attribute, default value as
	 * text), in the order of the file.
	 */
	public Map<String, String> getAllVariables(String xmtPath) {
		// LinkedHashMap keeps the variables in the order they appear in the file.
		Map<String, String> variables = new LinkedHashMap<String, String>();
		File f = xmtFile(xmtPath);
		// A missing file or a directory returns an empty map rather than an error, unlike execute,
		// which throws when the file is absent.
		if (!f.isFile()) {
			return variables;
		}
		try {
			SAXReader reader = new SAXReader();
			// Turning off external entities stops the parser from loading files or URLs that the
			// mapping's DTD refers to.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = reader.read(f);
			// //variable matches variable elements at any depth of the document, not only the
			// direct children of the root.
			for (Iterator<?> it = doc.getRootElement().selectNodes("//variable").iterator(); it.hasNext();) {
				Element v = (Element) it.next();
				String name = v.attributeValue("name");
				// Variables without a name attribute are skipped. When a name repeats, the last
				// value read is kept, but the entry stays in the position where that name first
				// appeared.
				if (!UtilString.isEmpty(name)) {
					variables.put(name, v.getTextTrim());
				}
			}
		} catch (Exception e) {
			// Any failure while reading or selecting is wrapped together with the path, so callers
			// get one data-access exception type.
			throw new AWSDataAccessException("读取xmt文件[" + xmtPath + "]失败", e);
		}
		return variables;
	}

	/**
	 * Runs a mapping on the bus and returns its XML result rows from start to end (end -1: all).
	 * Refused without the XBUS licence or a running bus.
	 */
	public String execute(String xmtPath, Properties params, int start, int end) {
		// The order of the checks decides which exception a caller sees when several conditions
		// fail: the licence comes first, then the bus, then the file.
		if (!Quota.isXBusService()) {
			throw new AWSQuotaException("许可未授权XBUS功能");
		}
		if (!TongESB.isActive()) {
			throw new AWSForbiddenException("企业服务总线未启用");
		}
		// xmtFile throws for a path outside XBUS_DIR before the existence test is reached.
		if (!xmtFile(xmtPath).isFile()) {
			throw new AWSDataAccessException("xmt文件不存在:" + xmtPath);
		}
		throw new AWSException("企业服务总线引擎未安装，无法执行[" + xmtPath + "]");
	}
}
