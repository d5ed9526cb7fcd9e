package com.evvalio.bpms.cc.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.api.common.ApiResponse;
import com.evvalio.bpms.bpmn.engine.servicetask.util.InjectionUtil;
import com.evvalio.bpms.cc.CCLoader;
import com.evvalio.bpms.cc.app.jde.JdeHandler;
import com.evvalio.bpms.cc.app.sap.SapHandler;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.db.DBHandler;
import com.evvalio.bpms.cc.connector.ftp.FTPHandler;
import com.evvalio.bpms.cc.connector.http.HTTPHandler;
import com.evvalio.bpms.cc.connector.ldap.LDAPHandler;
import com.evvalio.bpms.cc.connector.ws.WsdlUtils;
import com.evvalio.bpms.cc.dao.CCDaoFactory;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.cluster.loadbalancer.ClusterAPI;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.bpms.server.ws.WsServer;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.cc.HBaseAPI;
import com.evvalio.sdk.local.api.cc.JmsAPI;
import com.evvalio.sdk.local.api.cc.KafkaAPI;
import com.evvalio.sdk.local.api.cc.MongoDBAPI;
import com.evvalio.sdk.local.api.cc.RedisAPI;
import com.evvalio.sdk.local.api.cc.ZooKeeperAPI;
import com.evvalio.sdk.local.api.cc.jedis.serializer.StringSerializer;
import com.evvalio.sdk.local.api.cc.kafka.DefSer;
import com.evvalio.sdk.local.api.internal.cc.HBaseAPIImpl;
import com.evvalio.sdk.local.api.internal.cc.jms.JmsAPIImpl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.jms.Connection;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import jodd.io.FileUtil;

import org.apache.cxf.BusFactory;
import org.apache.cxf.tools.common.CommandInterfaceUtils;
import org.apache.cxf.tools.common.ToolContext;
import org.apache.cxf.tools.wsdlto.WSDLToJava;
import org.apache.cxf.wsdl.WSDLManager;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Admin;

public class CCWeb extends ActionWeb {

