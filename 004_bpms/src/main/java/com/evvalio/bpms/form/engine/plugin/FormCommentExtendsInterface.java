/*
 * Contract returning a script string and an extra HTML string, each chosen by a boolean flag.
 */
package com.evvalio.bpms.form.engine.plugin;

public abstract interface FormCommentExtendsInterface
{
  public abstract String getJavaScript(boolean flag);

  public abstract String getExtHtml(boolean flag);
}
