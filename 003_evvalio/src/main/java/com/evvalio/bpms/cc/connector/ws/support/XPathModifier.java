package com.evvalio.bpms.cc.connector.ws.support;

/**
 * xpath选择扩展接口，在xpath选择之前和之后可修改相应内容
 */

public interface XPathModifier {
    
    /**
     * 执行在xpath执行之前的方法
     * 
     * @param sql
     */
    public void beforeSelector(StringBuffer sql);

    /**
     * 执行在xpath执行之后之后的方法
     * 
     * @param val
     */
    public void afterSelector(StringBuffer val);
}
