package com.evvalio.bpms.org.addresstree;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ChineseCahrToEnUtil;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

/**
 * Builds the mobile address book: per-user source-field values as JSON, and the HTML list of
 * people that can be picked in a department or search view.
 */
public class OrganizationAddressBookWeb extends ActionWeb {

    /**
     * User context passed to the portal photo lookup, so it must be set before getParentUserHtml
     * runs.
     */
    UserContext _me;

    /**
     * Returns one single-key JSON object per name in the comma-separated "sourceField" setting, in
     * the same order. For example, "USERNAME,DEPTID" gives [{"USERNAME":...},{"DEPTID":...}].
     * Empty entries such as the middle of "A,,B" are skipped. A name matching no case still adds
     * an empty object, so array positions keep matching the configured list.
     */
    private JSONArray getSourceValueJA(JSONObject addressConfigJO, UserModel userModel, UserMapModel userMapModel) {
        String sourceField = UtilJson.optString(addressConfigJO, "sourceField");
        String[] sourceFields = sourceField.split(",");
        JSONArray sourceValueJA = new JSONArray();

        for (String fieldo : sourceFields) {
            if (UtilString.isEmpty(fieldo)) {
                continue;
            }
            JSONObject sourceValueJO = new JSONObject();
            DepartmentModel dept;
            // When a UserMapModel is given, department-based values (company, department, path,
            // role) come from that mapping's department. Personal fields such as UID, name, e-mail
            // and the EXT columns always come from userModel.
            if (null == userMapModel) {
                dept = DepartmentCache.getModel(userModel.getDepartmentId());
            } else {
                dept = DepartmentCache.getModel(userMapModel.getDepartmentId());
            }
            switch (fieldo) {
                case "COMPANYID":
                    if (null == userMapModel) {
                        sourceValueJO.put("COMPANYID", DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId());
                    } else {
                        sourceValueJO.put("COMPANYID", DepartmentCache.getModel(userMapModel.getDepartmentId()).getCompanyId());
                    }
                    break;
                case "COMPANYNAME":
                    if (null == userMapModel) {
                        sourceValueJO.put("COMPANYNAME", CompanyCache.getModel(DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId()).getName());
                    } else {
                        sourceValueJO.put("COMPANYNAME", CompanyCache.getModel(DepartmentCache.getModel(userMapModel.getDepartmentId()).getCompanyId()).getName());
                    }
                    break;
                case "COMPANYNO":
                    if (null == userMapModel) {
                        sourceValueJO.put("COMPANYNO", CompanyCache.getModel(DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId()).getNo());
                    } else {
                        sourceValueJO.put("COMPANYNO", CompanyCache.getModel(DepartmentCache.getModel(userMapModel.getDepartmentId()).getCompanyId()).getNo());
                    }
                    break;
                case "DEPTFULLPATHNAMEWITHCOMPNAY":
                    if (null == userMapModel) {
                        // The company name and the department path name are joined with "//".
                        sourceValueJO.put("DEPTFULLPATHNAMEWITHCOMPNAY", CompanyCache.getModel(DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId()).getName() + "//" + dept.getPathNameOfCache());
                    } else {
                        sourceValueJO.put("DEPTFULLPATHNAMEWITHCOMPNAY", CompanyCache.getModel(DepartmentCache.getModel(userMapModel.getDepartmentId()).getCompanyId()).getName() + "//" + dept.getPathNameOfCache());
                    }
                    break;
                case "DEPTNAME":
                    sourceValueJO.put("DEPTNAME", dept.getName());
                    break;
                case "DEPTID":
                    if (null == userMapModel) {
                        sourceValueJO.put("DEPTID", userModel.getDepartmentId());
                    } else {
                        sourceValueJO.put("DEPTID", userMapModel.getDepartmentId());
                    }
                    break;
                case "DEPTFULLPATHID":
                    sourceValueJO.put("DEPTFULLPATHID", dept.getPathIdOfCache());
                    break;
                case "DEPTFULLPATHNAME":
                    sourceValueJO.put("DEPTFULLPATHNAME", dept.getPathNameOfCache());
                    break;
                case "DEPTNO":
                    if (null == userMapModel) {
                        sourceValueJO.put("DEPTNO", DepartmentCache.getModel(userModel.getDepartmentId()).getNo());
                    } else {
                        sourceValueJO.put("DEPTNO", DepartmentCache.getModel(userMapModel.getDepartmentId()).getNo());
                    }
                    break;
                case "USERID":
                    sourceValueJO.put("USERID", userModel.getUniqueId());
                    break;
                case "UID":
                    sourceValueJO.put("UID", userModel.getUID());
                    break;
                case "USERNAME":
                    sourceValueJO.put("USERNAME", userModel.getUserName());
                    break;
                case "USERNAMEALIAS":
                    sourceValueJO.put("USERNAMEALIAS", userModel.getUserNameAlias());
                    break;
                case "USERNO":
                    sourceValueJO.put("USERNO", userModel.getUserNo());
                    break;
                case "ROLEID":
                    if (null == userMapModel) {
                        sourceValueJO.put("ROLEID", userModel.getRoleId());
                    } else {
                        sourceValueJO.put("ROLEID", userMapModel.getRoleId());
                    }
                    break;
                case "POSITIONNAME":
                    sourceValueJO.put("POSITIONNAME", userModel.getPositionName());
                    break;
                case "POSITIONNO":
                    sourceValueJO.put("POSITIONNO", userModel.getPositionNo());
                    break;
                case "POSITIONLAYER":
                    sourceValueJO.put("POSITIONLAYER", userModel.getPositionLayer());
                    break;
                case "EMAIL":
                    sourceValueJO.put("EMAIL", userModel.getEmail());
                    break;
                case "OFFICETEL":
                    sourceValueJO.put("OFFICETEL", userModel.getOfficeTel());
                    break;
                case "MOBILE":
                    sourceValueJO.put("MOBILE", userModel.getMobile());
                    break;
                case "OFFICEFAX":
                    sourceValueJO.put("OFFICEFAX", userModel.getOfficeFax());
                    break;
                case "EXT1":
                    sourceValueJO.put("EXT1", userModel.getExt1());
                    break;
                case "EXT2":
                    sourceValueJO.put("EXT2", userModel.getExt2());
                    break;
                case "EXT3":
                    sourceValueJO.put("EXT3", userModel.getExt3());
                    break;
                case "EXT4":
                    sourceValueJO.put("EXT4", userModel.getExt4());
                    break;
                case "EXT5":
                    sourceValueJO.put("EXT5", userModel.getExt5());
                    break;
            }
            sourceValueJA.add(sourceValueJO);
        }
        return sourceValueJA;
    }

