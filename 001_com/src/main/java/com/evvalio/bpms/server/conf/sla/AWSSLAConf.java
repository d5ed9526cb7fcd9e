/*
 * Holds the SLA settings read from conf/aws-sla.xml in static fields: the service switch, the pull
 * collection interval, resource metrics both by id and in file order, and the alarm list. The
 * static initializer loads the file when the class is first used, and SLAConfigScanner calls
 * readXML again whenever the file's timestamp differs from lastModified. The alarm and service
 * mutators each parse the file afresh and edit the DOM. They then call writeXML, which rewrites
 * the file and reloads, so the static fields are refreshed from the file rather than edited
 * directly.
 */
package com.evvalio.bpms.server.conf.sla;

import com.evvalio.bpms.commons.log.sla.collection.core.SLACollector;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 
 * SLA的配置项
 * 
 */
public final class AWSSLAConf {

	private static boolean service;
	private static int pullCollectionInterval;
	/**
	 * Keyed by ResourceMetric.getId(); a later metric with the same id replaces an earlier one
	 * here, while sortMetrics keeps both in document order.
	 */
	private static Map<String, ResourceMetric> metrics;
	private static List<ResourceMetric> sortMetrics;
	private static List<SLAAlarm> alarms;
	/**
	 * Modification time of conf/aws-sla.xml as of the last readXML or edit; the scanner compares
	 * it with the file to decide on a reload.
	 */
	private static long lastModified;
	private static File xmlFile = new File("conf/aws-sla.xml");

	public static Boolean isInit() {
		return false;
	}

	static {
		// Runs once at class load, so the first use of any member already sees the file contents;
		// a read failure is printed and leaves the field defaults.
		readXML();
	}
	
	/**
	 * add=true appends a new alarm element under the existing alarms element. add=false finds the
	 * alarm whose name attribute matches and overwrites its other attributes, leaving the name
	 * unchanged; dom4j's addAttribute replaces an existing attribute of the same name instead of
	 * adding a second one.
	 */
	public static void addOrUpdateAlarmXML(boolean add,String name, String level,
			String when, String condition, String continuous,
			String value, String happen, String scope, String service) throws DocumentException,
			IOException {
		// The value set here is overwritten when writeXML calls readXML, which records the time of
		// the rewritten file, so the scanner does not treat this edit as an outside change.
		setLastModified(xmlFile.lastModified());
		SAXReader saxreader = new SAXReader();
		Document doc = saxreader.read(xmlFile);
		@SuppressWarnings("unchecked")
		Element root = doc.getRootElement();
		if(add){
			Element el = root.element("alarms");
			Element ele = el.addElement("alarm");
			ele.addAttribute("name", name);
			ele.addAttribute("service", service);
			ele.addAttribute("level", level);
			ele.addAttribute("when", when);
			ele.addAttribute("condition", condition);
			ele.addAttribute("continuous", continuous);
			ele.addAttribute("value", value);
			ele.addAttribute("happen", happen);
			ele.addAttribute("scope", scope);
		}else{
			// findAlarm returns null when no alarm carries this name.
			Element childElement = findAlarm(root, name);
			childElement.addAttribute("service",service);
			childElement.addAttribute("level",level);
			childElement.addAttribute("when",when);
			childElement.addAttribute("condition",condition);
			childElement.addAttribute("value",value);
			childElement.addAttribute("continuous",continuous);
			childElement.addAttribute("happen",happen);
			childElement.addAttribute("scope",scope);
		}
		
		writeXML(doc);
	}
	
