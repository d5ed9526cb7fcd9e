/*
 * Scales and crops image files and writes the result to an output file. The ratio, width and
 * height entry points each turn their input into a target box and pass it to zoom(String, File,
 * int, int), and zoomCut does the same through resizeCut. Both compute sizes that cover the box
 * while keeping the aspect ratio, then detect the format from the file content: GIF frames are
 * decoded one by one, resized and re-encoded with their delays, while every other format is drawn
 * onto a white RGB canvas and written as JPEG. An unrecognized format returns without writing
 * image data.
 */
package com.evvalio.bpms.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

public class UtilImage {

	/**
	 * Lower-case format names: GIF's value is compared with the detected format name after
	 * lowercasing, and JPG's value picks the output writer.
	 */
	public static enum IMAGE_FORMAT {
		
		BMP("bmp"), JPG("jpg"), WBMP("wbmp"), JPEG("jpeg"), PNG("png"), GIF("gif");
		private String value;

		private IMAGE_FORMAT(String v) {
			value = v;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String v) {
			value = v;
		}
	}


	/**
	 * 图像按比例缩放
	 * @param srcFile    源文件地址
	 * @param outFile    输出文件名
	 * @param zoom       比例
	 * @throws Exception
	 */
	public static void zoom(String srcFile, String outFile, float zoom)
			throws Exception {
		File oFile = new File(outFile);
		// The String overloads create the output file when it is missing before delegating.
		if (!oFile.exists()) {
			oFile.createNewFile();
		}
		zoom(srcFile, oFile, zoom);
	}

	/**
	 * 图像按比例缩放
	 * @param srcFile    源文件地址
	 * @param outFile    输出文件
	 * @param zoom       比例
	 * @throws Exception
	 */
	public static void zoom(String srcFile, File outFile, float zoom)
			throws Exception {
		ImageIcon imgIcon = new ImageIcon(srcFile);
		Image img = imgIcon.getImage();
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		// Both sides scale by the same factor and are truncated; a 640x480 source with zoom 0.5
		// targets 320x240.
		int width = (int) (w * zoom);
		int height = (int) (h * zoom);
		zoom(srcFile, outFile, width, height);
	}

	/**
	 *  图像按宽缩放
	 * @param srcFile    源文件地址
	 * @param outFileName    输出文件名
	 * @param width       宽度
	 * @throws Exception
	 */
	public static void zoomW(String srcFile, String outFileName, int width)
			throws Exception {
		File outFile = new File(outFileName);

		if (!outFile.exists()) {
			outFile.createNewFile();
		}
		zoomW(srcFile, outFile, width);
	}

	/**
	 * 图像按宽缩放
	 * @param srcFile    源文件地址
	 * @param outFile    输出文件
	 * @param width       宽度
	 * @throws Exception
	 */
	public static void zoomW(String srcFile, File outFile, int width)
			throws Exception {
		ImageIcon imgIcon = new ImageIcon(srcFile);
		Image img = imgIcon.getImage();
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		// Caps the width at the source width, so the image is never enlarged; for a 1000x500
		// source and width 200, zoom is 5 and height 100, while width 2000 becomes 1000 with
		// height 500.
		width = w > width ? width : w;
		float zoom = (float) w / width;
		int height = (int) (h / zoom);
		zoom(srcFile, outFile, width, height);
	}

	/**
	 * 图像按高缩放
	 * @param srcFile    源文件地址
	 * @param outFileName    输出文件名
	 * @param height       高度
	 * @throws Exception
	 */
	public static void zoomH(String srcFile, String outFileName, int height)
			throws Exception {
		File outFile = new File(outFileName);
		if (!outFile.exists()) {
			outFile.createNewFile();
		}
		zoomH(srcFile, outFile, height);
	}

	/**
	 * 图像按高缩放
	 * @param srcFile    源文件地址
	 * @param outFile    输出文件
	 * @param height       高度
	 * @throws Exception
	 */
	public static void zoomH(String srcFile, File outFile, int height)
			throws Exception {
		ImageIcon imgIcon = new ImageIcon(srcFile);
		Image img = imgIcon.getImage();
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		// Unlike zoomW there is no cap, so a height above the source height enlarges the image;
		// 1000x500 to height 250 gives zoom 2 and width 500.
		float zoom = (float) h / height;
		int width = (int) (w / zoom);
		zoom(srcFile, outFile, width, height);
	}

