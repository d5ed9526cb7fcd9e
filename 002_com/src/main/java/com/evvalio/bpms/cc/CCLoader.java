/*
 * Loads the node definitions from the classpath resource aws-cc.xml once, with JAXB, when the
 * class is initialized, and keeps them in the static nodes field. Its lookups read that list: a
 * node by id, the nodes of a group, whether a node is a parent, and every node as a JSON tree
 * array. If loading fails, the error is printed and nodes stays null. Each lookup depends on that
 * load having succeeded.
 */
package com.evvalio.bpms.cc;

import com.evvalio.bpms.cc.conf.CCNodes;
import com.evvalio.bpms.cc.conf.Node;
import com.alibaba.fastjson.JSONArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

public class CCLoader {
	
	private static final String CONFIG_AWS = "aws-cc.xml";
	private static CCNodes nodes = null; 
	
	static{
        InputStream is = null;
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(CCNodes.class);
			Unmarshaller mar = jaxbContext.createUnmarshaller();
			is = CCLoader.class.getResourceAsStream(CONFIG_AWS);
			nodes = (CCNodes)mar.unmarshal(is);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (Exception e)
			{
				System.err.println(e);
			}
		}
	}
	
	/**
	 * A service node is never a parent; any other node is one when some node's group equals its
	 * id. With an empty node list the result is false.
	 */
	public static boolean isParent(Node cur){
		for(Node node : nodes.getNode()){
			if(cur.isServiceNode())
				return false;
			if(node.getGroup().equals(cur.getId()))
				return true;			
		}
		return false;		
	}
	
	public static String getType(Class handler){
        throw new IllegalArgumentException("找不到handler："+handler.getName()+"对应的类型定义！");		
	}
	
	public static String getCategoryNodes(){
		JSONArray list = new JSONArray();
		for(Node node : nodes.getNode()){			
			list.add(node.toTreeNode());
		}
        return list.toString();
	}
	
	/**
	 * The id match is exact and case-sensitive; the first match in file order wins, and null means
	 * no node has that id.
	 */
	public static Node getNode(String id){
		for(Node node : nodes.getNode()){
			if(node.getId().equals(id))
				return node;			
		}
		return null;		
	}
	
	public static List<Node> getByGroup(String group){
		List<Node> list=new ArrayList<Node>();
		for(Node n : nodes.getNode()){
			// Unlike getNode, this match ignores case, so a group "Tech" matches "tech"; the
			// result is a new list and is empty when nothing matches.
			if(n.getGroup().equalsIgnoreCase(group))
				list.add(n);
		}
		return list;
	}	
}
