/*
 * Runnable that stores one access record: it clears earlier duplicates through RecordDao, inserts
 * the record under a new object id, and counts inserts per UID and getSystem key in static maps
 * shared by every instance.
 */
package com.evvalio.bpms.commons.functionaccess;

import com.evvalio.bpms.commons.functionaccess.dao.RecordDao;
import com.evvalio.bpms.util.UUIDGener;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：本线程 在系统记录功能访问情况的时候，记录最新访问时间，以及其总的更新次数
 */
public class RecordThread implements Runnable {
	private static Map count = new HashMap();
	private static Map idMap = new HashMap();
	private RecordModelObject fr;
	private String id = "";

	public RecordThread(RecordModelObject robj) {
		this.fr = robj;
	}

	@Override
	public void run() {
		this.id = UUIDGener.getObjectId();
		RecordDao dao = new RecordDao();
		dao.deleteRepeatRecord(fr);// 删除重复数据

		fr.setId(id);
		dao.insert(fr);

		// 当功能点添加的记录超过x条的时候，每次访问的同时，将最初的数据删除
		String key = getKey();
		RecordDao recordDao = new RecordDao();
		if (count.containsKey(key)) {
			int c = ((Integer) count.get(key)).intValue();
			// On the 121st run for a key (count already 120), deleteRecords is called and the
			// count restarts at 1.
			if (c >= 120) {
				if (idMap.containsKey(key)) {
					recordDao.deleteRecords(fr);
				}
				idMap.put(key, id);
				count.put(key, 1);
			} else {
				count.put(key, c + 1);
			}
		} else {
			idMap.put(key, id);
			count.put(key, 1);
		}
	}

	private String getKey() {
		return fr.getUID() + '_' + fr.getSystem();
	}
}
