/*
 * Finds process chart files on disk for an app. A folder path is built from the app's
 * "repository/process" resource and the process definition id. The history thumbnails in that
 * folder are listed, and a thumbnail name can be mapped to its full image name.
 */
package com.evvalio.bpms.bpmn.modeler.util;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BPMNFileUtil {
	public static String getBPMNFileRealpath(String appId,String processDefId) {
		String path="";
		try {
			path = AppsAPIManager.getInstance().getResourceRealpath(appId, "repository/process");
			// The result ends with a slash, for example ".../repository/process/p1/", so callers
			// can append file names directly.
			path = path + "/" + processDefId + "/";
		} catch (Exception e) {
	
			e.printStackTrace(System.err);
			// An empty path is returned on any failure. new File("") does not exist, so
			// getChartSmallPNG then returns null.
			return "";
		}
		return path;
	}
	
	/**
	 * 获得流程图历史缩略图的文件名列表，按修改时间倒序
	 */
	public static List getChartSmallPNG(String appId,String processDefId) {
		try {
			File fileDir = new File(BPMNFileUtil.getBPMNFileRealpath(appId,processDefId));
			if (!fileDir.exists()) {
				return null;
			}
			// Only names that fully match SmallPNGHistoryFilter's pattern are listed.
			File[] files = fileDir.listFiles((new BPMNFileFilter()).new SmallPNGHistoryFilter());
			Arrays.sort(files, new FileComparator.LastModifiedComparatorDESC());
			List imgUrl = new ArrayList();
			for (int i = 0; i < files.length; i++) {
				// Only bare file names are collected, not paths. Callers join them with
				// getBPMNFileRealpath.
				imgUrl.add(files[i].getName());
			}
			return imgUrl;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
     * 由xxx_a_1_small.png，获取xxx_a_1.png
     */
    public static String getChartPNG(String smallPngName) {
        String pngName = "";
        if (smallPngName != null && !"".equals(smallPngName)) {
            // String.replace removes every "_small", so "_a_1_small.png" becomes "_a_1.png". Null
            // or empty input gives "".
            pngName = smallPngName.replace("_small", "");
        }
        return pngName;
    }
}
