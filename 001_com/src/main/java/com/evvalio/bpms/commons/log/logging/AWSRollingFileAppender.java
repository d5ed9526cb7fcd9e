/*
 * A log4j2 plugin appender that wraps a standard RollingFileAppender built from the same
 * configuration. Each event goes to Log2ESUtil, to the wrapped file, to both or to neither,
 * depending on two static flags read per event. Because the flags are static, changing one affects
 * every instance at once. start and stop pass the lifecycle on to the wrapped appender, which this
 * appender alone owns and never exposes.
 */
package com.evvalio.bpms.commons.log.logging;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * The rolling log file of the server (conf/aws-log4j.xml, element AWSRollingFile, with the
 * attributes and elements of RollingFile). While the log service app sends the logs to
 * Elasticsearch (Log2ESUtil), each event also goes to its queue; the file output may then be
 * turned off by the app's property file.log.enable.
 */
@Plugin(name = "AWSRollingFile", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE, printObject = true)
public final class AWSRollingFileAppender extends AbstractAppender {

	/**
	 * The events go to the queue of Log2ESUtil
	 */
	public static volatile boolean ES_ENABLE = false;

	/**
	 * The events are written to the file
	 */
	public static volatile boolean FILE_ENABLE = true;

	/**
	 * Named with the suffix ".file" and created only by createAppender, so nothing else starts or
	 * stops it.
	 */
	private final RollingFileAppender file;

	private AWSRollingFileAppender(String name, Filter filter, Layout<? extends Serializable> layout, RollingFileAppender file) {
		// true makes the base class ignore exceptions from this appender.
		super(name, filter, layout, true, Property.EMPTY_ARRAY);
		this.file = file;
	}

	@Override
	public void append(LogEvent event) {
		// With both flags false, the event is dropped.
		if (ES_ENABLE) {
			Log2ESUtil.append(event);
		}
		if (FILE_ENABLE) {
			file.append(event);
		}
	}

	@Override
	public void start() {
		// The wrapped appender is started first, so it is ready before this one is marked started.
		file.start();
		super.start();
	}

	@Override
	public boolean stop(long timeout, TimeUnit timeUnit) {
		// The state shows stopping while the wrapped appender closes; the result is the wrapped
		// appender's own.
		setStopping();
		boolean stopped = file.stop(timeout, timeUnit);
		setStopped();
		return stopped;
	}

	@PluginFactory
	public static AWSRollingFileAppender createAppender(@PluginAttribute("name") String name, @PluginAttribute("fileName") String fileName,
			@PluginAttribute("filePattern") String filePattern, @PluginAttribute(value = "append", defaultBoolean = true) boolean append,
			@PluginElement("Layout") Layout<? extends Serializable> layout, @PluginElement("Policy") TriggeringPolicy policy,
			@PluginElement("Strategy") RolloverStrategy strategy, @PluginElement("Filter") Filter filter, @PluginConfiguration Configuration config) {
		// Without a name there is no appender, and the configuration has none for this element.
		if (name == null) {
			LOGGER.error("No name provided for AWSRollingFile");
			return null;
		}
		// The filter is not passed on, so events are filtered once, by this appender; the layout,
		// policy and strategy all go to the wrapped file.
		RollingFileAppender file = RollingFileAppender.newBuilder().setName(name + ".file").withFileName(fileName).withFilePattern(filePattern)
				.withAppend(append).setLayout(layout).withPolicy(policy).withStrategy(strategy).setConfiguration(config).build();
		// A null build result gives no appender.
		if (file == null) {
			return null;
		}
		return new AWSRollingFileAppender(name, filter, layout, file);
	}
}