	public static void setSLAService(boolean on) throws DocumentException, IOException{
		setLastModified(xmlFile.lastModified());
		SAXReader saxreader = new SAXReader();
		Document doc = saxreader.read(xmlFile);
		@SuppressWarnings("unchecked")
		Element root = doc.getRootElement();
		// Stored as the text true or false; readXML compares it ignoring case.
		root.addAttribute("service", Boolean.toString(on));
		writeXML(doc);
	}
	public static void setAlarmService(String name, boolean on) throws DocumentException, IOException{
		setLastModified(xmlFile.lastModified());
		SAXReader saxreader = new SAXReader();
		Document doc = saxreader.read(xmlFile);
		@SuppressWarnings("unchecked")
		Element root = doc.getRootElement();
		Element e = findAlarm(root, name);
		e.addAttribute("service", Boolean.toString(on));
		writeXML(doc);
	}
	public static void removeAlerm(String name) throws DocumentException, IOException{
		setLastModified(xmlFile.lastModified());
		SAXReader saxreader = new SAXReader();
		Document doc = saxreader.read(xmlFile);
		@SuppressWarnings("unchecked")
		Element root = doc.getRootElement();
		Element e = findAlarm(root, name);
		// Detaching removes the element from its parent, so the rewritten file no longer contains
		// this alarm.
		e.detach();
		writeXML(doc);
	}

	// 按name属性查找alarm节点，不把name拼进XPath表达式
	private static Element findAlarm(Element root, String name) {
		// String.valueOf turns a null name into the text null, so equals is never called on null.
		// The first alarm in document order with a matching name is returned.
		String alarmName = String.valueOf(name);
		// //alarm searches the whole document, not only the children of the alarms element.
		for (Object o : root.selectNodes("//alarm")) {
			Element alarm = (Element) o;
			if (alarmName.equals(alarm.attributeValue("name"))) {
				return alarm;
			}
		}
		return null;
	}
	
