/*
 * Post-processes uploads into the temporary repository according to the context's group value. For
 * "appicon", img checks that the image is exactly 16, 64 or 96 pixels square and rights it by EXIF
 * orientation. uploadSuccess then copies it beside the upload under a fixed icon name chosen by
 * width and replies with its size, name and URL. For "developcer", the upload is moved to a fixed
 * developer key file and the key is reloaded; the file is kept and described only when it is an
 * ISV key.
 */
package com.evvalio.bpms.server.fs.impl;

import com.evvalio.bpms.server.DeveloperKey;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilIO;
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

public class TempFileProcessor extends AbstFileProcessor implements FileProcessorListener {
	
	@Override
	public void uploadSuccess(Map<String, Object> param) {
	    DCContext context = (DCContext)param.get("DCContext");
		String groupValue = context.getGroupValue();
		// Any other group value leaves the context and its message untouched.
		if (groupValue.equals("appicon")) {
			boolean flag=img(context);
			if (flag) {
				context.getFileValue();
				File tempImage = new File(context.getPath() + context.getFileName());
				int width = 0, height = 0;			
				// The ok message is set before measuring so width and height can be attached to
				// it; a later copy failure replaces it with an error.
				context.setDCMessage("ok","");
				try {
					BufferedImage bi = ImageIO.read(tempImage);
					if (bi != null) {
						width = bi.getWidth();
						height = bi.getHeight();
						context.getDCMessage().addAttr("width", width);
						context.getDCMessage().addAttr("height", height);											
					}			
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The icon name depends on width alone: 96 and 64 map to their own names, and
				// everything else, including 16 or an unreadable image that leaves width at 0,
				// maps to icon16_01.png.
				if(width==96) {
					context.setFileName("icon96_01.png");
				} else if(width==64) {
					context.setFileName("icon64_01.png");
				} else {
					context.setFileName("icon16_01.png");
				}
				// Changing the file name first makes the copy target and the download URL below
				// point at the icon, while tempImage still names the upload.
				File iconImg = new File(context.getPath()+context.getFileName());
				
				DataInputStream dataIn = null;
				DataOutputStream os = null;
				try {
					FileInputStream sourceStream = new FileInputStream(tempImage);
					dataIn = new DataInputStream(sourceStream);
					os = new DataOutputStream(new FileOutputStream(iconImg));
					UtilIO.copy(dataIn, os);
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
					context.setDCMessage("error", e .getMessage());
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (Exception ignore) {
						}
					}
				}	
				context.getDCMessage().addAttr("fileName", context.getFileName() );
				String url = context.getDownloadURL();
				context.getDCMessage().addAttr("url", url );
			}
		} else if (groupValue.equals("developcer")) {
			// The destination is fixed relative to the working directory; a failed move is only
			// logged and the key is reloaded regardless.
			String developerpath="../apps/developer.csr";
			File sourceFile = new File(context.getFilePath());
			File targetFile = new File(developerpath);
			try {
				UtilFile.moveFile(sourceFile, targetFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			DeveloperKey.reload();
			boolean isISVKey = DeveloperKey.isISVKey();
			if(isISVKey) {
				context.setDCMessage("ok","");
				context.getDCMessage().addAttr("fileName", "developer.csr" );
				context.getDCMessage().addAttr("developername", DeveloperKey.getDeveloperName());
				context.getDCMessage().addAttr("expirationDate", DeveloperKey.getExpirationDate());
				String url = context.getDownloadURL();
				context.getDCMessage().addAttr("url", url );
			}else{
				// A non-ISV key is removed from the fixed location, and no message is set for this
				// case.
				targetFile.delete();
			}
		}
	}
	
	 
	/**
	 * Returns true only when the image is exactly 16x16, 64x64 or 96x96 and no IO or
	 * image-processing error occurs; any other size deletes the upload and records an error.
	 */
	public boolean img(DCContext context) {
		File tempImage = new File(context.getPath() + context.getFileName());
		int width = 0, height = 0;
		boolean isMoved = false;// 图片尺寸是否符合图标要求
		try {
			BufferedImage bi = ImageIO.read(tempImage);
			if (bi == null) {
				context.setDCMessage("error","读取图像出错!");										
				return isMoved;
			}
			width = bi.getWidth();
			height = bi.getHeight();
			if((width == 16 && height == 16) || (width == 64 && height == 64) || (width == 96 && height == 96)) {
				// Set before the EXIF step, so an image without orientation data still passes.
				isMoved = true;
			}else {
				tempImage.delete();
				context.setDCMessage("error", "图片宽和高不符合条件,请重新上传");
				return isMoved;
			}
			

			// 按EXIF方向信息校正图片角度
			Metadata metadata = ImageMetadataReader.readMetadata(tempImage);
			// 获取ExifIFD0Directory对象
			Directory exif = null;
			for (Directory directory : metadata.getDirectoriesOfType(ExifIFD0Directory.class)) {
				if (directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
					exif = directory;
				}
			}
			if (exif != null) {
				int degree = 0;// 需要旋转多少角度
				int orientation = 0;// 照片方向
				try {
					orientation = exif.getInt(ExifIFD0Directory.TAG_ORIENTATION);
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
					
				}// 旋转图片
				
				if (degree != 0) {
					int type = bi.getColorModel().getTransparency();
					if (degree == 180) {
						BufferedImage img = new BufferedImage(width, height, type);
						Graphics2D graphics2d = img.createGraphics();

						graphics2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						graphics2d.rotate(Math.toRadians(degree), width / 2, height / 2);

						graphics2d.drawImage(bi, 0, 0, null);
						graphics2d.dispose();
						ImageIO.write(img, "JPG", tempImage);
						isMoved = true;
					}
					// 旋转90或270度时宽高互换，需要调整绘制位置
					if (degree == 90 || degree == 270) {
						// Only square sizes reach this point, so the swap changes nothing and both
						// offsets come out zero: for a 64x64 icon, width > height is false, giving
						// y = -(64-64)/2 = 0 and x = 0, with rotation about (32, 32).
						width = bi.getHeight();
						height = bi.getWidth();
						BufferedImage img = new BufferedImage(width, height, type);
						Graphics2D graphics2d = img.createGraphics();
						graphics2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						graphics2d.rotate(Math.toRadians(degree), width / 2, height / 2);
						int x = 0;
						int y = 0;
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
						isMoved = true;
					}
				} else {
					isMoved = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			context.setDCMessage("error","图片处理出错：" + e.getMessage());
			return false;
		} catch (JpegProcessingException e) {
			// JpegProcessingException extends ImageProcessingException and is caught first; it is
			// only logged, and isMoved keeps the true set by the size check.
			e.printStackTrace();
		} catch (ImageProcessingException e) {
			e.printStackTrace();
			context.setDCMessage("error", "图片处理出错：" + e.getMessage());
			return false;
		}
		return isMoved;
	}
	

	@Override
	public InputStream downloadContent(Map<String, Object> param) throws Exception {
		DCContext context = (DCContext)param.get("DCContext");
		// Opens the file at the context's full path; the caller must close the returned stream.
		return new FileInputStream(context.getFilePath());
	}
 
}