    /**
     * Same output shape and field list as getSourceValueJA, but each value is copied from the key
     * of the same name in json instead of being looked up from the org caches. A key absent from
     * json is stored as null, not skipped.
     */
    private JSONArray getSourceValueJABySourceData(JSONObject addressConfigJO, JSONObject json) {
        String sourceField = UtilJson.optString(addressConfigJO, "sourceField");
        String[] sourceFields = sourceField.split(",");
        JSONArray sourceValueJA = new JSONArray();

        for (String fieldo : sourceFields) {
            if (UtilString.isEmpty(fieldo)) {
                continue;
            }
            JSONObject sourceValueJO = new JSONObject();
            switch (fieldo) {
                case "COMPANYID":
                    sourceValueJO.put("COMPANYID", json.getString("COMPANYID"));
                    break;
                case "COMPANYNAME":
                    sourceValueJO.put("COMPANYNAME", json.getString("COMPANYNAME"));
                    break;
                case "COMPANYNO":
                    sourceValueJO.put("COMPANYNO", json.getString("COMPANYNO"));
                    break;
                case "DEPTFULLPATHNAMEWITHCOMPNAY":
                    sourceValueJO.put("DEPTFULLPATHNAMEWITHCOMPNAY", json.getString("DEPTFULLPATHNAMEWITHCOMPNAY"));
                    break;
                case "DEPTNAME":
                    sourceValueJO.put("DEPTNAME", json.getString("DEPTNAME"));
                    break;
                case "DEPTID":
                    sourceValueJO.put("DEPTID", json.getString("DEPTID"));
                    break;
                case "DEPTFULLPATHID":
                    sourceValueJO.put("DEPTFULLPATHID", json.getString("DEPTFULLPATHID"));
                    break;
                case "DEPTFULLPATHNAME":
                    sourceValueJO.put("DEPTFULLPATHNAME", json.getString("DEPTFULLPATHNAME"));
                    break;
                case "DEPTNO":
                    sourceValueJO.put("DEPTNO", json.getString("DEPTNO"));
                    break;
                case "USERID":
                    sourceValueJO.put("USERID", json.getString("USERID"));
                    break;
                case "UID":
                    sourceValueJO.put("UID", json.getString("UID"));
                    break;
                case "USERNAME":
                    sourceValueJO.put("USERNAME", json.getString("USERNAME"));
                    break;
                case "USERNAMEALIAS":
                    sourceValueJO.put("USERNAMEALIAS", json.getString("USERNAMEALIAS"));
                    break;
                case "USERNO":
                    sourceValueJO.put("USERNO", json.getString("USERNO"));
                    break;
                case "ROLEID":
                    sourceValueJO.put("ROLEID", json.getString("ROLEID"));
                    break;
                case "POSITIONNAME":
                    sourceValueJO.put("POSITIONNAME", json.getString("POSITIONNAME"));
                    break;
                case "POSITIONNO":
                    sourceValueJO.put("POSITIONNO", json.getString("POSITIONNO"));
                    break;
                case "POSITIONLAYER":
                    sourceValueJO.put("POSITIONLAYER", json.getString("POSITIONLAYER"));
                    break;
                case "EMAIL":
                    sourceValueJO.put("EMAIL", json.getString("EMAIL"));
                    break;
                case "OFFICETEL":
                    sourceValueJO.put("OFFICETEL", json.getString("OFFICETEL"));
                    break;
                case "MOBILE":
                    sourceValueJO.put("MOBILE", json.getString("MOBILE"));
                    break;
                case "OFFICEFAX":
                    sourceValueJO.put("OFFICEFAX", json.getString("OFFICEFAX"));
                    break;
                case "EXT1":
                    sourceValueJO.put("EXT1", json.getString("EXT1"));
                    break;
                case "EXT2":
                    sourceValueJO.put("EXT2", json.getString("EXT2"));
                    break;
                case "EXT3":
                    sourceValueJO.put("EXT3", json.getString("EXT3"));
                    break;
                case "EXT4":
                    sourceValueJO.put("EXT4", json.getString("EXT4"));
                    break;
                case "EXT5":
                    sourceValueJO.put("EXT5", json.getString("EXT5"));
                    break;
            }
            sourceValueJA.add(sourceValueJO);
        }
        return sourceValueJA;
    }

