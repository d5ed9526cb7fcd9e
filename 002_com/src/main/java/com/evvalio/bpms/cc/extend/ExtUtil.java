/*
 * Connects connector models to an optional extension adapter app identified by EXT_APPID. When
 * that app is installed and active, its properties name classes as a two-part colon-separated
 * value, and the private loaders create them reflectively and cache them in static fields for
 * later calls. The cached CCExtendPropertiesInterface supplies extra HTML for macro maps, and the
 * cached ProxyListener receives events after proxied calls. Each model's extprops JSON drives the
 * success checks and the filtering of request sources.
 */
package com.evvalio.bpms.cc.extend;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.cc.CCExtendPropertiesInterface;
import com.evvalio.bpms.cc.ProxyListener;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.SuccessValve;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.ws.ProxyInvoker;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExtUtil {
	public static final String PROP_EXTEND_INTERFACE = "ccExtendProperties";//自定义参数实现接口
	public static final String PROP_EXTEND_LISTENER = "ccProxyListener";//代理监听接口
	public static final String TAG_EXTENDS = "ExtendProperties";//自定义属性标签
	public static final String CC_PROP_EXTEND = "extprops";//自定义属性
	public static String EXT_APPID = "com.evvalio.apps.cc.ext.adapter";//适配器APP_ID
	/**
	 * The listener is cached once it loads. A null result is not cached, so each call repeats the
	 * app lookup until a listener is found.
	 */
	private static ProxyListener proxyListener;
	private static CCExtendPropertiesInterface extendProperties;
	
	public static String prop_NO="extinterfaceno";
	public static String prop_ID="sysid";
  public static String prop_FORMS="forms";
	
	/**
	 * 获取自定义参数并添加到宏变量Map中
	 * @param macroLibraries
	 * @param model
	 */
	public static void setExtendProperties(Map<String, Object> macroLibraries, CCModel model){
		CCExtendPropertiesInterface it = load();

		if(it != null){
			AppAPI appAPI = SDK.getAppAPI();
			AppContext appCtx = appAPI.getAppContext(EXT_APPID);
			// This check runs even when load returned a cached instance, because the cached path
			// skips the app-activity test; an inactive app yields an empty entry.
			if(appCtx == null || !SDK.getAppAPI().isActive(appCtx)){
				macroLibraries.put(TAG_EXTENDS, "");
			}else{
				macroLibraries.put(TAG_EXTENDS, it.getHtml(model));
			}
		}else {
			macroLibraries.put(TAG_EXTENDS, "");
		}
	}

	/**
	 * 获取扩展属性
	 * @param ccModel
	 * @return
	 */
	public static JSONObject getExt(CCModel ccModel) {
    if(ccModel == null){
      return new JSONObject();
    }
    Object value = ccModel.get(CC_PROP_EXTEND);
    // A value stored under extprops that is not a JSONObject throws ClassCastException here. When
    // a value is present, the model's own object is returned, so changes to it reach the model.
    JSONObject ext = (JSONObject)value;
    return ext == null?new JSONObject():ext;
	}

  /**
	 * 判断返回值是否成功，默认返回恒为true。异常不为null，恒为false
	 * @param ccModel cc模型
	 * @param result 执行结果
	 * @param e 执行过程抛出的异常
	 * @param attr 通道上执行控件反馈的属性
	 * @return
	 */
	public static boolean isSuccess(CCModel ccModel,Object result, Throwable e,Object... attr){
		// Order matters: a throwable wins over everything, then a configured result handler, then
		// the HTTP status rule, then the default of true.
		if(e!=null){
			return false;
		}
    JSONObject ext = getExt(ccModel);
    boolean hasReturn = UtilJson.optBoolean(ext,"returnval",false);
    // The resultHandler is consulted only when extprops.returnval is true. A missing, empty or
    // malformed handler value makes load return null, and control falls through to the rules
    // below.
    if(hasReturn){
      String resultHandlerName = UtilJson.optString(ext,"resultHandler");
      if(resultHandlerName!=null){
        SuccessValve successValve = load(resultHandlerName,SuccessValve.class);
        if(successValve!=null){
          return successValve.isSuccess(result,attr);
        }
      }
    }

    //http状态
    if("http".equals(ccModel.getType())){
      // Only Integer results are judged: 200 gives true and 404 gives false, while a non-Integer
      // result such as a String falls through to true.
      if(result!=null && result instanceof Integer){
        if(((Integer)result) == 200){
          return true;
        }else {
          return false;
        }
      }
    }
		return true;//默认所有执行结果成功
	}

  /**
	 * 获取请求源
	 * @return
	 */
	public static List<CCModel> getIntList(){
		List<CCModel> list = new ArrayList<CCModel>();
		Iterator<CCModel> iterator = CCCache.getInstance().iterator();
		while (iterator.hasNext()) {
			CCModel model = iterator.next();
			// Keeps http and ws models whose extprops carry a non-empty sysid, in the cache's
			// iteration order.
			if("http".equals(model.getType()) || "ws".equals(model.getType())){
        JSONObject ext = getExt(model);
        if( !UtilString.isEmpty(ext.getString(prop_ID))){
          list.add(model);
        }
			}
		}

		return list;
	}

	/**
	 * 触发事件
	 * @param ccModel
	 * @param method
	 * @param args
	 * @param result
	 * @param startTime
	 */
	public static void sendProxyEvt(CCModel ccModel, Method method , List<Object> args, Object result,long startTime){
		sendProxyEvt(ccModel, method, args, result, null,startTime);

	}

	/**
	 * 触发事件
	 * @param ccModel cc模型
	 * @param method
	 * @param args
	 * @param result
	 * @param throwable
	 * @param startTime
	 * @param others
	 */
	public static void sendProxyEvt(CCModel ccModel, Method method , List<Object> args, Object result,Throwable throwable, long startTime, Object... others){
		ProxyListener proxy= loadListener();
		if(proxy != null){
			// For wsprovider models, the caller's others array is replaced by a single element:
			// the system id read from ProxyInvoker under cc.ws.sysId.
			if("wsprovider".equals(ccModel.getType())){
				String sysId =  (String)ProxyInvoker.get("cc.ws.sysId");
				others = new Object[]{sysId};
			}
			proxy.after(ccModel, method, args, result, throwable, startTime, others);
		}
	}

	private static ProxyListener loadListener() {
		if(proxyListener != null){
			return proxyListener;
		}
		AppAPI appAPI = SDK.getAppAPI();
		AppContext appCtx = appAPI.getAppContext(EXT_APPID);
		if(appCtx == null || !SDK.getAppAPI().isActive(appCtx)){
			return null;
		}
		String propValue = SDK.getAppAPI().getProperty(EXT_APPID , PROP_EXTEND_LISTENER) ;
		if(!UtilString.isEmpty(propValue)){
			// Unlike the public load, format errors here throw AWSIllegalArgumentException instead
			// of returning null; for example, a value with three colon-separated parts fails the
			// length check.
			if(propValue.contains(":")){
				String[] parts = propValue.split(":");
				if(parts.length != 2){
					throw new AWSIllegalArgumentException(PROP_EXTEND_LISTENER,"FORMAT");
				}
				try {
					// parts[1] is the class name, created with its no-argument constructor, and
					// parts[0] is passed as the last argument to ClassReflect.getInstance.
					proxyListener = (ProxyListener) ClassReflect.getInstance(parts[1], new Class[] {}, new Object[] {}, parts[0]);
					return proxyListener;
				} catch (Exception e) {
					throw new AWSIllegalArgumentException("参数[" + PROP_EXTEND_LISTENER + "]设置不正确",e);
				}
			}else{
				throw new AWSIllegalArgumentException(PROP_EXTEND_LISTENER,"FORMAT");
			}

		}else{
			proxyListener = null;;
		}
		return null;
	}

	/**
	 * 调用指定的class操作
	 * @param propValue 格式须为 OSGIID:CLASS_NAME
	 * @param parent class父类型
	 * @return
	 */
	public static <T> T load(String propValue,Class<T> parent){
		// Returns null for an empty value, a value without a colon, or one that splits into other
		// than two parts. It neither caches nor checks whether the adapter app is active.
		if( !UtilString.isEmpty(propValue)){
			if(propValue.contains(":")){
					String[] parts = propValue.split(":");
					if(parts.length != 2){
						return null;
					}
					try {
						Object o = ClassReflect.getInstance(parts[1], new Class[] {}, new Object[] {}, parts[0]);
              // A created object of the wrong type makes cast throw ClassCastException, which the
              // catch below does not wrap.
              return parent.cast(o);
					}catch(ClassNotFoundException | NoSuchMethodException |
							SecurityException | IllegalArgumentException |
							InvocationTargetException |
							InstantiationException | IllegalAccessException e1) {
						// Reflection failures are rethrown wrapped in AWSException rather than
						// turned into a null result.
						throw new AWSException(e1);
					}
			}
		}
		return null;
	}

	/**
	 * Applies the same loading and caching rules as loadListener, using the ccExtendProperties
	 * property.
	 */
	private static CCExtendPropertiesInterface load(){
		if(extendProperties != null){
			return extendProperties;
		}
		AppAPI appAPI = SDK.getAppAPI();
		AppContext appCtx = appAPI.getAppContext(EXT_APPID);
		if(appCtx == null || !SDK.getAppAPI().isActive(appCtx)){
			return null;
		}
		String propValue = SDK.getAppAPI().getProperty(EXT_APPID , PROP_EXTEND_INTERFACE) ;
		if(!UtilString.isEmpty(propValue)){
			if(propValue.contains(":")){
				String[] parts = propValue.split(":");
				if(parts.length != 2){
					throw new AWSIllegalArgumentException(PROP_EXTEND_INTERFACE,"FORMAT");
				}
				try {
					extendProperties = (CCExtendPropertiesInterface) ClassReflect.getInstance(parts[1], new Class[] {}, new Object[] {}, parts[0]);
					return extendProperties;
				} catch (Exception e) {
					throw new AWSIllegalArgumentException("参数[" + PROP_EXTEND_INTERFACE + "]设置不正确",e);
				}
			}else{
				throw new AWSIllegalArgumentException(PROP_EXTEND_INTERFACE,"FORMAT");
			}

		}else{
			extendProperties = null;;
		}
		return null;
	}
}