	/**
	 * 图像按尺寸缩放
	 * @param srcFile    源文件地址
	 * @param outFile    输出文件
	 * @param width       宽度
	 * @param height       高度
	 * @throws Exception
	 */
	public static void zoom(String srcFile, File outFile, int width, int height)
			throws Exception {
		ImageIcon imgIcon = new ImageIcon(srcFile);
		Image srcImage = imgIcon.getImage();
		int w = srcImage.getWidth(null);
		int h = srcImage.getHeight(null);

		int destWidth = width;
		int destHeight = height;
		float zoom = (float) h / height;
		// Compares aspect ratios by cross-multiplying: a relatively wider source keeps the
		// requested height and grows the width, otherwise the width is kept and the height grows,
		// so the result covers the box. For 800x400 into 200x200, 160000 > 80000, zoom is 2 and
		// the output is 400x200.
		if (w * height > h * width) {
			destWidth = (int) (w / zoom);
		} else {
			zoom = (float) w / width;
			destHeight = (int) (h / zoom);
		}
		// The format comes from the file content, not its extension.
		String formatName = getImageFormatName(new File(srcFile));

		if (formatName == null) {
			return;
		}

		formatName = formatName.toLowerCase();
		BufferedImage buffImg = null;
		if (IMAGE_FORMAT.GIF.getValue().equals(formatName)) {
			GifDecoder gd = new GifDecoder();
			FileInputStream fis = new FileInputStream(new File(srcFile));
			// A non-zero status from the decoder is treated as a read failure.
			int status = gd.read(fis);
			if (status != 0) {
				throw new IOException("read image " + srcFile + " error!");
			}
			AnimatedGifEncoder ge = new AnimatedGifEncoder();

			FileOutputStream outStrem = new FileOutputStream(outFile);
			ge.start(outStrem);
			ge.setRepeat(0);
			// Each frame is resized on its own and added with its own delay, so the animation
			// timing carries over.
			for (int i = 0; i < gd.getFrameCount(); i++) {
				BufferedImage frame = gd.getFrame(i);
				BufferedImage rescaled = resize(frame, destWidth, destHeight);
				int delay = gd.getDelay(i);
				ge.setDelay(delay);
				ge.addFrame(rescaled);
			}
			ge.finish();
			outStrem.flush();
			outStrem.close();

		} else {
			// Whatever the source format, non-GIF output is JPEG data written to outFile.
			buffImg = resize(srcImage, destWidth, destHeight);
			ImageIO.write(buffImg, IMAGE_FORMAT.JPG.getValue(), outFile);
			buffImg.flush();
		}
		srcImage.flush();
	}

	/**
	 * 图像按尺寸裁剪
	 * @param srcFileName    源文件地址
	 * @param outFileName    输出文件名
	 * @param width       宽度
	 * @param height       高度
	 * @throws Exception
	 */
	public static void zoomCut(String srcFileName, String outFileName,
			int width, int height) throws Exception {
		// Unlike the zoom overloads, this does not create the output file first.
		File outFile = new File(outFileName);
		zoomCut(srcFileName, outFile, width, height);
	}

