/*
 * Renders a form field that shows one stored picture and opens a dialog for setting it, and crops
 * an uploaded picture on the server. getConfigJson and getUI both list the files stored under the
 * "!photo-" profile for a group value (the configured url) and the item id. They pick a matching
 * file's download URL, falling back to a default image. openWin fills an HTML page template for
 * the dialog, and savePhoto decrypts a stored upload, crops it with ImageIO and re-encrypts it.
 * decryptFile and encryptFile convert between the encrypted and plain copies and delete their
 * input only when they succeed.
 */
package com.evvalio.bpms.ui.adv.logophoto;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.AtScriptEngine;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCStoreUtil;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class FormUIComponentLogoPhotoImpl extends AbstractUIComponent {
	public FormUIComponentLogoPhotoImpl(UIContext context) {
		super(context);
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		return null;
	}

	@Override
	public JSONObject getConfigJson(BOItemModel boItemModel, UIContext context) {
		JSONObject configJson = super.getConfigJson(boItemModel, context);
		// Without a form model the app id falls back to "_bpm.platform", so the profile lookup
		// below still gets an app id.
		String appId = context.getFormModel() == null ? "_bpm.platform" : context.getFormModel().getAppId();
		String fileValue = boItemModel.getId();
		String url = configJson.getString("url");
		String src="../commons/img/picture.png";
		// The empty file name makes this context address the whole group and item, so list()
		// returns every stored file for them.
		DCContext dc = new DCContext(context.getUserContext(),DCProfileManager.getDCProfile(appId, "!photo-"), appId, url,fileValue,"");
		Map<String,Object> files= DCStoreUtil.create(dc).list();
		if(files!=null){
			Iterator<Map.Entry<String, Object>> entries = files.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, Object> entry = entries.next();
				String fileName = entry.getKey();
				// A name matches when it contains url followed by a dot: with url "u1", "u1.jpg"
				// matches but "u1_big.jpg" does not. If several names match, the last one iterated
				// wins because src is overwritten. Here url is the raw config value and is not
				// evaluated as a script.
				if(fileName.contains(url+".")){
					dc = new DCContext(context.getUserContext(),DCProfileManager.getDCProfile(appId, "!photo-"), appId, url,fileValue,fileName);
					src=dc.getDownloadURL();
				}
			}
		}
		configJson.put("src", src);
		return configJson;
	}
	
	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd) {
		return "";
	}

	@Override
	public String getUI(UIContext context, boolean readonly) {
		String appId = context.getFormModel() == null ? "_bpm.platform" : context.getFormModel().getAppId();
		BOItemModel boItemModel = context.getBoItemModel();
		String boId = boItemModel.getBoModelId();
		BOModel bo = BOCache.getInstance().getModel(boId);
		// src set by getConfigJson is not used here; the lookup is repeated below with the
		// script-evaluated url.
		JSONObject configJson = getConfigJson(boItemModel, context);
		StringBuilder html = new StringBuilder();
		// 移动端强制只读
		if (context.getDeviceType().equals("mobile")) {
			readonly = true;
		}
		/*JSON外属性*/
		String boName = bo.getName();
		String fileValue = boItemModel.getId();
		String photoName = context.getValue()==null?"":context.getValue();
		
		String url = configJson.getString("url");
		
		// The evaluated url is the group value used both for the file listing and in the dialog
		// call.
		url = AtScriptEngine.getInstance().execute(url, context);
		
		// A value containing a single quote, a plus or a space returns a message string instead of
		// HTML. The check runs before any store access.
		if ((photoName.indexOf("'")) != -1 || (photoName.indexOf("+")) != -1 || ((photoName.indexOf(" "))) != -1) { 
			return "!头像标识不允许包含特殊字符"; 
		} 

		String src="";
		
		DCContext dc = new DCContext(context.getUserContext(),DCProfileManager.getDCProfile(appId, "!photo-"), appId, url,fileValue,"");
		Map<String,Object> files= DCStoreUtil.create(dc).list();
		if(files!=null){
			Iterator<Map.Entry<String, Object>> entries = files.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, Object> entry = entries.next();
				String fileName = entry.getKey();
				// Same rule as in getConfigJson, but applied to the evaluated url.
				if(fileName.contains(url+".")){
					dc = new DCContext(context.getUserContext(),DCProfileManager.getDCProfile(appId, "!photo-"), appId, url,fileValue,fileName);
					src=dc.getDownloadURL();
				}
			}
		}
		
		//附加标识,权限"disable",表单只读自动
		if(!readonly){
			// The match is case-insensitive and on any substring, so an extend code such as
			// "Disabled" also makes the field read-only.
			if (boItemModel.getComponentExtendCode().toLowerCase().indexOf("disable")>-1) {
				readonly = true;
			}
		}
		
		// The width, height and title defaults stay strings because they are only concatenated
		// into the onclick call.
		String picWidth = configJson.getString("pic_width");
		if (UtilString.isEmpty(picWidth))
			picWidth = "200";
		
		String picHeight = configJson.getString("pic_height");
		if (UtilString.isEmpty(picHeight))
			picHeight = "200";
		
		String picTitle = configJson.getString("pic_title");
		if (UtilString.isEmpty(picTitle))
			picTitle = "图片设置";
		
		if(!readonly){
			String  boItemName = boItemModel.getName();
			// The hidden field carries photoName in both branches, so the value is present whether
			// or not the picture can be edited.
			html.append(getHiddenUI(context, photoName));
			html.append("<div style='height:120px;")
				.append("background-color:#FFFFFF' id='"+boItemName+"_URL' name='"+boItemName+"_URL' title='"+Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context))+"'>");
			html.append("<img style='height:120px;");
			 // The dialog call passes, in this order: item name, app id, evaluated url, item id,
			 // BO name, width, height and title. An empty src shows the default picture instead.
			 html.append("cursor:pointer;' title='"+Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context))+"' onclick=\"openLogoPhotoDialog('" + boItemName + "','" + appId + "','" + url + "','" + fileValue + "','" + boName + "','" + picWidth + "','" + picHeight + "','" + picTitle + "');\"  src='" + ("".equals(src)?"../commons/img/picture.png":src) + "' border=0>");
			
			html.append("</div>");
		}else{
			html.append(getHiddenUI(context, photoName));
			html.append("<img style='height:120px;")
			 .append("' src='" + ("".equals(src)?"../commons/img/picture.png":src) + "' border=0>");
		}
		return html.toString();
	}

	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		return null;
	}

	@Override
	public String getCustomUIJoinScript(UIContext context) {
		StringBuilder html = new StringBuilder();
		// Returns the link and script tags for the Jcrop library, which is loaded from relative
		// commons paths.
		html.append("<link rel='stylesheet' type='text/css' href='../commons/js/jquery/scripts/ui/jquery.jcrop/css/jquery.Jcrop.css' />\n");
		html.append("<script type='text/javascript' src='../commons/js/jquery/scripts/ui/jquery.jcrop/js/jquery.Jcrop.js'></script>\n");
		return html.toString();
	}
	
	/**
	 * When fileValue is empty, the item id is looked up from the BO name and field name. isRead
	 * selects both the file and the template: read mode takes the last file without "_big", and
	 * edit mode takes the last file containing groupValue + "_big". The cropped result is always
	 * named groupValue + ".jpg".
	 */
	public static String openWin(UserContext userContext,String name, String appId, String groupValue,String fileValue,String boName,String picWidth,String picHeight,String picTitle,String rowIndx , boolean isRead){
		String src="";
		if("".equals(fileValue)){	
			BOItemModel bm = BOCache.getInstance().getBOItemModelByBOName(boName, name);
			fileValue = bm.getId();
		}
			
		DCContext dc = new DCContext(userContext,DCProfileManager.getDCProfile(appId, "!photo-"), appId, groupValue,fileValue,"");
		String srcFileName = "";
		String destFileName = groupValue + ".jpg";
		Map<String,Object> files= DCStoreUtil.create(dc).list();
		if(files!=null){
			Iterator<Map.Entry<String, Object>> entries = files.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, Object> entry = entries.next();
				String fileName = entry.getKey();	
				// Example: with groupValue "g1" and files "g1.jpg" and "g1_big.png", read mode
				// picks "g1.jpg" and edit mode picks "g1_big.png". When nothing matches, src and
				// srcFileName stay empty.
				if((isRead && !fileName.contains("_big")) || (!isRead && fileName.contains(groupValue + "_big"))){
					dc = new DCContext(userContext,DCProfileManager.getDCProfile(appId, "!photo-"), appId, groupValue,fileValue,fileName);
					src=dc.getDownloadURL();					
					srcFileName = fileName;
				}
			}
		}
		
		// Each key becomes a macro in the merged template, so renaming a key changes what the
		// template can reference.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", userContext.getSessionId());
		macroLibraries.put("name", name);
		macroLibraries.put("appId", appId);
		macroLibraries.put("groupValue", groupValue);
		macroLibraries.put("fileValue", fileValue);
		macroLibraries.put("boName", boName);
		macroLibraries.put("src", src);
		macroLibraries.put("srcFileName", srcFileName);
		macroLibraries.put("destFileName", destFileName);
		macroLibraries.put("picWidth", picWidth);
		macroLibraries.put("picHeight", picHeight);
		macroLibraries.put("picTitle", picTitle);
		macroLibraries.put("rowIndx", rowIndx);
		
		if(isRead)
			return HtmlPageTemplate.merge("_bpm.platform", "console.common.readlogophoto.htm", macroLibraries);
		else
			return HtmlPageTemplate.merge("_bpm.platform", "console.common.logophoto.htm", macroLibraries);
	}
	
	/**
	 * Always opens the edit dialog, because isRead is passed as false.
	 */
	@Deprecated
	public static String openWin(UserContext userContext,String name, String appId, String groupValue,String fileValue,String boName,String picWidth,String picHeight,String picTitle,String rowIndx){
		
		return openWin(userContext, name, appId, groupValue, fileValue, boName, picWidth, picHeight, picTitle, rowIndx,false);
	}
	
	/**
	 * 截取图片
	 */
	public static String savePhoto(UserContext userContext, int x, int y, int w, int h, String fileName, String appId,String realName) {
		// Stored files live under the encrypted name, while cropping needs the plain name. path is
		// the encrypted copy and realPath is the plain copy, both in the context directory.
		DCContext dcContext = new DCContext(userContext,DCProfileManager.getDCProfile(appId, "!form-ui-file-"), appId, realName,"3",fileName);
		DCUtil.getInstance();
		String newFileName = DCUtil.encryptFileName(fileName);
		String path = dcContext.getPath() + newFileName;
		String realPath = dcContext.getPath() + fileName;
		// When either name resolves outside the context directory, for example through "../" in
		// fileName, the download URL is returned and no file is read or written.
		if (!isInsideDir(dcContext.getPath(), path) || !isInsideDir(dcContext.getPath(), realPath)) {
			return dcContext.getDownloadURL();
		}
		/**
		 * 解密文件到实际文件名
		 */
		decryptFile(dcContext,path,realPath);
		// decryptFile deletes the encrypted file only on success, so if it still exists the
		// decryption did not finish. The plain copy is removed and nothing is cropped.
		if (new File(path).exists()) {
			new File(realPath).delete();
			return dcContext.getDownloadURL();
		}
		
		File f = new File(realPath);
		if (f != null) {
			try { 
			      // 读取文件内容到内存
			      FileInputStream in = new FileInputStream(f);
			      ByteArrayOutputStream o = new ByteArrayOutputStream();
			      // The whole file is buffered in memory before reading, so the same file can be
			      // overwritten with the crop afterwards.
			      UtilIO.copyAndCloseInput(in, o);
			      ByteArrayInputStream input = new ByteArrayInputStream(o.toByteArray());
			      // 得到编码格式
			      Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(getFileExt(f.getName()));
			      // The reader is chosen by file extension. If ImageIO has no reader for it,
			      // next() throws NoSuchElementException, which the IOException handler below does
			      // not catch.
			      ImageReader reader = readers.next();
			      // 得到二进制数据,并转换为图片流
			      ImageInputStream iis = ImageIO.createImageInputStream(input);
			      // 获取图片流
			      reader.setInput(iis, true);
			      ImageReadParam param = reader.getDefaultReadParam();
			      // The region is in source pixels: (10, 20, 100, 100) reads a 100 by 100 block
			      // starting at column 10, row 20.
			      Rectangle rect = new Rectangle(x, y, w, h);
			      // 设置裁剪区域
			      param.setSourceRegion(rect);
			      BufferedImage bi = reader.read(0, param);
			      // The crop replaces the plain file in the same format as its extension.
			      FileOutputStream outStream = new FileOutputStream(f);
			      ImageIO.write(bi, getFileExt(f.getName()), outStream);//通过io流生成图片
			      outStream.close();
			    } catch (IOException e) {
			      e.printStackTrace();
			    }
		}
		/**
		 * 加密实际文件名到文件
		 */
		encryptFile(dcContext,path,realPath);		
		return dcContext.getDownloadURL();
	}
	
	/**
	 * The key comes from the encrypted path, the same one encryptFile uses, so the two calls undo
	 * each other. The size is taken from available() and returned in whole kilobytes, so 2,500
	 * bytes gives 2. An empty input skips AES but still counts as done, which deletes it and
	 * leaves an empty plain file.
	 */
	public static int decryptFile(DCContext context,String path, String realPath) {
		int fileSize = 0;
		String password = DCUtil.getSecurityKey(path);
		FileOutputStream out = null;
		FileInputStream in = null;
		File inFile = new File(path);
		File outFile = new File(realPath);
		boolean done = false;
		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			int len = in.available();
			fileSize = len;
			if (len > 0)
				AES.decrypt(in, out, password);
			done = true;
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			try {
				in.close();
				in = null;
				out.close();
				out = null;
			}
			catch (Exception e) {
			}
			// The encrypted input is removed only after a completed decryption; errors while
			// closing the streams are ignored.
			if (done)
				inFile.delete();
		}
		return fileSize / 1024;
	}
	
	/**
	 * Mirrors decryptFile: it reads the plain file, writes the encrypted one, and deletes the
	 * plain file only on success.
	 */
	public static int encryptFile(DCContext context,String path, String realPath) {
		int fileSize = 0;
		String password = DCUtil.getSecurityKey(path);
		FileOutputStream out = null;
		FileInputStream in = null;
		File inFile = new File(realPath);
		File outFile = new File(path);
		boolean done = false;
		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			int len = in.available();
			fileSize = len;
			if (len > 0)
				AES.encrypt(in, out, password);
			done = true;
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			try {
				in.close();
				in = null;
				out.close();
				out = null;
			}
			catch (Exception e) {
			}
			if (done)
				inFile.delete();
		}
		return fileSize / 1024;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The added separator keeps
	 * "/data/a" from matching "/data/ab/x". A path equal to the directory itself returns false,
	 * and so does any IOException.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns the text after the last dot as is, so "a.b.PNG" gives "PNG" and a name without a dot
	 * gives "".
	 */
	private static String getFileExt(String fileName){
	    int pos = fileName.lastIndexOf('.');
	    if (pos == -1)
	      return "";
	    return fileName.substring(pos + 1);
	  }
}
