/*
 * Handles user profile picture uploads and downloads in the document-center file service. Static
 * helpers resolve a DCContext from app, repository, group and file values and turn it into a
 * download URL, with a fallback when nothing is stored. On upload, uploadReady checks the
 * extension and writes the incoming stream to a uniquely named temporary file. It then rejects
 * images under 120 pixels on either side and rewrites the file upright using its EXIF orientation,
 * before replying with the stored name and size. uploadSuccess then records the stored file's
 * modification time on the cached user model whose id is the context's group value.
 */
package com.evvalio.bpms.server.fs.impl;

import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.i18n.I18nRes;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public final class PictureProcessor extends AbstFileProcessor implements
		FileProcessorListener {
	 
	/**
	 * Extensions accepted by isPhotoFile, matched case-insensitively after a dot.
	 */
	private static final String[] images = { "png", "jpg", "jpeg", "gif" };

	private static final String tempSuffix = "_big";

	/**
	 * "png", "jpg", "jpeg", "gif"
	 */
	public static boolean isPhotoFile(String fileName) {
 		// A name without any dot is rejected at once; otherwise the lowercased name must end in a
 		// dot plus one listed extension, so "Me.JPG" passes while "me.bmp" and "png" do not.
 		if (fileName.indexOf(".") == -1) {
			return false;
		}
		fileName = fileName.toLowerCase();
		for (String image : images) {
			image = image.toLowerCase();
			if (fileName.endsWith("." + image)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the text from the last dot onward, dot included, so "a.b.png" gives ".png"; a dot
	 * must exist, which uploadReady ensures by calling isPhotoFile first.
	 */
	public static String getPhotoFileSuffix(String fileName) {
		return fileName.substring(fileName.lastIndexOf("."));
	}

	/**
	 * 获取目标用户图片的下载URL，目标用户没有上传图片时返回默认图片下载URL
	 * 
	 * @see DCProfileManager
	 * @param me
	 * @return
	 */
	public static String getPictureUrl(UserContext me, String appId,
			String groupValue, String fileValue, String repositoryName,
			String fileName) {
		// Falls back to the bundled placeholder image path when getDCContext finds nothing stored
		// at the resolved location.
		DCContext dc = getDCContext(me, appId, groupValue, fileValue,
				repositoryName, fileName);
		if (dc == null) {
			return "../commons/img/photo.png";
		}
		return dc.getDownloadURL();
	}

	/**
	 * 获取目标用户图片的下载URL，目标用户没有上传图片时返回空字符串
	 * 
	 * @see DCProfileManager
	 * @param me
	 * @return
	 */
	public static String getTmpPictureUrl(UserContext me, String appId,
			String groupValue, String fileValue, String repositoryName,
			String fileName) {
		// Same lookup as getPictureUrl, but an empty string signals that no picture is stored,
		// leaving the caller to decide what to show.
		DCContext dc = getDCContext(me, appId, groupValue, fileValue,
				repositoryName, fileName);
		if (dc == null) {
			return "";
		}
		return dc.getDownloadURL();
	}

	public static DCContext getDCContext(UserContext me, String appId,
			String groupValue, String fileValue, String repositoryName,
			String fileName) {
		// The context's path is checked on disk; if it does not exist the method returns null,
		// which the URL helpers turn into their fallback.
		DCContext dc = new DCContext(me, DCProfileManager.getDCProfile(appId,
				repositoryName), appId, groupValue, fileValue, fileName);
		File dir = new File(dc.getPath());
		// 图片文件不存在
		if (dir == null || dir.exists() == false) {
			return null;
		}

		return dc;
	}

	public static DCContext getTmpDCContext(UserContext me, String appId,
			String groupValue, String fileValue, String repositoryName,
			String fileName) {
		DCContext dc = new DCContext(me, DCProfileManager.getDCProfile(appId,
				repositoryName), appId, groupValue, fileValue, fileName);
		File dir = new File(dc.getPath());
		// 图片文件不存在
		if (dir == null || dir.exists() == false) {
			return null;
		}

		return dc;
	}

	/**
	 * Unlike getDCContext, no disk check is made, so the context can describe a file not yet
	 * written; only a null or empty file name yields null.
	 */
	public static DCContext getDCContextOutFile(UserContext me, String appId,
			String groupValue, String fileValue, String repositoryName,
			String fileName) {
		if (fileName == null || "".equals(fileName)) {
			return null;
		}
		return new DCContext(me, DCProfileManager.getDCProfile(appId,
				repositoryName), appId, groupValue, fileValue, fileName);
	}

	public static DCContext getTmpDCContextOutFile(UserContext me,
			String appId, String groupValue, String fileValue,
			String repositoryName, String fileName) {
		if (fileName == null || "".equals(fileName)) {
			return null;
		}
		DCContext dc = new DCContext(me, DCProfileManager.getDCProfile(appId,
				repositoryName), appId, groupValue, fileValue, fileName);

		return dc;
	}

	@Override
	public boolean uploadReady(Map<String, Object> param)  {
		DCContext context = (DCContext)param.get("DCContext");
		String fileName = context.getFileName();
		// The original name is kept for display before the stored name is replaced by a generated
		// one below.
		context.setFileNameShow(fileName);
		// 校验文件类型
		if (!isPhotoFile(fileName)) {
			context.setDCMessage("error", I18nRes.findValue("_bpm.portal",context.getSession().getLanguage(),"不支持的头像图片类型"));
			return false;
		}

		File folder = new File(context.getPath());
		if (!folder.exists()) {
			folder.mkdirs();
		}

		// The stored name becomes the generated UUID, then "_big", then the original suffix, so an
		// upload named "me.png" is stored as that UUID followed by "_big.png"; the UUID is also
		// returned to the client as fileUUID.
		String uuid = UUIDGener.getUUID();
		context.setFileName(uuid + tempSuffix
				+ getPhotoFileSuffix(fileName));

		DataInputStream data = (DataInputStream) param.get("data");
		// 把传过来的数据写进临时文件里
		DataOutputStream os = null;
		// The file lives at getPath() followed directly by the stored name, the same file the
		// rotation code overwrites later.
		File tempImage = new File(context.getPath() + context.getFileName());
		try {
			os = new DataOutputStream(new FileOutputStream(tempImage));
			UtilIO.copy(data, os);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			context.setDCMessage("error", e.getMessage());
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception ignore) {
				}
			}
		}
		
		
		int width = 0, height = 0;

		try {
			// ImageIO.read returns null when no installed reader recognises the bytes, which is
			// reported as an unreadable image.
			BufferedImage bi = ImageIO.read(tempImage);
			if (bi == null) {
				context.setDCMessage("error",
						I18nRes.findValue("_bpm.portal",
								"读取图像出错!"));
				return false;
			}
			width = bi.getWidth();
			height = bi.getHeight();

			// Images smaller than 120 pixels in either dimension are deleted and refused, so a
			// 200x100 upload fails.
			if (width < 120
					|| height < 120) {
				tempImage.delete();
				context.setDCMessage("error", "头像图片宽和高不能小于120像素");
				return false;
			}

			// 按EXIF方向信息校正图片角度
			Metadata metadata = ImageMetadataReader.readMetadata(tempImage);
			// 获取ExifIFD0Directory对象
			Directory exif = null;
			// When several IFD0 directories carry an orientation tag, the last one found wins.
			for (Directory directory : metadata
					.getDirectoriesOfType(ExifIFD0Directory.class)) {
				if (directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
					exif = directory;
				}
			}
			if (exif != null) {
				int degree = 0;// 需要旋转多少角度
				int orientation = 0;// 照片方向
				// If the tag cannot be read as an integer, orientation stays 0 and the default
				// case leaves the image as it is.
				try {
					orientation = exif
							.getInt(ExifIFD0Directory.TAG_ORIENTATION);
				} catch (MetadataException e) {
					e.printStackTrace();
				}
				// 定义degree，需要旋转多少角度
				switch (orientation) {
				case 1:
					degree = 0;
					break;
				case 2:
					degree = 0;
					break;
				case 3:
					degree = 180;
					break;
				case 4:
					degree = 0;
					break;
				case 5:
					degree = 270;
					break;
				case 6:
					degree = 90;
					break;
				case 7:
					degree = 90;
					break;
				case 8:
					degree = 270;
					break;
				default:
					degree = 0;
					break;
				}
				// 旋转图片
				if (degree != 0) {
					int type = bi.getColorModel().getTransparency();
					if (degree == 180) {
						BufferedImage img = new BufferedImage(width, height,
								type);
						Graphics2D graphics2d = img.createGraphics();

						graphics2d.setRenderingHint(
								RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						// A half turn about the centre keeps the canvas size, so the source is
						// drawn at the origin and the result overwrites the temporary file as
						// JPEG.
						graphics2d.rotate(Math.toRadians(degree), width / 2,
								height / 2);

						graphics2d.drawImage(bi, 0, 0, null);
						graphics2d.dispose();
						ImageIO.write(img, "JPG", tempImage);
					}
					// 旋转90或270度时宽高互换，需要调整绘制位置
					if (degree == 90 || degree == 270) {
						// For quarter turns the canvas takes swapped dimensions, and width and
						// height are reassigned so the reply reports the upright size.
						width = bi.getHeight();
						height = bi.getWidth();

						BufferedImage img = new BufferedImage(width, height,
								type);
						Graphics2D graphics2d = img.createGraphics();
						graphics2d.setRenderingHint(
								RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						graphics2d.rotate(Math.toRadians(degree), width / 2,
								height / 2);
						int x = 0;
						int y = 0;

						// The offset recentres the source after rotation about the new canvas
						// centre: a 200x100 source gets a 100x200 canvas, width > height is false,
						// so x = -50 and y = 50, putting the source's centre on the pivot (50,
						// 100).
						if (width > height) {
							x = -(height - width) / 2;
							y = (height - width) / 2;
						} else {
							y = -(width - height) / 2;
							x = (width - height) / 2;
						}

						graphics2d.drawImage(bi, x, y, null);
						graphics2d.dispose();
						ImageIO.write(img, "JPG", tempImage);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			context.setDCMessage("error",
					I18nRes.findValue("_bpm.portal","图片处理出错") + "：" + e.getMessage());
			return false;
		} catch (JpegProcessingException e) {
			// JpegProcessingException extends ImageProcessingException, so this earlier clause
			// takes JPEG metadata failures; it only logs, and the method goes on to report success
			// with the file as already written.
			e.printStackTrace();
		} catch (ImageProcessingException e) {
			e.printStackTrace();
			context.setDCMessage("error",
					I18nRes.findValue("_bpm.portal","图片处理出错") + "：" + e.getMessage());
			return false;
		}
 
		
		// The reply carries the stored name, the UUID, the original name as actFileName, a stream
		// URL and the final dimensions.
		context.setDCMessage("ok", "");
		context.getDCMessage().addAttr("fileName", context.getFileName());
		context.getDCMessage().addAttr("fileUUID", uuid);
		context.getDCMessage().addAttr("actFileName", fileName);
		context.getDCMessage().addAttr("url", context.getStremURL());
		context.getDCMessage().addAttr("width", width);
		context.getDCMessage().addAttr("height", height);
		return true;
	}

	@Override
	public void uploadSuccess(Map<String, Object> param) {
		DCContext context = (DCContext)param.get("DCContext");
		// The group value is used as the user id for the cache lookup; nothing is recorded if no
		// cached user matches.
		UserModel user = UserCache.getModel(context.getGroupValue());
		if (user == null) {
			return;
		}
		File dir = new File(context.getPath());

		if (dir != null && dir.exists()) {
			// Only the first name returned by dir.list() is used, and its modification time is
			// stored on the user model.
			String[] files = dir.list();
			if (files.length != 0) {
				String fileName = files[0];
				File photoFile = new File(dir.getPath() + "/" + fileName);
				((UserModelImpl) user).setPhotoLastModified(photoFile.lastModified());
			}
		}
	}

	@Override
	public InputStream downloadContent(Map<String, Object> param) throws Exception {
		DCContext context = (DCContext)param.get("DCContext");
		// Streams the context's file path directly; the caller must close the returned stream.
		return new FileInputStream(context.getFilePath());
	}

	@Override
	public void downloadComplete(Map<String, Object> param) {
		// Only defers to the base class.
		super.downloadComplete(param);
	}
	
	
}
