/*
 * Base for connector wrappers that bind a connection model to a ready client object. A subclass is
 * built through its static binding method. That method loads the model by id or takes one that is
 * given, and the constructor asks the matching handler singleton's from(model) for the client: an
 * LDAP initial context, a VFS file object, an FTP client, a JMS connection factory, a command
 * executor, an HTTP client or a COM object. Callers use the getter and then close. keys and
 * getValue read the model's JSON properties together with its name and type.
 */
package com.evvalio.bpms.cc;

import com.evvalio.bpms.cc.connector.com.COMHandler;
import com.evvalio.bpms.cc.connector.ftp.FTPHandler;
import com.evvalio.bpms.cc.connector.http.HTTPHandler;
import com.evvalio.bpms.cc.connector.jms.JMSHandler;
import com.evvalio.bpms.cc.connector.ldap.LDAPHandler;
import com.evvalio.bpms.cc.connector.ldap.LdapURL;
import com.evvalio.bpms.cc.connector.nativecall.NativeCallHandler;
import com.evvalio.bpms.cc.connector.vfs.VFSHandler;
import com.evvalio.bpms.cc.model.CCModel;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.SocketException;
import java.util.Iterator;

import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.apache.commons.exec.Executor;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JISession;

/**
 * 连接器抽象类定义
 *
 */

public abstract class Connector
{
	
	/**
	 * Set once by a constructor, before any subclass constructor passes it to its handler.
	 */
	protected CCModel _model;
	
    /**
     * Does nothing here; JNDI, VFS, FTP and COM override it, while JMS, NativeCall and HTTP
     * inherit this empty version.
     */
    public void close()
    {

    }

    /**
     * Throws CCException when the id is null or no cached model has it, so a subclass never gets a
     * null model through this path.
     */
    protected Connector(String uuid) throws CCException
    {
    	_model = CCUtil.profileExistCheck(uuid);
    }
    
    protected Connector(CCModel model) throws CCException
    {
    	_model =  model;
    }
    
    /**
     * The properties are parsed anew on each call, so putting name and type only changes that
     * parsed copy. The result is null when there is no model.
     */
    public Iterator keys() {
		if(_model!=null){
			JSONObject jo = JSONObject.parseObject(_model.getProperties());
			jo.put("name", _model.getName());
			jo.put("type", _model.getType());
			return jo.keySet().iterator();
		}else{
			return null;
		}
	}
    
