/*
 * Holds one file of a file-type process variable as a name and a byte array. Bytes come in from an
 * InputStream or go out to an OutputStream. Stream errors are rethrown as UncheckedIOException, so
 * callers need not declare IOException.
 */
package com.evvalio.bpms.bpmn.engine.model.run;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * 文件型流程变量的一个文件：名称及内容
 */
public class FileItem implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private byte[] content = new byte[0];

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** the content of the file */
	public byte[] getContent() {
		// Returns the stored array itself, so changes made to it change this item.
		return content;
	}

	public void setContent(byte[] content) {
		// A null is stored as an empty array, so content is never null.
		this.content = content == null ? new byte[0] : content;
	}

	/**
	 * Reads the whole stream as the content of the file.
	 */
	public void setInputStream(InputStream in) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			// Loops until read reports end of stream; the stream is left open for the caller to
			// close.
			for (int n; (n = in.read(buf)) > 0;) {
				bos.write(buf, 0, n);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		content = bos.toByteArray();
	}

	/**
	 * Writes the content of the file to the stream.
	 */
	public void getInputStreamTo(OutputStream out) {
		try {
			out.write(content);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
