/*
 * Contract for custom rules that turn an entity title and a prefix into a table name.
 */
package com.evvalio.bpms.bo.design.rule;

/**
 * 覆盖实体表命名规则
 * 在新建实体时，传入实体中文名称与表前缀，返回实体表名
 */
public abstract interface BONameGenerationRuleInterface {
	public String nameGenerationRule(String entityTitle, String tablePrefix);
}
