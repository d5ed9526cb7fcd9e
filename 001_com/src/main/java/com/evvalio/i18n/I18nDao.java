/*
 * Edits an app's i18n XML file in place. Each mutator first checks that the file is present,
 * readable and writable, then parses it with the entity-restricted reader from I18nRes and changes
 * the item elements under locale-config/lang. saveXML then writes the whole document back and
 * reloads that file into the I18nRes cache. Items written here get one child element per language
 * configured in AWSPortalConf, with each text wrapped in CDATA. Mutators return 1 when they
 * complete and report failures as exceptions, with parse errors turned into
 * AWSDataAccessException.
 */
package com.evvalio.i18n;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.portal.LanguageModel;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.model.I18nModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jaxen.SimpleVariableContext;

public class I18nDao {

    /**
     * Appends a new item without looking for an existing one with the same key, so repeated calls
     * leave duplicate items in the file; when no other file holds that key, the later one in
     * document order wins on reload.
     */
    public int insert(String appId, File i18nFile, I18nModel model) throws AWSDataAccessException {
        String itemKey = model.getKey();

        List<LanguageModel> sysLangList = AWSPortalConf.getLanguages();

        this.checkFile(i18nFile);

        try {
            SAXReader reader = I18nRes.createReader();

            Document doc = reader.read(i18nFile);
            Element rootElm = doc.getRootElement();

            // Uses the first lang child of the root; a file whose root has none makes the next
            // line throw.
            Element langElm = rootElm.element("lang");
            Element newItem = langElm.addElement("item");
            newItem.addAttribute("key", itemKey);
            for (LanguageModel languageModel : sysLangList) {
                String langName = languageModel.getName();
                Element lang = newItem.addElement(langName);
                // The model must hold a value for every configured system language, because a
                // missing entry gives null and toString throws before anything is written;
                // languages in the model that are not configured are ignored.
                lang.addCDATA(model.getLanguages().get(langName).toString());
            }

            this.saveXML(appId, i18nFile, doc);
            return 1;
        } catch (DocumentException e) {
            e.printStackTrace();
            throw new AWSDataAccessException("XML文档异常");
        }
    }

    /**
     * Works like insert for a whole list but parses and saves once, so one disk write and one
     * cache reload cover every model; an exception midway leaves the file untouched, since changes
     * exist only in memory until saveXML.
     */
    public int bacthInsert(String appId, File i18nFile, List<I18nModel> modelList) throws AWSDataAccessException {

        try {

            List<LanguageModel> sysLangList = AWSPortalConf.getLanguages();

            this.checkFile(i18nFile);

            SAXReader reader = I18nRes.createReader();
            Document doc = reader.read(i18nFile);

            Element rootElm = doc.getRootElement();

            int size = modelList.size();

            for (int i = 0; i < size; i++) {
                I18nModel model = modelList.get(i);
                String itemKey = model.getKey();

                Element langElm = rootElm.element("lang");
                Element newItem = langElm.addElement("item");
                newItem.addAttribute("key", itemKey);
                for (LanguageModel languageModel : sysLangList) {
                    String langName = languageModel.getName();
                    Element lang = newItem.addElement(langName);
                    lang.addCDATA(model.getLanguages().get(langName).toString());
                }

            }
            this.saveXML(appId, i18nFile, doc);
            return 1;
        } catch (DocumentException e) {
            e.printStackTrace();
            throw new AWSDataAccessException("XML文档异常");
        }
    }

