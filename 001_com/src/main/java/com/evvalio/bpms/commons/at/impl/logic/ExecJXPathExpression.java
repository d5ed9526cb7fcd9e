/*
 * Walks a path from the context's extension parameters. The path is split at / or ., each step
 * reads a map key or a getter through property, and an optional [n] suffix picks the nth element
 * through element. A missing node at any step ends the walk with an empty string rather than an
 * error.
 */
package com.evvalio.bpms.commons.at.impl.logic;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @execJXPath(*jxpath)：按路径取上下文对象的值。路径从上下文的扩展参数(如ServiceTask的参数)起，以/或.分隔，
 * 每一段是Map的键、对象的属性(getter)，可带[n]取列表或数组的第n个(从1起)元素，如/order/items[1]/price
 */
public class ExecJXPathExpression extends AbstExpression {

	public ExecJXPathExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String path = getParameter(expression, 1).trim();
		Object node = getAtContext().getExtParam();
		// Empty steps from a leading / or doubled separators are skipped, so /order/items and
		// order.items are the same path.
		for (String step : path.split("[/.]")) {
			if (step.length() == 0) {
				continue;
			}
			if (node == null) {
				return "";
			}
			String name = step;
			int index = -1;
			int b = step.indexOf('[');
			// For items[2], name becomes items and index 2; a non-numeric index throws
			// NumberFormatException.
			if (b > -1 && step.endsWith("]")) {
				name = step.substring(0, b);
				index = Integer.parseInt(step.substring(b + 1, step.length() - 1).trim());
			}
			// A step such as [1] with no name applies the index to the current node.
			if (name.length() > 0) {
				node = property(node, name);
			}
			// An index of 0 or less is ignored, so items[0] returns the whole list.
			if (index > 0 && node != null) {
				node = element(node, index);
			}
		}
		return node == null ? "" : String.valueOf(node);
	}

	private static Object property(Object node, String name) {
		if (node instanceof Map) {
			return ((Map<?, ?>) node).get(name);
		}
		// For price, getPrice is tried and then isPrice; a getter that throws or cannot be invoked
		// yields null.
		String n = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method m = node.getClass().getMethod(prefix + n);
				return m.invoke(node);
			} catch (NoSuchMethodException e) {
				// the next prefix
			} catch (ReflectiveOperationException e) {
				return null;
			}
		}
		return null;
	}

	private static Object element(Object node, int index) {
		if (node instanceof List) {
			List<?> list = (List<?>) node;
			// Indices start at 1, so [1] reads list.get(0), and an index past the end gives null.
			return index <= list.size() ? list.get(index - 1) : null;
		}
		if (node.getClass().isArray()) {
			return index <= Array.getLength(node) ? Array.get(node, index - 1) : null;
		}
		// Any other object acts as a one-element list, so [1] returns the node itself.
		return index == 1 ? node : null;
	}
}
