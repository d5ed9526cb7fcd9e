/*
 * Enforces the value lists of the parameter rules of a service. It compares the argument's text
 * with the allowed values of every rule whose annotation class name matches, and it stops the call
 * on the first rule that rejects the value.
 */
package com.evvalio.bpms.cc.api;

import com.evvalio.exception.AWSAccessControlException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.annotation.Annotation;

/**
 * Checks an argument of a service call against the parameter rules of the service
 * (ResourceUtil.getRequire): a rule names the annotation of the parameters it guards and the values
 * they may take.
 */
public class PermValidator {

	private PermValidator() {
	}

	/**
	 * Throws AWSAccessControlException when a rule for the annotation does not allow the value; a
	 * rule without values allows any value.
	 */
	public static void validate(JSONArray require, Object value, Class<? extends Annotation> annotationType) {
		// No rules, or an argument without an annotation, means nothing is checked.
		if (require == null || annotationType == null) {
			return;
		}
		for (int i = 0; i < require.size(); i++) {
			JSONObject rule = require.getJSONObject(i);
			// The match is on the fully qualified class name, so a rule naming the simple name
			// never applies.
			if (rule == null || !annotationType.getName().equals(rule.getString("annotation"))) {
				continue;
			}
			JSONArray values = rule.getJSONArray("values");
			if (values == null || values.isEmpty()) {
				continue;
			}
			boolean ok = false;
			for (int j = 0; j < values.size(); j++) {
				// The value is compared as text, so a null argument counts as "null" and the
				// number 5 matches the value "5". Example: values ["a","b"] with argument "c"
				// finds no match and throws.
				if (String.valueOf(value).equals(values.getString(j))) {
					ok = true;
					break;
				}
			}
			// Every matching rule must allow the value; two rules for one annotation both apply.
			if (!ok) {
				throw new AWSAccessControlException("参数[@" + annotationType.getSimpleName() + "]不允许取值：" + value);
			}
		}
	}
}
