/*
 * Moves data between a process run and a service call. mapProcess2Obj finds where a parameter
 * comes from, reads it with readProcess and converts it with convert. mapObj2Process turns the
 * answer into a fastjson tree, reads fields with path and writes them through writeVariable, which
 * updates both the process variable and the context parameter. NO_MAP runs through reading so that
 * "not found" stays distinct from a null value.
 */
package com.evvalio.bpms.bpmn.engine.core.helper;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessElement;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.MappingLine;
import com.evvalio.bpms.bpmn.engine.model.def.ext.SimpleMapper;
import com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data.AbstractDataAssociation;
import com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data.Assignment;
import com.evvalio.bpms.bpmn.engine.variable.ProcessVariableInstance;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * 数据映射工具
 *
 * Maps the data of a process run to the arguments of a service (mapProcess2Obj) and the answer of
 * a service back to the process variables (mapObj2Process). The mapping is the service task's
 * in/out mapping (lines from a source field to a target field) and its BPMN data input/output
 * associations (sourceRef → targetRef, or assignments from → to). A field path is separated by
 * "/" or "." ("result/code"); "." alone or an empty path is the whole object. Without a mapping a
 * parameter takes the process variable, or else the run parameter, of its own name.
 */
public class MappingUtil {

	/**
	 * The value mapProcess2Obj returns when nothing maps to the parameter (distinct from null,
	 * which is a mapped empty value).
	 */
	public static final Object NO_MAP = new Object() {
		@Override
		public String toString() {
			return "NO_MAP";
		}
	};

	/**
	 * Whether two qualified names are the same type: same local part and same namespace (a
	 * missing namespace counts as the empty one).
	 */
	public static boolean eq(QName a, QName b) {
		if (a == null || b == null) {
			return a == b;
		}
		String na = a.getNamespaceURI() == null ? "" : a.getNamespaceURI();
		String nb = b.getNamespaceURI() == null ? "" : b.getNamespaceURI();
		return na.equals(nb) && a.getLocalPart().equals(b.getLocalPart());
	}

	/**
	 * The value of the service parameter name (converted to cls), mapped from the process run.
	 *
	 * @param name the parameter's name
	 * @param cls the parameter's class (null: as found)
	 * @param sourcePath a field path of the process data to read instead of the task's mapping
	 *        (null: the mapping decides)
	 * @param defaultValue the value when nothing maps (null: NO_MAP)
	 * @param ctx the run
	 * @return the value, or NO_MAP
	 */
	public static Object mapProcess2Obj(String name, Class<?> cls, String sourcePath, Object defaultValue, ProcessExecutionContext ctx) {
		// Precedence: an explicit sourcePath, then a mapped source, then a datum of the
		// parameter's own name; the first two keep even a null value.
		Object v = NO_MAP;
		if (sourcePath != null && sourcePath.length() > 0) {
			v = readProcess(sourcePath, ctx);
		} else {
			String source = findSource(name, ctx);
			if (source != null) {
				v = readProcess(source, ctx);
			} else {
				// A found but null datum of the parameter's own name counts as not found, e.g. a
				// parameter set to null still yields NO_MAP or the default.
				Object var = readProcess(name, ctx);
				if (var != null) {
					v = var;
				}
			}
		}
		if (v == NO_MAP) {
			// Without a default, the sentinel goes back to the caller instead of null.
			if (defaultValue == null) {
				return NO_MAP;
			}
			v = defaultValue;
		}
		return convert(v, cls);
	}

