/*
 * Locates dictionary XML files under an application's path and reads them as dom4j documents. Each
 * parsed document is cached by application, file name and source until the file's modification
 * time changes. Xml2DictUtil builds models from these documents, and the listing methods here use
 * those models to split a directory's files by whether a target is set. The rest supplies helpers
 * for condition-group HTML, name truncation and a small input widget.
 */
package com.evvalio.bpms.commons.dictionary.util;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.model.QueryModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * XML模块工具类
 * 
 */
public class XmlUtil {

	/**
	 * Relative folder for dictionary files, appended to AppContext.getPath with no separator
	 * between them; the refer folder below works the same way.
	 */
	public static final String RESOURCE_BUNDLE_REPOSITORY_DIC = "repository/dictionary/dic";

	public static final String RESOURCE_BUNDLE_REPOSITORY_REFER = "repository/dictionary/refer";

	/**
	 * 缓存
	 */
	private static Map<String, DictCacheModel> DictList = new ConcurrentHashMap<String, XmlUtil.DictCacheModel>();

	/**
	 * Cache entry: the parsed document and the file's modification time when it was read; a
	 * mismatch on a later read discards the entry.
	 */
	private static class DictCacheModel {
		private Document doc;
		private Long lastModefy = null;
	}

	public static Document read(String appId,String fileName,boolean isDic) {
		return read(appId, fileName,isDic, false);
	}
	
	private static String getDictKey(String appId,String fileName,boolean isDic) {
		// For example, app1, a.xml and isDic true give app1|a.xml|0; refer files end in 1, so the
		// same name in both folders is cached separately.
		return appId+"|"+fileName+"|"+(isDic?0:1);
	}
	
	/**
	 * 读取模型文件
	 * @param appId
	 * @param fileName
	 * @param isDic
	 * @param isCheck
	 * @return
	 */
	public static Document read(String appId, String fileName,boolean isDic,boolean isCheck) {
		String diKey = getDictKey(appId, fileName, isDic);
		DictCacheModel dm = DictList.get(diKey);
		String xml = getDictionaryFile(appId,fileName,isDic);
		File file = new File(xml);
		// Fast path without locking: a matching timestamp returns the cached document, and a stale
		// entry is evicted before reloading.
		if (dm != null) {
			if (dm.lastModefy == file.lastModified())
				return dm.doc;
			else
				DictList.remove(diKey);
		}
		// The interned key serves as a per-file lock, so concurrent first reads parse the file
		// once; the second lookup returns a document another thread has just stored.
		synchronized (diKey.intern()) {
			dm = DictList.get(diKey);
			if (dm != null)
				return dm.doc;
			SAXReader saxreader = new SAXReader();
			Document document = null;
			try {
				// Only successful parses are cached. A missing or malformed file throws when
				// isCheck is true; otherwise an empty, rootless document is returned uncached and
				// rebuilt on every call.
				if(file.exists()) {
					document = saxreader.read(xml);
					dm = new DictCacheModel();
					dm.doc = document;
					dm.lastModefy = file.lastModified();
					DictList.put(diKey, dm);
					return dm.doc;	
				} else {
					if(isCheck) {
						throw new AWSException("文件"+xml+"不存在");
					}
				}
			} catch (DocumentException e) {
				if(isCheck) {
					throw new AWSException("文件"+xml+"格式不正确");
				}
			}
			return saxreader.getDocumentFactory().createDocument();
		}
	}

	/**
	 * 获取文件路径
	 * @param appId
	 * @param fileName
	 * @param isDic
	 * @return
	 */
	public static String getDictionaryFile(String appId, String fileName,boolean isDic) {
		// A context ending in repository/dictionary/dic plus a.xml gives that folder followed by
		// /a.xml.
		return getDictionaryContext(appId,isDic)+"/"+fileName;
	}

	/**
	 * 获取资源包路径
	 * @param appId
	 * @param isDic
	 * @return
	 */
	public static String getDictionaryContext(String appId,boolean isDic) {
	    return getRealPath(appId,isDic);
	}

	/**
	 * 根据应用ID获取实际路径
	 * @param appId
	 * @param isDic
	 */
	private static String getRealPath(String appId,boolean isDic) {
		AppContext app = SDK.getAppAPI().getAppContext(appId);
		return app.getPath() + (isDic ?RESOURCE_BUNDLE_REPOSITORY_DIC : RESOURCE_BUNDLE_REPOSITORY_REFER);
	}

	/**
	 * 读取目录下所有未配置target的XML文件名称
	 * 
	 * @param appId
	 * @param isDic
	 * @return
	 */
	public static List<String> getFileName(String appId,boolean isDic) {
		// Keeps files that pass the ignore check and isDictFile and whose model has no target;
		// each file is fully parsed through getModel, and the cache keeps repeat calls cheap while
		// files are unchanged.
		String path = getDictionaryContext(appId, isDic);
		File files = new File(path);
		List<String> names = new ArrayList<String>();
		if(!files.exists()) {
			return names;
		}
		for (File file : files.listFiles()) {
			if (!AppsResource.isIgnoreResource(file)) {
				if(isDictFile(file.getName())){
					DictModel model = Xml2DictUtil.getModel(appId,file.getName(),isDic);
					if(UtilString.isEmpty(model.getTarget())){
						names.add(file.getName());		
					}
				} 
			}
		}
		return names;
	}
	
	
	/**
	 * 获取所有配置了target的xml
	 * 
	 * @param appId
	 * @param isDic
	 * @return
	 */
	public static List<String> getCopy2Grid(String appId,boolean isDic) {
		// Counterpart of getFileName: keeps the files whose model does have a target.
		String path = getDictionaryContext(appId, isDic);
		File files = new File(path);
		List<String> names = new ArrayList<String>();
		if(files.exists()){
			for (File file : files.listFiles()) {
				if (!AppsResource.isIgnoreResource(file)) {
					if(isDictFile(file.getName())){
						DictModel model = Xml2DictUtil.getModel(appId,file.getName(),isDic);
						if(!UtilString.isEmpty(model.getTarget())){
							names.add(file.getName());		
						}
					}			
				}
			}
		}
		return names;
	}

