/*
 * Resolves @loadFile by finding the app through the app API, reading the named file under the
 * app's directory as UTF-8 and passing the text through AtScriptEngine with this expression's own
 * context. An unknown app, a file that is missing or lies outside the directory, and a read error
 * each end in IllegalArgumentException.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.AtScriptEngine;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.sdk.local.SDK;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * @loadFile(*appId,*fileName)：应用appId目录下文件fileName的正文(UTF-8)，其中的@公式在当前上下文中解析后返回
 */
public class LoadFileExpression extends AbstExpression {

	public LoadFileExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String appId = getParameter(expression, 1).trim();
		String fileName = getParameter(expression, 2).trim();
		AppContext app = SDK.getAppAPI().getAppContext(appId);
		if (app == null) {
			throw new IllegalArgumentException("应用[" + appId + "]不存在");
		}
		File root = new File(app.getPath());
		File file = new File(root, fileName);
		try {
			// Canonical paths resolve ".." and links, and the appended separator stops a sibling
			// such as root "/apps/a" matching "/apps/ab/x". A directory name fails isFile.
			if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
				throw new IllegalArgumentException("应用[" + appId + "]下没有文件[" + fileName + "]");
			}
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// The caller gets the evaluated text, not the raw file content.
			return AtScriptEngine.getInstance().execute(text, getAtContext());
		} catch (IOException e) {
			throw new IllegalArgumentException("读取应用[" + appId + "]的文件[" + fileName + "]出错[" + e.getMessage() + "]");
		}
	}
}
