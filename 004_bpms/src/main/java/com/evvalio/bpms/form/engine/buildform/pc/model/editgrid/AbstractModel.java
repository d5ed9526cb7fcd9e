/*
 * Turns a model object into the text of a JavaScript-style object literal by reflection, so the
 * grid model classes in this package need no hand-written toString. toString walks the runtime
 * class's own non-static fields and picks a branch by the runtime type of each value. Each branch
 * appends a name:value line, and nested models are written through their own toString, which gives
 * a nested literal. Inherited fields are not visited, so PagingDataModel overrides toString to add
 * its superclass's fields.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.editgrid;

import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.FunctionModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.GridToolbarButtonModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.GridToolbarModel;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractModel {
	public AbstractModel(){}
	/**
	 * Builds the result in one StringBuilder, where every written entry ends with a comma and a
	 * newline; only the last one is trimmed at the end.
	 */
	public String toString(){
		StringBuilder to = new StringBuilder();
		// getDeclaredFields returns only the fields declared by the runtime class, not inherited
		// ones, in an order the reflection API does not promise.
		Field[] declaredFields = getClass().getDeclaredFields();
		try {
			for(int i=0; i<declaredFields.length;i++){
				Field field=declaredFields[i];
				boolean isStatic=Modifier.isStatic(field.getModifiers());// 是否static，排除static属性
				if(!isStatic){
					// The fields are private, so access must be opened before get; an exception
					// here or in get ends the loop through the catch below.
					field.setAccessible(true);
					// A null value is an instance of no checked type, so a null field falls
					// through every branch and is left out.
					if(field.get(this) instanceof String ){
						String value = (String) field.get(this);
						// Strings are quoted and written only when non-empty, so an empty title is
						// skipped while width "100%" becomes width:"100%".
						if(value.length() > 0){
							to.append(field.getName()).append(":\"").append(value).append("\",")
							.append("\n");
						}
						// saveKey is written even when empty, so EditModel's default yields
						// saveKey:"".
						if(field.getName().equals("saveKey")){
							to.append(field.getName()).append(":\"").append(value).append("\",")
							.append("\n");
						}
					}else if(field.get(this) instanceof Integer){
						// Integers are written unquoted and always, zero included, e.g.
						// minWidth:0.
						int value = (int) field.get(this);
						to.append(field.getName()).append(':').append(value).append(',')
						.append("\n");
					}else if(field.get(this) instanceof Boolean){
						boolean value = (boolean) field.get(this);
						// Both branches append the same text, so every boolean field is written,
						// true or false.
						if(field.getName().equals("checkbox") && value){
							to.append(field.getName()).append(':').append(value).append(',')
							.append("\n");
						}else{
							to.append(field.getName()).append(':').append(value).append(',')
							.append("\n");
						}
					}else if(field.get(this) instanceof String[]){
						String[] value = (String[]) field.get(this);
						// A one-element array is written as a single quoted string, and only if
						// UtilString.isNotEmpty accepts it. DataModel's default sortIndx {""} is
						// dropped this way, while sortDir {"up"} becomes sortDir:"up".
						if(value.length == 1){
							String col = value[0];
							if(UtilString.isNotEmpty(col)){
								to.append(field.getName()).append(":\"").append(value[0]).append("\",")
								.append("\n");
							}
						}else{
							// Any other length, zero included, is written as a fastjson array,
							// e.g. {"a","b"} gives ["a","b"] and an empty array gives [].
							JSONArray array = new JSONArray();
							array.addAll(Arrays.asList(value));
							to.append(field.getName()).append(':').append(array.toString()).append(',')
							.append("\n");
						}
					}else if(field.get(this) instanceof ColModel){
						ColModel value = (ColModel) field.get(this);
						to.append(field.getName()).append(':').append(value.toString()).append(',')
						.append("\n");
					}else if(field.get(this)!=null && field.get(this).getClass().isAssignableFrom(DataModel.class)){
						DataModel value = (DataModel) field.get(this);
						to.append(field.getName()).append(':').append(value.toString()).append(',')
						.append("\n");
					}else if(field.get(this)!=null && field.get(this).getClass().isAssignableFrom(PagingDataModel.class)){
						PagingDataModel value = (PagingDataModel) field.get(this);
						to.append(field.getName()).append(':').append(value.toString()).append(',')
						.append("\n");
					}else if(field.get(this) instanceof EditModel){
						EditModel value = (EditModel) field.get(this);
						to.append(field.getName()).append(':').append(value.toString()).append(',')
						.append("\n");
					}else if(field.get(this) instanceof FunctionModel) {
						FunctionModel value = (FunctionModel) field.get(this);
						String function = value.getFunction();
						if(function.length() > 0){
							to.append(field.getName()).append(':').append(function).append(',')
							.append("\n");
						}
					}else if(field.get(this) instanceof ScrollModel){
						ScrollModel value = (ScrollModel) field.get(this);
						to.append(field.getName()).append(':').append(value.toString()).append(',')
						.append("\n");
					}else if(field.get(this) instanceof SelectionModel){
						SelectionModel value = (SelectionModel) field.get(this);
						to.append(field.getName()).append(':').append(value.toString()).append(',')
						.append("\n");
					}else if(field.get(this) instanceof List){
						List<ColModel> colList = (List<ColModel>) field.get(this);
						if(colList.size() > 0){
							to.append(field.getName()).append(':').append(colList.toString()).append(',')
							.append("\n");
						}
					}else if(field.get(this) instanceof GridToolbarModel){
						GridToolbarModel value = (GridToolbarModel) field.get(this);
						if(value.getItems().size()>0){
							to.append(field.getName()).append(':').append(value.toString()).append(',')
							.append("\n");
						}
					}else if(field.get(this) instanceof GridToolbarButtonModel){
						List<ColModel> colList = (List<ColModel>) field.get(this);
						if(colList.size() > 0){
							to.append(field.getName()).append(':').append(colList.toString()).append(',')
							.append("\n");
						}
					}
				}
			}	
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		String body = to.toString();
		// Drops the comma after the last entry. With no entries, the result is an opening brace,
		// two newlines and a closing brace.
		if (body.trim().length() > 0 && body.endsWith(",\n")) {
			body = body.substring(0, body.length()-",\n".length());
		}
		body += "\n";
		return '{' + "\n" + body +'}';
	}
}
