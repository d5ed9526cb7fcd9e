/*
 * Runs a method of a class loaded for an application. The class is found through ClassReflect with
 * the app id, and a fresh instance is made with its public no-argument constructor on every call.
 * exec(String, ExpressionContext) then receives the untrimmed third argument and this context.
 * Lookup failures become IllegalArgumentException naming the app and class.
 */
package com.evvalio.bpms.commons.at.impl.logic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.util.ClassReflect;

/**
 * @execJavaBean(*appId,*className,param)：执行应用appId中的类className(公共无参构造)的方法
 * public String exec(String param, ExpressionContext atContext)，返回其结果
 */
public class ExecJavaBeanExpression extends AbstExpression {

	public ExecJavaBeanExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String appId = getParameter(expression, 1).trim();
		String className = getParameter(expression, 2).trim();
		String param = getParameter(expression, 3);
		try {
			Class<?> c = ClassReflect.forName(className, appId);
			Object bean = c.getConstructor().newInstance();
			Method exec = c.getMethod("exec", String.class, ExpressionContext.class);
			Object v = exec.invoke(bean, param, getAtContext());
			// A null result becomes an empty string; any other result goes through String.valueOf.
			return v == null ? "" : String.valueOf(v);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("应用[" + appId + "]中没有类[" + className + "]");
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("类[" + className + "]没有公共无参构造方法或exec(String,ExpressionContext)方法");
		} catch (InvocationTargetException e) {
			// Runtime exceptions thrown inside exec pass through unchanged; checked exceptions and
			// errors are wrapped in IllegalStateException.
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
		} catch (ReflectiveOperationException e) {
			// Remaining reflection failures, such as an abstract class or an inaccessible
			// constructor, are wrapped; the more specific catches above must stay first because
			// they are subclasses.
			throw new IllegalStateException(e);
		}
	}
}
