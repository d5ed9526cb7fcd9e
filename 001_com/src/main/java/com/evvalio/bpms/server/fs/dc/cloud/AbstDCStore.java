/*
 * Base class for cloud document stores. It holds a DCContext set after construction, builds
 * download links for the ./df endpoint and lazily caches a cloud state. Listing and deletion throw
 * UnsupportedOperationException unless a subclass overrides them, exists reports false, and the
 * pull and HTML helpers return empty strings. setContext must be called before isIgnore, readTo or
 * getDownloadURL, since each reads the context.
 */
package com.evvalio.bpms.server.fs.dc.cloud;

import com.evvalio.apps.resource.plugin.profile.DCStorePluginProfile;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.bpms.util.UtilURL;
import com.evvalio.sdk.local.SDK;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract class AbstDCStore implements DCStoreInterface {
	protected DCContext context;
	private CloudState cloudState;
	
	/**
	 * Sent as sid in place of the real session id when the platform property isHideSession is
	 * true.
	 */
	private static String STATIC_SID = "ck";
	
	private static boolean isHideSid(){
		return SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isHideSession", false);
	}
	
	/**
	 * Ignored when DCUtil reports the repository name as ignored or as custom content; DCStoreUtil
	 * then falls back to the file store.
	 */
	public boolean isIgnore(){
		if(DCUtil.isIgnoreRepositoryName(context)){
			return true;
		}	
		return DCUtil.isDiyContent(context.getRepositoryName());
	}
	
	/**
	 * Returns the current time, so each generated download URL carries a new lastModified value
	 * unless a subclass overrides this.
	 */
	protected long getLastModified(){
		return System.currentTimeMillis();
	}
	
	/**
	 * Flushes out but does not close it; the caller keeps ownership of the output stream.
	 */
	public void readTo(OutputStream out) throws Exception {
		InputStream in = read();
		UtilIO.copyAndCloseInput(in, out);
		out.flush();
	}
	
	@Override
	public Map<String, Object> list() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean delete() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean delete(Object o) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void deleteParent() {
		throw new UnsupportedOperationException();
	}

	public boolean exists(){
		return false;
	}
	
	@Override
	public String getDownloadURL() {
		DCContext dc = getContext();
		StringBuilder sb = new StringBuilder();
		// Without a content token the link names the file by group value, file value and sid; with
		// a token, the token replaces those three parameters.
		if(UtilString.isEmpty(dc.getContentTokenId())){
			sb.append("./df?groupValue=");
			sb.append(UtilURL.URLEncode(dc.getGroupValue()));
			sb.append("&fileValue=");
			sb.append(UtilURL.URLEncode(dc.getFileValue()));
			sb.append("&sid=");
			// With no session the sid parameter stays empty, giving "&sid=&repositoryName=...".
			if(dc.getSession()!=null){
				boolean hideSession = isHideSid();
				if(hideSession){
					sb.append(STATIC_SID);	
				}else{
					sb.append(UtilURL.URLEncode(dc.getSession().getSessionId()));	
				}
			}
			sb.append("&repositoryName=");
			sb.append(UtilURL.URLEncode(dc.getRepositoryName()));
			sb.append("&appId=");
			sb.append(UtilURL.URLEncode(dc.getAppId()));
			sb.append("&attachment=true");
			// fileNameShow is added only when non-empty, while fileName is added in every case.
			if(dc.getFileNameShow()!=null && !"".equals(dc.getFileNameShow())) sb.append("&fileNameShow="+ UtilURL.URLEncode(dc.getFileNameShow()));
			sb.append("&fileName=");
			sb.append(UtilURL.URLEncode(dc.getFileName()));
			
			sb.append("&lastModified=");
			sb.append(getLastModified());
		}else{
			sb.append("./df?contentTokenId=");
			sb.append(UtilURL.URLEncode(dc.getContentTokenId()));
			sb.append("&repositoryName=");
			sb.append(UtilURL.URLEncode(dc.getRepositoryName()));
			sb.append("&appId=");
			sb.append(UtilURL.URLEncode(dc.getAppId()));
			sb.append("&attachment=true");
			if(dc.getFileNameShow()!=null && !"".equals(dc.getFileNameShow())) sb.append("&fileNameShow="+ UtilURL.URLEncode(dc.getFileNameShow()));
			sb.append("&fileName=");
			sb.append(UtilURL.URLEncode(dc.getFileName()));
			
			sb.append("&lastModified=");
			sb.append(getLastModified());
		}
		return sb.toString();
	}
	
	@Override
	public String pullStoreFile() {
		return "";
	}
	
	@Override
	public String getStoreFileHtml() {
		return "";
	}
	
	public void setContext(DCContext dcContext) {
		this.context = dcContext;
	}
	
	public DCContext getContext() {
		return this.context;
	}
	
	public static DCStorePluginProfile findCloudDCPluginProfile(String appId){
		DCStorePluginProfile cloudDCProfile = DCStoreProfileManager.getCloudDCProfileAllScope();
		if(cloudDCProfile==null){
			cloudDCProfile = DCStoreProfileManager.getCloudDCProfileAppScope(appId);
		}
		return cloudDCProfile;
	}
	
	@Deprecated
	public CloudState getCloudState(){
		// Computed on the first call and reused for the life of the instance.
		if(cloudState == null){
			cloudState = calCloudState();
		}
		return cloudState;
	}

	@Deprecated
	protected CloudState calCloudState(){
		return new InitCloudState();
	}
}
