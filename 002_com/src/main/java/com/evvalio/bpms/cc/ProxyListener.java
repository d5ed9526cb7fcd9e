package com.evvalio.bpms.cc;

import com.evvalio.bpms.cc.model.CCModel;

import java.lang.reflect.Method;
import java.util.List;

	/**
	 * 方法调用监听接口
	 *
	 */
	public interface ProxyListener
	{
		
		/**
		 * 方法调用后执行
		 */
	    public void after(
	            CCModel model,
	            final Method method, final List<Object> args, final Object result,
	            final Throwable throwable, final long duration, Object... userData);
	}
