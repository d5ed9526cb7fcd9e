/*
 * Extends the data-source settings with paging: current page, page size, whether the size choice
 * is shown, paging mode and size options. The reflective writer reads only a class's own fields.
 * So this class overrides toString to write the superclass's fields first and then its own,
 * through a narrower writer that handles only strings, ints, booleans and FunctionModels.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.editgrid;

import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.FunctionModel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class PagingDataModel extends DataModel{
	private int curPage= 1;
	private boolean showRpp = false;
	private int rPP = 10;
	private String paging = "remote";
	private String[] rPPOptions = new String[0];
	
	public PagingDataModel(){}
	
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
	
	@Override
	public String toString(){
		StringBuilder to = new StringBuilder();
		Field[] declaredFields = getClass().getDeclaredFields();
		// getSuperclass() is taken from the runtime class, so for a plain PagingDataModel it is
		// DataModel. For a subclass it would name this class, and DataModel's fields would be
		// skipped.
		Field[] superClassFields = getClass().getSuperclass().getDeclaredFields();
		try {
			// Superclass fields go first, so the defaults give sorting:"remote", dataType:"JSON",
			// method:"POST", location:"remote", then curPage:1, showRpp:false, rPP:10,
			// paging:"remote", in getDeclaredFields order.
			setJson(to,superClassFields);
			setJson(to,declaredFields);

		} catch (Exception e) {
			// An exception keeps whatever was appended before it, and the partial body is still
			// closed with braces.
			e.printStackTrace(System.err);
		}
		String body = to.toString();
		if (body.trim().length() > 0 && body.endsWith(",\n")) {
			body = body.substring(0, body.length()-",\n".length());
		}
		body += "\n";
		return '{' + "\n" + body +'}';
	}
	/**
	 * Has no branch for arrays or lists, so sortIndx, sortDir, data and rPPOptions are never
	 * written, whatever they hold.
	 */
	private void setJson(StringBuilder to,Field[] declaredFields) throws IllegalAccessException{
		for(int i=0; i<declaredFields.length;i++){
			Field field=declaredFields[i];
			boolean isStatic=Modifier.isStatic(field.getModifiers());// 是否static，排除static属性
			if(!isStatic){
				field.setAccessible(true);
				if(field.get(this) instanceof String ){
					String value = (String) field.get(this);
					if(value.length() > 0){
						to.append(field.getName()).append(":\"").append(value).append("\",")
						.append("\n");
					}
					if(field.getName().equals("saveKey")){
						to.append(field.getName()).append(":\"").append(value).append("\",")
						.append("\n");
					}
				}else if(field.get(this) instanceof Integer){
					int value = (int) field.get(this);
					to.append(field.getName()).append(':').append(value).append(',')
					.append("\n");
				}else if(field.get(this) instanceof Boolean){
					boolean value = (boolean) field.get(this);
					if(field.getName().equals("checkbox") && value){
						to.append(field.getName()).append(':').append(value).append(',')
						.append("\n");
					}else{
						to.append(field.getName()).append(':').append(value).append(',')
						.append("\n");
					}
				}else if(field.get(this) instanceof FunctionModel) {
					FunctionModel value = (FunctionModel) field.get(this);
					String function = value.getFunction();
					if(function.length() > 0){
						to.append(field.getName()).append(':').append(function).append(',')
						.append("\n");
					}
				}
			}
		}		
	}
}
