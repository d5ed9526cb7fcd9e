/*
 * Sample file callback, the default listener class in the create form, that prints each event type
 * with the file's friendly URI to standard output.
 */
package com.evvalio.bpms.cc.polling;

import org.apache.commons.vfs.FileObject;

public class MyFileChangeListener
  implements IFileCallback
{
  public void fileChanged(FileObject file)
    throws Exception
  {
    System.out.println("fileChanged：" + file.getName().getFriendlyURI());
  }
  
  public void fileCreated(FileObject file)
    throws Exception
  {
    System.out.println("fileCreated：" + file.getName().getFriendlyURI());
  }
  
  public void fileDeleted(FileObject file)
    throws Exception
  {
    System.out.println("fileDeleted：" + file.getName().getFriendlyURI());
  }
}
