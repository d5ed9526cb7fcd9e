/*
 * Writes an animated GIF through the ImageIO GIF writer. start opens a write sequence on the
 * stream, addFrame writes each frame with metadata that configure fills from the current delay and
 * repeat count, and finish ends the sequence and releases the writer. The started flag enforces
 * this order: addFrame and finish return false before start and after finish. Delay and repeat are
 * read for each frame, so changing them affects only frames added afterwards.
 */
package com.evvalio.bpms.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an animated GIF frame by frame: start(out), setRepeat/setDelay, addFrame for each frame,
 * then finish(). The output stream is flushed, not closed.
 */
public class AnimatedGifEncoder {

	private ImageWriter writer;
	private ImageOutputStream ios;
	private int repeat = -1;
	private int delay = 0;
	private boolean started = false;

	/**
	 * How often the animation plays again: 0 for ever, -1 (the default) once
	 */
	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	/**
	 * How long the next frames are shown, in milliseconds
	 */
	public void setDelay(int ms) {
		// Negative values count as 0.
		this.delay = Math.max(ms, 0);
	}

	/**
	 * Starts a GIF on the stream
	 *
	 * @return false if the stream cannot be written
	 */
	public boolean start(OutputStream os) {
		if (os == null) {
			return false;
		}
		// Without a GIF writer in ImageIO nothing can be written, so start fails.
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");
		if (!writers.hasNext()) {
			return false;
		}
		try {
			writer = writers.next();
			ios = ImageIO.createImageOutputStream(os);
			writer.setOutput(ios);
			// Passing null stream metadata leaves the header to the writer's defaults.
			writer.prepareWriteSequence(null);
			started = true;
		} catch (IOException e) {
			started = false;
		}
		return started;
	}

	/**
	 * Adds a frame, shown for the current delay
	 *
	 * @return false if the GIF is not started or the frame cannot be written
	 */
	public boolean addFrame(BufferedImage image) {
		if (!started || image == null) {
			return false;
		}
		try {
			BufferedImage frame = image;
			// Any other image type is first drawn onto a new ARGB image of the same size.
			if (image.getType() != BufferedImage.TYPE_INT_ARGB && image.getType() != BufferedImage.TYPE_INT_RGB) {
				frame = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = frame.createGraphics();
				g.drawImage(image, 0, 0, null);
				g.dispose();
			}
			// The default metadata for the frame's type is the base, and configure edits its
			// native tree.
			IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
			configure(meta);
			writer.writeToSequence(new IIOImage(frame, null, meta), null);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void configure(IIOMetadata meta) throws IIOInvalidTreeException {
		String format = meta.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
		// node returns the existing GraphicControlExtension or adds one, so all these settings
		// land in a single element.
		IIOMetadataNode gce = node(root, "GraphicControlExtension");
		gce.setAttribute("disposalMethod", "none");
		gce.setAttribute("userInputFlag", "FALSE");
		gce.setAttribute("transparentColorFlag", "FALSE");
		// GIF stores delays in hundredths of a second, so 250 ms gives 25 and anything under 10 ms
		// gives 0.
		gce.setAttribute("delayTime", Integer.toString(delay / 10));
		gce.setAttribute("transparentColorIndex", "0");
		if (repeat >= 0) {
			IIOMetadataNode appExtensions = node(root, "ApplicationExtensions");
			IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
			app.setAttribute("applicationID", "NETSCAPE");
			app.setAttribute("authenticationCode", "2.0");
			// The loop count is stored low byte first; for example, repeat 300 gives the bytes 44
			// and 1. Only the low 16 bits are kept, and 0 loops for ever.
			app.setUserObject(new byte[] { 0x1, (byte) (repeat & 0xFF), (byte) ((repeat >> 8) & 0xFF) });
			appExtensions.appendChild(app);
		}
		meta.setFromTree(format, root);
	}

	private static IIOMetadataNode node(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++) {
			if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
				return (IIOMetadataNode) root.item(i);
			}
		}
		IIOMetadataNode n = new IIOMetadataNode(name);
		root.appendChild(n);
		return n;
	}

	/**
	 * Ends the GIF
	 *
	 * @return false if it was not started or cannot be written
	 */
	public boolean finish() {
		if (!started) {
			return false;
		}
		// started is cleared before writing, so a second finish returns false even when this one
		// fails.
		started = false;
		try {
			writer.endWriteSequence();
			// closing the image stream writes what it caches to the output stream, which stays open
			ios.close();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			// The writer is released whether or not the sequence could be ended.
			writer.dispose();
		}
	}
}
