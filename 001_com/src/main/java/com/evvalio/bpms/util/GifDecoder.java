/*
 * Decodes a GIF through the ImageIO GIF reader into a list of composed frames and a list of their
 * delays. read walks the images in order, drawing each onto one shared canvas. It stores a copy of
 * the canvas with the frame's delay, then applies the frame's disposal method before the next
 * frame is drawn. The two lists grow together, so index n matches in both, and each read clears
 * them first.
 */
package com.evvalio.bpms.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the frames of a (possibly animated) GIF with their delays. Each frame is given as the
 * whole picture at that moment (the frame drawn over what the earlier frames left, as their
 * disposal methods say), in the size of the GIF's logical screen.
 */
public class GifDecoder {

	/**
	 * read(): the GIF was read
	 */
	public static final int STATUS_OK = 0;
	/**
	 * read(): the data is no GIF or is broken
	 */
	public static final int STATUS_FORMAT_ERROR = 1;
	/**
	 * read(): the file or stream could not be read
	 */
	public static final int STATUS_OPEN_ERROR = 2;

	private final List<BufferedImage> frames = new ArrayList<BufferedImage>();
	private final List<Integer> delays = new ArrayList<Integer>();

	/**
	 * Reads the GIF file
	 *
	 * @return {@link #STATUS_OK}, {@link #STATUS_FORMAT_ERROR} or {@link #STATUS_OPEN_ERROR}
	 */
	public int read(String path) {
		// This closes the file again after read(InputStream) has closed it; closing a closed
		// stream has no effect.
		try (InputStream in = new FileInputStream(path)) {
			return read(in);
		} catch (IOException e) {
			// This covers only a missing or unopenable file, because read(InputStream) turns its
			// own failures into status codes.
			return STATUS_OPEN_ERROR;
		}
	}

	/**
	 * Reads the GIF from the stream, which is read to its end and closed
	 *
	 * @return {@link #STATUS_OK}, {@link #STATUS_FORMAT_ERROR} or {@link #STATUS_OPEN_ERROR}
	 */
	public int read(InputStream is) {
		frames.clear();
		delays.clear();
		ImageReader reader = null;
		try (ImageInputStream iis = ImageIO.createImageInputStream(new BufferedInputStream(is))) {
			if (iis == null) {
				// createImageInputStream gives null when no image stream can be made for the
				// input.
				return STATUS_OPEN_ERROR;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
			if (!readers.hasNext()) {
				return STATUS_FORMAT_ERROR;
			}
			reader = readers.next();
			reader.setInput(iis, false);
			int width = -1;
			int height = -1;
			// The logical screen size from the header sizes the canvas, and -1 marks it as
			// missing.
			IIOMetadata streamMeta = reader.getStreamMetadata();
			if (streamMeta != null) {
				Node screen = child(streamMeta.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
				if (screen != null) {
					width = intAttr(screen, "logicalScreenWidth", -1);
					height = intAttr(screen, "logicalScreenHeight", -1);
				}
			}
			BufferedImage canvas = null;
			// Passing true lets the reader scan the whole stream to count the images.
			int count = reader.getNumImages(true);
			for (int i = 0; i < count; i++) {
				BufferedImage raw = reader.read(i);
				Node root = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				Node desc = child(root, "ImageDescriptor");
				Node gce = child(root, "GraphicControlExtension");
				int left = desc == null ? 0 : intAttr(desc, "imageLeftPosition", 0);
				int top = desc == null ? 0 : intAttr(desc, "imageTopPosition", 0);
				// delayTime is in hundredths of a second, so 5 gives 50 ms. A frame without a
				// GraphicControlExtension gets 0 ms and disposal "none".
				int delay = gce == null ? 0 : intAttr(gce, "delayTime", 0) * 10;
				String disposal = gce == null ? "none" : attr(gce, "disposalMethod");
				if (canvas == null) {
					// Without a screen size, the first frame and its offset set the canvas size;
					// for example, a 100x80 frame at left 10, top 5 gives a 110x85 canvas. Later
					// frames are clipped at its edges.
					int w = width > 0 ? width : raw.getWidth() + left;
					int h = height > 0 ? height : raw.getHeight() + top;
					canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				}
				// The canvas is copied before drawing, in case this frame's disposal asks to
				// return to it.
				BufferedImage before = copy(canvas);
				Graphics2D g = canvas.createGraphics();
				g.drawImage(raw, left, top, null);
				g.dispose();
				// A copy is stored because the canvas keeps changing with later frames.
				frames.add(copy(canvas));
				delays.add(delay);
				// restoreToBackgroundColor clears the frame's rectangle to transparent, and
				// restoreToPrevious brings back the canvas from before this frame. Any other
				// method leaves the frame under the next one.
				if ("restoreToBackgroundColor".equals(disposal)) {
					Graphics2D c = canvas.createGraphics();
					c.setComposite(java.awt.AlphaComposite.Clear);
					c.fillRect(left, top, raw.getWidth(), raw.getHeight());
					c.dispose();
				} else if ("restoreToPrevious".equals(disposal)) {
					canvas = before;
				}
			}
			// A stream that yields no frame counts as a format error.
			return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
		} catch (IOException e) {
			return STATUS_FORMAT_ERROR;
		} catch (RuntimeException e) {
			// Runtime exceptions from the reader or from the metadata walk are reported as a
			// format error too.
			return STATUS_FORMAT_ERROR;
		} finally {
			if (reader != null) {
				reader.dispose();
			}
			try {
				// The caller's stream is always closed, whatever the result.
				is.close();
			} catch (IOException e) {
				// the frames are read
			}
		}
	}

	public int getFrameCount() {
		return frames.size();
	}

	/**
	 * The frame n (0 is the first), null if there is none
	 */
	public BufferedImage getFrame(int n) {
		return n >= 0 && n < frames.size() ? frames.get(n) : null;
	}

	/**
	 * How long the frame n is shown, in milliseconds
	 */
	public int getDelay(int n) {
		// An index out of range gives 0 ms, just as getFrame gives null.
		return n >= 0 && n < delays.size() ? delays.get(n) : 0;
	}

	private static BufferedImage copy(BufferedImage src) {
		BufferedImage c = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = c.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return c;
	}

	private static Node child(Node parent, String name) {
		NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (name.equals(list.item(i).getNodeName())) {
				return list.item(i);
			}
		}
		return null;
	}

	private static String attr(Node node, String name) {
		Node a = node.getAttributes().getNamedItem(name);
		return a == null ? null : a.getNodeValue();
	}

	/**
	 * A missing or non-numeric attribute gives defaultValue.
	 */
	private static int intAttr(Node node, String name, int defaultValue) {
		String v = attr(node, name);
		if (v == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