    /**
     * Escapes the five HTML-special characters, including both quote kinds, because the results
     * are placed inside single-quoted attributes as well as element text. For example, "O'Neil
     * <x>" becomes "O&#39;Neil &lt;x&gt;". Each character is handled once, so an existing "&amp;"
     * is escaped again as "&amp;amp;". A null input returns null.
     */
    private static String encodeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Appends one header div and one <ul> of selectable users to html. "org" keeps userList order.
     * Any other addressOrder goes through the A–Z grouping branch, and that grouping is filled
     * only for "alphabet", so other values produce an empty list.
     */
    private void getParentUserHtml(List<UserModel> userList, String dept, String user, StringBuilder html, String addressOrder) {
        String userDept = "";

        // The department path is shown only when dept is not a company id. For a company, or an
        // unknown department, the header stays blank.
        if (CompanyCache.getModel(dept) == null) {
            DepartmentModel model = DepartmentCache.getModel(dept);
            userDept = model != null ? model.getPathNameOfCache() : "";
        }
        // A non-empty search term replaces the department path with the localized search-results
        // label.
        if (!StringUtils.isEmpty(user)) {
            userDept = I18nRes.findValue("_bpm.portal", "搜索结果");
        }
        // The header div is always written, even when its text is empty.
        html.append("<div class='mui-address-dept-div mui-deparment-list-ellipsis'>" + encodeHtml(userDept) + "</div>");
        Map<String, List<UserModel>> userMap = new HashMap<>();
        //按字母排序时，按姓名首字母分组
        if ("alphabet".equals(addressOrder)) {
            for (UserModel userModel : userList) {
                String chars = ChineseCahrToEnUtil.getFirstLetter(userModel.getUserName());
                if (userMap.get(chars) != null) {
                    List<UserModel> list = userMap.get(chars);
                    list.add(userModel);
                } else {
                    List<UserModel> list = new ArrayList<>();
                    list.add(userModel);
                    userMap.put(chars, list);
                }
            }
        }
        //从请求参数中获得兼任人员
        JSONObject userMapJO = new JSONObject();
        // "addressUserMap" is expected to be a JSON object whose keys are UIDs. When the parameter
        // is missing, the map stays empty.
        Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
        if (parameters.containsKey("addressUserMap")) {
            userMapJO = JSONArray.parseObject(parameters.get("addressUserMap"));
        }

        boolean isDisplayMap = false;//是否在名字后面加（兼）

        html.append("<ul class='mui-table-view'>");
        if ("org".equals(addressOrder)) {
            for (UserModel userModel : userList) {
                String src = SDK.getPortalAPI().getUserPhoto(_me, userModel.getUID());
                String deptId = userModel.getDepartmentId();
                DepartmentModel deptModel = DepartmentCache.getModel(deptId);
                deptModel.getName();
                // The checkbox value carries UID, name, photo URL and alias joined by commas, in
                // that order. For example, "u1,Li Lei,/photo/u1.png,Lei".
                String value = userModel.getUID() + "," + userModel.getUserName() + "," + src + "," + userModel.getUserNameAlias();
                String userMapStr = "";
                if (isDisplayMap) {
                    if (userMapJO.containsKey(userModel.getUID())) {
                        userMapStr = "(" + I18nRes.findValue("_bpm.portal", "兼") + ")";
                    }
                }
                // The value is escaped before it goes into the single-quoted value attribute, and
                // the photo URL before it goes into src. The display name is escaped as element
                // text.
                html.append("<li data-value='' onclick='mobileDialogOpen.changeAddressData(this)'   " +
                        "class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li'>" +
                        "<div class='mui-address-li-div'>" +
                        "<img class='mui-address-img' src='" + encodeHtml(src) + "'></div>" +
                        "<div class='mui-address-div' >" +
                        "<input value='" + encodeHtml(value) + "' " +
                        "name='choosePersonCheck' type='checkbox' class='mui-address-checkbox right6'/>" +
                        "<a class='mui-deparment-list-ellipsis'>" +
                        encodeHtml(userModel.getUserName()) + userMapStr
                        + "</a>" +
                        "</div></li>");
            }
        } else {
            // Groups are emitted in A–Z order, each preceded by a divider item whose data-group
            // holds the letter. Letters with no users produce no divider.
            String[] charsEn = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
            for (String str : charsEn) {
                if (userMap.get(str) != null) {
                    List<UserModel> list = userMap.get(str);
                    html.append("<li data-group='" + str + "' class='mui-table-view-divider mui-indexed-list-group'>" + str + "</li>");
                    // Inside a group, users keep the order they had in userList.
                    for (UserModel userModel : list) {
                        String src = SDK.getPortalAPI().getUserPhoto(_me, userModel.getUID());
                        String deptId = userModel.getDepartmentId();
                        DepartmentModel deptModel = DepartmentCache.getModel(deptId);
                        deptModel.getName();
                        String value = userModel.getUID() + "," + userModel.getUserName() + "," + src + "," + userModel.getUserNameAlias();
                        String userMapStr = "";
                        if (isDisplayMap) {
                            if (userMapJO.containsKey(userModel.getUID())) {
                                userMapStr = "(" + I18nRes.findValue("_bpm.portal", "兼") + ")";
                            }
                        }
                        html.append("<li data-value='' onclick='mobileDialogOpen.changeAddressData(this)'  " +
                                "class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li' >" +
                                "<div class='mui-address-li-div'>" +
                                "<img class='mui-address-img' src='" + encodeHtml(src) + "'></div>" +
                                "<div class='mui-address-div'>" +
                                "<input value='" + encodeHtml(value) + "' " +
                                " name='choosePersonCheck' class='mui-address-checkbox' type='checkbox'/>" +
                                "<a class='mui-deparment-list-ellipsis'>" +
                                encodeHtml(userModel.getUserName()) + userMapStr
                                + "</a>" +
                                "</div></li>");
                    }
                }
            }
        }
        // Closes the list opened above on every path, including the empty one.
        html.append("</ul>");
    }
}
