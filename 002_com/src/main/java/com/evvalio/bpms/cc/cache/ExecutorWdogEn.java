/*
 * Plain holder that bundles an Apache Commons Exec Executor with two output streams, one for
 * output and one for errors, and two string ids, one for a model and one named wdog. It only
 * stores and returns these values and checks none of them.
 */
package com.evvalio.bpms.cc.cache;

import java.io.OutputStream;

import org.apache.commons.exec.Executor;

public class ExecutorWdogEn {
  private Executor executor;
  private OutputStream err;
  private OutputStream out;
  private String modelId;
  private String wdogId;

  public String getWdogId() {
    return wdogId;
  }

  public void setWdogId(String wdogId) {
    this.wdogId = wdogId;
  }

  public Executor getExecutor() {
    return executor;
  }

  public void setExecutor(Executor executor) {
    this.executor = executor;
  }

  public String getModelId() {
    return modelId;
  }

  public void setModelId(String modelId) {
    this.modelId = modelId;
  }

  public OutputStream getErr() {
    return err;
  }

  public void setErr(OutputStream err) {
    this.err = err;
  }

  public OutputStream getOut() {
    return out;
  }

  public void setOut(OutputStream out) {
    this.out = out;
  }

}
