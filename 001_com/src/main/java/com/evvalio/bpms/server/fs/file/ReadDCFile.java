/*
 * Turns a DCContext into an input stream through the repository processor's events and offers
 * three outputs: the raw stream, a copy to an OutputStream, and a framed range sent to a socket.
 * Both copying variants call read(DCContext) first and return false when it yields null. Failures
 * never throw: they are printed, and read(DCContext) and the OutputStream copy also record them as
 * an error DCMessage on the context.
 */
package com.evvalio.bpms.server.fs.file;

import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorEvent;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UtilIO;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a file of the document center: asks the repository's processor (downloadValidate),
 * takes the content the processor supplies (downloadContent), else the decrypted content of a
 * cloud or high-security file, else the stored file, and fires downloadComplete.
 */
public final class ReadDCFile {

	/**
	 * Written (writeUTF) before the content of a file sent to a socket; see
	 * com.evvalio.bpms.server.netty.FileStreamBridge.
	 */
	public static final String FILE_MARK = "AWS-DC-FILE";

	private static final ReadDCFile INSTANCE = new ReadDCFile();

	private ReadDCFile() {
	}

	public static ReadDCFile getInstance() {
		return INSTANCE;
	}

	/**
	 * The content of the file, null when it may not be read or does not exist (the reason is in
	 * the context's DCMessage). The caller closes the stream.
	 */
	public InputStream read(DCContext context) {
		if (context.getDCProfile() == null) {
			context.setDCMessage("error", "repositoryName=[" + context.getRepositoryName() + "] is not defined");
			return null;
		}
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("DCContext", context);
		String listener = context.getDCProfile().getClazzName();
		try {
			if (!FileProcessorEvent.getInstance().handleDownloadValidateEvent(param, listener)) {
				// A refusing processor may already have set its own message; that message is kept,
				// and a message is filled in only when none is set.
				if (context.getDCMessage() == null) {
					context.setDCMessage("warning", "download refused by [" + listener + "]");
				}
				return null;
			}
			InputStream in = FileProcessorEvent.getInstance().handleDownloadContentEvent(param, listener);
			// DCUtil decrypts only when the processor supplied no content of its own.
			if (in == null && (context.isCloud() || DCUtil.isHighSecurityStorage(context.getRepositoryName()))) {
				in = DCUtil.decryptFile(context);
			}
			if (in == null) {
				File file = new File(context.getFilePath());
				if (!file.isFile()) {
					context.setDCMessage("error", "文件路径无效");
					return null;
				}
				in = new FileInputStream(file);
			}
			// The complete event fires as soon as a stream is ready, before the caller has read
			// anything from it.
			FileProcessorEvent.getInstance().handleDownloadCompleteEvent(param, listener);
			return in;
		} catch (Exception e) {
			e.printStackTrace(System.err);
			context.setDCMessage("error", "读取文件发生错误[" + e.getMessage() + "]");
			return null;
		}
	}

	/**
	 * Copies the file to the stream.
	 *
	 * @return false when it could not be read
	 */
	public boolean read(OutputStream out, DCContext context) {
		InputStream in = read(context);
		if (in == null) {
			return false;
		}
		try {
			UtilIO.copyAndCloseInput(in, out);
			return true;
		} catch (Exception e) {
			e.printStackTrace(System.err);
			context.setDCMessage("error", "读取文件发生错误[" + e.getMessage() + "]");
			return false;
		}
	}

	/**
	 * Sends a part of the file to the socket: FILE_MARK (writeUTF), then the bytes from start;
	 * length -1 for the rest of the file.
	 *
	 * @return false when it could not be read (nothing is written then)
	 */
	public boolean read(Socket socket, DCContext context, long start, long length) {
		InputStream in = read(context);
		if (in == null) {
			return false;
		}
		try {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The mark is written before skipping, so the receiver gets it even when start lies
			// past the end of the file and no bytes follow.
			out.writeUTF(FILE_MARK);
			long skipped = 0;
			while (skipped < start) {
				// skip may move fewer bytes than asked, hence the loop; a zero or negative result
				// is taken as the end of the stream.
				long n = in.skip(start - skipped);
				if (n <= 0) {
					break;
				}
				skipped += n;
			}
			byte[] buf = new byte[8192];
			// Any negative length means the rest of the file. For example, length 20000 reads
			// 8192, 8192 and then 3616 bytes.
			long left = length < 0 ? Long.MAX_VALUE : length;
			int n;
			// The min never exceeds 8192, so the int cast cannot overflow.
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				out.write(buf, 0, n);
				left -= n;
			}
			out.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return false;
		} finally {
			// Only the file stream is closed here; the socket and its output stream are left open
			// for the caller.
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}
}
