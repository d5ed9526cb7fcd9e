/*
 * Quartz job that calls a configured HTTP adapter for schedules in the "http" group. The schedule
 * id in the job data map selects the model from AWSScheduleCache. Its user parameter is JSON whose
 * startCondition and reqArgs are first evaluated as @-expressions through the rule API. The
 * request runs only when the condition is empty or evaluates to true, with reqArgs as the
 * parameter map. A 301 or 302 is followed once with a GET, and any status other than 200 fails the
 * job.
 */
package com.evvalio.bpms.schedule.system;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SYS_HttpExecute implements IJob {
  @Override
  public void execute(JobExecutionContext context)
    throws JobExecutionException
  {
    JobDataMap dataMap = context.getJobDetail().getJobDataMap();
    AWSScheduleModel scheduleModel = AWSScheduleCache.getInstance().getModel(dataMap.getString("aws_schedule_model_id"));
    // A missing model or another group ends the run quietly.
    if ((scheduleModel == null) || 
      (!"http".equals(scheduleModel.getGroup()))) {
      return;
    }

    JSONObject json = JSONObject.parseObject(scheduleModel.getUserParam());
    String startCondition = SDK.getRuleAPI().executeAtScript(json.getString("startCondition"));
    String reqArgs = SDK.getRuleAPI().executeAtScript(json.getString("reqArgs"));

    // Boolean.parseBoolean is true only for "true" in any letter case, so a condition such as
    // "yes" or "1" skips the request.
    if ((UtilString.isEmpty(startCondition)) || 
      (Boolean.parseBoolean(startCondition)))
    {
      Map params = new HashMap();
      if (!UtilString.isEmpty(reqArgs)) {
        // reqArgs must evaluate to a JSON object; its keys become the request parameters.
        // Otherwise the map stays empty.
        params = JSONObject.toJavaObject(JSONArray.parseObject(reqArgs), HashMap.class);
      }
      String id = json.getString("id");

      Adapter.HTTP http = null;
      HttpMethod method = null;
      try {
        http = Adapter.HTTP.binding(id);
        http.setParam(params);
        method = http.getMethod();
        int status = http.executeMethod(method);
        String responseBody = "";
        // Only one redirect step is taken: the Location target is fetched with a plain GET. A
        // redirect without a Location header ends the run without error.
        if ((status == 301) || (status == 302)) {
          Header locationHeader = method.getResponseHeader("location");
          String location = null;
          if (locationHeader != null) {
            location = locationHeader.getValue();
            GetMethod redirect = new GetMethod(location);
            try {
            int redirectStatus = http.executeMethod(redirect);
            if (redirectStatus != 200) {
              throw new JobExecutionException("[执行结果=失败][状态码=" + redirectStatus + "]" + (
                redirect.getStatusLine() == null ? "" : 
                new StringBuilder("[信息=")
                .append(redirect.getStatusText())
                .append("]")
                .toString()));
            }
            } finally {
              redirect.releaseConnection();
            }
          }
        }
        else
        {
          if (status != 200) {
            throw new JobExecutionException("[执行结果=失败][状态码=" + status + "]" + (
              method.getStatusLine() == null ? "" : 
              new StringBuilder("[信息=")
              .append(method.getStatusText())
              .append("]")
              .toString()));
          }
          responseBody = method.getResponseBodyAsString();
        }
      }
      catch (Exception e) {
        // Every failure, including the JobExecutionException thrown above, is wrapped once more,
        // so the scheduler sees the status message as the cause.
        throw new JobExecutionException(e);
      } finally {
        // The first request's connection is released in every case; the redirect request releases
        // its own in the inner finally.
        if (method != null)
          method.releaseConnection();
      }
    }
  }
}
