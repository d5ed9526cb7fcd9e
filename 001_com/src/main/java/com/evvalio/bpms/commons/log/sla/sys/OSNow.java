/*
 * Classifies the running OS from the os.name property and picks a performance reader for it.
 * Matching is by case-insensitive substring, checked in the order Windows, Mac, Linux/Unix, then
 * Solaris. Only the Windows and Linux branches produce a reader.
 */
package com.evvalio.bpms.commons.log.sla.sys;

public class OSNow {

	OsType osType;
	public static enum OsType {
		LINUX, WINDOWS, MAC, SOLARIS, UNKOWN
	}

	public static OSNow.OsType getSystemOsType() {
		String osName = System.getProperty("os.name").toLowerCase();
		// The first match wins, so a name containing both "win" and "nux" counts as Windows.
		if (osName.indexOf("win") >= 0) {
			return OsType.WINDOWS;
		} else if (osName.indexOf("mac") >= 0) {
			return OsType.MAC;
		} else if (osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0) {
			return OsType.LINUX;
		} else if (osName.indexOf("sunos") >= 0) {
			return OsType.SOLARIS;
		} else {
			return OsType.UNKOWN;
		}
	}
	
	/**
	 * Returns true only for Windows and Linux, matching the platforms for which getPerformance
	 * returns a reader.
	 */
	public static boolean supportOS() {
		if (getSystemOsType() == OsType.WINDOWS) {
			return true;
		} else if (getSystemOsType() == OsType.LINUX) {
			return true;
		} else if (getSystemOsType() == OsType.MAC) {
			return false;
		}
		return false;
	}
	

	/**
	 * Returns null for Mac, Solaris and unknown systems. On Linux, constructing the reader runs
	 * top and free right away.
	 */
	public static OSPerformanceinfoInterface getPerformance() {

		OSPerformanceinfoInterface osPerformance = null;
		if (getSystemOsType() == OsType.WINDOWS) {
			osPerformance = new WindowsPerformanceInfoImp();
		} else if (getSystemOsType() == OsType.LINUX) {
			osPerformance = new LinuxPerformanceInfoImp();
		} else if (getSystemOsType() == OsType.MAC) {
			osPerformance = null;
		}
		return osPerformance;
	}
}
