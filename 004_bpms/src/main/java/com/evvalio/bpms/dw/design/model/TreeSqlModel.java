/*
 * Holds the settings of a tree fed by a query: its SQL, id fields, display field, data source,
 * click handlers and CSS and icon classes. The two-argument constructor fills most fields in one
 * pass from a JSON icon object and a JSON array string. It reads every key through
 * getDisValueElement, so an absent object or key becomes an empty string. The no-argument
 * constructor leaves defaults for setter-based filling. did, pid, text, sourceFields,
 * dataFieldData, hasNext and isMulSelect have no config key and get values only through their
 * setters.
 */
package com.evvalio.bpms.dw.design.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class TreeSqlModel {
    public static final String DW_TREE_CLS       =   "DWTree_cls";
    public static final String DW_TREE_ICON      =   "DWTree_icon";
    public static final String DW_TREE_ICONCLS   =   "DWTree_iconCls";
    public static final String DW_TREE_ICONOPEN  =   "../apps/_bpm.portal/img/dw/folder-open.png";
    public static final String DW_TREE_ICONCLOSE =   "../apps/_bpm.portal/img/dw/folder-close.png";  
    private String             sourceSql;
    private boolean            isMulSelect = false;
    private String             did;
    private String             pid;
    private String             iconCls;
    private String             cls;
    private String             iconOpenCls;
    private String             iconCloseCls;
    private String             iconChildCls;
    private String             childrenCls;
    private String             sourceFields;
    private String             DBSOURCE;
    private String             conditionColumn;
    private String             treeClick;
    private String             textField;
    private String             dataField;
    private String             dataFieldData;
    private String             text;
    private String             clickJs;
    private String             conditionId;
    private String             treeFilter;
    private String             fdid;
    private String             fpid;
    private boolean            hasNext;
    /**
     * These two start as "" rather than null and have no config key, so their getters return ""
     * unless a setter runs.
     */
    private String             treeDbClick = "";
    private String             dbclickJs   = "";
    private boolean            eventStrengthen = false;

    public String getTreeClick() {
        return treeClick;
    }
    
    public void setTreeClick(String treeClick) {
        this.treeClick = treeClick;
    }
    
    public String getTreeDbClick() {
        return treeDbClick;
    }
    
    public void setTreeDbClick(String treeDbClick) {
        this.treeDbClick = treeDbClick;
    }
    
    /**
     * configjson must be JSON array text, and only its first element is read. A string that is not
     * a JSON array makes parseArray throw out of this constructor.
     */
    public TreeSqlModel(JSONObject treeIcon, String configjson) {
    	JSONArray jsonarray = new  JSONArray();
    	JSONObject jsonitem = null;
        // For a null or empty configjson, jsonitem stays null and every config field below becomes
        // "". If the text parses to null or an empty array, jsonitem stays the empty object made
        // here, with the same result.
        if(null != configjson && !"".equals(configjson)){
        	jsonitem= new JSONObject();
        	jsonarray = JSONArray.parseArray(configjson);
        	if(null!=jsonarray && jsonarray.size()>0){
        		jsonitem = jsonarray.getJSONObject(0);
        	}
        }
        // Without treeIcon the six class fields are skipped and stay null, not "", so their
        // getters return null.
        if (null!=treeIcon) {
        	this.iconCls             = getDisValueElement("iconCls",treeIcon).trim();
        	this.cls                 = getDisValueElement("cls",treeIcon).trim();
            this.iconOpenCls         = getDisValueElement("iconOpenCls",treeIcon).trim();
            this.iconCloseCls        = getDisValueElement("iconCloseCls",treeIcon).trim();
            this.iconChildCls        = getDisValueElement("iconChildCls",treeIcon).trim();
            // This key is read in lower case as childrencls, unlike the camel-case keys above.
            this.childrenCls         = getDisValueElement("childrencls",treeIcon).trim();
        }
        
        // Only sourceSql, fdid, fpid and conditionColumn are trimmed. textField, DBSOURCE and the
        // click, field and filter values keep any surrounding spaces.
        this.sourceSql               = getDisValueElement("AWS_COMBOX_SQLSELECT",jsonitem).trim();
        // The config keys did and pid fill fdid and fpid, leaving the did and pid fields
        // untouched.
        this.fdid                    = getDisValueElement("did",jsonitem).trim();
        this.fpid                    = getDisValueElement("pid",jsonitem).trim();
        this.textField               = getDisValueElement("AWS_COMBOX_SQLSHOW",jsonitem);
        this.DBSOURCE                = getDisValueElement("DBSOURCE", jsonitem);
        this.conditionColumn         = getDisValueElement("conditioncolumn",jsonitem).trim();
        // getBoolean gives null for a missing key, which maps to false: {"eventStrengthen":true}
        // gives true and {} gives false. The jsonitem null check covers a null or empty
        // configjson.
        this.eventStrengthen         = jsonitem!=null && jsonitem.getBoolean("eventStrengthen")!=null ? jsonitem.getBoolean("eventStrengthen"):false;
        this.treeClick               = getDisValueElement("treeclick", jsonitem);
        this.dataField               = getDisValueElement("dataField", jsonitem); 
        this.clickJs                 = getDisValueElement("clickjs", jsonitem);
        // The config key containid feeds conditionId.
        this.conditionId             = getDisValueElement("containid", jsonitem);
        this.treeFilter              = getDisValueElement("treefilter", jsonitem);
    }
    

    /**
     * 获取sql返回的内容(json)元素的值,json[cmd]
     */
    private String getDisValueElement(String cmd,JSONObject jsonitem){ 
        // Returns "" for a missing object or key, so callers can trim the result without a null
        // check. Non-string values come back in fastjson's string form.
        if (null == jsonitem) {
            return "";
        }
        String value = jsonitem.getString(cmd);
        return value != null ? value: "";
    }


    /**
     * Leaves fields at their declared defaults: null for most strings, "" for treeDbClick and
     * dbclickJs, and false for the booleans.
     */
    public TreeSqlModel() {
    }	

    public String getSourceSql() {
        return sourceSql;
    }
    
    public void setSourceSql(String sourceSql) {
        this.sourceSql = sourceSql;
    }
    

	public String getDBSOURCE() {
		return DBSOURCE;
	}

	public void setDBSOURCE(String dbsource) {
		this.DBSOURCE = dbsource;
	}

    public boolean isMulSelect() {
        return isMulSelect;
    }

    public void setMulSelect(boolean isMulSelect) {
        this.isMulSelect = isMulSelect;
    }

    public String getDid() {
        return did;
    }
    
    public void setDid(String did) {
        this.did = did;
    }
    
    public String getPid() {
        return pid;
    }
    
    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getCls() {
        return cls;
    }
    
    public void setCls(String cls) {
        this.cls = cls;
    }   

    public String getIconCls() {
        return iconCls;
    }
    
    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }   

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public String getSourceFields() {
        return sourceFields;
    }

    public void setSourceFields(String sourceFields) {
        this.sourceFields = sourceFields;
    }

	public String getConditionColumn() {
		return conditionColumn;
	}

	public void setConditionColumn(String conditionColumn) {
		this.conditionColumn = conditionColumn;
	}

	public String getDataField() {
		return dataField;
	}

	public void setDataField(String dataField) {
		this.dataField = dataField;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
    
	public String getFdid() {
		return fdid;
	}

	public void setFdid(String fdid) {
		this.fdid = fdid;
	}

	public String getFpid() {
		return fpid;
	}

	public void setFpid(String fpid) {
		this.fpid = fpid;
	}
    
	public String getClickJs() {
		return clickJs;
	}

	public void setClickJs(String clickJs) {
		this.clickJs = clickJs;
	}
	
    public String getDbclickJs() {
        return dbclickJs;
    }

    public void setDbclickJs(String dbclickJs) {
        this.dbclickJs = dbclickJs;
    }

	public String getConditionId() {
		return conditionId;
	}

	public void setConditionId(String conditionId) {
		this.conditionId = conditionId;
	}

	public String getChildrenCls() {
		return childrenCls;
	}

	public void setChildrenCls(String childrenCls) {
		this.childrenCls = childrenCls;
	}

	public String getIconOpenCls() {
		return iconOpenCls;
	}

	public void setIconOpenCls(String iconOpenCls) {
		this.iconOpenCls = iconOpenCls;
	}

	public String getIconChildCls() {
		return iconChildCls;
	}

	public void setIconChildCls(String iconChildCls) {
		this.iconChildCls = iconChildCls;
	}

	public String getTreeFilter() {
		return treeFilter;
	}

	public void setTreeFilter(String treeFilter) {
		this.treeFilter = treeFilter;
	}

	public String getDataFieldData() {
		return dataFieldData;
	}

	public void setDataFieldData(String dataFieldData) {
		this.dataFieldData = dataFieldData;
	}

	
	
	public String getIconCloseCls() {
		return iconCloseCls;
	}

	public void setIconCloseCls(String iconCloseCls) {
		this.iconCloseCls = iconCloseCls;
	}

	public boolean hasNext() {
		return hasNext;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

    public boolean isEventStrengthen() {
        return eventStrengthen;
    }

    public void setEventStrengthen(boolean eventStrengthen) {
        this.eventStrengthen = eventStrengthen;
    }
}
