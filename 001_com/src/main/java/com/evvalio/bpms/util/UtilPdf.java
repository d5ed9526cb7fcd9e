/*
 * Renders PDF pages to JPEG files or in-memory images with ICEpdf. Every method creates a
 * Document, loads the file with setFile, reads the page count from the page tree and renders with
 * getPageImage. A finally block disposes the document, so it is released even when loading or
 * writing throws. The String-path and default-zoom overloads only build a File or supply zoom 1.0,
 * then call pdf2Jpg(String, File, float) or pdf2JpgZoomHeight(String, File, float). The
 * single-image methods render page 0 only, while pdf2JpgAll writes one file per page; the
 * fixed-size variants render twice, first at zoom 1 to measure and then at the computed zoom.
 */
package com.evvalio.bpms.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

import org.icepdf.core.pobjects.Document;

/**
 * 利用开源组件icepdf-core.jar实现pdf转换图片，支持多页pdf,每一页生成一张图片
 */
public class UtilPdf {
	public static final String FILETYPE_JPG = "jpg";

	public static final String SUFF_IMAGE = ".jpg";

	public static final int WIDTH = 50;

	public static final int HEIGHT = 50;

	/**
	 * 
	 * @param inputFile
	 *            文件路径
	 * @param outputFile
	 *            图片储存地址
	 * @throws Exception
	 */
	public static File pdf2Jpg(String inputFile,String outputFile) throws Exception {
		File outFile = new File(outputFile);
		return pdf2Jpg(inputFile, outFile);
	}
	
	public static File pdf2Jpg(String inputFile,String outputFile,float zoom) throws Exception {
		File outFile = new File(outputFile);
		return pdf2Jpg(inputFile, outFile,zoom);
	}
	
	public static File pdf2Jpg(String inputFile,File outputFile) throws Exception {
		return pdf2Jpg(inputFile,outputFile,1.0f);
	}
	
	/**
	 * 
	 * @param inputFile PDF文件路径
	 * @param zoom 缩放倍数
	 * @throws Exception
	 */
	public static File pdf2Jpg(String inputFile, File outputFile,float zoom) throws Exception {
		Document document = null;
		float rotation = 0f;
		document = new Document();
		try {

		document.setFile(inputFile);
		int maxPages = document.getPageTree().getNumberOfPages();

		// A PDF that reports zero pages writes nothing and returns null, so callers must check the
		// result.
		if (maxPages > 0) {
			// 1：屏幕渲染，2：裁剪框
			BufferedImage img = (BufferedImage) document.getPageImage(0, 1,
					2, rotation, zoom);
			ImageIO.write(img, FILETYPE_JPG, outputFile);
			System.out.println("PDF文件转换JPG文件成功");
			return outputFile;
		}
		return null;
		} finally {
			document.dispose();
		}
	}

	/**
	 * 
	 * @param inputFile
	 *            PDF文件路径
	 * @param zoom
	 *            图像缩放倍数
	 * @throws Exception
	 */
	public static void pdf2JpgAll(String inputFile, String outputFile, float zoom) throws Exception {
		// mkdir creates only the last path element, so the parent directories must already exist.
		File oFile = new File(outputFile);
		 if(!oFile.exists()){			 
			 oFile.mkdir();
		}

		Document document = null;
		float rotation = 0f;
		document = new Document();
		try {

		document.setFile(inputFile);
		int maxPages = document.getPageTree().getNumberOfPages();

		// Pages are rendered and written one at a time, so a failure partway leaves the earlier
		// page files in place.
		for (int i = 0; i < maxPages; i++) {
			BufferedImage img = (BufferedImage) document.getPageImage(i, 1,
					2, rotation, zoom);
			// Page i is saved as outputFile, then i+1, then ".jpg", with no separator added:
			// "out/" gives "out/1.jpg" and "out/2.jpg" for the first two pages.
			File outFile = new File(outputFile + (i + 1) + SUFF_IMAGE);
			ImageIO.write(img, FILETYPE_JPG, outFile);
		}
		} finally {
			document.dispose();
		}
		System.out.println("[" + UtilDate.datetimeFormat(new Date()) + "] PDF文件转换JPG文件成功");
	}

