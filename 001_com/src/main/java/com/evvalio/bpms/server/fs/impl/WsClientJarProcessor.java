/*
 * Streams a jar file from an app's lib folder under ../apps/install, taking the app id and jar
 * name from the DCContext stored under the "DCContext" key. Both the app id and the name must
 * resolve inside that folder, or FileNotFoundException is thrown.
 */
package com.evvalio.bpms.server.fs.impl;

import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class WsClientJarProcessor extends AbstFileProcessor implements FileProcessorListener {
	@Override
	public InputStream downloadContent(Map<String, Object> param) throws Exception {
		DCContext context = (DCContext) param.get("DCContext");
		String appId = context.getAppId();
		String jarName = context.getFileName();
		File installDir = new File("../apps/install/");
		File libDir = new File("../apps/install/" + appId + "/" + "lib");
		File target = new File("../apps/install/" + appId + "/" + "lib" + "/" + jarName);
		if (!isInside(installDir, libDir) || !isInside(libDir, target)) {
			throw new FileNotFoundException(target.getPath());
		}
		return new FileInputStream(target);
	}

	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling from passing the prefix test: without it,
		// "/x/lib2/a.jar" would start with "/x/lib".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
}
