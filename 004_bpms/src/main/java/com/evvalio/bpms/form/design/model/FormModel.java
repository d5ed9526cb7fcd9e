/*
 * Root JAXB element for a form definition: title, category, administrator and related settings,
 * plus the ordered list of its items. Items are added or replaced by id, and looked up by id with
 * their formId filled in from this form. Localized titles and administrator checks go through the
 * platform's i18n and metadata helpers, using the inherited app id and id.
 */
package com.evvalio.bpms.form.design.model;

import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelBean;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelHelper;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {
        "title",
        "deleted",
        "categoryName",
        "administrator",
        "defaultLanguage",
        "url",
        "urlHeight",
        "formItems"
})
public class FormModel extends PlatformXMetaModelBean {
    private static final long serialVersionUID = 1L;
    private String title = "";
    private boolean isDeleted = false;
    // The default category is looked up through I18nRes each time an instance is created.
    private String categoryName = I18nRes.findValue("_bpm.platform", "未分类");
    private String administrator = "admin";
    private String defaultLanguage = "";
    private String url = "";
    private String urlHeight = "";
    private List<FormItemModel> formItems = new ArrayList<FormItemModel>();


    // A null model is ignored, leaving this instance unchanged.
    public void setModel(FormModel model) {
        if (model != null) {
            XDaoUtil.copyProperties(this, model);
        }
    }

    @XmlElementWrapper(name = "formItems")
    @XmlElement(name = "formItem")
    public List<FormItemModel> getFormItems() {
        return formItems;
    }

    public void setFormItems(List<FormItemModel> formItems) {
        this.formItems = formItems;
    }

    public void addFormItem(FormItemModel formItem) {
        // With a null list the item is dropped silently. Otherwise an item equal by id replaces
        // the existing entry in place, keeping its position, and any other item is appended. Items
        // with an empty id never match, so adding one twice gives two entries.
        if (formItems == null) {
            return;
        }
        int index = formItems.indexOf(formItem);
        if (index != -1) {
            this.formItems.set(index, formItem);
        } else {
            this.formItems.add(formItem);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setAdministrator(String administrator) {
        this.administrator = administrator;
    }

    public String getAdministrator() {
        return administrator;
    }

    public FormItemModel getItemModel(String formItemDefId) {
        if (formItems != null) {
            for (FormItemModel formItem : formItems) {
                if (formItem.getId().equals(formItemDefId)) {
                    // formId is not serialized with the item, so it is filled in from this form on
                    // each successful lookup. This changes the item held in the list.
                    formItem.setFormId(getId());
                    return formItem;
                }
            }
        }
        return null;
    }

    public String getUrlHeight() {
        return urlHeight;
    }

    public void setUrlHeight(String urlHeight) {
        this.urlHeight = urlHeight;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    @Override
    public String toString() {
        return "ID:" + getId() + ",TITLE:" + getTitle();
    }

    // Passes the app id, the user id and the administrator string to PlatformXMetaModelHelper,
    // which makes the decision.
    public boolean isAdministrator(String uid) {
        String admStr = getAdministrator();
        String appId = getAppId();

        return PlatformXMetaModelHelper.isAdministrator(appId, uid, admStr);
    }

    /**
     * 获取metadata名称I18N
     *
     * @return
     */
    public String getTitleI18N() {
        // The lookup key is built from the prefix "FORM_NAME_" and the form id, in the current
        // user's language, with the stored title passed as the last argument.
        return I18nMetadataUtil.findValue(getAppId(), "FORM_NAME_", getId(), I18nRes.getUserLanguage(), getTitle());
    }
}
