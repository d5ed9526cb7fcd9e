/*
 * Parses JavaScript-like function text into a name, an argument list and an optional body, and
 * rebuilds text from those parts. If the word "function" appears before the first "(", the text
 * becomes a definition with a body. Anything else becomes a call with no body. Arguments can be
 * added at either end before toString renders the result.
 */
package com.evvalio.bpms.dw.exec.component;

import java.util.ArrayList;
import java.util.List;

public class DVScript {
	private String functionName;
	private List<String> functionArgs=new ArrayList<String>();
	private String functionBody;
	/**
	 * False renders a definition as "function name(a,b){\n" + body + "}\n", and true renders a
	 * call as "  name(a,b);".
	 */
	private boolean call;
	public DVScript(){
		
	}
	public DVScript(String scriptFunction){
		parseScriptFunction(scriptFunction);
	}
	/**
	 * @return the functionName
	 */
	public String getFunctionName() {
		return functionName;
	}
	/**
	 * @param functionName the functionName to set
	 */
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
	/**
	 * @return the functionArgs
	 */
	public List<String> getFunctionArgs() {
		return functionArgs;
	}
	/**
	 * @param functionArgs the functionArgs to set
	 */
	public void setFunctionArgs(List<String> functionArgs) {
		this.functionArgs = functionArgs;
	}
	
	public void addFunctionArgsAtEnd(String arg){
		functionArgs.add(arg);
	}
	
	/**
	 * Builds a new list with argArray first and the existing arguments after it, e.g. existing [x]
	 * plus {a,b} gives [a,b,x]. The field then points to the new list.
	 */
	public void addFunctionArgsAtBegin(String argArray[]){
		List<String> newFunctionArgs = new ArrayList<String>(); 
		for(String s : argArray){
			newFunctionArgs.add(s);
		}
		for(String s : functionArgs){
			newFunctionArgs.add(s);
		}
		setFunctionArgs(newFunctionArgs);
	}
	
	
	/**
	 * @return the functionBody
	 */
	public String getFunctionBody() {
		return functionBody;
	}
	/**
	 * @param functionBody the functionBody to set
	 */
	public void setFunctionBody(String functionBody) {
		this.functionBody = functionBody;
	}
	
	
	/**
	 * @return the call
	 */
	public boolean isCall() {
		return call;
	}
	/**
	 * @param call the call to set
	 */
	public void setCall(boolean call) {
		this.call = call;
	}
	/**
	 * Expects a "(" before the first ")". The arguments are the text between them, split on commas
	 * with all whitespace removed, so "f( a, b )" yields [a,b] and "f(  )" yields none. On null or
	 * blank input this object is left unchanged.
	 */
	private DVScript parseScriptFunction(String scriptFunction){
		// 如果为空，直接返回对象
		if(scriptFunction==null||scriptFunction.trim().length()<=0){
			return new DVScript();
		}
		// 解析函数参数
		int leftParenthesesIndex=scriptFunction.indexOf("(");
		int rightParenthesesIndex=scriptFunction.indexOf(")");
		String argsStr=scriptFunction.substring(leftParenthesesIndex+1,rightParenthesesIndex);
		if(!argsStr.replaceAll(" ", "").equals("")){
			String argArray[]=argsStr.split(",");
			for(int i=0;i<argArray.length;i++){
				addFunctionArgsAtEnd(argArray[i].replaceAll("\\s*", ""));
			}
		}
		
		// 解析函数名称和体
		String functionAndName=scriptFunction.substring(0, leftParenthesesIndex);
		// The body runs from the first "{" to the last "}", so braces nested inside the body are
		// kept. Leading newlines of the body are dropped.
		if(functionAndName.indexOf("function")>-1){
			setCall(false);
			// 解析函数名称
			setFunctionName(functionAndName.replaceFirst("function", "").replaceAll("\\s*", ""));
			// 解析函数体
			int leftBraceIndex=scriptFunction.indexOf("{");
			int rightBraceIndex=scriptFunction.lastIndexOf("}");
			String fBody=scriptFunction.substring(leftBraceIndex+1,rightBraceIndex);
			setFunctionBody(fBody.replaceFirst("^\n*", ""));
		}else{
			setCall(true);
			setFunctionName(functionAndName.replaceAll("\\s*", ""));
		}
		return this;
	}
	
	public String toString(){
		StringBuffer str=new StringBuffer();
		if(!call){
			// 拼装成函数定义
			str.append("function ").append(functionName).append("(");
			for(String s : functionArgs){
				str.append(s).append(",");
			}
			// 去掉末尾的逗号
			if(str.lastIndexOf(",")==str.length()-1){
				str.deleteCharAt(str.length()-1);
			}
			str.append("){\n");
			str.append(functionBody);
			str.append("}\n");
		}else{
			str.append("  ").append(functionName).append("(");
			for(String s : functionArgs){
				str.append(s).append(",");
			}
			// 去掉末尾的逗号
			if(str.lastIndexOf(",")==str.length()-1){
				str.deleteCharAt(str.length()-1);
			}
			str.append(");");
		}
		return str.toString();
	}
}
