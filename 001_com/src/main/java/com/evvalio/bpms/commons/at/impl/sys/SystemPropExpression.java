/*
 * Evaluates a system-property expression: its first parameter, trimmed, is read as a property name
 * and the matching JVM system property is returned, with one key and the empty key answered from
 * the working directory.
 */
package com.evvalio.bpms.commons.at.impl.sys;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.util.UtilString;

import java.io.File;

/**
 * 获取指定的系统属性
 * <p>
 * 语法：<br>
 * &nbsp;&#064;system(aws.home)<br>
 * &nbsp;&#064;system(user.dir)<br>
 * &nbsp;&#064;system(user.home)<br>
 */
public class SystemPropExpression extends AbstExpression {

	public SystemPropExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String key = this.getParameter(expression, 1).trim();
		String ret = "";
		// Example: with user.dir /opt/app/bin, "aws.home" in any case, or an empty key, returns
		// /opt/app; an unset property returns null.
		if ("aws.home".equalsIgnoreCase(key)||UtilString.isEmpty(key)) {
			File f = new File(System.getProperty("user.dir"));//得到AWS的工作目录
			ret = f.getParentFile().getPath();
		} else {
			ret = System.getProperty(key);
		}
		return ret;
	}

}
