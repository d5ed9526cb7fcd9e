package com.evvalio.bpms.server.fs.file;

import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorEvent;
import com.evvalio.bpms.server.fs.dc.DCUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a file into the document center: asks the repository's processor (uploadReady), then
 * stores the data through DCUtil (local store, cloud storage, encryption of high-security
 * repositories), which fires the success and error events. The outcome is also left in the
 * context's DCMessage.
 */
public final class WriteDCFile {

	private static final WriteDCFile INSTANCE = new WriteDCFile();

	private WriteDCFile() {
	}

	public static WriteDCFile getInstance() {
		return INSTANCE;
	}

	/**
	 * @return true when the file was stored
	 */
	public boolean write(InputStream in, DCContext context) {
		if (context.getDCProfile() == null) {
			context.setDCMessage("error", "repositoryName=[" + context.getRepositoryName() + "] is not defined");
			return false;
		}
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("DCContext", context);
		PushbackInputStream rest = new PushbackInputStream(in, 1);
		DataInputStream given = new DataInputStream(rest);
		param.put("data", given);
		String listener = context.getDCProfile().getClazzName();
		long begin = System.currentTimeMillis() / 1000 * 1000;
		if (!FileProcessorEvent.getInstance().handleUploadReadyEvent(param, listener)) {
			if (context.getDCMessage() == null) {
				context.setDCMessage("warning", "upload refused by [" + listener + "]");
			}
			return false;
		}
		// a processor may have replaced the data (e.g. a scaled picture)
		Object data = param.get("data");
		InputStream source = data instanceof InputStream ? (InputStream) data : given;
		if (source == given && isStoredByProcessor(rest, context, begin)) {
			// the processor read the whole upload and wrote the file itself (e.g. a photo)
			FileProcessorEvent.getInstance().handleUploadSuccessEvent(param, listener);
			return true;
		}
		return DCUtil.handlerWriteDCDefault(source, context, param);
	}

	/**
	 * True when the processor has consumed the upload and the file it names was written during
	 * this upload; otherwise the data is left as it was for the default store.
	 */
	private static boolean isStoredByProcessor(PushbackInputStream rest, DCContext context, long begin) {
		try {
			int b = rest.read();
			if (b != -1) {
				rest.unread(b);
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		File file = new File(context.getPath() + context.getFileName());
		return file.isFile() && file.length() > 0 && file.lastModified() >= begin;
	}
}
