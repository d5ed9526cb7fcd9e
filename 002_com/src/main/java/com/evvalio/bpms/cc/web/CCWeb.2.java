package com.evvalio.bpms.cc.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.api.common.ApiResponse;
import com.evvalio.bpms.cc.conf.Node;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.apps.AppCmd;
import com.evvalio.bpms.server.apps.AppController;
import com.evvalio.bpms.server.apps.AppLoader;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.service.note.MethodDescription;
import com.evvalio.sdk.service.response.ListMapResponse;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CCWeb extends ActionWeb {
	private static Map<String, String> orders;

	private void append(StringBuilder srbf, Node n, int index, List<String> componts) {
		String tid = new StringBuilder("").append(index).toString();
		String imgId = new StringBuilder("divimg_").append(n.getId()).toString();
		String divId = new StringBuilder("div_").append(n.getId()).toString();
		String cvId = new StringBuilder("myCanvas").append(index).toString();
		srbf.append("");
		srbf.append(new StringBuilder("	<div id=\"").append(tid)
				.append("\" style=\"width:150px;height:110px;margin:auto auto;\" align=\"center\">\n").toString());
		srbf.append(new StringBuilder("		<div  id=\"").append(divId)
				.append("\"  class=\"div-type\"   align=\"center\"  onclick=\"selType('").append(n.getId())
				.append("','").append(n.getName()).append("','").append(tid).append("").toString());
		srbf.append(new StringBuilder("			<canvas id='").append(cvId)
				.append("' width=\"60\" height=\"55\" class=\"canvas\"></canvas>\n").toString());
		srbf.append(new StringBuilder("			<div class=\"imgSty\" ><i class=\"awsui-iconfont\" style=\"color:#01c595;font-size: 24px;\">")
				.append(n.getIcon()).append("</i></div>\n").toString());
		srbf.append(new StringBuilder("").append(imgId).append("\"></div>\n").toString());
		srbf.append("");
		srbf.append(new StringBuilder("		<div class=\"div-font\" align=\"center\"><strong style=\"font-size: larger;\">")
				.append(n.getName()).append("</strong><br/> <span style=\"font-size: 12px;color: slategray;\">")
				.append(getDesc(n)).append("</span></div>\n").toString());
		srbf.append("	</div>\n");
		srbf.append("");
		componts.add(n.getId());
	}

	private String getDesc(Node n) {
		return UtilString.isEmpty(n.getDesc()) ? n.getName() : n.getDesc();
	}

	private Map<String,AppController> getSortApis(Map<String,AppController> appControllers){
		Map<String,String> t = new HashMap<String, String>();
		List<String> apis = new ArrayList<String>();
		for(Map.Entry<String,AppController> ec : appControllers.entrySet()){
			AppController appController = ec.getValue();
			if(appController.isApi()){
				Class<?> controllerCls = appController.getController();
				Controller controller = (Controller) controllerCls.getAnnotation(Controller.class);
				if(controller.visible()){
					String apiName = controller.apiName();
					t.put(apiName, ec.getKey());
					apis.add(apiName);
				}
			}
		}
		Collections.sort(apis);
		Map<String,AppController> sorted = new LinkedHashMap<String, AppController>();
		for(String api : apis){
			String key =  t.get(api);
			sorted.put(key, appControllers.get(key));
		}
		return sorted;
		
	}
	
	
	public String getOverview() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		
		StringBuffer sb = new StringBuffer();
	
		
		Map<String, AppLoader> loaders = AppsLoader.getInstance().getAppLoaders();
	
		List<Map.Entry<String,AppController>> tes = new ArrayList<Map.Entry<String,AppController>>();
		for (Map.Entry<String, AppLoader> e : loaders.entrySet()) {
			AppLoader loader = e.getValue();
			Map<String, AppController> appControllers = loader.getAppController();
			appControllers = getSortApis(appControllers);
			if(appControllers.entrySet().size()>0){
				tes.addAll(appControllers.entrySet());
			}
		}
		
		Collections.sort(tes, new Comparator<Map.Entry<String,AppController>>(){

			@Override
			public int compare(Map.Entry<String, AppController> o1, Map.Entry<String, AppController> o2) {
				Controller c1 = (Controller) o1.getValue().getController().getAnnotation(Controller.class);
				Controller c2 = (Controller) o2.getValue().getController().getAnnotation(Controller.class);
				return c1.apiName().compareTo(c2.apiName());
			}
		});
	
		
		for (Map.Entry<String, AppController> ec : tes) {
			AppController appController = ec.getValue();
			Class<?> controllerCls = appController.getController();
			Controller controller = (Controller) controllerCls.getAnnotation(Controller.class);
			String url = new StringBuilder("./w?cmd=CONSOLE_I_CC_API_INFO&sid=").append(getContext().getSessionId())
					.append("&appId=").append(appController.getAppLoader().getAppContext().getId()).append("")
					.append(ec.getKey()).toString();
			sb.append(
					new StringBuilder("<a child-list id = \"api_").append(ec.getKey()).append("\" url=\"").append(url)
							.append("\">").append(controller.apiName()).append("").toString());
		}

		macroLibraries.put("apilist", sb.toString());
		macroLibraries.put("", getContext().getSessionId());

		return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.overview.htm", macroLibraries);
	}

	// Orders the commands by the method order configured for the API, if there is one.
	private Map<String, AppCmd> sort(Map<String, AppCmd> apis, String apiName) {
		Collection<Method> tmp = new HashSet<Method>();
		final Map<Method, String> keys = new HashMap<Method, String>();
		for (Iterator i = apis.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, AppCmd> e = (Map.Entry<String, AppCmd>) i.next();
			tmp.add(e.getValue().getMethod());
			keys.put(e.getValue().getMethod(), e.getKey());
		}
		List<Method> orderKeys = new ArrayList<Method>(tmp);
		final String sortStr = orders.get(apiName);
		if (sortStr != null) {
			Collections.sort(orderKeys, new Comparator<Method>() {

				@Override
				public int compare(Method o1, Method o2) {
					return sortStr.indexOf(o1.getName()) - sortStr.indexOf(o2.getName());
				}

			});

		}
		Map<String, AppCmd> list = new LinkedHashMap<String, AppCmd>();
		for (Method key : orderKeys) {
			String str = keys.get(key);
			list.put(str, apis.get(str));
		}
		return list;
	}

	public String getApiInfo(final String appId, String apiCls) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();

		AppController appController = AppsLoader.getInstance().getAppLoader(appId).getAppController().get(apiCls);
		Controller controller = (Controller) appController.getController().getAnnotation(Controller.class);
		Map<String, AppCmd> apis = appController.getCmds();

		apis = sort(apis, controller.apiName());

		StringBuilder content = new StringBuilder();

		content.append("<table>");

		for (Map.Entry<String, AppCmd> e : apis.entrySet()) {
			AppCmd cmd = e.getValue();

			MethodDescription description = getMethodDescription(controller.apiName(), cmd.getMethod());
			String md = getMethodDescript(cmd, description);
			content.append("");
			content.append(new StringBuilder("<td style='width:360px;'>" + "<li class=\"apilist\">" + "<a name='"+e.getKey().replace('.', '_')+"' class=\"reference\" href=\"#").append(e.getKey().replace('.', '_'))
					.append("").append("\">").append(e.getKey()).append("").toString());
			 content.append(new
			 StringBuilder("").append(md).append("").toString());
			content.append("");
			
		}
		content.append("</table>");

		content.append("<table class=\"awsui-ux\"><tbody>");

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, AppCmd> e : apis.entrySet()) {
			AppCmd cmd = e.getValue();

			MethodDescription description = getMethodDescription(controller.apiName(), cmd.getMethod());
			AppCmd.MethodMeta[] metas = cmd.getMetas();

			String md = getMethodDescript(cmd, description);

			content.append("<tr><td><table class=\"table table-thin table-bordered\">");
			content.append("");
			boolean noXMLSupport = cmd.getMethod().getReturnType() == ListMapResponse.class ? true : false;
			content.append(new StringBuilder(
					"<td width='120px;' colspan='2'><strong style=\"font-size: larger;\"><a href='#").append(e.getKey().replace('.', '_'))
					.append("").append("' name='"+e.getKey().replace('.', '_')+"'>").append(e.getKey()).append("")
					.append(getCodeLink(appId, cmd))
					.append("</strong>")
					.append(noXMLSupport ? "" : "")
					.append("").toString());
			content.append("");
		

			if (!UtilString.isEmpty(md)) {
				content.append("");
				content.append("").append(new StringBuilder("<td colspan='2'>").append(md).append("").toString());
				content.append("");
			}

			content.append("");
			
			content.append("<td style='vertical-align: top;'>输入</td>");
			content.append("");
			if (metas != null && metas.length > 0) {
				content.append("");
				for (int i = 0; i < metas.length; i++) {
					AppCmd.MethodMeta meta = metas[i];
					content.append(new StringBuilder(
							"<tr><td style='width:120px;vertical-align: top;'>").append(meta.getParameterName()).append("").toString());

					boolean r = meta.getParamAnnotation() == null || meta.getParamAnnotation().required() ? true : false;
					content.append(new StringBuilder(
							"<td style='width:45px;vertical-align: top;'>").append(r ? "<font color='red'>是</font>" : "").append("").toString());
					content.append(new StringBuilder(
							"<td style='width:120px;'>").append(getClassMeta(meta.getParameterType(), meta.getgType()))
									.append("").toString());
					String def = meta.getParamAnnotation() == null || UtilString.isEmpty(meta.getParamAnnotation().defaultValue()) || "".equals(meta.getParamAnnotation().defaultValue())
							? "" : new StringBuilder("").append(meta.getParamAnnotation().defaultValue())
									.append("] ").toString();

					content.append(new StringBuilder(
							"<td style='vertical-align: top;'>").append(def).append(getMetaDescript(meta, description))
									.append("").toString());

				}
				content.append("</table>");
			} else {
				content.append("");
			}
			content.append("");
			content.append("");
			content.append("");
			content.append("<td style='vertical-align: top;'>输出</td>");
			String ret = cmd.getMethod().getReturnType() == void.class
					? new StringBuilder("").append(ApiResponse.class.getName()).toString()
					: getClassMeta(cmd.getMethod().getReturnType(), null);
	
			content.append(new StringBuilder("").append(ret).append("").toString());
			content.append("");
			
			
			if(!UtilString.isEmpty(cmd.getMapping().authInfo())){
				content.append("");
				content.append("");
				content.append(new StringBuilder("").append(cmd.getMapping().authInfo()).append("").toString());
				content.append("");
			}
			
			
			content.append("");

		}
		content.append("</tbody></table>");
		String icon = AppsAPIManager.getInstance().getIcon64URL(appId, getContext());
		macroLibraries.put("desc",
				new StringBuilder("<img src=\"").append(icon).append("\"></img> ").append(controller.desc()).toString());
		macroLibraries.put("apis", sb.toString());
		macroLibraries.put("content", content.toString());

		macroLibraries.put("", getContext().getSessionId());

		return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.overview.api.htm", macroLibraries);
	}

	public String getApiCode(String cmd, String type) {
		AppCmd appCmd = AppsLoader.getInstance().getCmd(cmd);
		if ("api".equals(type)) {
			return getApiClientCode(appCmd);
		}

		if ("http".equals(type)) {
			return "not supported";
		}

		if ("".equals(type)) {
			return getJsCode(appCmd);
		}

		return "not supported";
	}

	private String getJsCode(AppCmd appCmd) {
		ResponseObject r = ResponseObject.newOkResponse();
		StringBuffer sb = new StringBuffer();

		sb.append(new StringBuilder("var serverUrl = \"").append(AWSPortalConf.getUrl()).append("/openapi\";").toString());
		sb.append("\n");
		sb.append("var access_key = \"\";");
		sb.append("\n");
		sb.append("var secret = \"\";");
		sb.append("\n");
		sb.append("");
		sb.append("\n");
		sb.append("");
		sb.append("\n");
		sb.append(new StringBuilder("var method = \"").append(appCmd.getMapping().value()).append("\";").toString());
		sb.append("\n");
		sb.append("var args = {};");
		sb.append("\n");
		AppCmd.MethodMeta[] ms = appCmd.getMetas();
		if(ms!=null){
			for (AppCmd.MethodMeta m : ms) {
				sb.append(new StringBuilder("args.").append(m.getParameterName()).append(" = ;").toString());
				sb.append("\n");
			}
		}

		sb.append("");
		sb.append("\n");

		sb.append("var ok = function(r){");
		sb.append("\n");
		sb.append("	//alert(JSON.stringify(r));");
		sb.append("\n");
		sb.append("}");
		sb.append("\n");
		sb.append("var err = function(r){");
		sb.append("\n");
		sb.append("	//alert(r.msg);");
		sb.append("\n");
		sb.append("}");
		sb.append("\n");

		sb.append("");
		sb.append("\n");

		sb.append("var api = new OpenApiClient(serverUrl, access_key, secret);");
		sb.append("\n");
		sb.append("api.jqCall(method, args, ok, err);");
		sb.append("\n");

		r.put("code", sb.toString());
		return r.toString();
	}

	private String getApiClientCode(AppCmd appCmd) {
		ResponseObject r = ResponseObject.newOkResponse();
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder("String apiServer = \"").append(AWSPortalConf.getUrl()).append("/openapi\";").toString());
		sb.append("\n");
		sb.append(new StringBuilder("String apiMethod = \"").append(appCmd.getMapping().value()).append("\";").toString());
		sb.append("\n");
		sb.append("String accessKey = \"\";");
		sb.append("\n");
		sb.append("String secret = \"\";");
		sb.append("\n");
		sb.append("Map<String, Object> args = new HashMap<String, Object>();");
		sb.append("\n");
		AppCmd.MethodMeta[] ms = appCmd.getMetas();
		if(ms!=null){
			for (AppCmd.MethodMeta m : ms) {
				sb.append(new StringBuilder("args.put(\"").append(m.getParameterName()).append("").toString());
				sb.append("\n");
			}
		}

		sb.append("OpenApiClient client = new OpenApiClient(apiServer, accessKey, secret);");
		sb.append("\n");

		Class<?> rc = appCmd.getMethod().getReturnType();
		String mcn = ApiResponse.class.getSimpleName();

		if (rc != null && rc != Void.class && rc != void.class) {
			mcn = rc.getSimpleName();
		}

		sb.append(new StringBuilder(String.valueOf(mcn)).append(" r = client.exec(apiMethod, args, ").append(mcn)
				.append(".class);").toString());
		sb.append("\n");
		r.put("code", sb.toString());
		return r.toString();
	}

	private String getCodeLink(String appId, AppCmd cmd) {
		StringBuilder s = new StringBuilder();
		s.append(
				new StringBuilder("")
						.append(cmd.getMapping().value()).append("\",\"")
						.append("api")
						.append("\");' style=\"display:inline-block;background-color:green;cursor:pointer;font-size:8px;color:#ffffff\">&nbsp;<b>JAVA</b>&nbsp;</div>")
						.toString());

		return s.toString();
	}

	@SuppressWarnings("rawtypes")
	private Class<?> getArrayListType(Class ptype, Type type) {
		Class<?> arrayType = null;
		if (ptype.isArray()) {
			arrayType = ptype.getComponentType();
		} else if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			Type tps = pt.getActualTypeArguments()[0];
			if (tps instanceof Class) {
				arrayType = (Class) tps;
			} else if (tps instanceof ParameterizedType) {
				arrayType = (Class) ((ParameterizedType) tps).getRawType();
			}
		}
		return arrayType;
	}
}