    /**
     * The keys "name" and "type" come from the model's fields. Any other key is read from a fresh
     * parse of the properties; a parse error is printed and the result is null.
     */
    public String getValue(String key) {
		if(_model!=null){
			if("name".equals(key)){
				return _model.getName();
			}if("type".equals(key)){
				return _model.getType();
			}else{
				try{
					return JSONObject.parseObject(_model.getProperties()).getString(key);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return null;
	}
    
    /**
     * Holds the initial context that LDAPHandler builds from the model; the private constructor
     * leaves binding as the only way in.
     */
    public static class JNDI extends Connector
    {
		private InitialContext _ctx =null;

    	private JNDI(String uuid) throws CCException
		{
			super(uuid);
			_ctx = (InitialContext) LDAPHandler.getInstance().from(_model);
		}
    	
    	public static Connector.JNDI binding(String uuid) throws CCException
		{
			return new JNDI(uuid);
		}
    	
    	public LdapContext getRootDSE() throws NamingException
		{
    		CCModel ccModel = new CCModel();
    		ccModel.setModel(_model);
    		String url = ccModel.optString("java.naming.provider.url");
    		LdapURL ldapUrl = new LdapURL(url);

    		String rootDseUrl = new StringBuilder()
                    .append(ldapUrl.getScheme())
                    .append("://")
                    .append(ldapUrl.getHost())
                    .append(":")
                    .append(ldapUrl.getPort())
                    .toString();
    		
    		JSONObject conf = JSONObject.parseObject(ccModel.getProperties());
    		conf.put("java.naming.provider.url", rootDseUrl);
    		ccModel.setProperties(conf.toString());
    		LdapContext ldapCtx = (LdapContext) LDAPHandler.getInstance().from(ccModel);

			// Looking up the empty name returns a new instance of the context, usable on its own,
			// which is why ldapCtx can be closed right after.
			LdapContext rootDSE = (LdapContext) ldapCtx.lookup("");
			ldapCtx.close();
			return rootDSE;
		}
    	
    	public Context getContext() {
			return _ctx;
		}
    	
    	/**
    	 * A NamingException on close is printed, not thrown, so close can be called in cleanup
    	 * code without a try block.
    	 */
    	public void close()
        {
            if (_ctx != null)
            {
                try
                {
                    _ctx.close();
                }
                catch (NamingException e)
                {
                    e.printStackTrace();
                }
            }
        }
	}
    
    public static class VFS extends Connector
    {
        private FileObject _fo = null;

        protected VFS(String uuid) throws CCException
		{
            super(uuid);
            _fo = (FileObject) VFSHandler.getInstance().from(_model);
        }

        public static VFS binding(String uuid) throws CCException
		{
            return new VFS(uuid);
        }
        
        public FileObject getFileObject()
        {
            return _fo;
        }        
        
        public void close()
        {
            if (_fo != null)
            {
                try
                {
                    _fo.close();
                }
                catch (FileSystemException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Reads its address, credentials, transfer mode and start directory from the model at
     * construction. The call order is binding, then login, which connects if needed, then use of
     * getFTPClient, then close.
     */
    public static class FTP extends Connector
    {
    	private FTPClient _client;
    	private String server;
    	private int port;
    	/**
    	 * The anonymous credentials stay in place unless the model's idcheck is "1".
    	 */
    	private String user = "anonymous";
    	private String pw = "anonymous";
    	private String wd = "/";
    	private boolean binary = false;
    	
    	protected FTP(String uuid) throws CCException
        {
    		super(uuid);
    		 init();
    	}
    	
    	protected FTP(CCModel model) throws CCException
        {
    		super(model);
    		init();
    	}
    	
    	/**
    	 * ip, user and password pass through CCUtil.getAt for script evaluation; port and vfsUrl
    	 * are read as given.
    	 */
    	private void init(){
    		_client = (FTPClient)FTPHandler.getInstance().from(_model);
    		JSONObject jo = JSONObject.parseObject(_model.getProperties());
    		this.server = CCUtil.getAt(_model, jo.getString("ip"));
    		this.port = jo.getIntValue("port");
    		// Only the string "0" selects binary, because a raw numeric 0 from the JSON is an
    		// Integer and does not equal "0".
    		this.binary = "0".equals(jo.get("transferType"))?true:false;
    		this.wd = jo.getString("vfsUrl");
    		if("1".equals(jo.getString("idcheck"))){//如果启用验证
    			this.user = CCUtil.getAt(_model, jo.getString("user"));
        		this.pw = CCUtil.getAt(_model, jo.getString("password"));
    		}
    		// The 2000 ms limit applies to the connect call made later in connect().
    		_client.setConnectTimeout(2000);
    	}
    	
    	public static FTP binding(String uuid) throws CCException
        {
            return new FTP(uuid);
        }
    	
    	public static FTP binding(CCModel model) throws CCException
        {
            return new FTP(model);
        }
    	
    	public FTPClient getFTPClient()
        {
            return _client;
        }
    	
    	/**
    	 * Reuses an open connection. Otherwise it connects and keeps the connection only on a
    	 * positive completion reply, so a refused greeting disconnects and gives false. A null
    	 * client also gives false.
    	 */
    	private boolean connect() throws SocketException, IOException
    	{
    		boolean ok = false;
    		if(_client!=null){
	    		if(_client.isConnected())
	    		{
	    			ok = true;
	    		}
	    		else
	    		{
	    			_client.connect(this.server, this.port);
	    			int reply = _client.getReplyCode();
	    			if (!FTPReply.isPositiveCompletion(reply))
	    			{
	    				_client.disconnect();
	    			}
	    			else
	    			{
	    				ok = true;
	    			}
	    		}
    		}
    		return ok;
    	}
    	
    	/**
    	 * A failed login sends logout and returns false. On success, binary mode is set only when
    	 * chosen and the working directory is changed; the result depends only on the login reply.
    	 */
    	public boolean login() throws IOException
    	{
    		boolean ok = false;
    		if (connect()){
    			if (!_client.login(this.user, this.pw))
	    		{
	    			_client.logout();
	    		}
	    		else
	    		{
	    			if (this.binary){
	    				_client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
	    			}
	    			_client.changeWorkingDirectory(this.wd);
	    			ok = true;
	    		}
    		}
    		return ok;
    	}
    	
    	/**
    	 * A failed logout is ignored so that the disconnect still runs.
    	 */
    	public void close()
    	{
    		if (_client != null)
    		{
    			try{
    				_client.logout();
    			}catch(Throwable e){
    				
    			}
    			if (_client.isConnected()){
        			try
    				{
        				_client.disconnect();
    				}
    				catch (Throwable e)
    				{
    				}
        		}
    		}
    	}
    }
    
    /**
     * There is no close override, so whoever uses the factory must close the connections made from
     * it.
     */
    public static class JMS extends Connector
    {
        private ConnectionFactory _factory = null;
        
        protected JMS(String uuid) throws CCException
		{
            super(uuid);
            _factory = (ConnectionFactory) JMSHandler.getInstance().from(_model);
        }

        public static JMS binding(String uuid) throws CCException
		{
            return new JMS(uuid);
        }
        
        public ConnectionFactory getConnectionFactory()
        {
            return _factory;
        }        
    }
    
    /**
     * Only classes in this package or its subclasses can reach it, and getExecutor is protected
     * too.
     */
    protected static class NativeCall extends Connector
   	{
   		private Executor _exe = null;
   		
   		private NativeCall(String uuid) throws CCException
        {
   			super(uuid);
   			this._exe = (Executor)NativeCallHandler.getInstance().from(_model);
   		}
   		
   		public static NativeCall binding(String uuid) throws CCException
         {
   			 return new NativeCall(uuid);
         }
   		
   		protected Executor getExecutor()
         {
			 return _exe;
		 }
   	}
    
    public static class HTTP extends Connector
    {
    	private HttpClient _conn = null;
   		
   		private HTTP(String uuid) throws CCException
        {
   			super(uuid);
   			_conn = (HttpClient)HTTPHandler.getInstance().from(_model);
   		}
   		
   		public static HTTP binding(String uuid) throws CCException
        {
   			 return new HTTP(uuid);
        }
   		
         public HttpClient getClient()
         {
			 return _conn;
		 }
    }
    
    public static class COM extends Connector
    {
    	private IJIComObject _comObj = null;
   		
   		private COM(String uuid) throws CCException
        {
   			super(uuid);
   			_comObj = (IJIComObject)COMHandler.getInstance().from(_model);
   		}
   		
   		public static COM binding(String uuid) throws CCException
        {
   			 return new COM(uuid);
        }
   		
         public IJIComObject getComObject()
         {
			 return _comObj;
		 }
         
         /**
          * Destroys the whole DCOM session tied to the object; a JIException on the way is
          * ignored.
          */
         public void close()
         {
        	if(_comObj!=null)
			{
				try
				{
					JISession.destroySession(_comObj.getAssociatedSession());
				}
				catch (JIException e)
				{
				}
			}  
         }
    }

}
