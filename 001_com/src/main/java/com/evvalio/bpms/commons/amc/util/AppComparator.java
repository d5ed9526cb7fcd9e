/*
 * Comparators the console uses to sort apps, log messages and files; each is Serializable.
 */
package com.evvalio.bpms.commons.amc.util;

import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.resource.AppContext;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * The orders of the console's lists.
 */
public final class AppComparator {

	private AppComparator() {
	}

	/**
	 * Puts nulls before any date: (null, d) gives -1, (d, null) gives 1, (null, null) gives 0;
	 * otherwise Date.compareTo decides.
	 */
	private static int compareDates(Date a, Date b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}

	/**
	 * Apps by install date, oldest first; apps without date first.
	 */
	public static class AppDateComparatorASC implements Comparator<AppContext>, Serializable {
		private static final long serialVersionUID = 1L;

		public int compare(AppContext a, AppContext b) {
			return compareDates(a.getInstallDate(), b.getInstallDate());
		}
	}

	/**
	 * Messages by time, newest first.
	 */
	public static class MessageDateComparatorDESC implements Comparator<AppLogMsg>, Serializable {
		private static final long serialVersionUID = 1L;

		public int compare(AppLogMsg a, AppLogMsg b) {
			// Comparing b to a reverses the natural order, so a message at time 200 sorts before
			// one at 100.
			return Long.compare(b.getTime(), a.getTime());
		}
	}

	/**
	 * Files by last change, newest first.
	 */
	public static class LastModifiedFileComparator implements Comparator<File>, Serializable {
		private static final long serialVersionUID = 1L;

		public int compare(File a, File b) {
			// File.lastModified is 0 for a file that does not exist, so such a file sorts last.
			return Long.compare(b.lastModified(), a.lastModified());
		}
	}
}