    public int update(String appId, File i18nFile, I18nModel model) throws AWSDataAccessException {

        String itemKey = model.getKey();
        model.getLanguages();
        List<LanguageModel> sysLangList = AWSPortalConf.getLanguages();

        this.checkFile(i18nFile);

        try {
            SAXReader reader = I18nRes.createReader();
            Document doc = reader.read(i18nFile);

            // Binds itemKey as an XPath variable and collects every matching item, so duplicates
            // in the file are all rewritten.
            List<Element> list = (List<Element>) (List<?>) this.createItemXPath(doc, itemKey).selectNodes(doc);
            if (list.size() == 0) {
                // This exception is unchecked (checkFile throws it undeclared) and is not caught
                // below, so it reaches the caller as is.
                throw new AWSObjectNotFindException(new StringBuilder("I18N语言项关键字：").append(itemKey).append("已不存在").toString());
            } else {
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    Element element = (Element) iter.next();
                    List<Element> itemList = element.elements();
                    // Every existing child is removed and replaced by one child per configured
                    // language, so texts for languages no longer configured are dropped.
                    for (Element lang : itemList) {
                        lang.detach();
                    }
                    for (LanguageModel languageModel : sysLangList) {
                        String langName = languageModel.getName();
                        Element lang = element.addElement(langName);
                        lang.addCDATA(model.getLanguages().get(langName).toString());
                    }
                }
            }
            this.saveXML(appId, i18nFile, doc);
            return 1;
        } catch (DocumentException e) {
            e.printStackTrace();
            throw new AWSDataAccessException("XML文档异常");
        }
    }

    public int delete(String appId, File i18nFile, String itemKey) throws AWSDataAccessException {

        this.checkFile(i18nFile);

        try {
            SAXReader reader = I18nRes.createReader();
            Document doc = reader.read(i18nFile);
            // Removes only the first item with this key; when none matches, the file is neither
            // written nor reloaded, and 1 is still returned.
            Node node = this.createItemXPath(doc, itemKey).selectSingleNode(doc);
            if (node != null) {
                node.detach();
                this.saveXML(appId, i18nFile, doc);
            }
            return 1;
        } catch (DocumentException e) {
            e.printStackTrace();
            throw new AWSDataAccessException("XML文档异常");
        }
    }

    /** 以变量绑定关键字查询语言项，避免关键字拼入XPath表达式 */
    private XPath createItemXPath(Document doc, String itemKey) {
        XPath xpath = doc.createXPath("//locale-config/lang/item[@key=$key]");
        SimpleVariableContext context = new SimpleVariableContext();
        // String.valueOf turns a null key into the text null, so the query then matches only items
        // whose key attribute is that word.
        context.setVariableValue("key", String.valueOf(itemKey));
        xpath.setVariableContext(context);
        return xpath;
    }

    private void checkFile(File i18nFile) {
        // A file that is missing, unreadable or unwritable ends here with the not-found exception
        // naming the file.
        if (!(i18nFile.exists() && i18nFile.canRead() && i18nFile.canWrite())) {
            throw new AWSObjectNotFindException(new StringBuilder("文件不存在：").append(i18nFile.getName()).toString());
        } else if (!(i18nFile.canRead() && i18nFile.canWrite())) {
            throw new AWSDataAccessException(new StringBuilder("文件访问异常：").append(i18nFile.getName()).toString());
        }
    }

    /**
     * Synchronized on the DAO instance, so it orders only the writes made through the same object.
     * After writing, the reload with isCheck and isRemove both true first drops the keys this file
     * contributed and then rereads it, so edits become visible at once, while keys already held by
     * other files are skipped with a warning.
     */
    public synchronized void saveXML(String appId, File i18nFile, Document doc) throws AWSDataAccessException {
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            format.setIndentSize(4);
            XMLWriter writer = new XMLWriter(new FileOutputStream(i18nFile), format);
            writer.write(doc);
            writer.flush();
            writer.close();
            I18nRes.loadResource(AppsAPIManager.getInstance().getAppContext(appId), i18nFile, true, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new AWSDataAccessException("I18N文件编码异常");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new AWSDataAccessException("I18N文件不存在");
        } catch (IOException e) {
            e.printStackTrace();
            throw new AWSDataAccessException("I18N文件读写异常");
        }
    }

    public static void main(String[] args) {

        File f = new File("E:/6.0/enterprise/release/apps/install/_bpm.platform/i18n/meta-menu2.xml");

        I18nModel m = new I18nModel();
        m.setKey("obj_fead799c3a08827271c12fb481382947");
        Map<String, String> lang = new HashMap<String, String>();
        lang.put("cn", "1");
        lang.put("en", "2");
        lang.put("big5", "3");
        m.setLanguages(lang);

        I18nDao dao = new I18nDao();
    }
}
