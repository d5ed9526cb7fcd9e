/*
 * Resolves @sha256 with commons-codec over the UTF-8 bytes of the untrimmed first parameter. When
 * a password is given, it computes an HMAC-SHA256 keyed with the password's UTF-8 bytes.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * @sha256(*str,*password)：以password为密钥的字符串(UTF-8)HMAC-SHA256哈希摘要，小写十六进制；未给出password时为SHA256摘要
 */
public class SHA256Expression extends AbstExpression {

	public SHA256Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String str = getParameter(expression, 1);
		String password = getParameter(expression, 2);
		// An empty password switches to a plain SHA-256 of str. Both branches return 64 lowercase
		// hex characters.
		if (password.length() == 0) {
			return DigestUtils.sha256Hex(str.getBytes(StandardCharsets.UTF_8));
		}
		return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, password.getBytes(StandardCharsets.UTF_8)).hmacHex(str.getBytes(StandardCharsets.UTF_8));
	}
}
