package com.evvalio.bpms.server.apps;

import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.bpms.server.mvc.WebParams;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * One web command: the {@link Mapping} method of a controller and how its parameters are bound.
 * A parameter of type UserContext receives the caller, one of type RequestParams all request
 * parameters; any other parameter takes the request parameter of its name (the name of
 * {@link Param#value()}, else the name the method declares: kept in the class file by javac
 * -parameters, else read from its local variable table).
 */
public class AppCmd {

	/**
	 * How one parameter of the command method is bound.
	 */
	public static class MethodMeta {

		private final String parameterName;

		private final Class<?> parameterType;

		private final Type gType;

		private final Param paramAnnotation;

		public MethodMeta(String parameterName, Class<?> parameterType, Type gType, Param paramAnnotation) {
			this.parameterName = parameterName;
			this.parameterType = parameterType;
			this.gType = gType;
			this.paramAnnotation = paramAnnotation;
		}

		public String getParameterName() {
			return parameterName;
		}

		public Class<?> getParameterType() {
			return parameterType;
		}

		/**
		 * The generic type of the parameter (List&lt;String&gt; ...).
		 */
		public Type getgType() {
			return gType;
		}

		/**
		 * The Param annotation of the parameter, null if it has none.
		 */
		public Param getParamAnnotation() {
			return paramAnnotation;
		}
	}

	private final AppController controller;

	private final Method method;

	private final Mapping mapping;

	private final MethodMeta[] metas;

	private boolean namesMissing;

	public AppCmd(AppController controller, Method method, Mapping mapping) {
		this.controller = controller;
		this.method = method;
		this.mapping = mapping;
		Parameter[] ps = method.getParameters();
		Type[] gTypes = method.getGenericParameterTypes();
		Annotation[][] as = method.getParameterAnnotations();
		String[] debugNames = ps.length > 0 && !ps[0].isNamePresent() ? readDebugNames(method) : null;
		this.metas = new MethodMeta[ps.length];
		for (int i = 0; i < ps.length; i++) {
			Param param = null;
			for (Annotation a : as[i]) {
				if (a instanceof Param) {
					param = (Param) a;
				}
			}
			String name = debugNames != null && debugNames[i] != null ? debugNames[i] : ps[i].getName();
			if (param != null && param.value().length() > 0) {
				name = param.value();
			} else if (!ps[i].isNamePresent() && (debugNames == null || debugNames[i] == null) && ps[i].getType() != UserContext.class && ps[i].getType() != RequestParams.class) {
				namesMissing = true;
			}
			metas[i] = new MethodMeta(name, ps[i].getType(), i < gTypes.length ? gTypes[i] : ps[i].getType(), param);
		}
	}

	/**
	 * The parameter names of a method from the local variable table of its class file, for
	 * classes compiled without -parameters; null entries where the table lacks them.
	 */
	private static String[] readDebugNames(final Method method) {
		final String[] names = new String[method.getParameterCount()];
		final String desc = org.objectweb.asm.Type.getMethodDescriptor(method);
		final int[] slots = new int[names.length];
		int slot = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? 0 : 1;
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++) {
			slots[i] = slot;
			slot += (types[i] == long.class || types[i] == double.class) ? 2 : 1;
		}
		String resource = method.getDeclaringClass().getName().replace('.', '/') + ".class";
		ClassLoader cl = method.getDeclaringClass().getClassLoader();
		try (InputStream in = cl == null ? ClassLoader.getSystemResourceAsStream(resource) : cl.getResourceAsStream(resource)) {
			if (in == null) {
				return names;
			}
			new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
				@Override
				public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
					if (!name.equals(method.getName()) || !descriptor.equals(desc)) {
						return null;
					}
					return new MethodVisitor(Opcodes.ASM9) {
						@Override
						public void visitLocalVariable(String varName, String varDesc, String varSignature, Label start, Label end, int index) {
							for (int i = 0; i < slots.length; i++) {
								if (slots[i] == index && names[i] == null) {
									names[i] = varName;
								}
							}
						}
					};
				}
			}, 0);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
		return names;
	}

	/**
	 * True when the class file holds neither -parameters names nor a local variable table for a
	 * parameter that binds by name: such a parameter would never receive its request value.
	 */
	public boolean isNamesMissing() {
		return namesMissing;
	}

	public AppController getController() {
		return controller;
	}

	public Method getMethod() {
		return method;
	}

	public Mapping getMapping() {
		return mapping;
	}

	public MethodMeta[] getMetas() {
		return metas;
	}

	/**
	 * "session" for a command that needs a signed-in session, "public" for one without.
	 */
	public String getAccess() {
		return mapping.session() ? "session" : "public";
	}

	/**
	 * The arguments of the method for one request.
	 *
	 * @param me the caller, null for a command without session
	 * @param parameters the request parameters by name
	 */
	public Object[] bind(UserContext me, Map<String, String> parameters) {
		Object[] args = new Object[metas.length];
		for (int i = 0; i < metas.length; i++) {
			MethodMeta meta = metas[i];
			Class<?> type = meta.getParameterType();
			if (type == UserContext.class) {
				args[i] = me;
				continue;
			}
			if (type == RequestParams.class) {
				args[i] = new WebParams(parameters);
				continue;
			}
			String value = parameters.get(meta.getParameterName());
			if ((value == null || value.length() == 0) && meta.getParamAnnotation() != null && meta.getParamAnnotation().defaultValue().length() > 0) {
				value = meta.getParamAnnotation().defaultValue();
			}
			args[i] = convert(meta, value);
		}
		return args;
	}

	private Object convert(MethodMeta meta, String value) {
		Class<?> type = meta.getParameterType();
		if (type == String.class) {
			return value;
		}
		boolean empty = value == null || value.trim().length() == 0;
		try {
			if (type == int.class || type == Integer.class) {
				return empty ? (type == int.class ? Integer.valueOf(0) : null) : Integer.valueOf(value.trim());
			}
			if (type == long.class || type == Long.class) {
				return empty ? (type == long.class ? Long.valueOf(0) : null) : Long.valueOf(value.trim());
			}
			if (type == double.class || type == Double.class) {
				return empty ? (type == double.class ? Double.valueOf(0) : null) : Double.valueOf(value.trim());
			}
			if (type == float.class || type == Float.class) {
				return empty ? (type == float.class ? Float.valueOf(0) : null) : Float.valueOf(value.trim());
			}
		} catch (NumberFormatException e) {
			throw new AWSIllegalArgumentException(meta.getParameterName(), "FORMAT", "[" + value + "] is no number");
		}
		if (type == boolean.class || type == Boolean.class) {
			if (empty) {
				return type == boolean.class ? Boolean.FALSE : null;
			}
			String v = value.trim();
			return Boolean.valueOf("true".equalsIgnoreCase(v) || "1".equals(v) || "on".equalsIgnoreCase(v));
		}
		if (type == Object.class) {
			return value;
		}
		throw new AWSIllegalArgumentException(meta.getParameterName(), "TYPE", "cannot bind a request parameter to " + type.getName());
	}
}
