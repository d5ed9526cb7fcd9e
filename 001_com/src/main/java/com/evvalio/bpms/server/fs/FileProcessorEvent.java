/*
 * Routes file upload and download events either to a configured cloud storage plugin or to a named
 * FileProcessorListener bean. For each event, the shared helpers first put the MD5 of
 * DCContext.getPath() into param as "PathMD5". They then pick the all-scope cloud profile, or else
 * the profile for the context's app, but never for the "tmp" repository. Each helper builds a new
 * instance of the plugin class by reflection and calls the method matching the event. When the
 * plugin gives no usable answer, the listener bean is looked up in the app context of the
 * DCContext profile and called with the same param map, so the listener sees any keys the plugin
 * added.
 */
package com.evvalio.bpms.server.fs;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.CloudDCPluginProfile;
import com.evvalio.bpms.bpmn.engine.event.impl.ValueHandler;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.server.fs.dc.cloud.AbstractCloudFileProcessor;
import com.evvalio.bpms.server.fs.dc.cloud.CloudDCProfileManager;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.MD5;
import com.evvalio.exception.AWSException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public class FileProcessorEvent {
	/**
	 * Built once when the class loads; the class has no other fields, so every caller of
	 * getInstance shares this single instance.
	 */
	private static FileProcessorEvent fileProcessorEvent=new FileProcessorEvent();

	private FileProcessorEvent(){}
	
	public final static FileProcessorEvent getInstance(){
		return fileProcessorEvent;
	}	

	/**
	 * 文件上载就绪后，为可上载事 该事件属于时间处理器事件
	 * 
	 * @param param
	 *            包含以下参数及对象信息<br>
	 *            '[DCContext]',请参考DCContext<br>
	 *            '[PathMD5]',DCContext.getPath()的文件MD5值<br>
	 * @return boolean ,如果返回为false，则文件在系统中是不可上载，true时可以上载文件
	 */
	public final boolean handleUploadReadyEvent(Map<String, Object> param,String listener) {
		// Null means no cloud plugin applied, or the plugin failed or returned no Boolean. Any
		// Boolean from the plugin, true or false, is returned as is, and the listener is then
		// never consulted.
		Boolean result=handleBooleanCloudFileEvent(param,"uploadReady"); //是否调用第三方云文件存储插件
		if(result!=null){
			return  result.booleanValue();
		}
		ValueHandler handler=new ValueHandler();
		handler.setEventName("handleFileProcessorUploadReadyEvent");
		try {
			Object o=handler.getBeans(listener,getListenerContext(param));
			// Any exception here is caught below, printed and turned into false, which marks the
			// file as not uploadable. That includes a failed lookup and the AWSException thrown
			// when the bean is not a FileProcessorListener.
			if(o instanceof FileProcessorListener){
				FileProcessorListener event=(FileProcessorListener) o;
				return event.uploadReady(param);
			}else{
				throw new AWSException(new StringBuilder("EventHandler[handleFileProcessorUploadReadyEvent]执行的[").append(listener).append("]必须实现FileProcessorListener接口").toString());
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return false;
		}	
	}

	/**
	 * Precondition: param holds a DCContext under "DCContext". The cloud helpers cast it before
	 * any try block, so a missing context fails with an exception that reaches the caller.
	 */
	private AppContext getListenerContext(Map<String, Object> param){
		DCContext context=(DCContext) param.get("DCContext");
		return context.getDCProfile().getAppContext();
	}
	
	/**
	 * 附件文件在进行加密之前的事件，开发者可以在事件中实现加密算法
	 * 注意：请将数据流复制给生成新的InputStream
	 * @param param
	 * @param listener
	 */
	public final void handleUploadBeforeEncryptEvent(Map<String,Object> param,String listener){
		// Only a plugin that returns Boolean.TRUE marks the event as handled and skips the
		// listener. If it returns false or null, or the call fails, the listener still runs.
		if(handleVoidCloudFileEvent(param,"uploadBeforeEncrypt")) return;
		ValueHandler handler=new ValueHandler();
		handler.setEventName("handleFileProcessorUploadBeforeEncryptEvent");
		try {
			Object o=handler.getBeans(listener,getListenerContext(param));
			if(o instanceof FileProcessorListener){
				FileProcessorListener event=(FileProcessorListener) o;
				event.uploadBeforeEncrypt(param);
			}else{
				throw new AWSException(new StringBuilder("EventHandler[handleFileProcessorUploadBeforeEncryptEvent]执行的[").append(listener).append("]必须实现FileProcessorListener接口").toString());
			}
		} catch (Exception e) {
			// Failures are only printed, and the caller's upload flow carries on.
			e.printStackTrace(System.err);
		}	
	}
	/**
	 * 上载成功后，该事件属于时间处理器事件
	 * 
	 * @param param
	 * @param listener
	 */
	public final void handleUploadSuccessEvent(Map<String, Object> param,	String listener) {
		// As with the other void events, the listener runs unless the plugin returned
		// Boolean.TRUE.
		if(handleVoidCloudFileEvent(param,"uploadSuccess")) return;
		ValueHandler handler=new ValueHandler();
		handler.setEventName("handleFileProcessorUploadSuccessEvent");
		try {
			Object o=handler.getBeans(listener,getListenerContext(param));
			if(o instanceof FileProcessorListener){
				FileProcessorListener event=(FileProcessorListener) o;
				event.uploadSuccess(param);
			}else{
				throw new AWSException(new StringBuilder("EventHandler[handleFileProcessorUploadSuccessEvent]执行的[").append(listener).append("]必须实现FileProcessorListener接口").toString());
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}		
	}

	/**
	 * 上载失败后，该事件属于时间处理器事件
	 * 
	 * @param param
	 * @param listener
	 */
	public final void handleUploadErrorEvent(Map<String, Object> param,String listener) {
		// Same fall-through rule: a plugin returning false or null still lets the listener see the
		// error.
		if(handleVoidCloudFileEvent(param,"uploadError")) return;
		ValueHandler handler=new ValueHandler();
		handler.setEventName("handleFileProcessorUploadErrorEvent");
		try {
			Object o=handler.getBeans(listener,getListenerContext(param));
			if(o instanceof FileProcessorListener){
				FileProcessorListener event=(FileProcessorListener) o;
				event.uploadError(param);
			}else{
				throw new AWSException(new StringBuilder("EventHandler[handleFileProcessorUploadErrorEvent]执行的[").append(listener).append("]必须实现FileProcessorListener接口").toString());
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * 附件下载前验证
	 * 
	 * @param param
	 * @param listener
	 * @return boolean true验证通过;false当前用户不允许下载
	 */
	public final boolean handleDownloadValidateEvent(Map<String, Object> param,	String listener) {
		// A plugin Boolean decides access directly; only null falls through to the listener.
		Boolean result=handleBooleanCloudFileEvent(param,"downloadValidate"); //是否调用第三方云文件存储插件
		if(result!=null){
			return  result.booleanValue();
		}
		ValueHandler handler=new ValueHandler();
		handler.setEventName("handleFileProcessorDownloadValidateEvent");
		try {
			Object o=handler.getBeans(listener,getListenerContext(param));
			if(o instanceof FileProcessorListener){
				FileProcessorListener event=(FileProcessorListener) o;
				return event.downloadValidate(param);
			}else{
				throw new AWSException(new StringBuilder("EventHandler[handleFileProcessorDownloadValidateEvent]执行的[").append(listener).append("]必须实现FileProcessorListener接口").toString());
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			// Any failure denies the download rather than allowing it.
			return false;
		}
	}

	/**
	 * 附件下载时，该事件属于时间处理器事件
	 * 
	 * @param param
	 *            <p>
	 *            DCContext: '[20120224164955]139build_2.apk',<br>
	 *            PathMD5: 'cc215a7cc19072d9ab5eac51bb7af22b'<br>
	 *            </p>
	 * @param listener
	 * @return InputStream
	 */
	@SuppressWarnings("unchecked")
	public final InputStream handleDownloadContentEvent(Map<String, Object> param, String listener) throws Exception {
	    // 优先从第三方云存储插件获取内容
        DCContext context=(DCContext) param.get("DCContext");
        // This handler does not use the shared helpers, so it sets PathMD5 itself and also exposes
        // the context's cloud info to the plugin and the listener.
        param.put("PathMD5", MD5.toDigestUTF8(context.getPath()));
        param.put("cloudInfo",context.getCloudInfo());
        CloudDCPluginProfile cloudDCProfileAllScope = CloudDCProfileManager.getCloudDCProfileAllScope();
        final InputStream downloadContent;
        // The all-scope profile wins when present. For the "tmp" repository this test fails and
        // the else branch runs, but the app-scope test also excludes "tmp", so temporary files
        // always go to the listener.
        if (cloudDCProfileAllScope != null && !context.getRepositoryName().equals("tmp")) {
            // The object returned by getCloudFileObject is used only for its class name;
            // reflectInputStream invokes a freshly constructed instance.
            AbstractCloudFileProcessor cloudFile = CloudDCProfileManager.getCloudFileObject(cloudDCProfileAllScope.getClazzName(), cloudDCProfileAllScope.getAppContext().getId(), cloudDCProfileAllScope.getCloudId());
            downloadContent = reflectInputStream(cloudFile.getClass().getName(),param,cloudDCProfileAllScope.getAppContext());
            // A null stream from the plugin means it has no content, and control falls through to
            // the listener.
            if (downloadContent != null) {
                return downloadContent;
            }
        } else {
            CloudDCPluginProfile cloudDCProfileAppScope=CloudDCProfileManager.getCloudDCProfileAppScope(context.getAppId());
            if(cloudDCProfileAppScope!=null && !context.getRepositoryName().equals("tmp")){
                AbstractCloudFileProcessor cloudFile = CloudDCProfileManager.getCloudFileObject(cloudDCProfileAppScope.getClazzName(), cloudDCProfileAppScope.getAppContext().getId(), cloudDCProfileAppScope.getCloudId());
                downloadContent = reflectInputStream(cloudFile.getClass().getName(),param,cloudDCProfileAppScope.getAppContext());
                if (downloadContent != null) {
                    return downloadContent;
                }
            }
        }

        // 云存储插件未返回内容时交由监听器处理
		ValueHandler handler=new ValueHandler();
		handler.setEventName("handleDownloadContentEvent");
        // Unlike the other handlers there is no try here. Lookup errors, the AWSException below
        // and exceptions from the listener's downloadContent all propagate to the caller.
        Object o=handler.getBeans(listener,getListenerContext(param));

		if(o instanceof FileProcessorListener){
			FileProcessorListener event=(FileProcessorListener) o;
			return event.downloadContent(param);
		}else{
			throw new AWSException(new StringBuilder("EventHandler[handleDownloadContentEvent]执行的[").append(listener).append("]必须实现FileProcessorListener接口").toString());
		}
	}

	//利用反射机制从第三方云文件存储插件中获取输入流
    private final InputStream reflectInputStream(String className,Map<String, Object> param,AppContext appContext){
        try {
            Constructor<AbstractCloudFileProcessor> constructor = null;
            Class[] parameterTypes = new Class[0];
            // The no-argument constructor is resolved by class name together with the profile's
            // app context. If none is found, the result is null and the caller falls back to the
            // listener.
            constructor = (Constructor<AbstractCloudFileProcessor>) ClassReflect.getConstructor(className, parameterTypes, appContext);
            if (constructor == null) {
                return null;
            }
            final Object paras[] = new Object[0];
            Object obj = constructor.newInstance(paras);
            // The method is looked up on the abstract base type, so invoke dispatches to the
            // plugin subclass's override of downloadContent.
            final Method method = AbstractCloudFileProcessor.class.getMethod("downloadContent", Map.class);
            final Object result = method.invoke(obj, param);
            // A result that is null or not an InputStream is treated as "no content".
            if (result == null || !(result instanceof InputStream)) {
                return null;
            }
            return (InputStream) result;
        } catch (Exception e) {
            // Reflection errors and plugin exceptions are swallowed without a trace, so they show
            // up only as a fallback to the listener.
            return null;
        }
    }

	/**
	 * 附件下载后，该事件属于时间处理器事件
	 * 
	 * @param param
	 * @param listener
	 */
	public final void handleDownloadCompleteEvent(Map<String, Object> param,String listener) {
		if(handleVoidCloudFileEvent(param,"downloadComplete")) return;
		ValueHandler handler=new ValueHandler();
		handler.setEventName("handleDownloadCompleteEvent");
		try {
			Object o=handler.getBeans(listener,getListenerContext(param));
			// There is no instanceof check here. A bean of another type raises a
			// ClassCastException, which the catch below prints like any other failure.
			FileProcessorListener event=(FileProcessorListener) o;
			event.downloadComplete(param);
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	// 第三方云文件存储插件返回值为Boolean类型的联动接口
    private final Boolean handleBooleanCloudFileEvent(Map<String, Object> param, final String methodName) {
        DCContext context = (DCContext) param.get("DCContext");
        // PathMD5 is written into the caller's map before the plugin runs, so the listener that
        // may run afterwards receives it too.
        param.put("PathMD5", MD5.toDigestUTF8(context.getPath()));
        CloudDCPluginProfile cloudDCProfileAllScope = CloudDCProfileManager.getCloudDCProfileAllScope();
        // Example: with an all-scope profile configured and repository "attach", the plugin from
        // that profile is used. With repository "tmp" both tests fail, and null is returned.
        if (cloudDCProfileAllScope != null && !context.getRepositoryName().equals("tmp")) {
            return fireBooleanEvent(param, cloudDCProfileAllScope, methodName);
        } else {
            CloudDCPluginProfile cloudDCProfileAppScope = CloudDCProfileManager.getCloudDCProfileAppScope(context.getAppId());
            if (cloudDCProfileAppScope != null && !context.getRepositoryName().equals("tmp")) {
                return fireBooleanEvent(param, cloudDCProfileAppScope, methodName);
            }
        }
        // Null tells the caller to fall back to its listener.
        return null;
    }

    /**
     * Constructs a new instance of the profile's plugin class, calls the public method named
     * methodName with param, and returns its Boolean. Any other outcome, including an exception,
     * yields null.
     */
    private Boolean fireBooleanEvent(Map<String, Object> param, CloudDCPluginProfile cloudDCProfile, final String methodName) {
        DCContext context = (DCContext) param.get("DCContext");
        final String repositoryName = context.getRepositoryName();
        InputStream data = null;
        // For the two form repositories, an uploaded "data" stream is replaced in param by the
        // stream that DCUtil.cloneInputStream returns. The plugin therefore reads that stream, and
        // the caller keeps its own reference to the stream it put in.
        if ((repositoryName.equals("!form-ui-file-") || repositoryName.equals("!form-comment-file-")) && param.containsKey("data")) {
            InputStream in = (InputStream) param.get("data");
            data = DCUtil.cloneInputStream(in);
            param.put("data", data);
        }
        final AbstractCloudFileProcessor cloudFileProcessor = CloudDCProfileManager.getCloudFileObject(cloudDCProfile.getClazzName(), cloudDCProfile.getAppContext().getId(), cloudDCProfile.getCloudId());
        try {
            Constructor<AbstractCloudFileProcessor> constructor = null;
            Class[] parameterTypes = new Class[0];
            constructor = (Constructor<AbstractCloudFileProcessor>) ClassReflect.getConstructor(cloudFileProcessor
                    .getClass().getName(), parameterTypes, cloudDCProfile.getAppContext());
            if (constructor == null) {
                return null;
            }
            final Object paras[] = new Object[0];
            Object obj = constructor.newInstance(paras);
            // methodName must name a public AbstractCloudFileProcessor method taking one Map, such
            // as "uploadReady" or "downloadValidate". Otherwise getMethod throws, the error is
            // printed, and null is returned.
            final Method method = AbstractCloudFileProcessor.class.getMethod(methodName, Map.class);
            final Object result;
            result = method.invoke(obj, param);
            if (result == null || !(result instanceof Boolean)) {
                return null;
            }
            return (Boolean) result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The substituted stream is closed as soon as the plugin call returns, so the plugin
            // must finish reading "data" within that call. param still holds the closed stream
            // afterwards.
            if (data != null) {
                try {
                    data.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

	// 第三方云文件存储插件返回值为void类型的联动接口
    private final boolean handleVoidCloudFileEvent(Map<String, Object> param, String methodName) {
        InputStream in = null;
        DCContext context = (DCContext) param.get("DCContext");
        param.put("PathMD5", MD5.toDigestUTF8(context.getPath()));
        CloudDCPluginProfile cloudDCProfileAllScope = CloudDCProfileManager.getCloudDCProfileAllScope();
        if (cloudDCProfileAllScope != null && !context.getRepositoryName().equals("tmp")) {
            Boolean aBoolean=reflectBoolean(param, cloudDCProfileAllScope,methodName);
            // A plugin that returns Boolean.FALSE is treated the same as one that returns nothing.
            if(aBoolean!=null && aBoolean){
                return true;
            }
        } else {
            CloudDCPluginProfile cloudDCProfileAppScope = CloudDCProfileManager.getCloudDCProfileAppScope(context.getAppId());
            if (cloudDCProfileAppScope != null && !context.getRepositoryName().equals("tmp")) {
                Boolean aBoolean=reflectBoolean(param, cloudDCProfileAppScope,methodName);
                if(aBoolean!=null && aBoolean){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same reflective call as fireBooleanEvent, but without replacing the "data" stream
     * and without printing failures. Every error simply becomes null.
     */
    private Boolean reflectBoolean(Map<String, Object> param, CloudDCPluginProfile cloudDCProfile,final String methodName) {
        final AbstractCloudFileProcessor cloudFileProcessor = CloudDCProfileManager.getCloudFileObject(cloudDCProfile.getClazzName(), cloudDCProfile.getAppContext().getId(), cloudDCProfile.getCloudId());
        try {
            Constructor<AbstractCloudFileProcessor> constructor = null;
            Class[] parameterTypes = new Class[0];
            constructor = (Constructor<AbstractCloudFileProcessor>) ClassReflect.getConstructor(cloudFileProcessor
                    .getClass().getName(), parameterTypes, cloudDCProfile.getAppContext());
            if (constructor == null) {
                return null;
            }
            final Object[] paras = new Object[0];
            Object obj = constructor.newInstance(paras);
            final Method method = AbstractCloudFileProcessor.class.getMethod(methodName, Map.class);
            final Object result;
            result = method.invoke(obj, param);
            if (result == null || !(result instanceof Boolean)) {
                return null;
            }
            return (Boolean) result;
        } catch (Exception ex) {
            return null;
        }
    }
}
