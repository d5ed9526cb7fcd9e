/*
 * Base for dictionary data sources backed by XML. Subclasses supply the document through
 * xmlSource, and this class evaluates an XPath taken from the dictionary model's data against it.
 * prepareExpression replaces the "???" placeholder in that XPath. A filter starting with "~~~~"
 * yields a bracketed predicate built from the model's query conditions, and every other filter
 * form yields an empty string. Matched nodes are wrapped in NodeListResult. querySourceField
 * treats the children of the first matched node as the available fields.
 */
package com.evvalio.bpms.commons.dictionary.core.datasource.xbus;

import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.core.base.DataAbs;
import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.core.datasource.soap.NodeListTagResult;
import com.evvalio.bpms.commons.dictionary.model.DictConditionModel;
import com.evvalio.bpms.commons.dictionary.model.QueryModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.exception.AWSDataAccessException;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class XMLData extends DataAbs {	
	
	protected abstract InputSource xmlSource(AbstractDictionaryObject dictionaryObject) throws Exception;

	/**
	 * 通过XPATH检索数据源XML
	 */
	protected NodeList query(AbstractDictionaryObject dictionaryObject,String dbFilter) throws Exception {
		XPath p = getXPath(dbFilter);
		String expression = prepareExpression(dictionaryObject,dbFilter);
		return (NodeList) p.evaluate(expression, xmlSource(dictionaryObject), XPathConstants.NODESET);
	}

	private XPath getXPath(String dbFilter) {
		// A new XPath is created on each call, and dbFilter plays no part in it.
		return XPathFactory.newInstance().newXPath();

	} 
 
	/**
	 * 根据过滤条件生成数据表达式中的内置条件
	 */
	private String getConndition(String dbFilter) {
		// For each condition field, the value is read from dbFilter between "_<field>{" and
		// "}<field>_". For example, field "age" with op ">" and value 30 (a type other than text
		// or date) gives "age>number('30')". Text and date values stay quoted literals, and any op
		// containing LIKE becomes contains(field, literal). Conditions with no value are skipped,
		// and the rest are joined with " and ".
		StringBuilder sb = new StringBuilder();
		List<QueryModel> _condition = getDictModel().getQueryList();
		if (_condition.size() > 0) {
			for (QueryModel model : _condition) {
				for (DictConditionModel conditonModel : model.getConditionModel()) {
					String fieldName = conditonModel.getField();
					String value = new UtilString(dbFilter).matchValue("_" + fieldName + "{", "}" + fieldName + "_");
					if (value != null && value.length() > 0) { 
						String tmpValue = value;
						if (conditonModel.getType().equals("文本")) {
							tmpValue = xpathLiteral(tmpValue);
						} else if (conditonModel.getType().equals("日期")) {
							tmpValue = xpathLiteral(tmpValue); 
						} else {
							tmpValue = "number(" + xpathLiteral(tmpValue) + ")";
						}

						if (sb.length() > 0) {
							sb.append(" and ");
						}
						if (conditonModel.getOp().toUpperCase().contains("LIKE")) {
							sb.append("contains(" + conditonModel.getField() + "," + xpathLiteral(value) + ")");
						}else{
							sb.append(conditonModel.getField() + conditonModel.getOp() + tmpValue);
						}
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 将文本转换为XPath字符串字面量
	 */
	private static String xpathLiteral(String s) {
		// Quotes with single quotes when possible, and with double quotes if the text holds only
		// single quotes. Otherwise the text is split on ' (limit -1 keeps empty pieces) and
		// rebuilt with concat, so it's "x" becomes concat('it',"'",'s "x"').
		if (s.indexOf('\'') < 0) {
			return "'" + s + "'";
		}
		if (s.indexOf('"') < 0) {
			return "\"" + s + "\"";
		}
		StringBuilder sb = new StringBuilder("concat(");
		String[] parts = s.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(",\"'\",");
			}
			sb.append("'").append(parts[i]).append("'");
		}
		sb.append(")");
		return sb.toString();
	}
 

	protected String prepareExpression(AbstractDictionaryObject dictionaryObject,String dbFilter) {
		String sql = getDictModel().getData();
		String nDbFilter="";
		String nChoiceValue="";
		// Only a filter that starts with "~~~~" builds conditions from the query list.
		if (dbFilter.indexOf("~~~~") == 0) { 
			String diyCondition = getConndition(dbFilter);
			if(!"".equals(diyCondition)){
				// Brackets are added only when there is a condition. For example, data "//row???"
				// becomes "//row[name='Bob']", or just "//row" when there is none.
				diyCondition = "["+diyCondition+"]"; 
			}
			sql = new UtilString(sql).replace("???", diyCondition); 
		} else if (dbFilter.indexOf("^^^") == 0) {
			List<String> dbFilterValue = new UtilString(dbFilter).split("^^^");
			nDbFilter=dbFilterValue.get(0);
			nChoiceValue=dbFilterValue.get(1);
			String condition="";
			sql = new UtilString(sql).replace("???",  condition );

		} else {
			nDbFilter=dbFilter;
			StringBuilder condition =new StringBuilder();
			if (!"".equals(nDbFilter)) {
				StringBuilder f = new StringBuilder();
				if(f.length()>0){
					f.setLength(f.length() - 4);
				}  
				condition.append(f);
			}
			if (!"".equals(nChoiceValue)) {
				if(condition.length()!=0){
					condition.append("("+condition+") and"); 
				}
			}  
			sql = new UtilString(sql).replace("???",  condition.length()>0?"["+condition+"]":"" );
		}
		return sql ;
	}

	public DataResult queryChoice(AbstractDictionaryObject dictionaryObject) throws Exception {
		// Evaluates the model's data as given, with no "???" replacement and no filter.
		XPath p = getXPath(null);
		NodeList nl = (NodeList) p.evaluate(getDictModel().getData(), xmlSource(dictionaryObject), XPathConstants.NODESET);
		return new NodeListResult(nl);
	}

	public DataResult queryData(AbstractDictionaryObject dictionaryObject, String dbFilter) throws Exception {
		NodeList nl = query(dictionaryObject,dbFilter);
		return new NodeListResult(nl);
	}

	@Override
	public DataResult querySourceField() throws AWSDataAccessException {
		NodeList nl =null;
		try {
			// Passes a null dictionary object and an empty filter, so the "???" placeholder
			// becomes an empty string. Any failure is rethrown as AWSClassLoaderException with the
			// cause's text.
			nl = query(null,"");
		} catch (Exception e) {
			throw new AWSClassLoaderException("发生异常["+e.toString()+"]");
		}
		if(nl!=null && nl.getLength()>0){
			// Only the children of the first matched node are used. An empty or null result gives
			// a NodeListTagResult built from null.
			return new NodeListTagResult(nl.item(0).getChildNodes());
		}else{
			return new NodeListTagResult(null);
		}
	}
}
