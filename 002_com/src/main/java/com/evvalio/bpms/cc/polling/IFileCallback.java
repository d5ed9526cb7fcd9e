/*
 * Callback that gets the file for each change, creation or deletion event; each method may throw
 * any exception.
 */
package com.evvalio.bpms.cc.polling;

import org.apache.commons.vfs.FileObject;

public abstract interface IFileCallback
{
  public abstract void fileChanged(FileObject file)
    throws Exception;
  
  public abstract void fileCreated(FileObject file)
    throws Exception;
  
  public abstract void fileDeleted(FileObject file)
    throws Exception;
}
