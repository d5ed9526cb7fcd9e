/*
 * Stores and serves per-user profile photos under the "_bpm.platform" photo profile. The static
 * helpers build DCContext objects that point at a user's current photo, at the "_big" uncropped
 * copy, or at a folder to write into. An upload runs through uploadReady: it checks the extension,
 * removes older files in the user's folder, writes the stream to disk, rejects images under 120
 * pixels on a side and rotates by the EXIF orientation. It then reports the name, URL and size
 * through the context's message. uploadSuccess records the file's modification time on the cached
 * user model, and downloadContent serves the bytes through FastFiles.
 */
package com.evvalio.bpms.server.fs.impl;

import com.evvalio.bpms.commons.cache.FastFiles;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.i18n.I18nRes;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public final class PhotoProcessor extends AbstFileProcessor implements FileProcessorListener
{
	/**
	 * Extensions accepted by isPhotoFile; both sides are lower-cased before comparing, so "A.PNG"
	 * also passes.
	 */
	private static final String[] images = new String[] { "png", "jpg", "jpeg", "gif" };

	/**
	 * Marker added after the user id for the uncropped copy, e.g. uid "u1" gives "u1_big.jpg".
	 */
	private static final String tempSuffix = "_big";

	/**
	 * Returns true only for a name ending in a dot plus a listed extension, ignoring case;
	 * "photo.Jpeg" passes, while "jpeg" fails at the first check because it has no dot.
	 */
	public static boolean isPhotoFile(String fileName)
	{
		if (fileName.indexOf(".") == -1) return false;
		fileName = fileName.toLowerCase();
		for (String image : images) {
			image = image.toLowerCase();
			if (fileName.endsWith("." + image)) return true;
		}
		return false;
	}

	/**
	 * Returns the extension with its dot, e.g. ".png" for "me.x.png"; the name needs a dot,
	 * because lastIndexOf returns -1 otherwise and substring then throws.
	 */
	public static String getPhotoFileSuffix(String fileName)
	{
		return fileName.substring(fileName.lastIndexOf("."));
	}

	/**
	 * Uses the bundled default image when the user or the photo file is missing; the lastModified
	 * value changes the URL whenever the file changes, so a browser does not reuse an older copy.
	 */
	public static String getPhotoUrl(UserContext me, String uid)
	{
		DCContext dc = getDCContext(me, uid);
		if (dc == null) return "../commons/img/photo.png";
		return dc.getDownloadURL() + "&lastModified=" + dc.getFileLastModified();
	}

	/**
	 * Returns an empty string when no _big file exists, so callers can test for a pending crop.
	 */
	public static String getTmpPhotoUrl(UserContext me, String uid)
	{
		DCContext dc = getTmpDCContext(me, uid);
		if (dc == null) return "";
		return dc.getDownloadURL();
	}

	/**
	 * 获得头像dcContext
	 */
	public static DCContext getDCContext(UserContext me, String uid)
	{
		UserModel user = UserCache.getModel(uid);
		if (user == null) return null;
		// This first context has an empty file name and serves only to resolve the folder that
		// holds the user's photos.
		DCContext dc = new DCContext(me, DCProfileManager.getDCProfile("_bpm.platform", "!photo-"), "_bpm.platform", uid,
				user.getUniqueId(), "");
		File dir = new File(dc.getPath());
		if (dir == null || !dir.exists())
		{
			return null;
		}
		else
		{
			// 遍历查找下来
			for (String fileName : dir.list())
			{
				// The first listed name that contains uid followed by a dot wins; "uid_big.jpg"
				// does not match, because there the uid is followed by an underscore.
				if (fileName.contains(uid + "."))
				{
					return new DCContext(me, DCProfileManager.getDCProfile("_bpm.platform", "!photo-"), "_bpm.platform", uid,
							user.getUniqueId(), fileName);
				}
			}
			return null;
		}
	}

	/**
	 * 获得头像缓存dcContext
	 */
	public static DCContext getTmpDCContext(UserContext me, String uid)
	{
		UserModel user = UserCache.getModel(uid);
		if (user == null) return null;
		DCContext dc = new DCContext(me, DCProfileManager.getDCProfile("_bpm.platform", "!photo-"), "_bpm.platform", uid,
				user.getUniqueId(), "");
		String tmpFileName = uid + PhotoProcessor.tempSuffix;
		File dir = new File(dc.getPath());
		if (dir == null || !dir.exists())
		{
			return null;
		}
		else
		{
			// 遍历查找下来
			for (String fileName : dir.list())
			{
				// Matches the _big copy, e.g. "u1_big.png" for uid "u1".
				if (fileName.contains(tmpFileName))
				{
					return new DCContext(me, DCProfileManager.getDCProfile("_bpm.platform", "!photo-"), "_bpm.platform", uid,
							user.getUniqueId(), fileName);
				}
			}
			return null;
		}
	}

	/**
	 * 获得头像dcContext
	 */
	public static DCContext getDCContextOutFile(UserContext me, String uid)
	{
		UserModel user = UserCache.getModel(uid);
		if (user == null) return null;
		// Without a file name the context points only at the user's photo folder.
		return new DCContext(me, DCProfileManager.getDCProfile("_bpm.platform", "!photo-"), "_bpm.platform", uid,
				user.getUniqueId());
	}

	/**
	 * Context of the photo to write when the user has none yet: the photo folder, with the file
	 * name uid.jpg, as the cut of the cached upload src is written as JPEG.
	 */
	public static DCContext getDCContextOutFile(UserContext me, String uid, DCContext src)
	{
		UserModel user = UserCache.getModel(uid);
		if (user == null || src == null) return null;
		return new DCContext(me, DCProfileManager.getDCProfile("_bpm.platform", "!photo-"), "_bpm.platform", uid,
				user.getUniqueId(), uid + ".jpg");
	}

	/**
	 * 获得头像缓存dcContext
	 */
	public static DCContext getTmpDCContextOutFile(UserContext me, String uid)
	{
		UserModel user = UserCache.getModel(uid);
		if (user == null) return null;
		// The group value here is the uid with the _big marker added, unlike the other helpers,
		// which pass the bare uid.
		return new DCContext(me, DCProfileManager.getDCProfile("_bpm.platform", "!photo-"), "_bpm.platform", uid + PhotoProcessor.tempSuffix,
				user.getUniqueId());
	}

	/**
	 * Returns false with an "error" DC message on any rejection; on success the message carries
	 * fileName, url, width and height for the client.
	 */
	@Override
	public boolean uploadReady(Map<String, Object> param)
	{
		DCContext context = (DCContext) param.get("DCContext");
		// The original name is kept because setFileName below replaces it, and the extension is
		// still taken from it.
		String originalName = context.getFileName();
		if (!PhotoProcessor.isPhotoFile(originalName))
		{
			context.setDCMessage("error",
					I18nRes.findValue("_bpm.portal", context.getSession().getLanguage(), "不支持的头像图片类型"));
			return false;
		}

		boolean fromMobile = false;
		// 文件名中包括groupValue和fileValue时，替换全部旧头像，并另存一份_big标记的文件
		if (context.getFileName().contains(context.getGroupValue() + "_" + context.getFileValue()))
		{
			fromMobile = true;
			File folder = new File(context.getPath());
			// 1、先删除旧的文件
			if (folder.exists())
			{
				for (File file : folder.listFiles())
				{
					file.delete();
				}
			}
			else
			{
				folder.mkdirs();
			}
			// 2、用新的文件名
			context.setFileName(context.getGroupValue() + PhotoProcessor.getPhotoFileSuffix(originalName));
		}
		else
		{
			// 删除已存在的_big文件
			File folder = new File(context.getPath());
			if (folder.exists())
			{
				for (File file : folder.listFiles())
				{
					// Only this user's _big files are removed, so the current photo stays in
					// place.
					if (file.getName().contains(context.getGroupValue() + PhotoProcessor.tempSuffix))
					{
						file.delete();
					}
				}
			}
			else
			{
				folder.mkdirs();
			}
			context.setFileName(context.getGroupValue() + PhotoProcessor.tempSuffix + PhotoProcessor.getPhotoFileSuffix(originalName));
		}

		DataInputStream data = (DataInputStream) param.get("data");
		DataOutputStream os = null;
		// Drops cached bytes for the target path so downloadContent does not keep serving the
		// previous image.
		FastFiles.removeFile(context.getPath() + context.getFileName());
		File tempImage = new File(context.getPath() + context.getFileName()); // 临时文件
		try
		{
			os = new DataOutputStream(new FileOutputStream(tempImage));
			UtilIO.copy(data, os);
			// Closing inside the try lets write errors surface; the finally block closes again if
			// the copy threw first.
			os.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			context.setDCMessage("error", e.getMessage());
			return false;
		}
		finally
		{
			if (os != null) try
			{
				os.close();
			}
			catch (Exception e)
			{
			}
		}

		int width = 0, height = 0;
		try
		{
			BufferedImage bi = ImageIO.read(tempImage);
			if (bi == null)
			{
				context.setDCMessage("error", I18nRes.findValue("_bpm.portal", "读取图像出错!"));
				return false;
			}
			width = bi.getWidth();
			height = bi.getHeight();
			// A too-small image is deleted, so no rejected upload stays in the folder.
			if (width < 120 || height < 120)
			{
				tempImage.delete();
				context.setDCMessage("error",
						I18nRes.findValue("_bpm.portal", "头像图片宽和高不能小于120像素"));
				return false;
			}

			// 自动转正处理，取最后一个带方向标记的目录
			Metadata metadata = ImageMetadataReader.readMetadata(tempImage);
			Directory exif = null;
			// exif is overwritten on every match, so the last IFD0 directory carrying an
			// orientation tag is used.
			for (Directory directory : metadata.getDirectoriesOfType(ExifIFD0Directory.class))
			{
				if (directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
				{
					exif = directory;
				}
			}
			if (exif != null)
			{
				int degree = 0;
				int orientation = 0;
				try
				{
					// If reading fails, orientation stays 0 and the default case applies no
					// rotation.
					orientation = exif.getInt(ExifIFD0Directory.TAG_ORIENTATION);
				}
				catch (MetadataException e)
				{
					e.printStackTrace();
				}
				// Mirroring is not applied: orientations 2 and 4 map to 0 degrees, and 5 and 7 map
				// only to a quarter turn.
				switch (orientation)
				{
				case 1:
					degree = 0;
					break;
				case 2: // Flip X
					degree = 0;
					break;
				case 3: // PI rotation
					degree = 180;
					break;
				case 4: // Flip Y
					degree = 0;
					break;
				case 5: // - PI/2 and Flip X
					degree = 270;
					break;
				case 6: // -PI/2 and -width
					degree = 90;
					break;
				case 7: // PI/2 and Flip
					degree = 90;
					break;
				case 8: // PI / 2
					degree = 270;
					break;
				default:
					degree = 0;
					break;
				}
				if (degree != 0)
				{
					// Writer format comes from the original extension, e.g. "me.jpg" gives "JPG".
					String format = PhotoProcessor.getPhotoFileSuffix(originalName).substring(1).toUpperCase();
					// The Transparency constants 1, 2 and 3 equal TYPE_INT_RGB, TYPE_INT_ARGB and
					// TYPE_INT_ARGB_PRE, so an opaque source gets an RGB canvas and a transparent
					// one keeps alpha.
					int type = bi.getColorModel().getTransparency();
					if (degree == 180)
					{
						BufferedImage img = new BufferedImage(width, height, type);
						Graphics2D graphics2d = img.createGraphics();
						graphics2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						// A half turn around the centre maps the image onto a canvas of the same
						// size.
						graphics2d.rotate(Math.toRadians(degree), width / 2, height / 2);
						graphics2d.drawImage(bi, 0, 0, null);
						graphics2d.dispose();
						ImageIO.write(img, format, tempImage);
					}
					else if (degree == 90 || degree == 270)
					{
						// Quarter turns swap the canvas dimensions, and the swapped values are
						// also the ones reported.
						width = bi.getHeight();
						height = bi.getWidth();
						BufferedImage img = new BufferedImage(width, height, type);
						Graphics2D graphics2d = img.createGraphics();
						graphics2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						graphics2d.rotate(Math.toRadians(degree), width / 2, height / 2);
						int x = 0, y = 0;
						// Example: a 400x300 source gives a 300x400 canvas, so y = 50 and x = -50;
						// the source drawn over (-50..350, 50..350), turned about (150, 200),
						// fills (0..300, 0..400).
						if (width > height)
						{
							x = -(height - width) / 2;
							y = (height - width) / 2;
						}
						else
						{
							y = -(width - height) / 2;
							x = (width - height) / 2;
						}
						graphics2d.drawImage(bi, x, y, null);
						graphics2d.dispose();
						// Overwrites the uploaded file in place, so both the _big copy and the
						// reported URL show the rotated image.
						ImageIO.write(img, format, tempImage);
					}
				}
			}
			// 保存一份_big去支持pc端用户调整头像
			if (fromMobile)
			{
				DataOutputStream bigOS = null;
				DataInputStream in = null;
				// The mobile path also keeps a _big copy of the straightened image so it can be
				// cropped again later.
				File bigImage = new File(context.getPath() + context.getGroupValue() + PhotoProcessor.tempSuffix
						+ PhotoProcessor.getPhotoFileSuffix(originalName));
				try
				{
					in = new DataInputStream(new FileInputStream(tempImage));
					bigOS = new DataOutputStream(new FileOutputStream(bigImage));
					UtilIO.copy(in, bigOS);
					bigOS.close();
					in.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					context.setDCMessage("error", e.getMessage());
					return false;
				}
				finally
				{
					if (bigOS != null) try
					{
						bigOS.close();
					}
					catch (Exception e)
					{
					}
					if (in != null) try
					{
						in.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			context.setDCMessage("error", I18nRes.findValue("_bpm.portal", "图片处理出错") + "："
					+ e.getMessage());
			return false;
		}
		catch (ImageProcessingException e)
		{
			e.printStackTrace();
			context.setDCMessage("error", I18nRes.findValue("_bpm.portal", "图片处理出错") + "："
					+ e.getMessage());
			return false;
		}
		context.setDCMessage("ok", "");
		context.getDCMessage().addAttr("fileName", context.getFileName());
		// The lastModified value is read after any rotation rewrite, so the URL reflects the final
		// file.
		String url = context.getDownloadURL() + "&lastModified=" + context.getFileLastModified();
		context.getDCMessage().addAttr("url", url);
		context.getDCMessage().addAttr("width", width);
		context.getDCMessage().addAttr("height", height);
		return true;
	}

	@Override
	public void uploadSuccess(Map<String, Object> param)
	{
		DCContext context = (DCContext) param.get("DCContext");
		// The group value is the user id used as the cache key.
		UserModel user = UserCache.getModel(context.getGroupValue());
		if (user == null)
		{
			return;
		}
		File dir = new File(context.getPath());

		if (dir == null || !dir.exists())
			return;

		String[] list = dir.list();
		if (list.length == 0)
			return;

		// Takes the first name returned by list; File.list guarantees no order, and the folder may
		// hold a _big file next to the photo.
		String fileName = list[0];

		File photoFile = new File(dir.getPath() + "/" + fileName);

		((UserModelImpl) user).setPhotoLastModified(photoFile.lastModified());
	}

	@Override
	public InputStream downloadContent(Map<String, Object> param) throws Exception
	{
		DCContext context = (DCContext) param.get("DCContext");
		// Reads through the FastFiles cache, which uploadReady clears for the path it writes.
		byte[] bytes = FastFiles.getFile(context.getFilePath());
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public void downloadComplete(Map<String, Object> param)
	{
		super.downloadComplete(param);
	}
}
