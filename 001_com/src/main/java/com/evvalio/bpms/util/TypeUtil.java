/*
 * Converts values between types for business object fields. The first convert renders a column
 * value as display text, chosen by the item's column type and UI component. The second converts
 * any value to a target class through jodd's TypeConverterManager, with a fallback that parses
 * Date and Timestamp targets from strings with UtilDate when jodd fails.
 */
package com.evvalio.bpms.util;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.exception.AWSException;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import jodd.typeconverter.TypeConversionException;
import jodd.typeconverter.TypeConverterManager;

public class TypeUtil {
	public static String convert(BOItemModel boItemModel, Object o) {
		String value = "";
		// Values in DATE columns are formatted only for the AWSUI.Date and AWSUI.DateTime
		// components. Any other component, or a value that is not a Date, gives "".
		if (boItemModel.getColumnType().equals("DATE")) {
			if (boItemModel.getComponentId().equals("AWSUI.Date")) {
				if (o instanceof Date) {
					value = UtilDate.dateFormat((Date) o);
				} else if (o instanceof Timestamp) {
					value = UtilDate.dateFormat((Timestamp) o);
				}
			} else if (boItemModel.getComponentId().equals("AWSUI.DateTime")) {
				if (o instanceof Date) {
					value = UtilDate.datetimeFormat((Date) o);
				} else if (o instanceof Timestamp) {
					value = UtilDate.datetimeFormat((Timestamp) o);
				}
			}
		} else if (boItemModel.getColumnType().equals("NUMBER")) {
			value = o == null ? "" : o.toString();
			if (value == null) {
				value = "0";
			}
			// A number text starting with a dot gets a leading zero, so ".5" becomes "0.5".
			if (value.indexOf(".") == 0) {
				value = "0" + value;
			}
		} else {
			value = o == null ? "" : o.toString();
		}
		return value;
	}
	public static  <T> T convert(Object v,Class<T> target) {
		try {
			return TypeConverterManager.convertType(v, target);
		}catch(TypeConversionException e){
			// The fallback applies only to Timestamp and Date targets; every other failed
			// conversion becomes an AWSException naming the value and the target.
			if(Timestamp.class == target){
				if(v == null){
					return null;
				}
				String str = ((String)v);
				// A space after the first character marks a date-time string. Without one, the
				// string is parsed as a date only.
				if(str.indexOf(" ") > 0){
					return target.cast(UtilDate.parseTsFromDateTime(str));
				}
				return target.cast(UtilDate.parseTsFromDate(str));
			}
			if(Date.class == target){
				if(v == null){
					return null;
				}
				String str = ((String)v);
				if(str.indexOf(" ") > 0){
					return target.cast(UtilDate.parseDatetime(str));
				}
				return target.cast(UtilDate.parse(str));
			}
			throw new AWSException("类型转换错误，"+v+"->" + target,e);
		}
	}
	
	public static <T> Collection<T> convertToCollection(Object value, Class<? extends Collection<T>> destinationType, Class componentType) {
		return TypeConverterManager.convertToCollection(value, destinationType, componentType);
	}
	
}
