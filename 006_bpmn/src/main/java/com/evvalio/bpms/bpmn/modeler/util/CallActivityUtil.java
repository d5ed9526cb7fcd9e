/*
 * Reads a call activity's sub-process settings from the model's extension JSON: target definition,
 * instance title, service type and location, loop settings, and the in and out variable mappings.
 * Static helpers serve execution. resolveNrOfInstances evaluates the loop expression and splits
 * the result into one string per sub-process instance. setLoopEl and getLoopEl store and load such
 * a list as a variable scoped to a task instance, and getLoopEl always reads the LOOP_ELEMENT
 * name.
 */
package com.evvalio.bpms.bpmn.modeler.util;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ext.SimpleMapper;
import com.evvalio.bpms.bpmn.engine.model.run.FileItem;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.variable.ProcessVariableInstance;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.ServiceTaskHandler;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CallActivityUtil {
	/**
	 * Separator value that makes resolveNrOfInstances parse the evaluated array as JSON; that
	 * method compares with the same literal, case-sensitively.
	 */
	public static final String MULTI_JSON_CTRL = "json";
	public static final String MAP_TO_CREATEUSER = "createUser";
	private static final String KEY_TITLE = "title";
	private static final String KEY_CREATEUSER = "createUser";
	private static final String KEY_SUBPROCESS = "subProcessDefId";
	private static final String KEY_SERVICELOCATION = "serviceLocation";
	private static final String KEY_SERVICE_TYPE = "serviceType";
	private static final String KEY_SEPERATOR = "seperator";
	private static final String KEY_LOOPARRAY = "loopArray";
	private static final String KEY_TARGET = "arrayTarget";
	private static final String KEY_IS_SEQUENTIAL = "isSequential";
	private static final String KEY_ISASYNC = "isAsync";
	private static final String KEY_COMPLET_CONDITION = "completionCondition";
	public static final String KEY_IN_MAPPING = "inMapping";
	public static final String KEY_OUT_MAPPING = "outMapping";
	public static String LOOP_ELEMENT = "loopElement";
	public static String LOOP_COUNTER = "loopCounter";
	/**
	 * Never null after construction; getExtend returns this same object, so edits made through it
	 * reach every getter.
	 */
	private JSONObject extend = null;

	public CallActivityUtil(CallActivityModel callModel) {
		this.extend = callModel.getExtension();
		if (this.extend == null) {
			this.extend = new JSONObject();
		}
	}

	/**
	 * sep must be non-null because it is dereferenced directly, and an empty evaluated array
	 * throws with the process definition and activity id in the message. Example with sep ",":
	 * "a,b,c" gives [a, b, c] as a fixed-size list.
	 */
	public static List<String> resolveNrOfInstances(TaskBehaviorContext ctx, String loop, String sep) {
		String array = ctx.execAtScript(loop);
		if (UtilString.isEmpty(array)) {
			throw new AWSIllegalArgumentException(
					"子流程的实例控制数组不能为空，" + ctx.getProcessDef() + "." + ctx.getTaskInstance().getActivityDefId());
		}
		String seperator = sep;
		if (seperator.equals("json")) {
			return UtilSerialize.parseArray(array, String.class);
		}
		// A blank separator splits on runs of whitespace, and any other separator is quoted so
		// that "|" matches literally. String.split drops trailing empties, so "a,b," gives two
		// elements.
		String[] collection = array.split("".equals(seperator.trim()) ? "\\s+" : Pattern.quote(seperator));
		return Arrays.asList(collection);
	}

	/**
	 * Stores the list as a JSON string. When that string exceeds 2000 characters, it is stored
	 * instead as a one-element FileItem array named after the task instance id, and getLoopEl
	 * reads back either form.
	 */
	public static void setLoopEl(ProcessInstance processInst,TaskInstance taskInst, String varName, List<String> el) {
	    String s = UtilSerialize.toJSONString(el);
	    if(s.length()>2000) {
	      FileItem fi = new FileItem();
	      try {
            fi.setInputStream(new ByteArrayInputStream(s.getBytes("utf-8")));
          } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
          }
	      fi.setName(taskInst.getId());
	      setVariable(processInst,varName,new FileItem[]{fi},taskInst);
	    }else {
	      setVariable(processInst,varName,s,taskInst);
	    }
	  }
	  
	  /**
	   * Returns null when the variable is unset and a List as stored. It parses JSON from a string
	   * or from the first FileItem's content, and any other stored type fails with
	   * ClassCastException at the array cast.
	   */
	  public static List<String> getLoopEl(ProcessInstance processInst,TaskInstance taskInst){
	    Object o = getVariable(processInst,LOOP_ELEMENT,taskInst);
	    if(o==null) {
	      return null;
	    }
	    if(o instanceof List) {
	      return (List<String>)o;
	    }
	    if(o instanceof String) {
	      return UtilSerialize.parseArray((String)o,String.class);
	    }
	    FileItem[] f = (FileItem[])o;
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    f[0].getInputStreamTo(bos);
	    try {
          String json = bos.toString("utf-8");
          return UtilSerialize.parseArray(json,String.class);
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException(e);
        }
	  }
	
	 /**
	  * Both variable helpers delegate to the ProcessVariableInstance singleton with the task
	  * instance id, so each value is held per task instance.
	  */
	 public static void setVariable(ProcessInstance processInst,String varName, Object val, TaskInstance taskInst) {
         ProcessVariableInstance.getInstance().setVariable(processInst,varName, val, taskInst.getId());
       }
     
       public static Object getVariable(ProcessInstance processInst,String varName, TaskInstance taskInst) {
           return ProcessVariableInstance.getInstance().getVariable(processInst,varName, taskInst.getId());
       }

	/**
	 * An explicit title wins. If it is empty, the sub-process definition's default title is used
	 * when it has non-whitespace content; otherwise the title is returned, with null given back as
	 * "".
	 */
	public String getTitle() {
		String title = UtilJson.optString(this.extend, "title");
		if (UtilString.isEmpty(title)) {
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(getSubProcessDefId());
			if (pd != null) {
				String t = pd.getDefaultInstanceTitle();
				if ((t != null) && (!UtilString.isEmpty(t.trim()))) {
					return t;
				}
			}
		}
		return title == null ? "" : title;
	}

	public String getCreateUser() {
		return UtilJson.optString(this.extend, "createUser");
	}

	public String getSubProcessDefId() {
		return UtilJson.optString(this.extend, "subProcessDefId");
	}

	public String getSubProcessDefTitle() {
		return UtilJson.optString(this.extend, "subProcessDefTitle");
	}

	public String getServiceType() {
		return UtilJson.optString(this.extend, "serviceType");
	}

	/**
	 * An empty service type counts as local, and only "remote" in any case counts as remote, so
	 * any other value makes both checks false.
	 */
	public boolean isServiceTypeLocal() {
		return (UtilString.isEmpty(getServiceType())) || ("local".equalsIgnoreCase(getServiceType()));
	}

	public boolean isServiceTypeRemote() {
		return "remote".equalsIgnoreCase(getServiceType());
	}

	public String getServiceLocation() {
		return UtilJson.optString(this.extend, "serviceLocation");
	}

	public String getProcessName() {
		return UtilJson.optString(this.extend, "processName");
	}

	public String getSeperator() {
		return UtilJson.optString(this.extend, "seperator");
	}

	public String getLoopArray() {
		return UtilJson.optString(this.extend, "loopArray");
	}

	public String getArrayTarget() {
		return UtilJson.optString(this.extend, "arrayTarget");
	}

	public boolean isSequential() {
		return this.extend.getBooleanValue("isSequential");
	}

	public boolean isAsync() {
		return this.extend.getBooleanValue("isAsync");
	}

	public String getCompletionCondition() {
		return UtilJson.optString(this.extend, "completionCondition");
	}

	/**
	 * Reads the same key as getInMappingArray but parses it into SimpleMapper objects through
	 * ServiceTaskHandler.
	 */
	public List<SimpleMapper> getInMapping() {
		return ServiceTaskHandler.parseMapper(UtilJson.optString(this.extend, "inMapping"));
	}

	public List<SimpleMapper> getOutMapping() {
		return ServiceTaskHandler.parseMapper(UtilJson.optString(this.extend, "outMapping"));
	}
	
	public JSONArray getInMappingArray() {
        // A missing key gives a fresh empty array that is not put back into extend, so adding
        // entries to it leaves the extension unchanged.
        JSONArray ja = this.extend.getJSONArray("inMapping");
        return ((ja == null) ? new JSONArray() : ja);
    }

    public JSONArray getOutMappingArray() {
        JSONArray ja = this.extend.getJSONArray("outMapping");
        return ((ja == null) ? new JSONArray() : ja);
    }
    
	public JSONObject getExtend() {
		return this.extend;
	}
}