	/**
	 * 图像按尺寸裁剪
	 * @param srcFile    源文件地址
	 * @param outFile    输出文件
	 * @param width       宽度
	 * @param height       高度
	 * @throws Exception
	 */
	public static void zoomCut(String srcFile, File outFile, int width,
			int height) throws Exception {
		ImageIcon imgIcon = new ImageIcon(srcFile);
		Image srcImage = imgIcon.getImage();
		int w = srcImage.getWidth(null);
		int h = srcImage.getHeight(null);
		int destWidth = width;
		int destHeight = height;
		int x = 0;
		int y = 0;

		// Uses the same cover rule as zoom and records the offset that centers the crop; for
		// 800x400 into 200x200 the scaled size is 400x200 with x = 100 and y = 0.
		float zoom = (float) h / height;
		if (w * height > h * width) {
			destWidth = (int) (w / zoom);
			x = (destWidth - width) / 2;
		} else {
			zoom = (float) w / width;
			destHeight = (int) (h / zoom);
			y = (destHeight - height) / 2;
		}
		String formatName = getImageFormatName(new File(srcFile));

		if (formatName == null) {
			return;
		}

		formatName = formatName.toLowerCase();
		BufferedImage buffImg = null;
		if (IMAGE_FORMAT.GIF.getValue().equals(formatName)) {
			GifDecoder gd = new GifDecoder();
			int status = gd.read(srcFile);
			if (status != 0) {
				throw new IOException("read image " + srcFile + " error!");
			}
			AnimatedGifEncoder ge = new AnimatedGifEncoder();
			FileOutputStream outStrem = new FileOutputStream(outFile);
			ge.start(outStrem);

			ge.setRepeat(0);
			for (int i = 0; i < gd.getFrameCount(); i++) {
				BufferedImage frame = gd.getFrame(i);
				BufferedImage rescaled = resizeCut(frame, destWidth, destHeight,
						x, y, width, height);
				int delay = gd.getDelay(i);
				ge.setDelay(delay);
				ge.addFrame(rescaled);
			}
			ge.finish();
			outStrem.flush();
			outStrem.close();

		} else {
			buffImg = resizeCut(srcImage, destWidth, destHeight, x, y, width,
					height);
			ImageIO.write(buffImg, IMAGE_FORMAT.JPG.getValue(), outFile);
			buffImg.flush();
		}
		srcImage.flush();
	}

	/**
	 * 调整图像尺寸
	 * @param image      Image对象
	 * @param width       宽度
	 * @param height       高度
	 * @return 调整后的图像
	 */
	public static BufferedImage resize(Image image, int width, int height) {
		// TYPE_INT_RGB has no alpha channel, so after the white fill, transparent source pixels
		// end up white.
		BufferedImage buffImg = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = buffImg.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return buffImg;
	}

	/**
	 * 调整图像尺寸并裁剪
	 * @param image      Image对象
	 * @param zoomWidth       宽度
	 * @param zoomHeight       高度
	 * @param x       起始点x坐标
	 * @param y       起始点y坐标
	 * @param width       宽度
	 * @param height       高度
	 * @return 裁剪后的图像
	 */
	public static BufferedImage resizeCut(Image image, int zoomWidth,
			int zoomHeight, int x, int y, int width, int height) {
		BufferedImage buffImg = new BufferedImage(zoomWidth, zoomHeight,
				BufferedImage.TYPE_INT_RGB);

		Graphics2D g = buffImg.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, zoomWidth, zoomHeight);
		// Draws the whole image at the cover size first, then cuts out a width by height window at
		// (x, y) through a CropImageFilter and copies it onto a fresh RGB image.
		g.drawImage(image, 0, 0, zoomWidth, zoomHeight, null);
		g.dispose();
		image.flush();

		ImageFilter cropFilter = new CropImageFilter(x, y, width, height);
		Image img = Toolkit.getDefaultToolkit().createImage(
				new FilteredImageSource(buffImg.getSource(), cropFilter));
		BufferedImage tag = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);

		Graphics g2 = tag.getGraphics();
		g2.drawImage(img, 0, 0, width, height, null);
		g2.dispose();
		img.flush();
		buffImg.flush();
		image.flush();

		return tag;
	}

	/**
	 * 获取文件的格式
	 * @param file
	 * @return 格式名，无法识别时为null
	 * @throws IOException
	 */
	public static String getImageFormatName(File file) throws IOException {
		String formatName = null;
		// Uses the first ImageIO reader that accepts the stream, returns null when none does, and
		// closes the stream before returning.
		ImageInputStream iis = ImageIO.createImageInputStream(file);
		Iterator<ImageReader> imageReader = ImageIO.getImageReaders(iis);
		if (imageReader.hasNext()) {
			ImageReader reader = imageReader.next();
			formatName = reader.getFormatName();

		}
		iis.close();

		return formatName;
	}

}
