/*
 * Quartz job that runs the native-call adapter named in a schedule's class field, for schedules in
 * the "NativeCall" group. The adapter's output and error go to this process's System.out and
 * System.err. Any failure while binding or running the adapter is rethrown as a
 * JobExecutionException.
 */
package com.evvalio.bpms.schedule.system;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SYS_NativeCallExecute implements IJob {
  @Override
  public void execute(JobExecutionContext context)
    throws JobExecutionException
  {
    JobDataMap dataMap = context.getJobDetail().getJobDataMap();
    AWSScheduleModel scheduleModel = AWSScheduleCache.getInstance().getModel(dataMap.getString("aws_schedule_model_id"));
    // Unknown ids and other groups are ignored without error.
    if ((scheduleModel == null) || 
      (!"NativeCall".equals(scheduleModel.getGroup()))) {
      return;
    }

    String className = scheduleModel.getClassz();
    try {
      Adapter.NativeCall nativeCall = Adapter.NativeCall.binding(className);
      nativeCall.setOutputStream(System.out);
      nativeCall.setErrorStream(System.err);
      nativeCall.execute();
    }
    catch (Exception e)
    {
      throw new JobExecutionException(e);
    }
  }
}
