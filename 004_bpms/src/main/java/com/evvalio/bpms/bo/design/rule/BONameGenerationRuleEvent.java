/*
 * Lets a platform setting swap in an application-supplied class that turns an entity title and a
 * table prefix into a table name. The static entry point reads the platform properties, then
 * resolves the configured app and class. It returns the name it was given whenever the rule is
 * off, malformed, unresolvable or of the wrong type.
 */
package com.evvalio.bpms.bo.design.rule;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.event.impl.AbstHandler;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;

/**
 * 在配置文件中设置以下属性
 * <Property Name="isBOModelDefaultTitleRule" Description="是否使用开发者自定义的BO表生成规则,默认为否" Value="true"/>
 * <Property Name="boModelTitleGenerationRule" Description="BO表生成规则类Example[sysapp.test:com.evvalio.bpms.bo.design.rule.BONameGenerationRuleImpl]" Value="sysapp.test:com.evvalio.bpms.bo.design.rule.BONameGenerationRuleImpl"/>
 */
public class BONameGenerationRuleEvent extends AbstHandler{

	public static BONameGenerationRuleEvent create(String eventName) {
		BONameGenerationRuleEvent valueHandler = new BONameGenerationRuleEvent();
		valueHandler.setEventName(eventName);
		return valueHandler;
	}
	
	public static String executeBONameGenerationRuleEvent(String entityName, String entityTitle,String tablePrefix) throws AWSException {
		// Only the exact value "true" enables the custom rule; anything else returns entityName
		// unchanged.
		boolean isBOModelDefaultTitleRule = SDK.getAppAPI().getProperty("_bpm.platform", "isBOModelDefaultTitleRule").equals("true");
		if(isBOModelDefaultTitleRule){
			String rule = SDK.getAppAPI().getProperty("_bpm.platform", "boModelTitleGenerationRule");
			if (UtilString.isNotEmpty(rule)) {
				// The rule is split at the first colon, so "sysapp.test:com.evvalio.x.Impl" gives
				// app "sysapp.test" and class "com.evvalio.x.Impl".
				if (rule.indexOf(":") != -1) {
					String classAppId = rule.substring(0, rule.indexOf(":"));
					String className = rule.substring(rule.indexOf(":") + 1,rule.length());
					AppContext appContext = null;
					try {
						BONameGenerationRuleInterface eventObj = null;
						appContext = SDK.getAppAPI().getAppContext(classAppId);
						if (appContext != null) 
						{
							// The bean is loaded through a handler whose event name is the class
							// name. When the app context is null, this step is skipped and the
							// original name is returned.
							Object o = BONameGenerationRuleEvent.create(className).getBeans(className,appContext);
							if (o instanceof BONameGenerationRuleInterface) 
							{
								if (o != null) 
								{
									eventObj = (BONameGenerationRuleInterface) o;
									entityName = eventObj.nameGenerationRule(entityTitle, tablePrefix);
								}
								return entityName;
							}
							AppsLogger.warn(SDK.getAppAPI().getAppContext("_bpm.platform"), "类构造器匹配错误，必须实现OrganizationBeforeOperationInterface接口");
						}
					} catch (AWSClassLoaderException ie) {
						AppsLogger.err(appContext, "执行BO表名生成规则出错","检查错误日志", ie);
					} catch (ClassCastException cce) {
						AppsLogger.err(appContext, "执行BO表名生成规则出错","检查错误日志", cce);
					}
				}else{
					AppsLogger.warn(SDK.getAppAPI().getAppContext("_bpm.platform"), "_bpm.platform设置的boModelTitleGenerationRule属性格式错误");
				}
			}
		}
		return entityName;
	}
}