    /**
     * Overwrites conf/aws-sla.xml with a pretty-printed UTF-8 copy of doc, then calls readXML so
     * the static fields match what was written.
     */
    protected static void writeXML(Document doc) throws IOException {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("UTF-8");
        XMLWriter writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), "UTF-8"),format);
        writer.write(doc);
        writer.close();
        readXML();
    }

	@SuppressWarnings("unchecked")
	protected static synchronized void readXML() {
		File xmlFile = new File("conf/aws-sla.xml");
		// The timestamp is recorded before parsing, so even a failed parse marks this version as
		// read and the scanner waits for the next change.
		setLastModified(xmlFile.lastModified());
		SAXReader saxreader = new SAXReader();
		try {
			Document doc = DocumentFactory.getInstance().createDocument();
			doc = saxreader.read(xmlFile);
			Element root = doc.getRootElement();
			String service = root.attributeValue("service");
			String pullCollectionInterval = root.attributeValue("pullCollectionInterval");
			// A missing or empty attribute leaves the previous value in place; any text other than
			// true, ignoring case, turns the service off.
			if (!UtilString.isEmpty(service)) {
				setService(service.equalsIgnoreCase("true"));
			}
			if (!UtilString.isEmpty(pullCollectionInterval)) {
				// A non-numeric interval is printed and the previous value kept; a stored 0 later
				// reads as 60.
				try {
					setPullCollectionInterval(Integer.valueOf(pullCollectionInterval).intValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			List resourceNodes = root.selectNodes("//resource");
			// With no resource elements, the map and list from the last successful read stay as
			// they are.
			if (!UtilString.isEmpty(resourceNodes)) {
				Map<String, ResourceMetric> metrics = new HashMap<String, ResourceMetric>();
				List<ResourceMetric> sortedMetrics = new ArrayList<ResourceMetric>();
				for (Object o : resourceNodes) {
					Element element = (Element) o;
					String resourceName = element.attributeValue("name");

					// Every child element of a resource becomes one metric, named by its own
					// attributes and tagged with the resource's name.
					for (Iterator iter2 = element.elementIterator(); iter2.hasNext();) {
						ResourceMetricImpl metric = new ResourceMetricImpl();
						Element subElement = (Element) iter2.next();
						metric.setType(subElement.attributeValue("type"));
						metric.setName(subElement.attributeValue("name"));
						metric.setQualityTrend(subElement.attributeValue("qualityTrend"));
						metric.setUnit(subElement.attributeValue("unit"));
						metric.setCollectionPolicy(subElement.attributeValue("collectionPolicy"));
						metric.setResourceName(resourceName);
						// clazz names a collector class built through its no-argument constructor.
						// If loading, construction or the SLACollector cast fails, the error is
						// printed and the metric is kept without a collector.
						String clazz = subElement.attributeValue("clazz");
						if (!UtilString.isEmpty(clazz)) {
							clazz = clazz.trim();
							Constructor<?> cons = null;
							try {
								Class[] parameterTypes = new Class[0];
								cons = ClassReflect.getConstructor(clazz, parameterTypes);
								Object obj = cons.newInstance(new Object[0]);
								metric.setCollector((SLACollector) obj);
							} catch (Exception e) {
								e.printStackTrace(System.err);
							}
						}
						// Example: a resource named db with a metric named latency gets the id
						// db.latency. A second latency under another db resource overwrites this
						// map entry, but both stay in the list.
						metrics.put(metric.getId(), metric);
						sortedMetrics.add(metric);
					}
				}
				// Both collections are built locally and set only here, so an exception thrown
				// midway leaves the previous map and list in place.
				setMetrics(metrics);
				sortMetrics = sortedMetrics;
			}
			// Only alarm elements directly under an alarms element are read.
			List alarmNodes = root.selectNodes("//alarms/alarm");
			if (!UtilString.isEmpty(alarmNodes)) {
				List<SLAAlarm> alarms = new ArrayList<SLAAlarm>();
				for (Object o : alarmNodes) {
					Element subElement = (Element) o;
					SLAAlarm alarm = new SLAAlarm();
					String alarmServie = subElement.attributeValue("service");
					// Only true, in any case, enables the alarm; an absent value or any other text
					// leaves the SLAAlarm default.
					if (!UtilString.isEmpty(alarmServie) && alarmServie.equalsIgnoreCase("true")) {
						alarm.setService(true);
					}
					String continuous = subElement.attributeValue("continuous");
					if (!UtilString.isEmpty(continuous)) {
						try {
							// A non-numeric continuous value is printed and the alarm keeps its
							// default count.
							alarm.setContinuous(Integer.valueOf(continuous).intValue());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					alarm.setLevel(subElement.attributeValue("level"));
					alarm.setWhen(subElement.attributeValue("when"));
					alarm.setName(subElement.attributeValue("name"));
					alarm.setValue(subElement.attributeValue("value"));
					alarm.setCondition(subElement.attributeValue("condition"));
					alarm.setHappen(subElement.attributeValue("happen"));
					alarm.setScope(subElement.attributeValue("scope"));
					alarms.add(alarm);
				}
				setAlarms(alarms);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getPullCollectionInterval() {
		// An unset or zero interval is replaced with 60 and stored, so later calls return 60 until
		// readXML or the setter assigns another value.
		if (pullCollectionInterval == 0) {
			pullCollectionInterval = 60;
		}
		return pullCollectionInterval;
	}

	public static void setPullCollectionInterval(int pullCollectionInterval) {
		AWSSLAConf.pullCollectionInterval = pullCollectionInterval;
	}

	public static boolean isService() {
		// True only when the file's service switch is on and Quota.isSLAService() also reports
		// true.
		if (service && Quota.isSLAService()) {
			return true;
		}
		return false;
	}

	public static void setService(boolean service) {
		AWSSLAConf.service = service;
	}

	public static Map<String, ResourceMetric> getMetrics() {
		// Lazily creates an empty map so callers never get null; the returned map is the shared
		// field itself.
		if (metrics == null) {
			metrics = new HashMap<String, ResourceMetric>();
		}
		return metrics;
	}

	public static void setMetrics(Map<String, ResourceMetric> metrics) {
		AWSSLAConf.metrics = metrics;
	}

	public static List<ResourceMetric> getMetricsOfSort() {
		// Metrics in the order readXML met them in the file, including any whose id repeats.
		if (sortMetrics == null) {
			sortMetrics = new ArrayList<ResourceMetric>();
		}
		return sortMetrics;
	}

	public static List<SLAAlarm> getAlarms() {
		if (alarms == null) {
			alarms = new ArrayList<SLAAlarm>();
		}
		return alarms;
	}

	public static void setAlarms(List<SLAAlarm> alarms) {
		AWSSLAConf.alarms = alarms;
	}

	protected static long getLastModified() {
		// Read by SLAConfigScanner to compare with the file's current timestamp.
		return lastModified;
	}

	protected static void setLastModified(long lastModified) {
		AWSSLAConf.lastModified = lastModified;
	}

}
