/*
 * Turns a dictionary XML document into a DictModel. getModel reads the document through XmlUtil's
 * cache. It then collects field elements with parserField, copies the root's simple children with
 * parserCommon, picks the data factory with parseDataSource, and turns query elements holding JSON
 * arrays into saved query models. The two getList variants walk an application's dictionary
 * directory, build a model per file and keep those whose category qualifies. setXmlProperty writes
 * key/value pairs back into a file's root children; rewriting the file changes its modification
 * time, so XmlUtil's cache reloads it on the next read.
 */
package com.evvalio.bpms.commons.dictionary.util;

import com.evvalio.bpms.commons.dictionary.core.base.AdapterData;
import com.evvalio.bpms.commons.dictionary.core.datasource.jdbc.CCDBData;
import com.evvalio.bpms.commons.dictionary.core.datasource.local.AWSDBData;
import com.evvalio.bpms.commons.dictionary.model.DictConditionModel;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.model.QueryModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * XML中分离出查询配置模型
 * 
 */
public class Xml2DictUtil {

	/**
	 * 分离过滤查询模型
	 * @param doc
	 * @return
	 */
	public static List<QueryModel> parseConditions(Document doc) {
		// An empty list comes back for a null document or one without a root, such as the empty
		// document XmlUtil.read returns for a missing file.
		List<QueryModel> list = new ArrayList<QueryModel>();
		if (doc == null) {
			return list;
		}
		Element root = doc.getRootElement();
		if (root == null) {
			return list;
		}       
		@SuppressWarnings("unchecked")
		Iterator<Element> it = root.elementIterator();
		while (it.hasNext()) {
			// A model is created for every child, but only query elements are filled and added;
			// other children are skipped.
			QueryModel model = new QueryModel();
			Element e = it.next();
			if(e.getName().equals("query")) {
				Attribute id = e.attribute("id");
				Attribute name = e.attribute("name");
				Attribute user = e.attribute("user");
				Attribute share = e.attribute("share");
				
				// Each query element must carry id, name, user and share attributes; getText is
				// called on them directly, so a missing one ends the parse with an exception.
				model.setId(id.getText());
				model.setName(name.getText());
				model.setUser(user.getText());
				// parseBoolean yields true only for the text true in any letter case; anything
				// else, such as yes or an empty string, gives false.
				model.setShare(Boolean.parseBoolean(share.getText()));
				
				// The element text must be a JSON array of objects, each mapped property by
				// property onto DictConditionModel; an array of two objects gives two conditions.
				JSONArray condtions = JSONArray.parseArray(e.getTextTrim());
				List<DictConditionModel> conditonList = new ArrayList<DictConditionModel>();
				for (int i = 0; i < condtions.size(); i++) {
					JSONObject condition = (JSONObject) condtions.get(i);
					//格式转换
					DictConditionModel conditionModel = JSONObject.toJavaObject(condition, DictConditionModel.class);
					conditonList.add(conditionModel);
				}
				model.setConditionModel(conditonList);
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * Copies the root's direct children into model by tag name, with data/sql and page/line as
	 * aliases for the same property; unknown tags are ignored and a later duplicate tag overwrites
	 * an earlier one.
	 */
	private static void parserCommon(Document doc, DictModel model) {
		if (doc == null) {
			return;
		}
		Element root = doc.getRootElement();
		if (root == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		Iterator<Element> it = root.elementIterator();
		while (it.hasNext()) {
			Element e = it.next();
			String value = e.getTextTrim();
			if (e.getName().equals("id")) {
				model.setId(value);
			} else if(e.getName().equals("categoryName")){
				model.setCategoryName(value);
			} else if (e.getName().equals("title")) {
				model.setTitle(value);
			} else if (e.getName().equals("data") || e.getName().equals("sql")) {
				model.setData(value);
			} else if (e.getName().equals("page") || e.getName().equals("line")) {
				// page or line must hold an integer: text 10 sets 10, while an empty or
				// non-numeric value throws NumberFormatException and stops the whole parse.
				model.setPage(Integer.parseInt(value));
			} else if (e.getName().equals("wordWrap")) {
				model.setWordWrap(Boolean.parseBoolean(value));
			} else if (e.getName().equals("saveForm")) {
				model.setSaveForm(Boolean.parseBoolean(value));
			} else if (e.getName().equals("checkNotNull")) {
				model.setCheckNotNull(Boolean.parseBoolean(value));
			}else if (e.getName().equals("aftersaveAlert")) {
				model.setAftersaveAlert(Boolean.parseBoolean(value));
			} else if (e.getName().equals("showChoose")) {
				model.setShowChoose(Boolean.parseBoolean(value));
			} else if (e.getName().equals("source")) {
				model.setSource(value);
			} else if (e.getName().equals("target")) {
				model.setTarget(value);
			} else if (e.getName().equals("insert-after-javascript")) {
				model.setJsAfter(value);
			} else if (e.getName().equals("insert-before-javascript")) {
				model.setJsBefore(value);
			} else if (e.getName().equals("managed")) {
				model.setManaged(Boolean.parseBoolean(value));
			} else if (e.getName().equals("administrator")) {
				model.setAdministrator(value);
			}else if (e.getName().equals("createUser")) {
				model.setCreateUser(value);
			}else if (e.getName().equals("configParam")) {
				// Bad JSON in configParam is swallowed and leaves the config unset.
				try {
					model.setConfig(JSONObject.parseObject(value));
				} catch (Exception ex) {
				}
			}
		}
		// Data-source selection runs here too, so parserCommon alone yields a model whose data
		// factory is set.
		parseDataSource(model, doc);
	}

	@SuppressWarnings("unchecked")
    public static List<DictFieldModel> parserField(Document doc) {
		List<DictFieldModel> list = new ArrayList<DictFieldModel>();
		if (doc == null) {
			return list;
		}
		Element root = doc.getRootElement();
		if (root == null) {
			return list;
		}
		// Only direct children named field are read; a missing sub-element yields null for the
		// text properties and false for the boolean flags.
		Iterator<Element> it = root.elementIterator("field");
		while (it.hasNext()) {
			Element e = it.next();
			DictFieldModel model = new DictFieldModel();
			model.setName(e.elementTextTrim("name"));
			model.setTargetName(e.elementTextTrim("targetName"));
			model.setNameType(e.elementTextTrim("nameType"));
			model.setTitle(e.elementTextTrim("title"));
			model.setWidth(e.elementTextTrim("width"));
			model.setUicomponent(e.elementTextTrim("uicomponent"));
			model.setUiref(e.elementTextTrim("uiref"));
			model.setHidden(Boolean.parseBoolean(e.elementTextTrim("hidden")));
			model.setFilter(Boolean.parseBoolean(e.elementTextTrim("filter")));
			model.setExact(Boolean.parseBoolean(e.elementTextTrim("exact")));
			model.setDWID(e.elementTextTrim("DWID"));
			list.add(model);
		}
		return list;
	}

    /**
     * Chooses the data factory by precedence: datasource-cc first, then dataAdapter, else the
     * default AWSDBData. doc must not be null, since getRootElement is called on it unchecked.
     */
    public static void parseDataSource(DictModel model, Document doc) {
		Element root = doc.getRootElement();
		if (root == null) {
			return;
		}
		if (root.element("datasource-cc") != null) {
			CCDBData ccData = new CCDBData();
			String cc = root.elementText("datasource-cc");
			ccData.setUuid(cc);
			model.setDataFactory(ccData);
		} else if (root.element("dataAdapter") != null) {//dataAdapter
			Element dataAdapter = root.element("dataAdapter");
			model.setDataTye(dataAdapter.attributeValue("class"));
			AdapterData adapterData = new AdapterData();
			adapterData.setDataAdapter(dataAdapter.attributeValue("class"));
			@SuppressWarnings("unchecked")
            Iterator<Element> it = dataAdapter.elementIterator();
			while (it.hasNext()) {
				Element property = it.next();
				// Each child of dataAdapter is stored whole under its name attribute, so two
				// children with the same name keep only the last; the child's tag name is not
				// checked.
				adapterData.getProperties().put(property.attributeValue("name"), property);
			}
			model.setDataFactory(adapterData);
		}else {
			model.setDataFactory(new AWSDBData());
		}
	}

	/**
	 * 根据文件名获取对应模型
	 * @param appId 应用ID
	 * @param xmlName xml名称
	 * @param isDic 是否来源工作室 true 来源数据字典  false来源工作室
	 * @return 
	 */
	public static DictModel getModel(String appId,String xmlName,boolean isDic) {
		// The model is created before the name check; an empty name throws before any file is
		// read.
		DictModel dictModel = new DictModel(appId);
		if(UtilString.isEmpty(xmlName)) {
			throw new AWSIllegalArgumentException("数据字典文件名为空");
		}
		// read never returns null: a missing or malformed file gives an empty document, which
		// leaves fields, queries and common properties empty and selects AWSDBData.
		Document doc = XmlUtil.read(appId, xmlName, isDic);
		List<DictFieldModel> fields = parserField(doc);
		parserCommon(doc, dictModel);
		dictModel.setFieldList(fields);
		parseDataSource(dictModel,doc);
		dictModel.setQueryList(parseConditions(doc));
		//添加文件名称
		dictModel.setFileName(xmlName);
		return dictModel;
	}
	
	/**
	 * 根据分类名称获取模型
	 * @param categoryName
	 * @return
	 */
	public static List<DictModel> getList(String appId, boolean isDic,String categoryName,String uid) {
		List<DictModel> data = new ArrayList<DictModel>();
		// Loads every entry in the directory through getModel and keeps only those whose
		// administrators include uid and whose category equals categoryName exactly; each kept
		// model's name is set to its file name.
		String path = XmlUtil.getDictionaryContext(appId,isDic);
		File files = new File(path);
		if(files.exists()){
			for (File file : files.listFiles()) {
				if(XmlUtil.isDictFile(file.getName())){
					DictModel model = getModel(appId,file.getName(),isDic);
					if(model!=null && model.isAdministrator(uid)){
						if(!UtilString.isEmpty(model.getCategoryName()) && model.getCategoryName().equals(categoryName)){
							model.setName(file.getName());
							data.add(model);
						} 						
					}
				} 		
			}
		}
		return data;
	}
	
	/**
	 * 获取所有分类名称不为空的模型
	 * @param appId
	 * @param isDic
	 * @return
	 */
	public static List<DictModel> getList(String appId, boolean isDic) {
		// Same directory walk as the filtered getList, but keeps every model with a non-empty
		// category regardless of user.
		List<DictModel> data = new ArrayList<DictModel>();
		String path = XmlUtil.getDictionaryContext(appId,isDic);
		File files = new File(path);
		if(files.exists()){
			for (File file : files.listFiles()) {
				if(XmlUtil.isDictFile(file.getName())){
					DictModel model = getModel(appId,file.getName(),isDic);
					if(model!=null){
						if(!UtilString.isEmpty(model.getCategoryName())){
							model.setName(file.getName());
							data.add(model);
						} 						
					}
				} 		
			}
		}
		return data;
	}
	
	
	/**
	 * 修改XML文件属性
	 * @param appId
	 * @param fileName
	 * @param isDict
	 * @param json
	 */
	@SuppressWarnings("unchecked")
    public static void setXmlProperty(String appId,String fileName,boolean isDict,JSONObject json) {
		// Does nothing when the target file is absent.
		String path = XmlUtil.getDictionaryFile(appId, fileName, isDict);
		
		File file = new File(path);
		if(!file.exists()){
			return;
		}
		
		try {
			// 读取数据字典文件
            SAXReader reader = new SAXReader();
			Document document = reader.read(file);
		    Element root = document.getRootElement();
		    // Each JSON key names a direct child of the root: an existing child has its text
		    // replaced, otherwise a new child is appended at the end. For example, a title key
		    // with value X rewrites the title element's text to X.
		    Iterator<String> it = json.keySet().iterator();
		    while(it.hasNext()){
		    	String key=it.next();
		    	Element e=root.element(key);
		    	if(e!=null){
		    		e.setText(json.getString(key)); //设置新值
		    	}else{
		    		Element add = root.addElement(key);
		    		add.setText(json.getString(key)); //设置新值
		    	}
		    }
		    // The whole file is rewritten pretty-printed in UTF-8 with text trimmed, so whitespace
		    // around element text is normalised on save.
		    OutputFormat opf = OutputFormat.createPrettyPrint();
		    opf.setEncoding("UTF-8");
		    opf.setTrimText(true);
		    // 生成XML文件
		    XMLWriter writer = null;
			writer = new XMLWriter(new FileOutputStream(path), opf);
			writer.write(document);
			writer.flush();
			writer.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
		    	e.printStackTrace();
		}
	  }

}
