/*
 * Operations a document store offers: streaming write and read, a download URL and HTML helpers,
 * and listing and deletion of the stored object or its parent.
 */
package com.evvalio.bpms.server.fs.dc.cloud;

import java.io.InputStream;
import java.util.Map;

public interface DCStoreInterface {
	public void write(InputStream data) throws Exception;
	public InputStream read() throws Exception;
	
	public String getDownloadURL();
	public String pullStoreFile();
	public String getStoreFileHtml();

	/**
	 * 以当前对象为父目录，迭代返回子文件夹以及子文件
	 * @return
	 */
	public Map<String, Object> list();

	/**
	 * 本地路径/网络路径/HDFS/对象存储 删除当前对象
	 * @return
	 */
	public boolean delete();

	public boolean delete(Object storeId);

	/**
	 * 删除当前对象父目录
	 */
	public void deleteParent();
}
