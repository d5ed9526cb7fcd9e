/*
 * Injects translated text for a fixed set of shared JavaScript files into HTML pages in two
 * passes. setHtmlJavaScriptFlag puts a placeholder flag in front of each script tag that loads a
 * listed file. replaceHtmlJavaScriptI18NCommonFlag later swaps each flag for the merged i18n
 * template of that file, so flags must be set before they are replaced.
 */
package com.evvalio.i18n;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class I18nUtil {
	/**
	 * Each entry holds the placeholder flag, the script's file name, the src path searched for in
	 * the page, and the template merged into the flag's place.
	 */
	private static List<String[]> jsList;

	static{
		jsList = new ArrayList<String[]>();
		jsList.add(new String[]{"<#I18NJSFlag-awsui.js>",	"awsui.js",	"../commons/js/awsui.js", "console.i18n.awsui.js.htm"});
		jsList.add(new String[]{"<#I18NJSFlag-aws.pc.all.js>",	"aws.pc.all.js",	"../commons/js/aws.pc.all.js", "console.i18n.awsui.js.htm"});
		jsList.add(new String[]{"<#I18NJSFlag-aws.mobile.all.js>",	"aws.mobile.all.js",	"../commons/js/aws.mobile.all.js", "console.i18n.awsui.js.htm"});
		jsList.add(new String[]{"<#I18NJSFlag-public.js>",	"public.js",	"../commons/js/public.js", "console.i18n.public.js.htm"});
		jsList.add(new String[]{"<#I18NJSFlag-awsui.pagination.js>",	"awsui.pagination.js",	"../commons/js/jquery/scripts/ui/awsui.pagination.js", "console.i18n.awsui.pagination.js.htm"});
		jsList.add(new String[]{"<#I18NJSFlag-client.bpm.task.exec.adhoc.common.js>",	"client.bpm.task.exec.adhoc.common.js",	"../apps/_bpm.portal/js/client.bpm.task.exec.adhoc.common.js", "console.i18n.client.bpm.task.exec.adhoc.common.js.htm"});
		jsList.add(new String[]{"<#I18NJSFlag-client.bpm.task.exec.performer.common.js>",	"client.bpm.task.exec.performer.common.js",	"../apps/_bpm.portal/js/client.bpm.task.exec.performer.common.js", "console.i18n.client.bpm.task.exec.performer.common.js.htm"});
		jsList.add(new String[]{"<#I18NJSFlag-client.userinfo.js>",	"client.userinfo.js",	"../apps/_bpm.portal/js/client.userinfo.js", "console.i18n.client.userinfo.js.htm"});
		jsList.add(new String[]{"<#I18NJSFlag-aws.ueditor.config.js>",	"aws.ueditor.config.js",	"../commons/js/jquery/scripts/ui/aws.ueditor.config.js", "console.i18n.aws.ueditor.config.js.htm"});
		jsList.add(new String[]{"<#I18NJSFlag-aws.wizard.js>",	"aws.wizard.js",	"../commons/js/jquery/scripts/ui/aws.wizard.js", "console.i18n.aws.wizard.js.htm"});
		jsList.add(new String[]{"<#I18NJSFlag-console.admin.amc.util.js>",	"console.admin.amc.util.js",	"../apps/_bpm.platform/js/amc/console.admin.amc.util.js", "console.i18n.console.admin.amc.util.js.htm"});
	}
	
	public static String setHtmlJavaScriptFlag(String content) {
		for (String js[] : jsList) {
			String jsFlag = js[0];
			String jsName = js[1];
			String jsPath = js[2];
			
			// 在对应的script标签前插入标记
			if (content.contains(jsPath) && !content.contains(jsFlag)) {
				// Only dots in the path are escaped, so ../commons/js/awsui.js becomes
				// \.\./commons/js/awsui\.js. The dot in <script.* stops at line ends, so $0 is the
				// text from <script up to the path on that line, and the flag plus a newline is
				// put in front of it.
				content = content.replaceAll("<script.*" + jsPath.replaceAll("\\.", "\\\\."),  jsFlag+"\n$0"  );
			}
		}
		return content;
	}

	public static String replaceHtmlJavaScriptI18NCommonFlag(String content) {
		for (String js[] : jsList) {
			String jsFlag = js[0];
			String jsI18NFileName = js[3];
			String i18nContent = null;
			HashMap<String, Object> macroLibraries = null;
			// Only awsui.js gets the AWS_LANGUAGE macro, and only during a request with a user
			// context; every other template is merged with null macros.
			if("<#I18NJSFlag-awsui.js>".equals(jsFlag) && DispatcherRequest.getUserContext() != null ){
				macroLibraries = new HashMap<>();
				macroLibraries.put("AWS_LANGUAGE", DispatcherRequest.getUserContext().getLanguage() );
			}
			
			i18nContent = HtmlPageTemplate.merge("_bpm.platform", jsI18NFileName, macroLibraries );
			
			content= new UtilString(content).replace(jsFlag, i18nContent);
		}
		return content;
	}

}
