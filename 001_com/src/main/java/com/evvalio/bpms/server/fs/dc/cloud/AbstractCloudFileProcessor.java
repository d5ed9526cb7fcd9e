/*
 * Gives cloud storage plugins a base class with three-valued event hooks. Every event method
 * returns null by default, meaning no decision, so a subclass overrides only the events it cares
 * about. Subclasses must supply storing, reading, deleting and the picker page. downloadCloudFile
 * and getDownloadURL have defaults: the first reuses downloadContent, and the second falls back to
 * the platform download.
 */
package com.evvalio.bpms.server.fs.dc.cloud;

import java.io.InputStream;
import java.util.Map;

/**
 * A cloud storage for the files of the document center, declared by an app as a
 * CloudDCPluginProfile. The platform calls the upload and download events with the values of
 * the transfer (DCContext, uid, data, PathMD5, fileName ...). An event answers Boolean.TRUE when
 * it handled the file, so that the repository's own processor is not asked; null or false
 * leaves it to the repository.
 */
public abstract class AbstractCloudFileProcessor {

	/**
	 * Before an upload: true to accept, false to refuse, null to let the repository decide.
	 */
	public Boolean uploadReady(Map<String, Object> param) {
		return null;
	}

	/**
	 * Like the other event hooks, the default null means the processor takes no part in this step.
	 */
	public Boolean uploadBeforeEncrypt(Map<String, Object> param) {
		return null;
	}

	public Boolean uploadSuccess(Map<String, Object> param) {
		return null;
	}

	public Boolean uploadError(Map<String, Object> param) {
		return null;
	}

	/**
	 * Before a download: true to allow, false to refuse, null to let the repository decide.
	 */
	public Boolean downloadValidate(Map<String, Object> param) {
		return null;
	}

	/**
	 * Called once the content has been handed out; the default null leaves the repository's own
	 * completion handling in place.
	 */
	public Boolean downloadComplete(Map<String, Object> param) {
		return null;
	}

	/**
	 * Stores the file of param "data" in the cloud.
	 *
	 * @return a ResponseObject in JSON, "ok" when stored
	 */
	public abstract String pushCloudFile(Map<String, Object> param);

	/**
	 * The content of a file the platform stored in the cloud (param "DCContext").
	 */
	public abstract InputStream downloadContent(Map<String, Object> param) throws Exception;

	/**
	 * The content of a file the user picked from the cloud storage (its own naming, the
	 * DCContext's cloud info).
	 */
	public InputStream downloadCloudFile(Map<String, Object> param) throws Exception {
		// By default a picked cloud file is read the same way as a pushed one; override this when
		// the user's own naming needs a different lookup.
		return downloadContent(param);
	}

	/**
	 * Removes a file the platform stored in the cloud (param "cloudInfo", "uid").
	 *
	 * @return true when the cloud no longer holds it
	 */
	public abstract boolean deleteCloudFile(Map<String, Object> param);

	/**
	 * The link that downloads the file straight from the cloud; "" to download through the
	 * platform.
	 */
	public String getDownloadURL(Map<String, Object> param) {
		return "";
	}

	/**
	 * The HTML of the page where a user picks a file of the cloud storage.
	 */
	public abstract String getCloudFileHtml(Map<String, Object> param);
}