	/**
	 * name超过l返回...
	 * 
	 * @param name
	 * @param l
	 * @return
	 */
	public static String getNewName(String name, int l) {
		// Name abcdef with l of 3 gives abc...; names of at most l characters, and null, come back
		// unchanged, while a negative l throws from substring.
		if (name != null && name.length() > l) {
			name = name.substring(0, l) + "...";
		}
		return name;
	}
	
	//true 来源 数据字典 false 来源工作室
	public static boolean isDictFile(String name) {

		// Returns false only when the name contains the refer folder path text; any other name,
		// including non-XML files, counts as a dictionary file.
		boolean isDictFile=true;
		if(name.indexOf(RESOURCE_BUNDLE_REPOSITORY_REFER)>-1) {
			isDictFile=false;
		}
		return isDictFile;
	}
	
	//------------------------------------------下面这是Refer公共操作

	  public final static String COMPONENT_TYPE_TEXT = "文本";
	  public final static String COMPONENT_TYPE_DATE = "日期";
	  public final static String COMPONENT_TYPE_DATETIME = "日期时间";
	  public final static String COMPONENT_TYPE_TIME = "时间";
	  public final static String COMPONENT_TYPE_COMBOX = "列表";
	  public final static String COMPONENT_TYPE_ADDRESS = "地址簿";
	  public final static String COMPONENT_TYPE_TREEDICTIONARY = "树形数据字典";
	  /**
	   * Display labels for the UI component types in a fixed order; UItypeHtml switches on the
	   * same labels.
	   */
	  public final static String[] COMPONENT = { COMPONENT_TYPE_TEXT, COMPONENT_TYPE_DATE, COMPONENT_TYPE_DATETIME, COMPONENT_TYPE_TIME, COMPONENT_TYPE_COMBOX, COMPONENT_TYPE_ADDRESS,COMPONENT_TYPE_TREEDICTIONARY};


	/**
	 * Appends one block per query to builder and returns the same builder for chaining; an empty
	 * list leaves it untouched. Mobile callers get the _mobile variants of three CSS classes.
	 */
	public static StringBuilder getConditionGroup(StringBuilder builder, List<QueryModel> copyList,boolean isMobile) {
		if (!copyList.isEmpty()) {
			String groupDefCss = "condition_group";
			String editConCss = "condition_edit";
			String conNameCss = "condition_name";
			if (isMobile) {
				groupDefCss = "condition_group_mobile";
				editConCss = "condition_edit_mobile";
				conNameCss = "condition_name_mobile";
			}
			for (QueryModel model : copyList) {
				// id and name are escaped because they go into single-quoted attributes and
				// element text.
				String id = escapeHtml(model.getId());
				String name = escapeHtml(model.getName());
				builder.append("<div class='" + groupDefCss + "' id='" + id + "'>");
				builder.append("<div class='condition_name_edit' id='" + id + "'>");
				builder.append("<div class='" + conNameCss + "'>" + name + "</div>");
				builder.append("<div class='condition_edit_del'>");
				builder.append("<div class='" + editConCss + "' id='" + id
						+ "' value='" + name + "'><i style='cursor: pointer;' class=\"awsui-iconfont\">&#58934;</i></div>");
				builder.append("<div class=\"condition_del\"><i class=\"awsui-iconfont\">&#58918;</i></div>");
				builder.append("</div>");
				builder.append("</div>");
				builder.append("<div class='condition_edit_item' id='" + id
						+ "' value='" + name + "' ></div>");
				builder.append("</div>");
			}
		}
		return builder;
	}

	/**
	 * & is replaced first so the entities made by later replacements are not escaped again: a<b
	 * becomes a&lt;b, not a&amp;lt;b. Null passes through unchanged.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}


	
	 /**
     * 生成UI
     * 
     * @param me
     * @param uiName
     * @param config
     * @return
     */
    public static String UItypeHtml(UserContext me, String uiName, String config) {
    	// Only the address-book label produces markup; any other uiName returns an empty string.
    	StringBuffer md=new StringBuffer();
        switch (uiName) {
            case COMPONENT_TYPE_ADDRESS: {
            	
                // An empty config falls back to a default user-address setting, so the JSON parse
                // below always has input.
                if (UtilString.isEmpty(config)) {
                	config = "{\"placeholder\":\"\",\"addressType\":\"user\",\"isAdvMode\":false}";
                }
                JSONObject json = UtilSerialize.parseObject(config);
                json.getJSONObject("addressSetting");
                
                md.append("<input class=\"awsui-input\" type='text'");
                md.append(" id='"+"222222"+"'");
                
                md.append(" readonly='readonly'");
                md.append(" value=\"" + "1234" + "\"");
                md.append("/>");

                // The inline script pushes the input's id, with dots escaped, together with the
                // parsed config onto the page's addressConfig list.
                md.append("<script>addressConfig.push([\"" + "222222".replace(".", "\\\\.") + "\"," + json.toString() + "]);</script>");

                return md.toString();
            }
        }
		return "";
    }

    
	
}