	/**
	 * Writes the answer of a service to the process variables: each out mapping line sets its
	 * target variable from the source field of the answer; without lines each field of the answer
	 * whose name is a variable of the process definition sets that variable.
	 *
	 * @return the number of variables set
	 */
	public static int mapObj2Process(Object response, Class<?> cls, ProcessExecutionContext ctx) {
		if (ctx == null || ctx.getProcessInstance() == null) {
			return 0;
		}
		// fastjson's tree lets path walk beans and maps alike; a null answer gives a null tree, so
		// every mapped field is null.
		Object tree = response == null ? null : JSON.toJSON(response);
		List<String[]> pairs = outPairs(ctx);
		int n = 0;
		// Mapping pairs take over completely: each one is written and counted even when its field
		// is missing, which sets the variable to null.
		if (!pairs.isEmpty()) {
			for (String[] p : pairs) {
				Object value = path(tree, p[0]);
				writeVariable(ctx, p[1], value);
				n++;
			}
			return n;
		}
		// The name-matching fallback only applies to an answer that is a JSON object, and only to
		// variables the definition declares.
		if (tree instanceof JSONObject && ctx.getProcessDef() != null && ctx.getProcessDef().getProcessVars() != null) {
			JSONObject o = (JSONObject) tree;
			for (String varName : ctx.getProcessDef().getProcessVars().keySet()) {
				if (o.containsKey(varName)) {
					writeVariable(ctx, varName, o.get(varName));
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Converts a value to cls: simple types and beans (from maps or JSON text) by fastjson's rules.
	 */
	public static Object convert(Object v, Class<?> cls) {
		// Null stays null, a null cls means no conversion, and a value already of the type is
		// returned unchanged.
		if (v == null || cls == null || cls.isInstance(v)) {
			return v;
		}
		// JSON text is parsed only for non-simple targets, so {"a":1} can become a bean while "12"
		// for Integer goes straight to the cast.
		if (v instanceof String && !isSimple(cls)) {
			String s = ((String) v).trim();
			if (s.startsWith("{") || s.startsWith("[")) {
				v = JSON.parse(s);
			}
		}
		return TypeUtils.cast(v, cls, ParserConfig.getGlobalInstance());
	}

	private static boolean isSimple(Class<?> cls) {
		return cls.isPrimitive() || cls == String.class || Number.class.isAssignableFrom(cls) || cls == Boolean.class || cls == Character.class || java.util.Date.class.isAssignableFrom(cls);
	}

	private static ServiceTaskModel serviceTask(ProcessExecutionContext ctx) {
		ProcessElement e = ctx == null ? null : ctx.getProcessElement();
		// Only service task elements carry mappings; any other element gives null and so no
		// mapping.
		return e instanceof ServiceTaskModel ? (ServiceTaskModel) e : null;
	}

	/** The source field mapped to the parameter name by the task's in mapping, or null. */
	private static String findSource(String name, ProcessExecutionContext ctx) {
		ServiceTaskModel task = serviceTask(ctx);
		if (task == null) {
			return null;
		}
		// In mapping lines are searched before data input associations, and the first match wins.
		if (task.getInMapping() != null) {
			for (SimpleMapper m : task.getInMapping()) {
				if (m.getLines() == null) {
					continue;
				}
				for (MappingLine line : m.getLines()) {
					if (sameField(line.getTarget(), name)) {
						return line.getSource();
					}
				}
			}
		}
		if (task.getDataInputAssociations() != null) {
			for (AbstractDataAssociation a : task.getDataInputAssociations()) {
				for (Assignment as : a.getAssignments()) {
					if (sameField(as.getTo(), name)) {
						return as.getFrom();
					}
				}
				// An association's assignments are checked before its own targetRef, whose first
				// sourceRef is then the source.
				if (sameField(a.getTargetRef(), name) && !a.getSourceRefs().isEmpty()) {
					return a.getSourceRefs().get(0);
				}
			}
		}
		return null;
	}

	/** The (source field of the answer, target variable) pairs of the task's out mapping. */
	private static List<String[]> outPairs(ProcessExecutionContext ctx) {
		List<String[]> pairs = new ArrayList<String[]>();
		ServiceTaskModel task = serviceTask(ctx);
		if (task == null) {
			return pairs;
		}
		if (task.getOutMapping() != null) {
			for (SimpleMapper m : task.getOutMapping()) {
				if (m.getLines() == null) {
					continue;
				}
				for (MappingLine line : m.getLines()) {
					// Lines without a target are skipped; a line's source may still be empty,
					// which path reads as the whole answer.
					if (line.getTarget() != null && line.getTarget().length() > 0) {
						pairs.add(new String[] { line.getSource(), line.getTarget() });
					}
				}
			}
		}
		if (task.getDataOutputAssociations() != null) {
			for (AbstractDataAssociation a : task.getDataOutputAssociations()) {
				if (!a.getAssignments().isEmpty()) {
					for (Assignment as : a.getAssignments()) {
						pairs.add(new String[] { as.getFrom(), as.getTo() });
					}
				} else if (a.getTargetRef() != null) {
					// An association without assignments and without sourceRefs maps the whole
					// answer (".") to its targetRef.
					pairs.add(new String[] { a.getSourceRefs().isEmpty() ? "." : a.getSourceRefs().get(0), a.getTargetRef() });
				}
			}
		}
		return pairs;
	}

	private static boolean sameField(String path, String name) {
		if (path == null || name == null) {
			return false;
		}
		// Matches the whole path or its last segment after a separator: "req/id" and "req.id"
		// match "id", but "reqid" does not.
		return path.equals(name) || path.endsWith("/" + name) || path.endsWith("." + name);
	}

	/**
	 * Reads a process datum: the first segment of the path is a process variable (or else a run
	 * parameter), the rest a field path inside it. NO_MAP when neither exists.
	 */
	private static Object readProcess(String path, ProcessExecutionContext ctx) {
		String p = path.trim();
		int cut = indexOfSep(p);
		// The head is the text before the first '/' or '.', e.g. "order/items.0" splits into
		// "order" and "items.0".
		String head = cut < 0 ? p : p.substring(0, cut);
		String rest = cut < 0 ? "" : p.substring(cut + 1);
		Object base = null;
		boolean found = false;
		if (ctx.getProcessInstance() != null) {
			String taskId = ctx.getTaskInstance() == null ? null : ctx.getTaskInstance().getId();
			// A variable scoped to the current task is preferred over the instance-wide one of the
			// same name.
			Object v = taskId == null ? null : ProcessVariableInstance.getInstance().getVariable(ctx.getProcessInstance(), head, taskId);
			if (v == null) {
				v = ProcessVariableInstance.getInstance().getVariable(ctx.getProcessInstance(), head, null);
			}
			if (v != null) {
				base = v;
				found = true;
			}
		}
		// A parameter counts as found when its key exists, even with a null value.
		if (!found && ctx.getParameters() != null && ctx.getParameters().containsKey(head)) {
			base = ctx.getParameter(head);
			found = true;
		}
		if (!found) {
			return NO_MAP;
		}
		if (rest.length() == 0) {
			return base;
		}
		// Scalars are passed as they are, so a field path under them gives null; other values are
		// turned into fastjson trees first.
		return path(base instanceof String || base instanceof Number || base instanceof Boolean ? base : JSON.toJSON(base), rest);
	}

	private static int indexOfSep(String p) {
		int a = p.indexOf('/');
		int b = p.indexOf('.');
		if (a < 0) {
			return b;
		}
		if (b < 0) {
			return a;
		}
		return Math.min(a, b);
	}

	/** The field at path inside a JSON tree ("." or empty: the tree itself), or null. */
	static Object path(Object tree, String path) {
		if (path == null || path.length() == 0 || path.equals(".") || path.equals("/")) {
			return tree;
		}
		Object cur = tree;
		// Empty segments are skipped, so "a//b" equals "a/b"; arrays take numeric segments, e.g.
		// "items/0/id", and an index that doesn't parse or that the array rejects gives null.
		for (String seg : path.split("[/.]")) {
			if (seg.length() == 0) {
				continue;
			}
			if (cur instanceof Map) {
				cur = ((Map<?, ?>) cur).get(seg);
			} else if (cur instanceof JSONArray) {
				try {
					cur = ((JSONArray) cur).get(Integer.parseInt(seg));
				} catch (RuntimeException e) {
					return null;
				}
			} else {
				return null;
			}
		}
		return cur;
	}

	private static void writeVariable(ProcessExecutionContext ctx, String varName, Object value) {
		ProcessVariableInstance.getInstance().setVariable(ctx.getProcessInstance(), varName, value);
		// Mirrored into the context parameters so later parameter reads in the same run see the
		// value.
		ctx.setParameter(varName, value);
	}
}
