/*
 * Holds one backup file, its history subfolder and whether getRestoreList may offer it for
 * restore.
 */
package com.evvalio.bpms.commons.amc.web;

import java.io.File;

class FileExt {
	final ApplicationRestoreWeb web;
	File file;
	boolean isValid;
	String warehouse;

	FileExt(ApplicationRestoreWeb web, File file, boolean isValid, String warehouse) {
		this.web = web;
		this.file = file;
		this.isValid = isValid;
		this.warehouse = warehouse;
	}
}
