/*
 * Draws a semi-transparent icon or line of text onto a copy of a picture and saves the copy to a
 * new file. Both public methods read the source and copy it onto an opaque RGB canvas. They then
 * draw at half opacity at the position that locate computes, dispose the graphics and write the
 * result in a format taken from the target's extension.
 */
package com.evvalio.bpms.commons.formfile;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * 图片水印：在图片上叠加图标或文字，结果写为新的图片文件
 */
public final class ImageMarkLogoUtil {

	/**
	 * 水印与图片边缘的距离(像素)
	 */
	private static final int MARGIN = 10;

	/**
	 * 水印的不透明度
	 */
	private static final float ALPHA = 0.5f;

	private ImageMarkLogoUtil() {
	}

	/**
	 * 给图片加图标水印
	 *
	 * @param iconPath 水印图标文件
	 * @param srcImgPath 原图片文件
	 * @param targetPath 加水印后的图片文件，格式按扩展名(无法识别时为jpg)
	 * @param x 水印左上角的横坐标，小于0时按position计算
	 * @param y 水印左上角的纵坐标，小于0时按position计算
	 * @param position 水印位置，如leftTop、rightTop、center、leftBottom、rightBottom(默认)
	 */
	public static void markImageByIcon(String iconPath, String srcImgPath, String targetPath, int x, int y, String position) throws IOException {
		BufferedImage src = read(srcImgPath);
		BufferedImage icon = read(iconPath);
		BufferedImage target = copy(src);
		Graphics2D g = target.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// SRC_ATOP at ALPHA blends the mark at half opacity; on the opaque copy this works
			// like drawing over the picture.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, ALPHA));
			int w = icon.getWidth();
			int h = icon.getHeight();
			// An icon larger than the picture is scaled down to fit inside the margins.
			double scale = Math.min(1.0, Math.min((src.getWidth() - 2.0 * MARGIN) / w, (src.getHeight() - 2.0 * MARGIN) / h));
			// A picture no wider or taller than twice the margin gives a scale of 0 or less, and
			// the icon is then drawn at full size.
			if (scale > 0 && scale < 1.0) {
				w = (int) (w * scale);
				h = (int) (h * scale);
			}
			int[] p = locate(position, src.getWidth(), src.getHeight(), w, h);
			// x and y override the computed position separately: x=5 with y=-1 draws at x 5 and at
			// the position's y.
			g.drawImage(icon, x < 0 ? p[0] : x, y < 0 ? p[1] : y, w, h, null);
		} finally {
			g.dispose();
		}
		write(target, targetPath);
	}

	/**
	 * 给图片加文字水印
	 *
	 * @param text 水印文字
	 * @param srcImgPath 原图片文件
	 * @param targetPath 加水印后的图片文件
	 * @param fontColor 文字颜色，如#FF0000，为空时为灰色
	 * @param fontSize 字号(像素)，为空时为20
	 * @param position 水印位置，如leftTop、rightTop、center、leftBottom、rightBottom(默认)
	 */
	public static void markImageByText(String text, String srcImgPath, String targetPath, String fontColor, Integer fontSize, String position) throws IOException {
		BufferedImage src = read(srcImgPath);
		BufferedImage target = copy(src);
		if (text == null || text.length() == 0) {
			// Empty text still produces the target file, as an unmarked copy.
			write(target, targetPath);
			return;
		}
		Graphics2D g = target.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, ALPHA));
			g.setColor(parseColor(fontColor));
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fontSize == null || fontSize <= 0 ? 20 : fontSize));
			FontMetrics fm = g.getFontMetrics();
			int w = fm.stringWidth(text);
			int h = fm.getHeight();
			int[] p = locate(position, src.getWidth(), src.getHeight(), w, h);
			// drawString takes the baseline, so adding the ascent puts the top of the text at the
			// computed y.
			g.drawString(text, p[0], p[1] + fm.getAscent());
		} finally {
			g.dispose();
		}
		write(target, targetPath);
	}

	/**
	 * Top-left corner of a w x h mark at the named position.
	 */
	private static int[] locate(String position, int width, int height, int w, int h) {
		String p = position == null ? "" : position.toLowerCase(Locale.ENGLISH);
		// The default is bottom-right: for a 200-wide picture and a 50-wide mark, x is 200-50-10 =
		// 140.
		int x = width - w - MARGIN;
		int y = height - h - MARGIN;
		// center or middle sets both axes, and a left/right or top/bottom keyword checked
		// afterwards overrides its own axis, so leftCenter gives x = 10 with y centred.
		if (p.contains("center") || p.contains("middle")) {
			x = (width - w) / 2;
			y = (height - h) / 2;
		}
		if (p.contains("left")) {
			x = MARGIN;
		} else if (p.contains("right")) {
			x = width - w - MARGIN;
		}
		if (p.contains("top")) {
			y = MARGIN;
		} else if (p.contains("bottom")) {
			y = height - h - MARGIN;
		}
		// Clamped at 0, so a mark larger than the picture starts at the top-left edge instead of
		// off the canvas.
		return new int[] { Math.max(0, x), Math.max(0, y) };
	}

	private static Color parseColor(String color) {
		if (color == null || color.trim().length() == 0) {
			return Color.GRAY;
		}
		String c = color.trim();
		try {
			if (c.startsWith("#")) {
				// Color.decode reads forms such as #FF0000.
				return Color.decode(c);
			}
			if (c.toLowerCase(Locale.ENGLISH).startsWith("rgb")) {
				// In "rgb(255, 0, 0)" the text between the parentheses is split on commas; a
				// missing part or a bad number falls to the catch and gives gray.
				String[] v = c.substring(c.indexOf('(') + 1, c.indexOf(')')).split(",");
				return new Color(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()));
			}
			// Any other text is taken as the name of a static Color field, such as red or blue.
			java.lang.reflect.Field f = Color.class.getField(c.toLowerCase(Locale.ENGLISH));
			return (Color) f.get(null);
		} catch (Exception e) {
			return Color.GRAY;
		}
	}

	private static BufferedImage read(String path) throws IOException {
		BufferedImage img = ImageIO.read(new File(path));
		// ImageIO.read returns null when no reader recognises the file.
		if (img == null) {
			throw new IOException("不是可以识别的图片文件：" + path);
		}
		return img;
	}

	private static BufferedImage copy(BufferedImage src) {
		// TYPE_INT_RGB has no alpha channel; the white fill below turns transparent areas of the
		// source white.
		BufferedImage target = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = target.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, src.getWidth(), src.getHeight());
			g.drawImage(src, 0, 0, null);
		} finally {
			g.dispose();
		}
		return target;
	}

	private static void write(BufferedImage img, String targetPath) throws IOException {
		File f = new File(targetPath);
		File dir = f.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		String name = f.getName();
		// For the target out/a.PNG the format is png, and a name without a dot gives jpg.
		String format = name.lastIndexOf('.') > -1 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH) : "jpg";
		if (!ImageIO.write(img, format, f)) {
			// ImageIO.write returns false when it has no writer for the format; the picture is
			// then written as JPEG under the same file name.
			ImageIO.write(img, "jpg", f);
		}
	}
}
