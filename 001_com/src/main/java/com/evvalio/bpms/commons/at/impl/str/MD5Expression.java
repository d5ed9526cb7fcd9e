/*
 * Resolves @md5 by hashing the parameter's UTF-8 bytes with commons-codec, which returns 32
 * lowercase hex characters. The parameter is not trimmed, so spaces change the hash.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * @md5(*str)：字符串(UTF-8)的MD5哈希摘要，32位小写十六进制
 */
public class MD5Expression extends AbstExpression {

	public MD5Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return DigestUtils.md5Hex(getParameter(expression, 1).getBytes(StandardCharsets.UTF_8));
	}
}
