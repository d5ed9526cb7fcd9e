/*
 * Wraps the upload in a one-byte pushback stream so that afterwards it can tell whether the
 * processor's uploadReady consumed the data. If the processor put its own stream under "data", or
 * left the data unread, DCUtil's default store writes it. If the processor read a non-empty upload
 * to the end, the upload counts as stored by the processor, and only the success event fires.
 */
package com.evvalio.bpms.server.fs.file;

import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorEvent;
import com.evvalio.bpms.server.fs.dc.DCUtil;

import java.io.DataInputStream;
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
		boolean empty;
		try {
			// Peeks one byte to learn whether the upload is empty, then pushes it back so the
			// processor sees the full data.
			int first = rest.read();
			empty = first == -1;
			if (!empty) {
				rest.unread(first);
			}
		} catch (IOException e) {
			// A failed peek counts as non-empty, so a later end of stream is taken as the
			// processor having stored the data.
			empty = false;
		}
		DataInputStream given = new DataInputStream(rest);
		param.put("data", given);
		String listener = context.getDCProfile().getClazzName();
		if (!FileProcessorEvent.getInstance().handleUploadReadyEvent(param, listener)) {
			if (context.getDCMessage() == null) {
				context.setDCMessage("warning", "upload refused by [" + listener + "]");
			}
			return false;
		}
		// a processor may have replaced the data (e.g. a scaled picture)
		Object data = param.get("data");
		InputStream source = data instanceof InputStream ? (InputStream) data : given;
		// The check runs only while "data" still holds the original stream; a replacement stream
		// always goes to the default store.
		if (source == given && isStoredByProcessor(rest, empty)) {
			// the processor read the whole upload and wrote the file itself (e.g. a photo)
			FileProcessorEvent.getInstance().handleUploadSuccessEvent(param, listener);
			return true;
		}
		return DCUtil.handlerWriteDCDefault(source, context, param);
	}

	/**
	 * True when the processor has consumed a non-empty upload: it wrote the data itself, possibly
	 * under its own group or an encrypted name (e.g. a form file). Otherwise the data is left as it
	 * was for the default store.
	 */
	private static boolean isStoredByProcessor(PushbackInputStream rest, boolean empty) {
		// For example, a 5-byte upload the processor read fully gives -1 here, and empty is false,
		// so the result is true. An empty upload gives false, so it still reaches the default
		// store.
		try {
			int b = rest.read();
			if (b != -1) {
				rest.unread(b);
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return !empty;
	}
}
