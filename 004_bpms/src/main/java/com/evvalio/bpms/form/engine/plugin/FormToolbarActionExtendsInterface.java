/*
 * Contract for toolbar-action extensions, returning one JavaScript string with no arguments.
 */
package com.evvalio.bpms.form.engine.plugin;

public abstract interface FormToolbarActionExtendsInterface
{
  public abstract String getJavaScript();
}
