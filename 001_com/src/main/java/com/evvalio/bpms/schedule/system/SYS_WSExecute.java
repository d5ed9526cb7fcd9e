/*
 * Quartz job that invokes a configured web-service adapter for schedules in the "webservice"
 * group. It follows the same steps as the HTTP job: startCondition and reqArgs from the user
 * parameter JSON are evaluated as @-expressions. The call runs only when the condition is empty or
 * true, and reqArgs, parsed as a JSON object, becomes the parameter map passed to invoke.
 */
package com.evvalio.bpms.schedule.system;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SYS_WSExecute implements IJob {
  @Override
  public void execute(JobExecutionContext context)
    throws JobExecutionException
  {
    JobDataMap dataMap = context.getJobDetail().getJobDataMap();
    AWSScheduleModel scheduleModel = AWSScheduleCache.getInstance().getModel(dataMap.getString("aws_schedule_model_id"));
    if ((scheduleModel == null) || 
      (!"webservice".equals(scheduleModel.getGroup()))) {
      return;
    }

    JSONObject json = JSONObject.parseObject(scheduleModel.getUserParam());
    String startCondition = SDK.getRuleAPI().executeAtScript(json.getString("startCondition"));
    String reqArgs = SDK.getRuleAPI().executeAtScript(json.getString("reqArgs"));

    if ((UtilString.isEmpty(startCondition)) || 
      (Boolean.parseBoolean(startCondition)))
    {
      Map params = new HashMap();
      if (!UtilString.isEmpty(reqArgs)) {
        params = JSONObject.toJavaObject(JSONObject.parseObject(reqArgs), HashMap.class);
      }
      String id = json.getString("id");
      // An empty adapter id is rejected before binding; this exception is thrown outside the try,
      // so it reaches the scheduler unwrapped.
      if (UtilString.isEmpty(id)) {
        throw new AWSIllegalArgumentException("processDefId", "EMPT");
      }
      try {
        Adapter.WS ws = Adapter.WS.binding(id);
        ws.invoke(params);
      } catch (Exception e) {
        // Binding or invocation errors are wrapped as JobExecutionException.
        throw new JobExecutionException(e);
      }
    }
  }
}
