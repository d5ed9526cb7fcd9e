/*
 * Extends DataModel with paging settings: current page, rows per page, row-count options and
 * paging location. It overrides toString because the inherited one reads only the fields declared
 * by the runtime class, which here would drop every DataModel setting. It writes the superclass
 * fields first and then its own into one shared builder. It has its own narrower set of type
 * branches, so arrays and JSONArray values are never written.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@Deprecated
public class PagingDataModel extends DataModel {
    private int curPage = 1;
    private boolean showRpp = false;
    private int rPP = 10;
    private String paging = "remote";
    /**
     * An array is never written by setJson, so this field does not appear in the output.
     */
    private String[] rPPOptions = new String[]{};

    public String getPaging() {
        return paging;
    }

    public void setPaging(String paging) {
        this.paging = paging;
    }

    public int getCurPage() {
        return curPage;
    }

    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    public boolean isShowRpp() {
        return showRpp;
    }

    public void setShowRpp(boolean showRpp) {
        this.showRpp = showRpp;
    }

    public int getrPP() {
        return rPP;
    }

    public void setrPP(int rPP) {
        this.rPP = rPP;
    }

    public String[] getrPPOptions() {
        return rPPOptions;
    }

    public void setrPPOptions(String[] rPPOptions) {
        this.rPPOptions = rPPOptions;
    }

    /**
     * Calls setJson twice on one builder so that the entries from both classes share a single
     * comma-separated body. The trailing comma is then trimmed and the body wrapped in braces, as
     * in the base class.
     */
    @Override
    public String toString() {
        StringBuilder to = new StringBuilder();
        Field[] fields = getClass().getDeclaredFields();
        // getSuperclass is resolved from the runtime class, so for a plain PagingDataModel these
        // are the fields declared in DataModel. setAccessible in setJson lets their private values
        // be read.
        Field[] superFields = getClass().getSuperclass().getDeclaredFields();
        try {
            // If an exception is thrown here, the own fields are never written and the partial
            // text built so far is returned.
            setJson(to, superFields);
            setJson(to, fields);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        String body = to.toString();
        if (body.trim().length() > 0 && body.endsWith(",\n")) {
            body = body.substring(0, body.length() - ",\n".length());
        }
        body = body + "\n";
        return "{\n" + body + "}";
    }

    /**
     * Writes one entry per non-static field and handles only String, Integer, Boolean and
     * FunctionModel values. Any other type, and any null value, is skipped, so sortIndx, sortDir,
     * data and rPPOptions never appear. By default the output includes sorting:"local",
     * recIndx:"ID", curPage:1, rPP:10, showRpp:false and paging:"remote".
     */
    private void setJson(StringBuilder to, Field[] fields) throws IllegalAccessException {
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            boolean isStatic = Modifier.isStatic(field.getModifiers());
            if (!isStatic) {
                field.setAccessible(true);
                if (field.get(this) instanceof String) {
                    String v = (String) field.get(this);
                    // Unlike the base class, the string is placed between plain double quotes with
                    // no escaping. For example, "remote" becomes paging:"remote".
                    if (v.length() > 0) {
                        to.append(field.getName())
                                .append(":\"")
                                .append(v)
                                .append("\",")
                                .append("\n");
                    }
                    if (field.getName().equals("saveKey")) {
                        to.append(field.getName())
                                .append(":\"")
                                .append(v)
                                .append("\",")
                                .append("\n");
                    }
                } else if (field.get(this) instanceof Integer) {
                    // Always written, so curPage:1 and rPP:10 appear with their defaults.
                    int v = (int) field.get(this);
                    to.append(field.getName())
                            .append(':')
                            .append(v)
                            .append(',')
                            .append("\n");
                } else if (field.get(this) instanceof Boolean) {
                    // Both branches below append the same text, so each Boolean is written whether
                    // true or false.
                    boolean v = (boolean) field.get(this);
                    if (field.getName().equals("checkbox") && v) {
                        to.append(field.getName())
                                .append(':')
                                .append(v)
                                .append(',')
                                .append("\n");
                    } else {
                        to.append(field.getName())
                                .append(':')
                                .append(v)
                                .append(',')
                                .append("\n");
                    }
                } else if (field.get(this) instanceof FunctionModel) {
                    FunctionModel v = (FunctionModel) field.get(this);
                    // The function text is written raw, without quotes, and only when it is
                    // non-empty.
                    String function = v.getFunction();
                    if (function.length() > 0)
                        to.append(field.getName())
                                .append(':')
                                .append(function)
                                .append(',')
                                .append("\n");
                }
            }
        }
    }
}
