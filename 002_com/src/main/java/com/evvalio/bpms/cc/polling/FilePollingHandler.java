/*
 * Starts and stops Commons VFS file monitors, one per file polling connector model, and keeps the
 * running ones in a static map keyed by model id. The Polling job passes every cached model of
 * this handler's type to from. fromInner turns a model into a monitor: it resolves the VFS file,
 * creates the configured listener by class name and wraps it in FileChangeListenerProxy. The proxy
 * forwards each event to the listener and logs it when the model's log flag is set. onModelChange
 * keeps the map in step with edits and removals of models.
 */
package com.evvalio.bpms.cc.polling;

import com.evvalio.bpms.cc.CCException;
import com.evvalio.bpms.cc.CCLoader;
import com.evvalio.bpms.cc.Connector;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.security.logging.IntegratedLogger;
import com.evvalio.bpms.schedule.IJob;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs.FileChangeEvent;
import org.apache.commons.vfs.FileListener;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.impl.DefaultFileMonitor;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class FilePollingHandler
  extends HandlerAbst
{
  /**
   * Running monitors keyed by model id; entries are added by fromInner and stopped and removed by
   * fromInner and onModelChange, and being static they are shared by the whole process.
   */
  private static Map _pollingList = new ConcurrentHashMap();
  private static FilePollingHandler handler = new FilePollingHandler();
  private static Log log = LogFactory.getLog(FilePollingHandler.class);
  
  public Log getLog()
  {
    return log;
  }
  
  private FilePollingHandler() {}
  
  public static FilePollingHandler getInstance()
  {
    return handler;
  }
  
  /**
   * The job reads keys 0 to size-1, so it relies on the cache map being indexed from 0 without
   * gaps. An exception for one model is printed and the loop goes on to the next.
   */
  public static class Polling
    implements IJob
  {
    public void execute(JobExecutionContext context)
      throws JobExecutionException
    {
      Map<Integer, CCModel> h = CCCache.getInstance().getListByType(CCLoader.getType(FilePollingHandler.class));
      for (int i = 0; i < h.size(); i++)
      {
        CCModel model = h.get(Integer.valueOf(i));
        try
        {
          FilePollingHandler.getInstance().from(model);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  protected Object fromInner(CCModel model)
    throws FileSystemException
  {
    // Only the exact value "0" disables; the monitor for this id, if there is one, is stopped and
    // dropped.
    String enable = model.optString("enable");
    if (enable.equals("0"))
    {
      DefaultFileMonitor fm = (DefaultFileMonitor)_pollingList.remove(model.getId());
      if (fm != null) {
        fm.stop();
      }
      return null;
    }
    String vfsUUID = model.optString("vfsInstance");
    FileObject fo = null;
    try
    {
      // A failed VFS binding is printed and ends setup with no monitor.
      fo = Connector.VFS.binding(vfsUUID).getFileObject();
    }
    catch (CCException e)
    {
      e.printStackTrace();
      
      return null;
    }
    if (!fo.exists())
    {
      IntegratedLogger.logCC(model.getId(), "File Polling", "File不存在：" + fo.getURL().toExternalForm() + "，忽略监听");
      return null;
    }
    Object lis = null;
    String listener = model.optString("listener");
    try
    {
      // The listener is created by class name through its no-argument constructor; a load failure
      // goes to the connector log and ends setup.
      lis = Class.forName(listener).newInstance();
    }
    catch (Exception e)
    {
      IntegratedLogger.logCC(model.getId(), "File Polling", "用户类：" + listener + "加载异常:" + e.getMessage() + "，忽略监听：" + fo.getURL().toExternalForm());
      
      return null;
    }
    // A class that does not implement IFileCallback is passed over without a log entry.
    if ((lis instanceof IFileCallback))
    {
      DefaultFileMonitor fm = new DefaultFileMonitor(new FileChangeListenerProxy((IFileCallback)lis, model));
      String period = model.optString("period");
      String recursive = model.optString("recursive");
      // Recursion is set before addFile, because the monitor decides at add time whether to
      // register child files.
      fm.setRecursive("1".equals(recursive));
      fm.addFile(fo);
      // period is in milliseconds. Left empty, the monitor keeps its own default delay, and a
      // non-numeric value throws NumberFormatException out of this method.
      if (!"".equals(period)) {
        fm.setDelay(Integer.parseInt(period));
      }
      fm.start();
      _pollingList.put(model.getId(), fm);
    }
    return null;
  }
  
  /**
   * changeType 2 reapplies the model. 0 stops any running monitor first, then reapplies. Any other
   * value only stops and removes it.
   */
  public void onModelChange(String id, String uuid, int changeType)
  {
    if (changeType == 2) {
      try
      {
        getInstance().from(CCCache.getInstance().getModel(id));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    } else {
      if (changeType == 0)
      {
        DefaultFileMonitor fm = (DefaultFileMonitor)_pollingList.remove(id);
        if (fm != null) {
          fm.stop();
        }
        try
        {
          getInstance().from(CCCache.getInstance().getModel(id));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        DefaultFileMonitor fm = (DefaultFileMonitor)_pollingList.remove(id);
        if (fm != null) {
          fm.stop();
        }
      }
    }
  }
  
  public boolean test(String id, String properties)
    throws Exception
  {
    // Builds a throwaway model from the properties text and reports whether the chosen VFS target
    // exists.
    CCModel ccModel = new CCModel();
    ccModel.setProperties(properties);
    String vfsUUID = ccModel.optString("vfsInstance");
    return Connector.VFS.binding(vfsUUID).getFileObject().exists();
  }
  
  protected class FileChangeListenerProxy
    implements FileListener
  {
    private IFileCallback fc = null;
    private CCModel model = null;
    
    public FileChangeListenerProxy(IFileCallback fc, CCModel model)
    {
      this.fc = fc;
      this.model = model;
    }
    
    /**
     * Writes to the connector log only when the model has its log flag set.
     */
    private void log(String msg)
    {
      if ((this.model != null) && (this.model.isLog())) {
        IntegratedLogger.logCC(this.model.getId(), "File Polling", msg);
      }
    }
    
    public void fileChanged(FileChangeEvent event)
      throws Exception
    {
      // The callback runs before logging, so an exception from it skips the log entry and
      // propagates to the caller.
      this.fc.fileChanged(event.getFile());
      log("[操作=fileChanged][File=" + event.getFile().getURL().toExternalForm() + "]");
    }
    
    public void fileCreated(FileChangeEvent event)
      throws Exception
    {
      this.fc.fileCreated(event.getFile());
      log("[操作=fileCreated][File=" + event.getFile().getURL().toExternalForm() + "]");
    }
    
    public void fileDeleted(FileChangeEvent event)
      throws Exception
    {
      this.fc.fileDeleted(event.getFile());
      log("[操作=fileDeleted][File=" + event.getFile().getURL().toExternalForm() + "]");
    }
  }
}
