/*
 * Rewrites a template file on disk as UTF-8, changing its first gb2312 or gbk meta charset
 * declaration to utf-8 and appending a marker comment; a file already carrying the marker is not
 * written again.
 */
package com.evvalio.bpms.commons.htmlframework;

import com.evvalio.bpms.util.UtilFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateTransfer2UTF8 {
	public static void execute(String file) {
		boolean isUTF8 = false;
		String fileContent = new UtilFile(file).readStr();
		if (fileContent == null) {
			return;
		}
		// The marker is appended once; a marked file is still matched below but never rewritten.
		if ((fileContent != null) && (fileContent.indexOf("<!-- 编码更新为UTF8 -->") > -1)) {
			isUTF8 = true;
		} else {
			fileContent = new StringBuilder(String.valueOf(fileContent)).append("<!-- 编码更新为UTF8 -->").toString();
		}
		FileOutputStream fos = null;
		Writer out = null;
		// Only the first gb2312/gbk charset declaration becomes utf-8.
		Pattern p = Pattern.compile("(<meta(.+?)charset\\s*=\\s*)(gb2312|gbk)([^>]+?>)", Pattern.CASE_INSENSITIVE);

		try {
			StringBuffer sb = new StringBuffer();
			Matcher m = p.matcher(fileContent);
			if (m.find()) {
				// Groups 1 and 4 keep the surrounding text, so content="text/html; charset=gbk">
				// becomes content="text/html; charset=utf-8">.
				m.appendReplacement(sb, "$1utf-8$4");
				m.appendTail(sb);
				fileContent = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		if (!isUTF8) {
			try {
				// The streams are closed in finally, writer first, so its buffered text is flushed
				// before the file stream closes.
				fos = new FileOutputStream(file);
				out = new OutputStreamWriter(fos, "UTF8");
				out.write(fileContent);
				System.out.print(new StringBuilder("\n").append(file).toString());
				System.out.print("...[被更新文件编码 UTF-8 ]\n");
			} catch (IOException e) {
				e.printStackTrace(System.err);
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException e1) {
					e1.printStackTrace(System.err);
				}
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e1) {
					e1.printStackTrace(System.err);
				}
			}
		}
	}
}
