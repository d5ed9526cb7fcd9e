/*
 * Searches the dictionary models of every active app the owner can see, matching a key against
 * each model's name, title or id without regard to case. It then copies into the caller's map only
 * the matches that the owner may administer.
 */
package com.evvalio.bpms.commons.dictionary.search;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DictionarySearch {

    public static void getSearchDictionaryResult(String findKey, HashMap<String, DictModel> result, String owner, boolean isDic) {
        // The name, title and id are upper-cased before comparing, so matching ignores case; an
        // empty key matches every model because indexOf("") returns 0.
        findKey = findKey.toUpperCase();
        /** 当前用户可见的已安装应用 */
        List<AppContext> apps = AMCAPIManager.getVisibleInstalledDevAndManageAndReadApps(owner);
        int index = 0;
        List<DictModel> dictModelList = new ArrayList<>();
        for (AppContext appContext : apps) {
            // Only apps whose runtime state is exactly "ACTIVE" are scanned.
            if (appContext.getRuntimeState().equals("ACTIVE")) {
                List<DictModel> dictModels = Xml2DictUtil.getList(appContext.getId(), isDic);
                for (DictModel dictModel : dictModels) {
                    if (dictModel.getName().toUpperCase().indexOf(findKey) > -1 || dictModel.getTitle().toUpperCase().indexOf(findKey) > -1
                            || dictModel.getId().toUpperCase().equals(findKey) || (findKey.length() > 0 && dictModel.getId().toUpperCase().equals(findKey))) {
                        dictModelList.add(dictModel);
                    }
                }
            }
        }
        // The permission check runs after all apps are scanned: a super master sees every match,
        // and anyone else sees only models they administer.
        for (DictModel dictModel : dictModelList) {
            //1、超级管理员可见；2、是本身的管理员
            if (GradeSecurityUtil.isSuperMaster(owner) || dictModel.isAdministrator(owner)) {
                // The key is app id, "_" and a counter that grows only for kept models across all
                // apps, e.g. "appA_0", "appA_1", "appB_2". An existing entry in the caller's map
                // with the same key is overwritten.
                result.put(dictModel.getAppId() + "_" + index, dictModel);
                index++;
            }
        }
    }

}
