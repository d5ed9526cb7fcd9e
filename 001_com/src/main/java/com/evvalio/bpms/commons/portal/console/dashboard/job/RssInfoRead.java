/*
 * Fetches a feed through the URL's connection, with connect and read timeouts of ten seconds.
 * ROME's SyndFeedInput parses it. The entries are returned, or null on any failure.
 */
package com.evvalio.bpms.commons.portal.console.dashboard.job;

import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;
import com.evvalio.bpms.util.ConsolePrinter;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Reads an RSS or Atom feed
 */
public class RssInfoRead {

	private static final int TIMEOUT = 10000;

	/**
	 * The entries of the feed at the address
	 *
	 * @param url the address of the feed, may be null
	 * @return the entries (SyndEntry) in the order of the feed, null if the feed could not be read
	 */
	public static List<SyndEntry> parseXml(URL url) {
		if (url == null) {
			return null;
		}
		InputStream in = null;
		try {
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			in = conn.getInputStream();
			// XmlReader detects the character encoding from the stream's byte order mark or XML
			// declaration.
			SyndFeed feed = new SyndFeedInput().build(new XmlReader(in));
			return feed.getEntries();
		} catch (Exception e) {
			// Any exception, timeouts and parse errors included, is logged as a warning and turned
			// into null, so callers must check for null.
			ConsolePrinter.warn("RSS [" + url + "] could not be read: " + e.getMessage());
			return null;
		} finally {
			if (in != null) {
				try {
					// The stream is closed in every case; an error on close is ignored.
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
