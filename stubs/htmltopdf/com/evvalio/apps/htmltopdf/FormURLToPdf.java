/*
 * Stand-in for the HTML-to-PDF app com.evvalio.apps.htmltopdf (an app of its own, outside this
 * program), whose ASLP service formURLToPdf the form's PDF export and the form snapshots call. It
 * writes the form page as a PDF with itext's HTMLWorker, its text in STSong-Light.
 */
package com.evvalio.apps.htmltopdf;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactoryImp;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * The ASLP service formURLToPdf: reads the page at url (a form page, opened with the session the
 * address names) and writes it as a PDF to targetFilePath. Of pdfOptions only the page size
 * (--page-size, e.g. A4) is used.
 */
public class FormURLToPdf implements ASLP {

	@Override
	@Meta(parameter = { "name:'url',required:true,allowEmpty:false,desc:'the page'", "name:'targetFilePath',required:true,allowEmpty:false,desc:'the PDF file'" })
	public ResponseObject call(Map<String, Object> params) {
		String html;
		try (InputStream in = new URL(params.get("url").toString()).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return ResponseObject.newErrResponse("读取页面失败：" + e.getMessage());
		}
		// the page's scripts and styles, and the elements it hides, are no content of the document
		html = html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "");
		html = html.replaceAll("(?is)<(\\w+)\\b[^>]*display\\s*:\\s*none[^>]*>.*?</\\1\\s*>", "");
		Object size = params.get("pdfOptions") instanceof Map ? ((Map<?, ?>) params.get("pdfOptions")).get("--page-size") : null;
		File file = new File(params.get("targetFilePath").toString());
		file.getParentFile().mkdirs();
		Document doc = new Document(size == null ? PageSize.A4 : PageSize.getRectangle(size.toString()));
		try (OutputStream out = new FileOutputStream(file)) {
			PdfWriter.getInstance(doc, out);
			doc.open();
			HTMLWorker worker = new HTMLWorker(doc);
			// every text in the Chinese font of itext's Asian fonts, as the data window's PDF exports write
			worker.setProviders(Collections.<String, Object> singletonMap(HTMLWorker.FONT_PROVIDER, new FontFactoryImp() {
				@Override
				public Font getFont(String fontname, String encoding, boolean embedded, float size, int style, BaseColor color) {
					return super.getFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED, size, style, color);
				}
			}));
			worker.parse(new StringReader(html));
			doc.close();
		} catch (IOException | DocumentException e) {
			return ResponseObject.newErrResponse("生成PDF失败：" + e.getMessage());
		}
		return ResponseObject.newOkResponse();
	}
}
