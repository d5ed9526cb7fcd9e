/*
 * Turns a model object into the text of a JavaScript object literal by reading its own non-static
 * fields through reflection. Each field becomes a line of the form name:value, with unquoted keys.
 * How the value is written depends on its runtime type, and some values are left out when empty,
 * zero or null. Fields that hold other models are written through their own toString, so a tree of
 * models becomes nested braces. Subclasses only declare fields and accessors; the shape of the
 * output follows from the fields they declare.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

import com.evvalio.bpms.dw.design.util.FuncCustomObj;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractModel {

    @Override
    public String toString() {
        StringBuilder to = new StringBuilder();
        // getDeclaredFields returns only the fields declared by the runtime class, so fields
        // inherited from a parent model are not written unless a subclass overrides this method.
        // Reflection does not promise any particular order for these fields.
        Field[] fields = getClass().getDeclaredFields();
        // A single try covers the whole loop. Any exception ends the walk early, and the fields
        // appended before it are still returned.
        try {
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                boolean isStatic = Modifier.isStatic(field.getModifiers());
                // Static fields are constants of the class rather than state of the instance, so
                // they are skipped.
                if (!isStatic) {
                    // Needed because subclass fields are private; without it, field.get throws
                    // IllegalAccessException and the output stops at that field.
                    field.setAccessible(true);
                    // A null value fails every instanceof test and the last two null checks, so
                    // null fields are left out entirely. Order matters here: a value is written by
                    // the first branch whose type it matches.
                    if (field.get(this) instanceof String) {
                        String v = (String) field.get(this);
                        // Empty strings are omitted. JSON.toJSONString adds the quotes and escapes
                        // the text, so title "a\"b" is written with its inner quote escaped.
                        if (v.length() > 0) {
                            to.append(field.getName())
                                    .append(':')
                                    .append(JSON.toJSONString(v))
                                    .append(',')
                                    .append("\n");
                        }
                        // A field named saveKey is written even when it is empty, giving
                        // saveKey:"".
                        if (field.getName().equals("saveKey")) {
                            to.append(field.getName())
                                    .append(':')
                                    .append(JSON.toJSONString(v))
                                    .append(',')
                                    .append("\n");
                        }
                    } else if (field.get(this) instanceof Integer) {
                        // Integers are always written, zero included; for example, freezeCols:0
                        // still appears.
                        int v = (int) field.get(this);
                        to.append(field.getName())
                                .append(':')
                                .append(v)
                                .append(',')
                                .append("\n");
                    } else if (field.get(this) instanceof Boolean) {
                        boolean v = (boolean) field.get(this);
                        // Both branches append the same text, so every Boolean field is written
                        // with its value, whether true or false.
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
                    } else if (field.get(this) instanceof String[]) {
                        String[] v = (String[]) field.get(this);
                        // A one-element array is written as a plain quoted string with no
                        // escaping, and only when UtilString.isNotEmpty accepts the element. For
                        // example, sortDir {"up"} becomes sortDir:"up".
                        if (v.length == 1) {
                            if (UtilString.isNotEmpty(v[0])) {
                                to.append(field.getName())
                                        .append(":\"")
                                        .append(v[0])
                                        .append("\",")
                                        .append("\n");
                            }
                        } else {
                            // Any other length, zero included, becomes a JSON array: an empty
                            // array gives name:[] and {"a","b"} gives name:["a","b"].
                            JSONArray array = new JSONArray();
                            array.addAll(Arrays.asList(v));
                            to.append(field.getName())
                                    .append(':')
                                    .append(array.toString())
                                    .append(',')
                                    .append("\n");
                        }
                    } else if (field.get(this) instanceof ColModel) {
                        ColModel v = (ColModel) field.get(this);
                        // The nested value is written through its own toString; for models that
                        // extend this class, that call runs this same method again and produces
                        // nested braces.
                        to.append(field.getName())
                                .append(':')
                                .append(v.toString())
                                .append(',')
                                .append("\n");
                    } else if (field.get(this) instanceof com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.column.EditModel) {
                        com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.column.EditModel v = (com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.column.EditModel) field.get(this);
                        // This column-level EditModel is a different class from the same-package
                        // EditModel tested further down. It is written only when the function of
                        // its type is non-empty.
                        if (UtilString.isNotEmpty(v.getType().getFunction()))
                            to.append(field.getName())
                                    .append(':')
                                    .append(v.toString())
                                    .append(',')
                                    .append("\n");
                    } else if (field.get(this) instanceof GroupModel) {
                        GroupModel v = (GroupModel) field.get(this);
                        // A group model is written only after its dataIndx list has been set,
                        // because that list starts out null.
                        if (v.getDataIndx() != null)
                            to.append(field.getName())
                                    .append(':')
                                    .append(v.toString())
                                    .append(',')
                                    .append("\n");
                    } else if (field.get(this) instanceof PageModel) {
                        PageModel v = (PageModel) field.get(this);
                        // A page model whose getrPP() returns 0 is left out.
                        if (v.getrPP() != 0)
                            to.append(field.getName())
                                    .append(':')
                                    .append(v.toString())
                                    .append(',')
                                    .append("\n");
                    } else if (field.get(this) instanceof TrackModel) {
                        TrackModel v = (TrackModel) field.get(this);
                        to.append(field.getName())
                                .append(':')
                                .append(v.toString())
                                .append(',')
                                .append("\n");
                    } else if (field.get(this) instanceof NumberCellModel) {
                        NumberCellModel v = (NumberCellModel) field.get(this);
                        to.append(field.getName())
                                .append(':')
                                .append(v.toString())
                                .append(',')
                                .append("\n");
                    } else if (field.get(this) != null && field.get(this).getClass().isAssignableFrom(DataModel.class)) {
                        // isAssignableFrom is tested on the value's own class, so this matches an
                        // exact DataModel but not a PagingDataModel. A PagingDataModel value falls
                        // through to the next branch and uses its own toString.
                        DataModel v = (DataModel) field.get(this);
                        to.append(field.getName())
                                .append(':')
                                .append(v.toString())
                                .append(',')
                                .append("\n");
                    } else if (field.get(this) != null && field.get(this).getClass().isAssignableFrom(PagingDataModel.class)) {
                        PagingDataModel v = (PagingDataModel) field.get(this);
                        to.append(field.getName())
                                .append(':')
                                .append(v.toString())
                                .append(',')
                                .append("\n");
                    } else if (field.get(this) instanceof EditModel) {
                        EditModel v = (EditModel) field.get(this);
                        to.append(field.getName())
                                .append(':')
                                .append(v.toString())
                                .append(',')
                                .append("\n");
                    } else if (field.get(this) instanceof FunctionModel) {
                        FunctionModel v = (FunctionModel) field.get(this);
                        // The function text is written raw, without quotes, so it stays code
                        // inside the object literal rather than becoming a string. An empty
                        // function is left out.
                        String function = v.getFunction();
                        if (function.length() > 0)
                            to.append(field.getName())
                                    .append(':')
                                    .append(function)
                                    .append(',')
                                    .append("\n");
                    } else if (field.get(this) instanceof FuncCustomObj) {
                        FuncCustomObj v = (FuncCustomObj) field.get(this);
                        // Same treatment as FunctionModel: the text from getStr is written
                        // unquoted, and empty text is skipped.
                        String function = v.getStr();
                        if (function.length() > 0)
                            to.append(field.getName())
                                    .append(':')
                                    .append(function)
                                    .append(',')
                                    .append("\n");
                    } else if (field.get(this) instanceof ScrollModel) {
                        ScrollModel v = (ScrollModel) field.get(this);
                        to.append(field.getName())
                                .append(':')
                                .append(v.toString())
                                .append(',')
                                .append("\n");
                    } else if (field.get(this) instanceof SelectionModel) {
                        SelectionModel v = (SelectionModel) field.get(this);
                        to.append(field.getName())
                                .append(':')
                                .append(v.toString())
                                .append(',')
                                .append("\n");
                    } else if (field.get(this) instanceof List) {
                        List colList = (List) field.get(this);
                        // Empty lists are omitted. A fastjson JSONArray is a List, so it is also
                        // handled by this branch.
                        if (colList.size() > 0) {
                            // The type of the first element decides the format. A list of strings
                            // is serialised as a JSON array with quoted items; any other list uses
                            // List.toString, which yields "[a, b]" from each element's own
                            // toString.
                            if (colList.get(0) instanceof String)
                                to.append(field.getName())
                                        .append(':')
                                        .append(JSONArray.toJSON(colList).toString())
                                        .append(',')
                                        .append("\n");
                            else
                                to.append(field.getName())
                                        .append(':')
                                        .append(colList.toString())
                                        .append(',')
                                        .append("\n");
                        }
                    } else if (field.get(this) instanceof JSONObject) {
                        JSONObject json = (JSONObject) field.get(this);
                        // An empty JSONObject is omitted.
                        if (json.size() > 0)
                            to.append(field.getName())
                                    .append(':')
                                    .append(json.toString())
                                    .append(',')
                                    .append("\n");
                    } else if (field.get(this) instanceof GridToolbarModel) {
                        GridToolbarModel v = (GridToolbarModel) field.get(this);
                        // A toolbar with no items is left out entirely.
                        if (v.getItems().size() > 0) {
                            to.append(field.getName())
                                    .append(':')
                                    .append(v.toString())
                                    .append(',')
                                    .append("\n");
                        }
                    } else if (field.get(this) instanceof GridToolbarButtonModel) {
                        List<ColModel> colList = (List<ColModel>) field.get(this);
                        if (colList.size() > 0) {
                            to.append(field.getName())
                                    .append(':')
                                    .append((colList).toString())
                                    .append(',')
                                    .append("\n");
                        }
                    }

                }
            }
        } catch (Exception e) {
            // The stack trace goes to standard error, and the partial text built so far is still
            // returned instead of the error being thrown to the caller.
            e.printStackTrace(System.err);
        }
        String body = to.toString();
        // Removes only the final ",\n" so that the last entry has no trailing comma. For example,
        // "a:1,\nb:true,\n" becomes "a:1,\nb:true".
        if (body.trim().length() > 0 && body.endsWith(",\n")) {
            body = body.substring(0, body.length() - ",\n".length());
        }
        body = body + "\n";
        // The body always gets a closing newline before the brace. An object with nothing to write
        // therefore yields "{\n\n}".
        return "{\n" + body + "}";
    }

}