	/**
	 * Describes a type as text for display, recursing into collection elements and bean
	 * properties. Void gives an empty string, scalar and date types give their simple name, arrays
	 * give only their simple name, and any other class gives an HTML list of its readable
	 * properties.
	 */
	private String getClassMeta(Class<?> ret, Type gtype) {
		if (ret == Void.class) {
			return "";
		}
		if (InjectionUtil.isPrimitive(ret) || ret == Timestamp.class || ret == Date.class) {
			return ret.getSimpleName();
		}
		if (Collection.class.isAssignableFrom(ret)) {
			StringBuilder sb = new StringBuilder();
			sb.append(new StringBuilder(ret.getName()).append("：").toString());
			// A collection reads "fully.qualified.Name：" followed by the description of its
			// element type, taken from the generic type.
			sb.append(getClassMeta(getArrayListType(ret, gtype), null));
			return sb.toString();
		}
		if (ret.isArray()) {
			StringBuilder sb = new StringBuilder();
			sb.append(ret.getSimpleName());
			return sb.toString();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<ul>");
		sb.append(new StringBuilder("类型：").append(ret.getName()).toString());
		if (ret != null) {
			BeanInfo beanInfo = null;
			try {
				Class<?> stop = null;
				// For ApiResponse subclasses the introspection stops at ApiResponse, so only
				// properties declared below it are listed.
				if (ApiResponse.class.isAssignableFrom(ret)) {
					stop = ApiResponse.class;
				}
				beanInfo = Introspector.getBeanInfo(ret, stop);
				PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
				if (pds != null) {
					for (PropertyDescriptor propertyDescriptor : pds) {
						String pn = propertyDescriptor.getName();
						if (filterProperty(propertyDescriptor)) {
							continue;
						}
						if (propertyDescriptor.getReadMethod() == null) {
							continue;
						}
						// Skips a property typed as the owning class itself, which would otherwise
						// recurse without end.
						if (ret == propertyDescriptor.getPropertyType()) {
							continue;
						}
						if (ret == ClassLoader.class) {
							continue;
						}
						String desc = "";
						try {
							// getDeclaredField looks only at this class, so an inherited property
							// gets no Param description.
							Field f = ret.getDeclaredField(pn);
							Param param = f.getAnnotation(Param.class);
							if (param != null) {
								desc = param.desc();
							}
						} catch (NoSuchFieldException | SecurityException e) {
						}
						String split = "/";
						Class<?> ptype = getPropertyType(ret, propertyDescriptor);
						if (InjectionUtil.isPrimitive(ptype) || Date.class.equals(ptype)) {
							sb.append("<li>");
							sb.append(new StringBuilder("属性：").append(pn).toString());
							sb.append(split);
							sb.append(ptype.getSimpleName());
							if (!UtilString.isEmpty(desc)) {
								sb.append(split);
								sb.append(desc);
							}
							sb.append("</li>");
							continue;
						}
						if (InjectionUtil.isCollectionOrArray(ptype)) {
							Type type = null;
							if (!ptype.isArray()) {
								// For a non-array collection the getter's generic return type
								// supplies the element type.
								Method m = propertyDescriptor.getReadMethod();
								if (m == null) {
									m = propertyDescriptor.getWriteMethod();
								}
								type = m.getGenericReturnType();
							}
							Class<?> arrayType = getArrayListType(ptype, type);
							sb.append("<li>");
							sb.append(new StringBuilder("属性(列表)：").append(pn).toString());
							sb.append(split);
							sb.append(getClassMeta(arrayType, null));
							if (!UtilString.isEmpty(desc)) {
								sb.append(split);
								sb.append(desc);
							}
							sb.append("</li>");
							continue;
						}
						sb.append("<li>");
						sb.append(new StringBuilder("属性(").append(ptype.getSimpleName()).append(")：").append(
								pn)
								.toString());
						sb.append(split);
						sb.append(getClassMeta(ptype, null));
						if (!UtilString.isEmpty(desc)) {
							sb.append(split);
							sb.append(desc);
						}
						sb.append("</li>");

					}
				}
			} catch (Exception e) {
				// Any introspection error is printed, and the properties listed so far are still
				// returned inside a closed list.
				e.printStackTrace();
			}
		}

		sb.append("</ul>");
		return sb.toString();
	}

	/**
	 * Saves a connector configuration. A non-empty id updates the cached model, and an empty id
	 * creates a new one. appId and the creating user are set only on create. Save errors go into
	 * the response rather than being thrown, and the id is returned either way.
	 */
	public String saveCC(String id, String type, String name, boolean log, String properties, String appId, String desc,
			String administrator, String group, boolean isManaged) {
		CCModel model = null;
		if (id != null && !UtilString.isEmpty(id)) {
			model = (CCModel) CCCache.getInstance().getModel(id);
			// The managed-control interceptor runs before any field of an existing model is
			// changed.
			ManagedControl.getInstance().interceptor(model);
			model.setUpdateUser(getContext().getUID());
		} else {
			model = new CCModel();
			model.setCreateUser(getContext().getUID());
			model.setAppId(appId);
		}
		model.setType(type);
		model.setProperties(properties);
		model.setName(name);
		model.setLog(log);
		model.setGroup(group);
		// An empty desc falls back to the model's own "desc" value, read after the new properties
		// are set.
		if (UtilString.isEmpty(desc)) {
			desc = model.optString("desc");
		}
		model.setDesc(desc);
		model.setManaged(isManaged);
		ResponseObject r = ResponseObject.newOkResponse("保存成功");
		try {
			if (UtilString.isEmpty(model.getId())) {
				CCDaoFactory.createCC().create(model);
			} else {
				CCDaoFactory.createCC().store(model);
			}
		} catch (Exception t) {
			r.err(ExceptionUtil.getMessage(t));
		}
		r.put("id", model.getId());
		return r.toString();
	}

	/**
	 * Tests a saved configuration by its id, so an unsaved one is answered with an info message.
	 * For types handled by the SDK, reaching the end without an exception is the pass. Exceptions
	 * propagate to the caller.
	 */
	public String testConnect(String id, String type, String properties) throws Exception {
		ResponseObject ro = ResponseObject.newOkResponse("测试通过");
		if (UtilString.isEmpty(id)) {
			ro.info("请先保存配置");
			return ro.toString();
		}
		boolean bl = false;
		if ("jdbc".equals(type)) {
			bl = DBHandler.getInstance().test(id, properties);
		} else if ("http".equals(type)) {
			bl = HTTPHandler.getInstance().test(id, properties);
		} else if ("ftp".equals(type)) {
			bl = FTPHandler.getInstance().test(id, properties);
		} else if ("ldap".equals(type)) {
			bl = LDAPHandler.getInstance().test(id, properties);
		} else if ("jde".equals(type)) {
			bl = JdeHandler.getInstance().test(id, properties);
		} else if ("sap".equals(type)) {
			bl = SapHandler.getInstance().test(id, properties);
		} else if ("jms".equals(type)) {
			JmsAPI api = SDK.getCCAPI().getJmsAPI(id);
			Connection conn = ((JmsAPIImpl) api).getConnectionFactory().createConnection();
			conn.close();
		} else if ("redis".equals(type)) {
			RedisAPI api = SDK.getCCAPI().getRedisAPI(id);
			api.serializer(new StringSerializer());
			// A read on an arbitrary key forces a round trip to the server.
			api.getExpire("mykey");
			api.close();
		} else if ("mongoDB".equals(type)) {

			MongoDBAPI api = SDK.getCCAPI().getMongoDBAPI(id);
			api.close();
		} else if ("hbase".equals(type)) {
			HBaseAPI api = SDK.getCCAPI().getHBaseAPI(id);
			Configuration conf = ((HBaseAPIImpl) api).getConf();
			// Short timeouts and a single retry make an unreachable cluster fail fast. They are
			// set before open() so the connection is built with them.
			conf.set("zookeeper.session.timeout", "1000");
			conf.set("zookeeper.recovery.retry", "1");
			conf.set("hbase.client.pause", "100");
			conf.set("hbase.client.retries.number", "1");
			org.apache.hadoop.hbase.client.Connection conn = ((HBaseAPIImpl) api).open();
			Admin admin = conn.getAdmin();
			try {
				admin.getTableDescriptor(TableName.valueOf("t"));
			} catch (TableNotFoundException e) {

			} finally {
				admin.close();
				conn.close();
			}
		} else if ("zookeeper".equals(type)) {
			ZooKeeperAPI api = SDK.getCCAPI().getZooKeeperAPI(id);
			bl = api.isConnected();
			try {
				Thread.sleep(800);
			} catch (Exception e) {
			}
			api.close();
			if (!bl) {
				ro.err("测试不通过，请检查配置");
			}
		} else if ("kafka".equals(type)) {
			KafkaAPI api = SDK.getCCAPI().getKafkaAPI(id, new DefSer(), new DefSer());
			try {
				api.flush();
			} finally {
				api.close();
			}
		} else {
			// An unknown type is reported with a message but the response stays OK.
			ro.msg("待实现");
		}
		return ro.toString();
	}

	/**
	 * ids is looked up as one cache key. If no model is found, nothing is removed and success is
	 * still reported.
	 */
	public String removeCC(String ids) {
		ResponseObject object = ResponseObject.newOkResponse();
		if (!UtilString.isEmpty(ids)) {
			CCModel model = (CCModel) CCCache.getInstance().getModel(ids);
			if (model != null) {
				ManagedControl.getInstance().interceptor(model);
				CCDaoFactory.createCC().remove(ids);
			}
		}
		object.msg("删除成功");
		return object.toString();
	}

	public String switchAWSCCServiceSwitch(String id) {
		return switchAWSCCServiceSwitch(id, false);
	}

	/**
	 * Toggles the web service for this configuration: it stops the service if it is running and
	 * starts it otherwise. Start failures are read back through getFailInfo. With cluster set, an
	 * op_cc message carrying the id is also sent through ClusterAPI.
	 */
	public String switchAWSCCServiceSwitch(String id, boolean cluster) {
		ResponseObject object = ResponseObject.newOkResponse();
		CCModel ccModel = (CCModel) CCCache.getInstance().get(id);
		if (WsServer.getInstance().isStarted(id)) {
			WsServer.getInstance().unregiest(ccModel);
			object.msg("关闭成功");
		} else {
			WsServer.getInstance().regiest(ccModel);
			String info = WsServer.getInstance().getFailInfo(id);
			if (!UtilString.isEmpty(info)) {
				object.err(info);
			} else {
				object.msg("开启成功");
			}
		}
		if (cluster) {
			ClusterAPI.sendClusterOp(new String[] { "type", "op_cc", "id", id });
		}
		return object.toString();
	}

	public String getTreeNodeById(String id, String nodeType, String p1, String p2) {
		return CCLoader.getCategoryNodes();
	}

	public String getCCCategory(String appId) {
		JSONArray categorys = JSONArray.parseArray(CCLoader.getCategoryNodes());
		return categorys.toString();
	}

	public String getCCItems(String appId, String cid) {
		JSONArray categorys = JSONArray.parseArray(CCLoader.getCategoryNodes());
		return categorys.toString();
	}

	/**
	 * Generates a web-service client jar under ./tmp/<id>. The jar name is the local part of
	 * serviceName ("{ns}Svc" gives Svc), else of the first service, else of the first port type.
	 */
	public String genClientJar(String id) {
		CCModel model = (CCModel) CCCache.getInstance().getModel(id);
		String sn = model.getString("serviceName");
		String jarName = null;
		if (!UtilString.isEmpty(sn)) {
			jarName = QName.valueOf(sn).getLocalPart();
		}
		Definition d = WsdlUtils.getDefinition(model);
		if (UtilString.isEmpty(jarName)) {
			try {
				Iterator<?> it = d.getAllServices().keySet().iterator();
				if (it.hasNext()) {
					QName q = (QName) it.next();
					jarName = q.getLocalPart();
				}
				if (UtilString.isEmpty(jarName)) {
					it = d.getPortTypes().keySet().iterator();
					if (it.hasNext()) {
						QName q = (QName) it.next();
						jarName = q.getLocalPart();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (UtilString.isEmpty(jarName)) {
			return ResponseObject.newWarnResponse("生成失败,无法确定名称").toString();
		}
		String jarFile = new StringBuilder(jarName).append(".jar").toString();
		File dir = new File(new StringBuilder("./tmp/").append(model.getId()).toString());
		// The output directory is cleared first so files from an earlier run are not mixed in.
		if (dir.exists()) {
			try {
				FileUtil.delete(dir);
			} catch (IOException e) {
				throw new AWSException(e);
			}
		}

		WSDLManager m = BusFactory.getDefaultBus().getExtension(WSDLManager.class);
		// Dropping the definition from CXF's WSDLManager makes the generator read the WSDL afresh.
		m.removeDefinition(d);

		String[] args = { "-clientjar", jarFile, "-d", dir.getPath(), WsdlUtils.getUrl(model) };
		ResponseObject ro = ResponseObject.newWarnResponse();
		try {
			CommandInterfaceUtils.commandCommonMain();
			WSDLToJava w2j = new WSDLToJava(args);
			ToolContext t = new ToolContext();
			w2j.run(t);
			File jar = new File(dir, jarFile);
			if (jar.exists()) {
				// A jar with no .class entries means compilation did not happen, so the user is
				// told how to provide a compiler.
				if (!hasClass(jar)) {
					return ResponseObject.newErrResponse(
							new StringBuilder("无法生成客户端jar。可能找不到编译器，请拷贝[%JDK_HOME%\\lib\\tools.jar]到[")
									.append(System.getProperty("java.home")).append("\\lib]后重新尝试")
									.toString())
							.toString();
				}
				// If no jar was produced, the warning response with no message is returned.
				ro = ResponseObject
						.newOkResponse(new StringBuilder("服务客户端已生成。位置：bin/tmp/").append(model.getId())
								.toString());
			}
		} catch (Exception e) {
			ro.err(e);
		}
		return ro.toString();
	}

	/**
	 * Returns true on the first .class file entry. An unreadable jar counts as having none.
	 */
	private boolean hasClass(File jar) {
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jar);
			Enumeration<JarEntry> entrys = jarFile.entries();
			while (entrys.hasMoreElements()) {
				JarEntry jarEntry = entrys.nextElement();
				if (jarEntry.isDirectory()) {
					continue;
				}
				if (jarEntry.getName().endsWith(".class")) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	public String getAppList(String purpose) {
		List<AppContext> appContexts = new ArrayList<AppContext>();
		// "query" and "query1" list only the visible apps that own at least one configuration. The
		// labeled break adds each app once.
		if ("query".equals(purpose) || "query1".equals(purpose)) {
			List<AppContext> apps = AMCAPIManager.getVisibleInstalledDevAndManageAndReadApps(super.getContext().getUID());
			Map<String, Map<String, CCModel>> models = CCCache.getInstance().getList();
			for (AppContext appContext : apps) {
				maps: for (Map<String, CCModel> ccMap : models.values()) {
					for (CCModel ccModel : ccMap.values()) {
						if (appContext.getId().equals(ccModel.getAppId())) {
							appContexts.add(appContext);
							break maps;
						}
					}
				}
			}
			AppsAPIManager.getInstance().sortAppByName(appContexts);
		} else {
			appContexts = AMCAPIManager.getVisibleInstalledDevAndManageAndReadApps(super.getContext().getUID());
		}
		boolean isAppList = "query1".equals(purpose);
		JSONArray array = new JSONArray();
		// "query1" puts a blank entry first. It uses a "text" key, while app entries use "label"
		// and "value".
		if (isAppList) {
			JSONObject empty = new JSONObject();
			empty.put("id", "");
			empty.put("text", "");
			empty.put("imgs", "");
			array.add(empty);
		}
		for (AppContext appContext : appContexts) {
			JSONObject json = new JSONObject();
			json.put("id", appContext.getId());
			json.put("label", appContext.getName());
			json.put("value", appContext.getId());
			json.put("imgs", AMCUtil.getAppIconNoClass(appContext.getId()));
			array.add(json);
		}
		return array.toString();
	}
}