	/**
	 * 
	 * @param inputFile
	 *            文件路径
	 * @throws Exception
	 */
	public static BufferedImage pdf2Image(String inputFile) throws Exception {
		Document document = null;
		float rotation = 0f;
		float zoom = 1f;
		document = new Document();
		try {

		document.setFile(inputFile);
		int maxPages = document.getPageTree().getNumberOfPages();

		// Only the first page is rendered, at zoom 1, and the image is returned unwritten for the
		// caller to scale or save.
		if (maxPages > 0) {
			return (BufferedImage) document.getPageImage(0, 1,
					2, rotation, zoom);
		}
		return null;
		} finally {
			document.dispose();
		}
	}

	/**
	 * 
	 * @param inputFile
	 *            PDF文件路径
	 * @param outputFile
	 *            图片储存路径
	 * @param width
	 *            图片大小固定宽度
	 * @throws Exception
	 **/
	public static File pdf2JpgZoom(String inputFile, String outputFile, float width) throws Exception {
		File oFile = new File(outputFile);
		File parent = oFile.getParentFile();
		// Only the immediate parent directory is created, not any missing ancestors above it.
		if(parent != null && !parent.exists()){			 
			parent.mkdir();
		}
		Document document = null;
		float rotation = 0f;
		// rotation in degrees
		document = new Document();
		try {

		document.setFile(inputFile);
		int maxPages = document.getPageTree().getNumberOfPages();

		if (maxPages > 0) {
			BufferedImage img = (BufferedImage) document.getPageImage(0, 1,
					2, rotation, 1f);// 获得默认尺寸
			int w = img.getWidth();// 获得候选尺寸
			// Scales the default render to the requested width with float division: a page 600
			// pixels wide at zoom 1 and width 300 give zoom 0.5, so the second render is about 300
			// pixels wide.
			float zoom = width / w;// 获得缩放系数

			img = (BufferedImage) document.getPageImage(0, 1, 2,
					rotation, zoom);
			ImageIO.write(img, FILETYPE_JPG, oFile);

			System.out.println("[" + UtilDate.datetimeFormat(new Date()) + "] PDF文件转换JPG文件成功");
			return oFile;
		}
		return null;
		} finally {
			document.dispose();
		}
	}

	/**
	 * 
	 * @param inputFile
	 *            PDF文件路径
	 * @param outputFile
	 *            图片储存路径
	 * @param height
	 *            图片大小固定高度
	 * @throws Exception
	 */
	public static  File pdf2JpgZoomHeight(String inputFile, String outputFile, float height) throws Exception {
		File oFile = new File(outputFile);
		File parent = oFile.getParentFile();
		if(parent != null && !parent.exists()){			 
			parent.mkdir();
		}
		return pdf2JpgZoomHeight(inputFile, oFile, height);
	}

	/**
	 * 
	 * @param inputFile
	 *            PDF文件路径
	 * @param outputFile
	 *            图片储存路径
	 * @param height
	 *            图片大小固定高度
	 * @throws Exception
	 */
	public static File pdf2JpgZoomHeight(String inputFile, File outputFile, float height) throws Exception {	
		Document document = null;
		float rotation = 0f;
		document = new Document();
		try {

		document.setFile(inputFile);
		int maxPages = document.getPageTree().getNumberOfPages();

		if (maxPages > 0) {
			BufferedImage img = (BufferedImage) document.getPageImage(0, 1,
					2, rotation, 1f);// 获得默认尺寸
			int h = img.getHeight();// 获得候选尺寸
			// Same scaling by height: a page 800 pixels tall at zoom 1 and height 100 give zoom
			// 0.125.
			float zoom = height / h;// 获得缩放系数
			img = (BufferedImage) document.getPageImage(0, 1, 2,
					rotation, zoom);
			ImageIO.write(img, FILETYPE_JPG, outputFile);

			System.out.println("[" + UtilDate.datetimeFormat(new Date()) + "] PDF文件转换JPG文件成功");
			return outputFile;
		}
		return null;
		} finally {
			document.dispose();
		}
	}

	/**
	 * Sample run that converts the first page of one file to a JPEG 100 pixels tall and prints any
	 * failure.
	 */
	public static void main(String[] args) {
		String sourceFile = "/home/demo/SVN集成.pdf";
		String targetFile = "/home/demo/SVN集成.jpg";
		try {
			pdf2JpgZoomHeight(sourceFile, targetFile, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
