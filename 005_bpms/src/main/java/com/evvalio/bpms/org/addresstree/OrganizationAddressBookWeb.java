/*
 * Builds the organization address-book picker that lets a user choose people, departments, roles,
 * teams or virtual departments, for both desktop and mobile. addressPage reads a JSON config,
 * fills a macro map and merges a page template, and getAddressJSON supplies that page's top-level
 * tree nodes. The client then loads each node's children by calling getAdvancedJson in advanced
 * mode or getJsonTreeOfORG otherwise, passing back the node's requestType and param1/param2
 * values. Mobile drill-down lists come from choosePersonPage and getParentDepartmentUserHtml as
 * ready-made HTML. Tree node ids share fixed prefixes (AWS_NODE_OD_ID_, AWS_NODE_OU_ID_,
 * AWS_NODE_RG_ID_, AWS_NODE_OR_ID_, AWS_NODE_OT_ID_, AWS_NODE_VD_ID_) that getUserTreeFulId and
 * the pid links depend on. Every permission check goes through the requesting user's context, and
 * the portal properties userRange and addressOrder are read afresh on each call.
 */
package com.evvalio.bpms.org.addresstree;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.util.AddressBookUserComparator;
import com.evvalio.bpms.org.util.AddressBookUserMapComparator;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.ui.dict.address.util.AddressUIUtil;
import com.evvalio.bpms.ui.dict.address.util.AdvancedAdrressUtil;
import com.evvalio.bpms.util.ChineseCahrToEnUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.sun.xml.fastinfoset.stax.events.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * One instance serves one requesting user. Every call reads the org caches afresh, and the only
 * per-instance state is the user context passed to the constructor.
 */
public class OrganizationAddressBookWeb
  extends ActionWeb
{
  /**
   * Requesting user's context, set once by the constructor. It supplies the company, department,
   * UID and language used for defaults, and is passed to every SecurityUtil company check, so
   * visibility always follows this user.
   */
  UserContext _me;
  private final String showRange = "ownerdept";
  
  /**
   * Passing the context to ActionWeb lets the inherited getContext() and getSIDFlag() work. _me
   * keeps the same object for the direct checks made here.
   */
  public OrganizationAddressBookWeb(UserContext me)
  {
    super(me);
    this._me = me;
  }
  
  /**
   * Builds the full picker page from the address config JSON. Without a filter it is a plain
   * people picker with the org, role and team tabs. With filter.isAdvMode and addressType user it
   * returns an advanced page, and with addressType dept it returns a department picker. Any other
   * filter falls through to the standard template with only the common macros set. The groupstyle
   * argument is the starting tab id, and the advanced and department paths replace it.
   */
  public String addressPage(int groupstyle, String address)
  {
    CompanyModel companyModel = this._me.getCompanyModel();
    Map<String, Object> macroLibraries = new HashMap();
    // The appId request parameter goes through escapeHtmlAttribute before being placed in a
    // single-quoted-safe hidden input, so a quote or angle bracket in it cannot end the value
    // attribute early.
    macroLibraries.put("sid", super.getSIDFlag() + "<input type=\"hidden\" id=\"appId\" name=\"appId\" value=\"" + 
      escapeHtmlAttribute((String)DispatcherRequest.getContext().getExchange().getParameters().get("appId")) + "\"/>");
    JSONObject config = new JSONObject();
    // The empty object created just above is replaced here, so config always reflects the caller's
    // string, and filter is read from it.
    config = JSONObject.fromObject(address);
    JSONObject filter = config.optJSONObject("filter");
    
    // An empty address string sends the script literal '' to the template instead of a serialized
    // object. On the no-filter path the same key is written again below with config.toString().
    macroLibraries.put("config", address.equals("") ? "''" : config.toString());
    boolean isAddTeam = false;
    // isAddTeam is optional and defaults to false. getDiyRange uses it to decide whether the team
    // tab also shows the add-private-team icon.
    if (config.containsKey("isAddTeam")) {
      isAddTeam = config.getBoolean("isAddTeam");
    }
    // Plain mode shows all three tabs via getDiyRange(""), uses multiple choice with user leaves,
    // and roots the tree at the user's own company.
    if (filter == null)
    {
      // The config is parsed a second time only to read its value entry, the preselected
      // selection. optString yields an empty string when value is absent.
      JSONObject data = JSONObject.fromObject(address);
      macroLibraries.put("targetField", "");
      macroLibraries.put("sourceField", "");
      macroLibraries.put("range", getDiyRange("", isAddTeam));
      macroLibraries.put("isSingle", Boolean.valueOf(false));
      macroLibraries.put("leafType", "user");
      macroLibraries.put("config", config.toString());
      macroLibraries.put("isAdvMode", Boolean.valueOf(false));
      macroLibraries.put("addressType", "user");
      // userDepartmentIds lists the node ids on the path to the current user in the chosen tab,
      // pipe-separated, in the same id format getAddressJSON emits.
      macroLibraries.put("userDepartmentIds", getUserTreeFulId(groupstyle));
      macroLibraries.put("addressJson", getAddressJSON(companyModel.getId(), groupstyle, null, "user"));
      macroLibraries.put("groupstyle", getShowGroup(groupstyle));
      macroLibraries.put("targetAddress", data.optString("value"));
      
      // The company dropdown starts with the user's own company, and setCompanyDisplay then adds
      // the property-driven show/hide styling.
      macroLibraries.put("companyList", diyCompanyHtml(companyModel, groupstyle));
      setCompanyDisplay(macroLibraries);
    }
    else
    {
      // On this path filter.addressSetting is required. optJSONObject returns null when it is
      // missing, and the optString call on the next line would then throw.
      String addressType = filter.optString("addressType");
      boolean isAdvMode = filter.optBoolean("isAdvMode");
      macroLibraries.put("isAdvMode", Boolean.valueOf(isAdvMode));
      JSONObject addressSetting = filter.optJSONObject("addressSetting");
      String choiceType = addressSetting.optString("choiceType");
      
      // filter.companyList is a comma-separated list of company or virtual-unit ids. The first id
      // the user has security for becomes DIYCompanyId and the tree root. For "c1,c2" with access
      // only to c2, DIYCompanyId is c2. When no id passes, the companyList macro stays unset, and
      // the later builders fall back to the user's own company.
      String companyIds = filter.optString("companyList");
      String DIYCompanyId = "";
      if (!Util.isEmptyString(companyIds))
      {
        String[] arr = companyIds.split(",");
        for (int i = 0; i < arr.length; i++)
        {
          String id = arr[i];
          if ((SecurityUtil.hasCompanySec(this._me, id)) || (SecurityUtil.hasVCompanySec(this._me, id)))
          {
            DIYCompanyId = id;
            // The dropdown is built from the whole comma list, not just the matched id.
            // diyCompanyHtml(String) applies its own per-id security filter.
            macroLibraries.put("companyList", diyCompanyHtml(companyIds));
            break;
          }
        }
      }
      // Advanced user picker: addressSetting is copied into an AdvancedAddressModel, from which
      // AddressUIUtil picks the tab and the root departments.
      if ((isAdvMode) && (addressType.equals("user")))
      {
        boolean isDisplayOtherMap = addressSetting.optBoolean("isDisplayOtherMap");
        boolean isDisplayMap = addressSetting.optBoolean("isDisplayMap");
        // range is a pipe list of tab names. For example "department|role" produces the org tab
        // followed by the role tab. Names that getDiyRange does not know add nothing.
        String[] ranges = addressSetting.optString("range").split("\\|");
        StringBuilder htmlRange = new StringBuilder();
        
        AdvancedAddressModel model = new AdvancedAddressModel();
        // formData from the config is copied into a String map on the model. json-lib's JSONObject
        // is a Map, which is why putAll accepts it directly.
        JSONObject json = JSONObject.fromObject(config.get("formData"));
        HashMap<String, String> formData = new HashMap();
        if (json != null) {
          formData.putAll(json);
        }
        model.setFormData(formData);
        
        model.setChoiceType(choiceType);
        model.setDelimiter(addressSetting.optString("delimiter"));
        model.setLeafType(addressSetting.optString("leafType"));
        model.setRange(addressSetting.optString("range"));
        model.setFilterClass(addressSetting.optString("filterClass"));
        model.setLayerFrom(addressSetting.optString("layerFrom"));
        model.setLayerTo(addressSetting.optString("layerTo"));
        model.setDisplayMap(isDisplayMap);
        model.setDisplayOtherMap(isDisplayOtherMap);
        model.setRootDetpId(addressSetting.optString("rootDetpId"));
        model.setHideSubDeptAsCompany(addressSetting.optBoolean("hideSubDeptAsCompany"));
        model.setRootHide(addressSetting.optBoolean("rootHide"));
        model.setSourceField(filter.optString("sourceField"));
        // targetField is read with getString, which, unlike optString, fails when the key is
        // missing, so the advanced config must always carry it.
        model.setTargetField(filter.getString("targetField"));
        // Process instance, task and transfer type are optional context. They are set only when
        // present, so the model keeps its defaults otherwise.
        if (filter.containsKey("processInstId")) {
          model.setInstanceId(filter.getString("processInstId"));
        }
        if (filter.containsKey("taskInstId")) {
          model.setTaskId(filter.getString("taskInstId"));
        }
        if (filter.containsKey("transType")) {
          model.setTransType(filter.getString("transType"));
        }
        // A field name with a backslash-escaped dot, such as f\.x, reaches the template as f\\.x,
        // one extra level of backslash. Names without backslashes pass through unchanged.
        macroLibraries.put("targetField", model.getTargetField().replaceAll("\\\\.", "\\\\\\\\."));
        macroLibraries.put("sourceField", model.getSourceField().replaceAll("\\\\.", "\\\\\\\\."));
        macroLibraries.put("addressType", "user");
        // leafType is normalized to dept, team or user, and any other or missing value becomes
        // user.
        if ("dept".equals(addressSetting.optString("leafType"))) {
          macroLibraries.put("leafType", "dept");
        } else if ("team".equals(addressSetting.optString("leafType"))) {
          macroLibraries.put("leafType", "team");
        } else {
          macroLibraries.put("leafType", "user");
        }
        AddressUIUtil util = AddressUIUtil.getInstance();
        // On the advanced path the tab comes from the model, not from the caller's groupstyle
        // argument.
        groupstyle = util.getAddressGroupStyle(model);
        for (int i = 0; i < ranges.length; i++) {
          htmlRange.append(getDiyRange(ranges[i], isAddTeam));
        }
        macroLibraries.put("range", htmlRange.toString());
        // Single choice uses the advanced template, which has its own mobile variant. Multiple
        // choice always returns the standard page template.
        if (choiceType.equals("single"))
        {
          macroLibraries.put("isSingle", Boolean.valueOf(true));
          return getAdvancedSingleAddress(macroLibraries, groupstyle, companyModel, config.optString("value"), model, 
            DIYCompanyId);
        }
        macroLibraries.put("isSingle", Boolean.valueOf(false));
        return getAdvancedMultipleAddress(macroLibraries, groupstyle, companyModel, config.optString("value"), model, 
          DIYCompanyId);
      }
      // Department picker: a range of all, ownerDept or vDept maps to tab 0, 3 or 4 with exactly
      // one tab shown. Any other range keeps the caller's groupstyle and renders an empty tab
      // strip.
      if (addressType.equals("dept"))
      {
        String range = filter.optString("range");
        StringBuilder htmlRange = new StringBuilder();
        if (range.equals("all"))
        {
          groupstyle = 0;
          htmlRange.append(getDiyRange("all", isAddTeam));
        }
        else if (range.equals("ownerDept"))
        {
          groupstyle = 3;
          htmlRange.append(getDiyRange("ownerDept", isAddTeam));
        }
        else if (range.equals("vDept"))
        {
          groupstyle = 4;
          htmlRange.append(getDiyRange("vDept", isAddTeam));
        }
        // Department pickers read deptSourceField and deptTargetField rather than sourceField and
        // targetField, and apply the same backslash escaping as the user picker.
        macroLibraries.put("sourceField", filter.optString("deptSourceField").replaceAll("\\\\.", "\\\\\\\\."));
        macroLibraries.put("targetField", filter.optString("deptTargetField").replaceAll("\\\\.", "\\\\\\\\."));
        macroLibraries.put("isSingle", Boolean.valueOf(choiceType.equals("single")));
        macroLibraries.put("isAdvMode", Boolean.valueOf(false));
        macroLibraries.put("range", htmlRange.toString());
        return getDepartment(macroLibraries, groupstyle, companyModel, config.optString("value"), choiceType);
      }
    }
    // Reached by plain mode and by filter combinations not handled above, such as an advanced
    // config whose addressType is not user. The device type chooses the mobile or desktop page.
    if (super.getContext().getDeviceType().equals("mobile")) {
      return HtmlPageTemplate.merge("_bpm.platform", "console.m.addressbook.mobile.page.htm", macroLibraries);
    }
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.addressbook.page.htm", macroLibraries);
  }
  
  /**
   * Reads the portal property companyListDisplay on every call. The value none hides the company
   * dropdown and widens the search box from 174 to 548. Any other value, or none set, keeps the
   * dropdown visible at the narrower width.
   */
  public void setCompanyDisplay(Map<String, Object> macroLibraries)
  {
    String companyListDisplay = SDK.getAppAPI().getProperty("_bpm.portal", "companyListDisplay");
    String companyDisplay = "";
    int searchWidth = 174;
    if ("none".equals(companyListDisplay))
    {
      companyDisplay = "display:none;";
      searchWidth = 548;
    }
    macroLibraries.put("companyDisplay", companyDisplay);
    macroLibraries.put("searchWidth", Integer.valueOf(searchWidth));
  }
  
  /**
   * Returns a JSON ResponseObject with html, the mobile list for one level, and orderType. An
   * empty deptId means the top level. keyWord switches to search results. type address blanks the
   * onclick handlers. isShowUser controls whether users are listed in advanced mode, and taskType
   * selects the search scope.
   */
  public String choosePersonPage(String keyWord, String deptId, String type, String haveChooseUser, String addressConfig, boolean isShowUser, String taskType)
  {
    ResponseObject responseObject = ResponseObject.newOkResponse();
    CompanyModel companyModel = this._me.getCompanyModel();
    DepartmentModel deptModel = this._me.getDepartmentModel();
    List<DepartmentModel> deptList = new ArrayList();
    List<UserModel> userList = new ArrayList();
    List<String> userIdList = new ArrayList();
    // LinkedHashMap keeps departments in the order they were found, which is the order they
    // render. Each value becomes the row's isShowUser attribute for the client.
    Map<DepartmentModel, Boolean> deptListMap = new LinkedHashMap();
    boolean isShowUpParent = true;
    JSONObject addressConfigJO = new JSONObject();
    if (!StringUtils.isEmpty(addressConfig)) {
      addressConfigJO = JSONObject.fromObject(addressConfig);
    }
    // Advanced mode reuses the desktop tree JSON. Roots come from getAddressJSON when deptId is
    // empty, otherwise children come from getAdvancedJson. The raw config is wrapped under filter
    // because getAdvancedJson reads filter.addressSetting.
    if ((!addressConfigJO.isNullObject()) && (addressConfigJO.optBoolean("isAdvMode")))
    {
      AdvancedAddressModel advancedAddressModel = initAdvancedAddressModel(addressConfig);
      AddressUIUtil util = AddressUIUtil.getInstance();
      int groupstyle = util.getAddressGroupStyle(advancedAddressModel);
      String addressJSON = "";
      if (UtilString.isEmpty(deptId))
      {
        addressJSON = getAddressJSON(this._me.getCompanyModel().getId(), groupstyle, advancedAddressModel, 
          advancedAddressModel.getLeafType());
      }
      else
      {
        JSONObject filterConfig = new JSONObject();
        filterConfig.put("filter", addressConfig);
        addressJSON = getAdvancedJson("Department", deptId, "", "", "", filterConfig.toString());
      }
      JSONArray addressJA = JSONArray.fromObject(addressJSON);
      boolean isDeptAddress = false;
      try
      {
        // Department mode is detected from addressType or addressSetting.leafType. If
        // addressSetting is missing and addressType is not dept, getJSONObject throws, the
        // exception is swallowed, and the flag stays false.
        if ((addressConfigJO.optString("addressType").equals("dept")) || 
          ("dept".equals(addressConfigJO.getJSONObject("addressSetting").optString("leafType")))) {
          isDeptAddress = true;
        }
      }
      catch (Exception e) {}
      // Department search scans every department of the user's company and matches the keyword
      // case-insensitively against name or id. For example, fin matches Finance. The tree-derived
      // list is replaced, not filtered.
      if ((isDeptAddress) && (!UtilString.isEmpty(keyWord)))
      {
        deptList = new ArrayList();
        List<DepartmentModel> allDept = DepartmentCache.getListOfCompany(companyModel.getId());
        for (DepartmentModel model : allDept) {
          if ((model.getName().toUpperCase().contains(keyWord.toUpperCase())) || 
            (model.getId().toUpperCase().contains(keyWord.toUpperCase()))) {
            deptList.add(model);
          }
        }
      }
      else
      {
        // Converts tree nodes back into models. Department nodes are looked up by DEPTID, and user
        // nodes by UID only when isShowUser is set. Role, team and placeholder nodes are skipped.
        for (Object addressObj : addressJA)
        {
          JSONObject addressJO = JSONObject.fromObject(addressObj);
          if (addressJO.getString("type").equals("Department")) {
            deptList.add(DepartmentCache.getModel(addressJO.getString("DEPTID")));
          } else if ((addressJO.getString("type").equals("user")) && (isShowUser)) {
            userList.add(UserCache.getModel(addressJO.getString("UID")));
          }
        }
      }
      // A non-empty keyword sets searchDept, which at the top level keeps every matched department
      // instead of collapsing it to its shallowest ancestor.
      isShowUpParent = getDeptMapByRootDept(deptId, addressConfig, deptList, deptListMap, !UtilString.isEmpty(keyWord));
    }
    else
    {
      // Non-advanced mode defaults deptId to the user's own department, lists its subdepartments
      // and gathers its open users. Managers come first and staff after. Each UID appears once
      // even when the user is both a primary and a mapped member.
      if (UtilString.isEmpty(deptId)) {
        deptId = deptModel.getId();
      }
      deptList = DepartmentCache.getSubDepartments(deptId);
      
      String newDept = deptId;
      if ((UtilString.isEmpty(newDept)) && (UtilString.isEmpty(keyWord))) {
        newDept = deptModel.getId();
      }
      if (!UtilString.isEmpty(newDept))
      {
        // userygList collects non-managers, which are appended after the managers once both
        // sources have been read.
        List<UserModel> userygList = new ArrayList();
        for (Object obj : IteratorUtils.toList(UserCache.getUserListOfDepartment(newDept)))
        {
          UserModel um = (UserModel)obj;
          if (!um.isClosed())
          {
            if (um.isManager()) {
              userList.add(um);
            } else {
              userygList.add(um);
            }
            userIdList.add(um.getUID());
          }
        }
        // Mapped members of this department are added when open and not already listed. The
        // manager split for them uses the user's own isManager flag, not the map entry's.
        List<UserMapModel> userMapHash = UserMapCache.getMapListOfDepartment(newDept);
        if (userMapHash != null) {
          for (int i = 0; i < userMapHash.size(); i++)
          {
            UserMapModel userMapModel = (UserMapModel)userMapHash.get(
              new Integer(i));
            UserModel userModel = UserCache.getModel(userMapModel.getUID());
            if ((userModel != null) && (!userModel.isClosed()) && (!userIdList.contains(userModel.getUID())))
            {
              if (userModel.isManager()) {
                userList.add(userModel);
              } else {
                userygList.add(userModel);
              }
              userIdList.add(userModel.getUID());
            }
          }
        }
        userList.addAll(userygList);
      }
    }
    // A keyword discards the list built above. With taskType 0 the search covers open users
    // directly in deptId. With taskType 1 it also covers all subdepartments via
    // getHuiQianUserList. Any other non-empty taskType leaves the list empty. An empty taskType
    // searches all active users. Matching is a case-insensitive substring test on user name or
    // UID.
    if (!UtilString.isEmpty(keyWord))
    {
      userList = new ArrayList();
      List<UserModel> userlist = new ArrayList();
      if (!UtilString.isEmpty(taskType))
      {
        // The advanced path leaves deptId unset, so it is defaulted to the user's department here
        // before the department-scoped search.
        if (UtilString.isEmpty(deptId)) {
          deptId = deptModel.getId();
        }
        Iterator<UserModel> users = UserCache.getUserListOfDepartment(deptId);
        if ("0".equals(taskType))
        {
          users = UserCache.getUserListOfDepartment(deptId);
          while (users.hasNext())
          {
            UserModel userModel = (UserModel)users.next();
            if (!userModel.isClosed()) {
              userlist.add(userModel);
            }
          }
        }
        else if ("1".equals(taskType))
        {
          userlist = getHuiQianUserList(deptId);
        }
      }
      else
      {
        userlist = UserCache.getActiveList();
      }
      for (UserModel model : userlist) {
        if ((model.getUserName().toUpperCase().contains(keyWord.toUpperCase())) || 
          (model.getUID().toUpperCase().contains(keyWord.toUpperCase()))) {
          userList.add(model);
        }
      }
    }
    // Non-advanced configs render from the plain department list. Advanced ones render from the
    // map, which carries per-department show-user flags and the up-parent decision.
    if ((addressConfigJO.isNullObject()) || (!addressConfigJO.optBoolean("isAdvMode"))) {
      responseObject.put("html", getUserListHtml(userList, deptList, deptId, keyWord, type, haveChooseUser, 
        addressConfigJO));
    } else {
      responseObject.put("html", getUserListHtml(userList, deptListMap, deptId, keyWord, type, haveChooseUser, 
        addressConfigJO, isShowUser, isShowUpParent));
    }
    // orderType tells the client whether the list is alphabet-indexed or in org order, using the
    // same property the HTML was built with.
    responseObject.put("orderType", SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder"));
    return responseObject.toString();
  }
  
  /**
   * Collects open users of a department and all its descendants, depth-first with children before
   * the department itself. For department A with child B, the result is B's subtree users followed
   * by A's own users. Nothing is deduplicated, and recursion depth equals the subtree height.
   */
  public List<UserModel> getHuiQianUserList(String deptId)
  {
    List<UserModel> userlist = new ArrayList();
    List<DepartmentModel> curdeptList = DepartmentCache.getSubDepartments(deptId);
    Iterator<UserModel> curuser = UserCache.getUserListOfDepartment(deptId);
    for (int i = 0; i < curdeptList.size(); i++)
    {
      List<UserModel> list = getHuiQianUserList(((DepartmentModel)curdeptList.get(i)).getId());
      userlist.addAll(list);
    }
    while (curuser.hasNext())
    {
      UserModel userModel = (UserModel)curuser.next();
      if (!userModel.isClosed()) {
        userlist.add(userModel);
      }
    }
    return userlist;
  }
  
  /**
   * Fills deptListMap with each department and whether its users may be shown. Both paths return
   * true. At the top level, departments on the shallowest layer map to true. A deeper one, when
   * not searching, is replaced by its ancestor on that layer and mapped to false. For example,
   * with X on layer 2 and Y on layer 4, Y climbs two parents to its layer-2 ancestor. If that
   * ancestor is already a key, put replaces its flag with false.
   */
  private boolean getDeptMapByRootDept(String deptId, String addressConfig, List<DepartmentModel> deptList, Map<DepartmentModel, Boolean> deptListMap, boolean searchDept)
  {
    boolean isShowUpParent = true;
    int highestDeptLayer = getHighestDeptLayer(deptList);
    if (StringUtils.isEmpty(deptId))
    {
      for (DepartmentModel departmentModel : deptList) {
        if ((departmentModel.getLayer() != highestDeptLayer) && (!searchDept))
        {
          int rootDeptLayer = departmentModel.getLayer();
          for (int i = rootDeptLayer; i > highestDeptLayer; i--) {
            departmentModel = DepartmentCache.getModel(departmentModel.getParentDepartmentId());
          }
          deptListMap.put(departmentModel, Boolean.valueOf(false));
        }
        else
        {
          deptListMap.put(departmentModel, Boolean.valueOf(true));
        }
      }
      return isShowUpParent;
    }
    // Below the top level, a non-blank rootDetpId limits the list to configured root subtrees.
    // Ancestors of roots are marked false first, then members of a root subtree are marked true,
    // so true wins where both apply. Departments in neither set are left out of the map.
    Set<DepartmentModel> allShowingDepartmentList = getAllShowingDepartmentList(addressConfig);
    
    Set<DepartmentModel> notShowUserDepartmentList = getNotShowUserDepartmentList(addressConfig, highestDeptLayer);
    for (DepartmentModel departmentModel : deptList) {
      // The config is re-parsed for every department. A missing addressSetting or rootDetpId makes
      // getJSONObject or getString throw out of this method.
      if (!StringUtils.isEmpty(JSONObject.fromObject(addressConfig).getJSONObject("addressSetting").
        getString("rootDetpId").trim()))
      {
        if (notShowUserDepartmentList.contains(departmentModel)) {
          deptListMap.put(departmentModel, Boolean.valueOf(false));
        }
        if (allShowingDepartmentList.contains(departmentModel)) {
          deptListMap.put(departmentModel, Boolean.valueOf(true));
        }
      }
      else
      {
        deptListMap.put(departmentModel, Boolean.valueOf(true));
      }
    }
    return isShowUpParent;
  }
  
  /**
   * Finds the smallest layer number in the list, the level closest to the root, since the parent
   * walks above lower the layer by one per step. For layers 3, 2 and 5 the result is 2. An empty
   * list returns Integer.MAX_VALUE.
   */
  private int getHighestDeptLayer(List<DepartmentModel> deptList)
  {
    int highestDeptLayer = Integer.MAX_VALUE;
    for (DepartmentModel departmentModel : deptList) {
      if (departmentModel.getLayer() < highestDeptLayer) {
        highestDeptLayer = departmentModel.getLayer();
      }
    }
    return highestDeptLayer;
  }
  
  /**
   * rootDetpId is a pipe-separated id list, for example d1|d2. Each trimmed non-blank id
   * contributes itself and all its descendants, which DepartmentCache.getAllDepartmentList adds to
   * the list passed in. A blank setting yields an empty set.
   */
  private Set<DepartmentModel> getAllShowingDepartmentList(String addressConfig)
  {
    Set<DepartmentModel> allShowingDepartmentList = new HashSet();
    String[] rootDeptIds = JSONObject.fromObject(addressConfig).getJSONObject("addressSetting").getString("rootDetpId").split("\\|");
    for (String rootDeptId : rootDeptIds) {
      if (!StringUtils.isEmpty(rootDeptId.trim()))
      {
        List<DepartmentModel> departmenList = new ArrayList();
        departmenList = DepartmentCache.getAllDepartmentList(rootDeptId.trim(), departmenList);
        allShowingDepartmentList.addAll(departmenList);
        allShowingDepartmentList.add(DepartmentCache.getModel(rootDeptId.trim()));
      }
    }
    return allShowingDepartmentList;
  }
  
  /**
   * For each configured root deeper than highestDeptLayer, collects its ancestors up to and
   * including that layer, but not the root itself. A root on layer 4 with highestDeptLayer 2 adds
   * its layer-3 parent and its layer-2 grandparent.
   */
  private Set<DepartmentModel> getNotShowUserDepartmentList(String addressConfig, int highestDeptLayer)
  {
    Set<DepartmentModel> notShowUserDepartmentList = new HashSet();
    String[] rootDeptIds = JSONObject.fromObject(addressConfig).getJSONObject("addressSetting").getString("rootDetpId").split("\\|");
    List<DepartmentModel> rootDeptList = new ArrayList();
    for (String rootDeptId : rootDeptIds) {
      if (!StringUtils.isEmpty(rootDeptId.trim())) {
        rootDeptList.add(DepartmentCache.getModel(rootDeptId.trim()));
      }
    }
    for (DepartmentModel departmentModel : rootDeptList) {
      if (departmentModel.getLayer() != highestDeptLayer)
      {
        int rootDeptLayer = departmentModel.getLayer();
        for (int i = rootDeptLayer; i > highestDeptLayer; i--)
        {
          departmentModel = DepartmentCache.getModel(departmentModel.getParentDepartmentId());
          DepartmentModel tempDepartmentModel = departmentModel;
          notShowUserDepartmentList.add(tempDepartmentModel);
        }
      }
    }
    return notShowUserDepartmentList;
  }
  
  /**
   * Reads the settings from the top level of the given config rather than from a nested filter.
   * This is the shape the mobile calls send. transType is required in addressSetting, and
   * filter.transType overrides it when present. A non-advanced config returns an empty model.
   */
  private AdvancedAddressModel initAdvancedAddressModel(String addressConfig)
  {
    JSONObject addressConfigJO = JSONObject.fromObject(addressConfig);
    AdvancedAddressModel advancedAddressModel = new AdvancedAddressModel();
    if ((!addressConfigJO.isNullObject()) && (addressConfigJO.optBoolean("isAdvMode")))
    {
      JSONObject addressSettingJO = addressConfigJO.getJSONObject("addressSetting");
      advancedAddressModel.setChoiceType(addressSettingJO.optString("choiceType"));
      advancedAddressModel.setDelimiter(addressSettingJO.optString("delimiter"));
      advancedAddressModel.setLeafType(addressSettingJO.optString("leafType"));
      advancedAddressModel.setRange(addressSettingJO.optString("range"));
      advancedAddressModel.setFilterClass(addressSettingJO.optString("filterClass"));
      advancedAddressModel.setLayerFrom(addressSettingJO.optString("layerFrom"));
      advancedAddressModel.setLayerTo(addressSettingJO.optString("layerTo"));
      advancedAddressModel.setDisplayMap(addressSettingJO.optBoolean("isDisplayMap"));
      advancedAddressModel.setDisplayOtherMap(addressSettingJO.optBoolean("isDisplayOtherMap"));
      advancedAddressModel.setRootDetpId(addressSettingJO.optString("rootDetpId"));
      advancedAddressModel.setHideSubDeptAsCompany(addressSettingJO.optBoolean("hideSubDeptAsCompany"));
      advancedAddressModel.setRootHide(addressSettingJO.optBoolean("rootHide"));
      
      advancedAddressModel.setSourceField(addressConfigJO.optString("sourceField"));
      advancedAddressModel.setTargetField(addressConfigJO.getString("targetField"));
      advancedAddressModel.setExcludeUser(addressConfigJO.optString("excludeUser"));
      advancedAddressModel.setTransType(addressSettingJO.getString("transType"));
      if (addressConfigJO.containsKey("filter"))
      {
        JSONObject filter = addressConfigJO.getJSONObject("filter");
        if (filter.containsKey("transType")) {
          advancedAddressModel.setTransType(filter.getString("transType"));
        }
      }
    }
    return advancedAddressModel;
  }
  
  /**
   * Commons Lang escapeHtml leaves the apostrophe alone, so it is encoded separately because the
   * generated markup quotes attributes with single quotes. null passes through as null.
   */
  private static String escapeHtmlAttribute(String text)
  {
    return text == null ? null : StringEscapeUtils.escapeHtml(text).replace("'", "&#39;");
  }
  
  /**
   * Advanced mobile list. It emits a header with back, OK and clear buttons, a search box, an A–Z
   * bar when addressOrder is alphabet, the department block, and then the user block unless the
   * picker is in department mode. choiceType stays multiple only when addressSetting is missing. A
   * present but empty choiceType later selects radio inputs.
   */
  public String getUserListHtml(List<UserModel> userList, Map<DepartmentModel, Boolean> deptListMap, String deptId, String keyWord, String type, String haveChooseUser, JSONObject addressConfigJO, boolean isShowUser, boolean isShowUpParent)
  {
    boolean isDeptAddress = false;
    String choiceType = "multiple";
    try
    {
      choiceType = addressConfigJO.getJSONObject("addressSetting").optString("choiceType");
      if ((addressConfigJO.optString("addressType").equals("dept")) || 
        ("dept".equals(addressConfigJO.getJSONObject("addressSetting").optString("leafType")))) {
        isDeptAddress = true;
      }
    }
    catch (Exception e) {}
    StringBuilder html = new StringBuilder();
    // With addressOrder org the list scrolls as one block and no letter index is drawn. With
    // alphabet the index bar is added.
    String addressOrder = SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder");
    String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
    String listOverflow = "";
    if ("org".equals(addressOrder)) {
      listOverflow = "overflow:auto;";
    }
    String userBackClick = "document.dialog_toolbar_extend_btn_action_page_frame_mobile.chooseUserBack();return false;";
    String userChooseOk = "document.dialog_toolbar_extend_btn_action_page_frame_mobile.chooseDone();return false;";
    String searchPerson = "document.dialog_toolbar_extend_btn_action_page_frame_mobile.searchPerson();return false;";
    // For type address all three toolbar handlers are emptied, so the buttons render with empty
    // onclick attributes.
    if ("address".equals(type))
    {
      userBackClick = "";
      userChooseOk = "";
      searchPerson = "";
    }
    html.append(
      "<header class='mui-bar mui-bar-nav' id='userHeader'>");
    html.append("<button type='button' class='mui-action-back mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-left' onclick='" + 
      userBackClick + "' id='chooseUserBack'>" + 
      "<span class='mui-icon mui-icon-left-nav' style='padding-right:0;'></span>返回" + 
      "</button>");
    html.append("<button type='button' id='choosePersondone' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' onclick='" + 
      userChooseOk + "'>确定</button>");
    html.append("<button type='button' id='emptyAddress' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' >清空</button>");
    html.append("</header>");
    html.append("<div class='mui-content'>");
    html.append("<div id='list' class='mui-indexed-list mui-address-list' style='" + listOverflow + "'>");
    html.append("<div class='mui-indexed-list-search mui-input-row mui-search'>");
    // The placeholder switches between the department and person search labels to match the picker
    // mode.
    String placeholder = isDeptAddress ? "搜索部门" : "搜索人员";
    html.append("<input type='search' class='mui-input-clear mui-indexed-list-search-input' style='width:90%;' id='searchPerson' value='" + 
      escapeHtmlAttribute(keyWord) + "' placeholder='" + placeholder + "'>");
    html.append("<span style='height: 40px;line-height: 40px;vertical-align: middle;'><span class='mui-icon mui-icon-search' id='searchPersonIcon'  onclick=\"" + 
      searchPerson + 
      "\"></span></span>");
    
    html.append("</div>");
    if ("alphabet".equals(addressOrder))
    {
      html.append("<div class='mui-indexed-list-bar'>");
      html.append(
        "<a>A</a><a>B</a><a>C</a><a>D</a><a>E</a><a>F</a><a>G</a><a>H</a><a>I</a><a>J</a><a>K</a><a>L</a><a>M</a><a>N</a><a>O</a><a>P</a><a>Q</a><a>R</a><a>S</a><a>T</a><a>U</a><a>V</a><a>W</a><a>X</a><a>Y</a><a>Z</a>");
      html.append("</div>");
    }
    html.append("<div class='mui-indexed-list-alert'></div>");
    html.append("<div id='listDiv' class='mui-indexed-list-inner'>");
    // The top level never offers the up-parent link, whatever the caller passed.
    if (StringUtils.isEmpty(deptId)) {
      getDepartmentListHtml(deptListMap, deptId, type, html, userRange, false, addressConfigJO, keyWord);
    } else {
      getDepartmentListHtml(deptListMap, deptId, type, html, userRange, isShowUpParent, addressConfigJO, keyWord);
    }
    if (!isDeptAddress) {
      getParentUserHtml(userList, deptId, keyWord, html, addressOrder, addressConfigJO);
    }
    html.append("</div>");
    html.append("</div>");
    html.append("</div>");
    return html.toString();
  }
  
  /**
   * Non-advanced mobile list. The toolbar handlers are always empty, the clear button appears only
   * for type address, and the search placeholder is always the person label.
   */
  public String getUserListHtml(List<UserModel> userList, List<DepartmentModel> deptList, String deptId, String user, String type, String haveChooseUser, JSONObject addressConfigJO)
  {
    StringBuilder html = new StringBuilder();
    String addressOrder = SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder");
    String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
    String listOverflow = "";
    if ("org".equals(addressOrder)) {
      listOverflow = "overflow:auto;";
    }
    String userBackClick = "";
    String userChooseOk = "";
    String searchClick = "";
    html.append(
      "<header class='mui-bar mui-bar-nav' id='userHeader'>");
    html.append("<button type='button' class='mui-action-back mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-left' onclick='" + 
      userBackClick + "' id='chooseUserBack'>" + 
      "<span class='mui-icon mui-icon-left-nav' style='padding-right:0;'></span>返回" + 
      "</button>");
    html.append("<button type='button' id='choosePersondone' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' onclick='" + 
      userChooseOk + "'>确定</button>");
    if ("address".equals(type)) {
      html.append("<button type='button' id='emptyAddress' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' >清空</button>");
    }
    html.append("</header>");
    html.append("<div class='mui-content'>");
    html.append("<div id='list' class='mui-indexed-list mui-address-list' style='" + listOverflow + "'>");
    html.append("<div class='mui-indexed-list-search mui-input-row mui-search'>");
    html.append("<input type='search' class='mui-input-clear mui-indexed-list-search-input' style='width:90%;' id='searchPerson' value='" + 
      escapeHtmlAttribute(user) + "' placeholder='搜索人员'>");
    html.append("<span style='height: 40px;line-height: 40px;vertical-align: middle;'><span class='mui-icon mui-icon-search' id='searchPersonIcon'  onclick=\"" + 
      searchClick + 
      "\"></span></span>");
    
    html.append("</div>");
    if ("alphabet".equals(addressOrder))
    {
      html.append("<div class='mui-indexed-list-bar'>");
      html.append(
        "<a>A</a><a>B</a><a>C</a><a>D</a><a>E</a><a>F</a><a>G</a><a>H</a><a>I</a><a>J</a><a>K</a><a>L</a><a>M</a><a>N</a><a>O</a><a>P</a><a>Q</a><a>R</a><a>S</a><a>T</a><a>U</a><a>V</a><a>W</a><a>X</a><a>Y</a><a>Z</a>");
      html.append("</div>");
    }
    html.append("<div class='mui-indexed-list-alert'></div>");
    html.append("<div id='listDiv' class='mui-indexed-list-inner'>");
    getDepartmentListHtml(deptList, deptId, type, html, userRange);
    getParentUserHtml(userList, deptId, user, html, addressOrder, addressConfigJO);
    html.append("</div>");
    html.append("</div>");
    html.append("</div>");
    return html.toString();
  }
  
  /**
   * Returns departmentHtml and userHtml as separate fields so the client can replace each block
   * when moving up a level. In advanced mode deptId "0" means the top of the tree, where roots
   * come from getAddressJSON.
   */
  public String getParentDepartmentUserHtml(String deptId, String addressConfig)
  {
    ResponseObject responseObject = ResponseObject.newOkResponse();
    DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
    List<DepartmentModel> deptList = new ArrayList();
    List<UserModel> userList = new ArrayList();
    JSONObject addressConfigJO = JSONObject.fromObject(addressConfig);
    StringBuilder departmentHtml = new StringBuilder();
    StringBuilder userHtml = new StringBuilder();
    String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
    String addressOrder = SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder");
    Map<DepartmentModel, Boolean> deptListMap = new LinkedHashMap();
    if ((!addressConfigJO.isNullObject()) && (addressConfigJO.optBoolean("isAdvMode")))
    {
      JSONObject filterConfig = new JSONObject();
      filterConfig.put("filter", addressConfig);
      String addressJSON = "";
      if (deptId.equals("0"))
      {
        AdvancedAddressModel advancedAddressModel = initAdvancedAddressModel(addressConfig);
        AddressUIUtil util = AddressUIUtil.getInstance();
        int groupstyle = util.getAddressGroupStyle(advancedAddressModel);
        addressJSON = getAddressJSON(this._me.getCompanyModel().getId(), groupstyle, advancedAddressModel, 
          advancedAddressModel.getLeafType());
      }
      else
      {
        addressJSON = getAdvancedJson("Department", deptId, "", "", "", filterConfig.toString());
      }
      JSONArray addressJA = JSONArray.fromObject(addressJSON);
      boolean isShowUser = false;
      Set<DepartmentModel> allShowingDepartmentList = getAllShowingDepartmentList(addressConfig);
      // Users are shown only for departments inside a configured rootDetpId subtree. With a blank
      // rootDetpId the set is empty, so no users are listed on this path.
      if (allShowingDepartmentList.contains(DepartmentCache.getModel(deptId))) {
        isShowUser = true;
      }
      for (Object addressObj : addressJA)
      {
        JSONObject addressJO = JSONObject.fromObject(addressObj);
        if (addressJO.getString("type").equals("Department")) {
          deptList.add(DepartmentCache.getModel(addressJO.getString("DEPTID")));
        } else if ((addressJO.getString("type").equals("user")) && (isShowUser)) {
          userList.add(UserCache.getModel(addressJO.getString("UID")));
        }
      }
      if (deptId.equals("0"))
      {
        getDeptMapByRootDept("", addressConfig, deptList, deptListMap, false);
        boolean isShowUpParent = false;
        getDepartmentListHtml(deptListMap, "0", "address", departmentHtml, userRange, isShowUpParent, 
          JSONObject.fromObject(addressConfig), "");
        getParentUserHtml(userList, "0", "", userHtml, addressOrder, addressConfigJO);
      }
      else
      {
        // The parent id is passed as getDeptMapByRootDept's deptId, so the root-filtered branch
        // runs even for top-level departments, whose parent id is "0".
        boolean isShowUpParent = getDeptMapByRootDept(DepartmentCache.getModel(deptId).getParentDepartmentId(), 
          addressConfig, deptList, deptListMap, false);
        getDepartmentListHtml(deptListMap, deptId, "address", departmentHtml, userRange, isShowUpParent, 
          JSONObject.fromObject(addressConfig), "");
        getParentUserHtml(userList, deptId, "", userHtml, addressOrder, addressConfigJO);
      }
    }
    else
    {
      // The non-advanced path lists the departments DepartmentCache returns for this department's
      // company and parent, and all users of deptId, rendered with the plain list builders.
      if (departmentModel != null) {
        deptList = DepartmentCache.getListOfParentDepartment(departmentModel.getCompanyId(), deptId);
      }
      userList = IteratorUtils.toList(UserCache.getUserListOfDepartment(deptId));
      getDepartmentListHtml(deptList, deptId, "address", departmentHtml, userRange);
      getParentUserHtml(userList, deptId, "", userHtml, addressOrder, addressConfigJO);
    }
    responseObject.put("departmentHtml", departmentHtml.toString());
    responseObject.put("userHtml", userHtml.toString());
    return responseObject.toString();
  }
  
  /**
   * Writes the user block for the mobile list. It returns at once in department mode. The heading
   * is the department's path name. It is blank when dept is a company id and becomes the
   * search-results label when a keyword is present. Alphabet order buckets users by the first
   * letter from ChineseCahrToEnUtil, and only buckets A–Z are rendered.
   */
  private void getParentUserHtml(List<UserModel> userList, String dept, String keyWord, StringBuilder html, String addressOrder, JSONObject addressConfigJO)
  {
    boolean isDeptAddress = false;
    String choiceType = "multiple";
    try
    {
      if ((addressConfigJO.optString("addressType").equals("dept")) || 
        ("dept".equals(addressConfigJO.getJSONObject("addressSetting").optString("leafType")))) {
        isDeptAddress = true;
      }
      choiceType = addressConfigJO.getJSONObject("addressSetting").optString("choiceType");
    }
    catch (Exception e) {}
    if (isDeptAddress) {
      return;
    }
    String userDept = "";
    if (CompanyCache.getModel(dept) == null)
    {
      DepartmentModel model = DepartmentCache.getModel(dept);
      userDept = model != null ? model.getPathNameOfCache() : "";
    }
    if (!StringUtils.isEmpty(keyWord)) {
      userDept = "搜索结果";
    }
    html.append("<div class='mui-address-dept-div mui-deparment-list-ellipsis'>" + userDept + "</div>");
    
    Map<String, List<UserModel>> userMap = new HashMap();
    if ("alphabet".equals(addressOrder)) {
      for (UserModel userModel : userList)
      {
        String chars = ChineseCahrToEnUtil.getFirstLetter(userModel.getUserName());
        if (userMap.get(chars) != null)
        {
          List<UserModel> list = (List)userMap.get(chars);
          list.add(userModel);
        }
        else
        {
          List<UserModel> list = new ArrayList();
          list.add(userModel);
          userMap.put(chars, list);
        }
      }
    }
    // This branch covers every order except org. userMap is filled only for alphabet, so any other
    // value writes an empty list.
    if (!"org".equals(addressOrder))
    {
      String[] charsEn = {
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", 
        "W", "X", "Y", "Z" };
      html.append("<ul class='mui-table-view'>");
      for (String str : charsEn) {
        if (userMap.get(str) != null)
        {
          List<UserModel> list = (List)userMap.get(str);
          html.append("<li data-group='" + str + "' class='mui-table-view-divider mui-indexed-list-group'>" + 
            str + "</li>");
          for (UserModel userModel : list)
          {
            String src = SDK.getPortalAPI().getUserPhoto(this._me, userModel.getUID());
            String deptId = userModel.getDepartmentId();
            DepartmentModel deptModel = DepartmentCache.getModel(deptId);
            String deptName = deptModel.getName();
            // Alphabet rows always use the comma format UID,name,photo,alias, even in advanced
            // mode.
            String value = String.valueOf(userModel.getUID()) + "," + userModel.getUserName() + "," + src + "," + 
              userModel.getUserNameAlias();
            if (choiceType.equals("multiple")) {
              html.append(
                "<li data-value=''  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li' ><div class='mui-address-li-div'><img class='mui-address-img' src='" + 
                src + "'></div>" + 
                "<div class='mui-address-div'><input value='" + 
                value + "'  name='choosePersonCheck' class='mui-address-checkbox' type='checkbox'/>" + 
                "<a class='mui-deparment-list-ellipsis'>" + userModel.getUserName() + "[" + deptName + "]" + "</a></div></li>");
            } else {
              html.append("<li data-value=''  class='mui-table-view-cell mui-indexed-list-item mui-radio mui-right mui-address-li' ><div class='mui-address-li-div'><img class='mui-address-img' src='" + 
                src + "'></div>" + 
                "<div class='mui-address-div'><input value='" + 
                value + "'  name='choosePersonCheck' class='mui-address-checkbox' type='radio'/>" + 
                "<a class='mui-deparment-list-ellipsis'>" + userModel.getUserName() + "[" + deptName + "]" + "</a></div></li>");
            }
          }
        }
      }
    }
    else
    {
      // Org order with no users shows the no-data toast instead of list rows.
      if ((userList == null) || (userList.size() == 0))
      {
        html.append(
          "<div class='mui-toast-container mui-active' style='position: static;margin-top: 40px;'><div class='mui-toast-message' style='background-color: #FAFAFA;'>没有人员数据</div></div>");
      }
      else
      {
        html.append("<ul class='mui-table-view'>");
        for (UserModel userModel : userList)
        {
          String src = SDK.getPortalAPI().getUserPhoto(this._me, userModel.getUID());
          String deptId = userModel.getDepartmentId();
          DepartmentModel deptModel = DepartmentCache.getModel(deptId);
          String deptName = deptModel.getName();
          String value = "";
          // Plain configs give each checkbox the value UID,name,photo,alias. Advanced ones join
          // the same four fields with $ and append the source-field JSON, for example
          // u1$Li$photo$alias$[{"UID":"u1"}].
          if ((addressConfigJO.isNullObject()) || (!addressConfigJO.optBoolean("isAdvMode")))
          {
            value = String.valueOf(userModel.getUID()) + "," + userModel.getUserName() + "," + src + "," + 
              userModel.getUserNameAlias();
          }
          else
          {
            JSONArray sourceValueJA = getSourceValueJA(addressConfigJO, userModel);
            value = String.valueOf(userModel.getUID()) + "$" + userModel.getUserName() + "$" + src + "$" + 
              userModel.getUserNameAlias() + "$" + sourceValueJA.toString();
          }
          // Only the exact value multiple produces checkboxes. Any other choiceType, including an
          // empty one, produces radio inputs.
          if (choiceType.equals("multiple")) {
            html.append("<li data-value='' onclick='mobileDialogOpen.changeAddressData(this)'  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li'>" + 
              "<div class='mui-address-li-div'><img class='mui-address-img' src='" + src + "'></div>" + 
              "<div class='mui-address-div'><input value='" + value + 
              "' name='choosePersonCheck' type='checkbox' class='mui-address-checkbox right6'/>" + 
              "<a class='mui-deparment-list-ellipsis'>" + userModel.getUserName() + "[" + deptName + "]" + 
              "</a></div></li>");
          } else {
            html.append("<li data-value='' onclick='mobileDialogOpen.changeAddressData(this)'  class='mui-table-view-cell mui-indexed-list-item mui-radio mui-right mui-address-li'>" + 
              "<div class='mui-address-li-div'><img class='mui-address-img' src='" + src + "'></div>" + 
              "<div class='mui-address-div'><input value='" + value + 
              "' name='choosePersonCheck' type='radio' class='mui-address-radio right6'/>" + 
              "<a class='mui-deparment-list-ellipsis'>" + userModel.getUserName() + "[" + deptName + "]" + 
              "</a></div></li>");
          }
        }
      }
    }
    html.append("</ul>");
  }
  
  /**
   * Builds one single-key object per name in the config's comma-separated sourceField, keeping the
   * order given. UID,DEPTNAME yields [{"UID":"u1"},{"DEPTNAME":"Sales"}]. An unrecognised name
   * still adds an empty object, so positions stay aligned with the field list. sourceField is
   * required, because getString fails without it.
   */
  private JSONArray getSourceValueJA(JSONObject addressConfigJO, UserModel userModel)
  {
    String[] sourceFields = addressConfigJO.getString("sourceField").split(",");
    JSONArray sourceValueJA = new JSONArray();
    for (String sourceField : sourceFields)
    {
      JSONObject sourceValueJO = new JSONObject();
      DepartmentModel dept = DepartmentCache.getModel(userModel.getDepartmentId());
      // Company values go through the user's primary department to its company, so the company
      // fields describe that department's company.
      if (sourceField.equals("COMPANYNAME")) {
        sourceValueJO.put("COMPANYNAME", CompanyCache.getModel(
          DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId()).getName());
      } else if (sourceField.equals("COMPANYID")) {
        sourceValueJO.put("COMPANYID", 
          DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId());
      } else if (sourceField.equals("COMPANYNO")) {
        sourceValueJO.put("COMPANYNO", 
          CompanyCache.getModel(DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId()).getNo());
      } else if (sourceField.equals("DEPTNAME")) {
        sourceValueJO.put("DEPTNAME", dept.getName());
      } else if (sourceField.equals("DEPTID")) {
        sourceValueJO.put("DEPTID", userModel.getDepartmentId());
      } else if (sourceField.equals("DEPTFULLPATHID")) {
        sourceValueJO.put("DEPTFULLPATHID", dept.getPathIdOfCache());
      } else if (sourceField.equals("DEPTFULLPATHNAME")) {
        sourceValueJO.put("DEPTFULLPATHNAME", dept.getPathNameOfCache());
      } else if (sourceField.equals("DEPTNO")) {
        sourceValueJO.put("DEPTNO", DepartmentCache.getModel(userModel.getDepartmentId()).getNo());
      } else if (sourceField.equals("USERID")) {
        sourceValueJO.put("USERID", userModel.getUniqueId());
      } else if (sourceField.equals("UID")) {
        sourceValueJO.put("UID", userModel.getUID());
      } else if (sourceField.equals("USERNAME")) {
        sourceValueJO.put("USERNAME", userModel.getUserName());
      } else if (sourceField.equals("USERNAMEALIAS")) {
        sourceValueJO.put("USERNAMEALIAS", userModel.getUserNameAlias());
      } else if (sourceField.equals("USERNO")) {
        sourceValueJO.put("USERNO", userModel.getUserNo());
      } else if (sourceField.equals("ROLEID")) {
        sourceValueJO.put("ROLEID", userModel.getRoleId());
      } else if (sourceField.equals("POSITIONNAME")) {
        sourceValueJO.put("POSITIONNAME", userModel.getPositionName());
      } else if (sourceField.equals("POSITIONNO")) {
        sourceValueJO.put("POSITIONNO", userModel.getPositionNo());
      } else if (sourceField.equals("POSITIONLAYER")) {
        sourceValueJO.put("POSITIONLAYER", userModel.getPositionLayer());
      } else if (sourceField.equals("EMAIL")) {
        sourceValueJO.put("EMAIL", userModel.getEmail());
      } else if (sourceField.equals("OFFICETEL")) {
        sourceValueJO.put("OFFICETEL", userModel.getOfficeTel());
      } else if (sourceField.equals("MOBILE")) {
        sourceValueJO.put("MOBILE", userModel.getMobile());
      } else if (sourceField.equals("OFFICEFAX")) {
        sourceValueJO.put("OFFICEFAX", userModel.getOfficeFax());
      } else if (sourceField.equals("EXT1")) {
        sourceValueJO.put("EXT1", userModel.getExt1());
      } else if (sourceField.equals("EXT2")) {
        sourceValueJO.put("EXT2", userModel.getExt2());
      } else if (sourceField.equals("EXT3")) {
        sourceValueJO.put("EXT3", userModel.getExt3());
      } else if (sourceField.equals("EXT4")) {
        sourceValueJO.put("EXT4", userModel.getExt4());
      } else if (sourceField.equals("EXT5")) {
        sourceValueJO.put("EXT5", userModel.getExt5());
      }
      sourceValueJA.add(sourceValueJO);
    }
    return sourceValueJA;
  }
  
  /**
   * Config-free variant of the user block. Rows are always checkboxes with the comma value format,
   * and non-org orders render only the alphabet buckets.
   */
  private void getParentUserHtml(List<UserModel> userList, String dept, String user, StringBuilder html, String addressOrder)
  {
    String userDept = "";
    if (CompanyCache.getModel(dept) == null)
    {
      DepartmentModel model = DepartmentCache.getModel(dept);
      userDept = model != null ? model.getPathNameOfCache() : "";
    }
    if (!StringUtils.isEmpty(user)) {
      userDept = "搜索结果";
    }
    html.append("<div class='mui-address-dept-div mui-deparment-list-ellipsis'>" + userDept + "</div>");
    
    Map<String, List<UserModel>> userMap = new HashMap();
    if ("alphabet".equals(addressOrder)) {
      for (UserModel userModel : userList)
      {
        String chars = ChineseCahrToEnUtil.getFirstLetter(userModel.getUserName());
        if (userMap.get(chars) != null)
        {
          List<UserModel> list = (List)userMap.get(chars);
          list.add(userModel);
        }
        else
        {
          List<UserModel> list = new ArrayList();
          list.add(userModel);
          userMap.put(chars, list);
        }
      }
    }
    html.append("<ul class='mui-table-view'>");
    if ("org".equals(addressOrder))
    {
      for (UserModel userModel : userList)
      {
        String src = SDK.getPortalAPI().getUserPhoto(this._me, userModel.getUID());
        String deptId = userModel.getDepartmentId();
        DepartmentModel deptModel = DepartmentCache.getModel(deptId);
        String deptName = deptModel.getName();
        String value = String.valueOf(userModel.getUID()) + "," + userModel.getUserName() + "," + src + "," + 
          userModel.getUserNameAlias();
        html.append(
          "<li data-value='' onclick='mobileDialogOpen.changeAddressData(this)'   class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li'><div class='mui-address-li-div'><img class='mui-address-img' src='" + 
          src + "'></div>" + 
          "<div class='mui-address-div' ><input value='" + 
          value + "' name='choosePersonCheck' type='checkbox' class='mui-address-checkbox right6'/>" + 
          "<a class='mui-deparment-list-ellipsis'>" + userModel.getUserName() + "[" + deptName + "]" + "</a></div></li>");
      }
    }
    else
    {
      String[] charsEn = {
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", 
        "W", "X", "Y", "Z" };
      for (String str : charsEn) {
        if (userMap.get(str) != null)
        {
          List<UserModel> list = (List)userMap.get(str);
          html.append("<li data-group='" + str + "' class='mui-table-view-divider mui-indexed-list-group'>" + 
            str + "</li>");
          for (UserModel userModel : list)
          {
            String src = SDK.getPortalAPI().getUserPhoto(this._me, userModel.getUID());
            String deptId = userModel.getDepartmentId();
            DepartmentModel deptModel = DepartmentCache.getModel(deptId);
            String deptName = deptModel.getName();
            String value = String.valueOf(userModel.getUID()) + "," + userModel.getUserName() + "," + src + "," + 
              userModel.getUserNameAlias();
            html.append(
              "<li data-value=''  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li' ><div class='mui-address-li-div'><img class='mui-address-img' src='" + 
              src + "'></div>" + 
              "<div class='mui-address-div'><input value='" + 
              value + "'  name='choosePersonCheck' class='mui-address-checkbox' type='checkbox'/>" + 
              "<a class='mui-deparment-list-ellipsis'>" + userModel.getUserName() + "[" + deptName + "]" + "</a></div></li>");
          }
        }
      }
    }
    html.append("</ul>");
  }
  
  /**
   * Department block for the plain lists. deptId "0" lists the companies available to the user
   * under the unit heading. A company id lists its layer-1 departments with a link back to "0". A
   * department id gets an up-parent link to its parent department, or to its company when it is a
   * root.
   */
  private void getDepartmentListHtml(List<DepartmentModel> deptList, String deptId, String type, StringBuilder html, String userRange)
  {
    String upParentDeptHtml = "";
    List<CompanyModel> companyList = null;
    String name = "部门";
    if ("0".equals(deptId))
    {
      name = "单位";
      companyList = CompanyCache.getCompanyByUser(getContext());
    }
    else if (CompanyCache.getModel(deptId) == null)
    {
      DepartmentModel model = DepartmentCache.getModel(deptId);
      if (model != null) {
        // When userRange is ownerdept, the link is shown for every department except the user's
        // own, so upward navigation stops at the user's department.
        if (!"ownerdept".equals(userRange))
        {
          if (!model.isRoot()) {
            upParentDeptHtml = "<div class='mui-pull-right' style='color:#007aff !important;padding-right:10px;' id='upParentDept' value='" + 
              model.getParentDepartmentId() + "'>上级部门</div>";
          } else {
            upParentDeptHtml = "<div class='mui-pull-right' style='color:#007aff !important;padding-right:10px;' id='upParentDept' value='" + 
              model.getCompanyId() + "'>上级部门</div>";
          }
        }
        else
        {
          DepartmentModel parDeptModel = this._me.getDepartmentModel();
          String rootdeptId = parDeptModel.getId();
          if (!rootdeptId.equals(model.getId())) {
            upParentDeptHtml = "<div class='mui-pull-right' style='color:#007aff !important;padding-right:10px;' id='upParentDept' value='" + 
              model.getParentDepartmentId() + "'>上级部门</div>";
          }
        }
      }
    }
    else
    {
      deptList = DepartmentCache.getDepartmentListOfLayer(1, deptId);
      upParentDeptHtml = "<div class='mui-pull-right' style='color:#007aff !important;padding-right:10px;' id='upParentDept' value='0'>单位</div>";
    }
    String deptOverflow = "min-height:120px;max-height:120px;overflow:auto;";
    html.append("<div class='mui-address-dept-div mui_address-dept-span'><span>" + name + "</span>" + upParentDeptHtml + 
      "</div>");
    html.append("<div id='deptList' style='width:100%;" + deptOverflow + "'>");
    // The no-data toast appears only when both the department list and the company list are empty,
    // and the heading name is inserted into its text.
    if (((deptList == null) || (deptList.size() == 0)) && ((companyList == null) || (companyList.size() == 0)))
    {
      html.append("<div class='mui-toast-container mui-active' style='position: static;margin-top: 40px;'><div class='mui-toast-message' style='background-color: #FAFAFA;'>没有" + 
        name + "数据" + "</div></div>");
    }
    else if ("0".equals(deptId))
    {
      for (CompanyModel companyModel : companyList)
      {
        html.append("<div class='mui-input-row mui-address-dept-row' name='mui-address-dept-user-click' value='" + 
          companyModel.getId() + "'>");
        // Each row's onclick reopens the person chooser on that id through the mobile dialog
        // frame. For type address the handler is removed, so only the row's value attribute
        // identifies it.
        String click = "onclick=\"document.dialog_toolbar_extend_btn_action_page_frame_mobile.choosePerson('','" + 
          companyModel.getId() + "')\"";
        if ("address".equals(type)) {
          click = "";
        }
        html.append("<a " + click + " class='mui-navigate-right mui-deparment-list-ellipsis' >" + 
          companyModel.getName() + "</a>");
        html.append("</div>");
      }
    }
    else
    {
      for (DepartmentModel deptModel : deptList)
      {
        html.append("<div class='mui-input-row mui-address-dept-row' name='mui-address-dept-user-click' value='" + 
          deptModel.getId() + "'>");
        String click = "onclick=\"document.dialog_toolbar_extend_btn_action_page_frame_mobile.choosePerson('','" + 
          deptModel.getId() + "')\"";
        if ("address".equals(type)) {
          click = "";
        }
        html.append("<a " + click + " class='mui-navigate-right mui-deparment-list-ellipsis' >" + 
          deptModel.getName() + "</a>");
        html.append("</div>");
      }
    }
    html.append("</div>");
  }
  
  /**
   * Department block for advanced lists. When userRange is ownerdept nothing at all is written.
   * Each row carries the map's isShowUser flag. In department mode each row also gets a checkbox
   * or radio input whose value is that department's source-field JSON with the outer brackets
   * removed.
   */
  private void getDepartmentListHtml(Map<DepartmentModel, Boolean> deptListMap, String deptId, String type, StringBuilder html, String userRange, boolean isShowUpParent, JSONObject addressConfig, String keyWord)
  {
    boolean isDeptAddress = false;
    String choiceType = "multiple";
    try
    {
      // Reads the same keys as choosePersonPage. A failure leaves the multiple and user-mode
      // defaults.
      choiceType = JSONObject.fromObject(addressConfig).getJSONObject("addressSetting").optString("choiceType");
      if ((JSONObject.fromObject(addressConfig).optString("addressType").equals("dept")) || 
        ("dept".equals(JSONObject.fromObject(addressConfig).getJSONObject("addressSetting").optString("leafType")))) {
        isDeptAddress = true;
      }
    }
    catch (Exception e) {}
    String upParentDeptHtml = "";
    // The up-parent link needs deptId to resolve in DepartmentCache. Its value is that
    // department's parent id, which the client sends back as the next deptId.
    if (isShowUpParent) {
      upParentDeptHtml = 
        "<a class='mui-pull-right' style='color:#007aff !important;padding-right:10px;' id='upParentDept' value='" + 
        DepartmentCache.getModel(deptId).getParentDepartmentId() + "'><font size='3'>上级部门</font></a>";
    }
    String deptOverflow = "min-height:120px;max-height:120px;overflow:auto;";
    if (!"ownerdept".equals(userRange))
    {
      String fullDeptName = "部门";
      // Below the top level, department mode heads the block with the current department's full
      // path name instead of the generic label.
      if ((isDeptAddress) && (!UtilString.isEmpty(deptId)) && (!"0".equals(deptId))) {
        fullDeptName = DepartmentCache.getModel(deptId).getPathNameOfCache();
      }
      html.append("<div class='mui-address-dept-div'><span class='fullDeptName'>" + fullDeptName + "</span>" + 
        upParentDeptHtml + "</div>");
      html.append("<div id='deptList' style='width:100%;" + deptOverflow + "' class=" + 
        (choiceType.equals("multiple") ? "mui-checkbox" : "mui-radio") + ">");
      if (deptListMap.size() == 0)
      {
        html.append(
          "<div class='mui-toast-container mui-active' style='position: static;margin-top: 40px;'><div class='mui-toast-message' style='background-color: #FAFAFA;'>没有部门数据</div></div>");
      }
      else
      {
        for (DepartmentModel deptModel : deptListMap.keySet())
        {
          html.append("<div class='mui-input-row mui-address-dept-row' name='mui-address-dept-user-click' value='" + 
            deptModel.getId() + "' isShowUser='" + deptListMap.get(deptModel) + "'>");
          if (isDeptAddress)
          {
            String deptSourceVal = getDeptSourceValueJA(addressConfig, deptModel);
            // The surrounding brackets are removed, so [{"DEPTID":"d1"},{"DEPTNAME":"Sales"}]
            // becomes {"DEPTID":"d1"},{"DEPTNAME":"Sales"} in the input's value.
            deptSourceVal = deptSourceVal.substring(1, deptSourceVal.length() - 1);
            if (choiceType.equals("multiple")) {
              html.append(
                "<input type='checkbox' name='chooseDeptCheck' class='dept-left' value='" + deptSourceVal + "'/>");
            } else {
              html.append(
                "<input type='radio' name='chooseDeptRadio' class='dept-left' value='" + deptSourceVal + "'/>");
            }
          }
          String click = "onclick=\"document.dialog_toolbar_extend_btn_action_page_frame_mobile.choosePerson('','" + 
            deptModel.getId() + "')\"";
          if ("address".equals(type)) {
            click = "";
          }
          html.append("<a " + click + " class='left30 mui-navigate-right mui-deparment-list-ellipsis' >");
          html.append(deptModel.getName() + "</a>");
          html.append("</div>");
        }
      }
      html.append("</div>");
    }
  }
  
  /**
   * Like getSourceValueJA but for a department. It uses deptSourceField and falls back to
   * sourceField when that is empty. Both keys must exist, because getString is used. Department
   * mode also supports FULLDEPTNAME, FULLDEPTID and DEPTZONE. The result is returned as a JSON
   * array string.
   */
  private String getDeptSourceValueJA(JSONObject addressConfigJO, DepartmentModel deptModel)
  {
    String dsTemp = addressConfigJO.getString("deptSourceField");
    String sTemp = addressConfigJO.getString("sourceField");
    String[] deptSourceFields = null;
    if (!UtilString.isEmpty(dsTemp)) {
      deptSourceFields = dsTemp.split(",");
    } else {
      deptSourceFields = sTemp.split(",");
    }
    JSONArray deptSourceValueJA = new JSONArray();
    for (String sourceField : deptSourceFields)
    {
      JSONObject sourceValueJO = new JSONObject();
      if (sourceField.equals("COMPANYNAME")) {
        sourceValueJO.put("COMPANYNAME", CompanyCache.getModel(
          DepartmentCache.getModel(deptModel.getId()).getCompanyId()).getName());
      } else if (sourceField.equals("COMPANYID")) {
        sourceValueJO.put("COMPANYID", DepartmentCache.getModel(deptModel.getId()).getCompanyId());
      } else if (sourceField.equals("COMPANYNO")) {
        sourceValueJO.put("COMPANYNO", 
          CompanyCache.getModel(DepartmentCache.getModel(deptModel.getId()).getCompanyId()).getNo());
      } else if (sourceField.equals("DEPTNAME")) {
        sourceValueJO.put("DEPTNAME", deptModel.getName());
      } else if (sourceField.equals("DEPTID")) {
        sourceValueJO.put("DEPTID", deptModel.getId());
      } else if (sourceField.equals("DEPTFULLPATHID")) {
        sourceValueJO.put("DEPTFULLPATHID", deptModel.getPathIdOfCache());
      } else if (sourceField.equals("DEPTFULLPATHNAME")) {
        sourceValueJO.put("DEPTFULLPATHNAME", deptModel.getPathNameOfCache());
      } else if (sourceField.equals("DEPTNO")) {
        sourceValueJO.put("DEPTNO", deptModel.getNo());
      } else if (sourceField.equals("FULLDEPTNAME")) {
        sourceValueJO.put("FULLDEPTNAME", deptModel.getPathNameOfCache());
      } else if (sourceField.equals("FULLDEPTID")) {
        sourceValueJO.put("FULLDEPTID", deptModel.getPathIdOfCache());
      } else if (sourceField.equals("DEPTZONE")) {
        sourceValueJO.put("DEPTZONE", deptModel.getZone());
      } else if (sourceField.equals("EXT1")) {
        sourceValueJO.put("EXT1", deptModel.getExt1());
      } else if (sourceField.equals("EXT2")) {
        sourceValueJO.put("EXT2", deptModel.getExt2());
      } else if (sourceField.equals("EXT3")) {
        sourceValueJO.put("EXT3", deptModel.getExt3());
      } else if (sourceField.equals("EXT4")) {
        sourceValueJO.put("EXT4", deptModel.getExt4());
      } else if (sourceField.equals("EXT5")) {
        sourceValueJO.put("EXT5", deptModel.getExt5());
      }
      deptSourceValueJA.add(sourceValueJO);
    }
    return deptSourceValueJA.toString();
  }
  
  /**
   * Department picker page. The tree is built without an advanced model and with addressType dept,
   * so getAddressJSON's ownerdept restriction for users does not apply.
   */
  private String getDepartment(Map<String, Object> macroLibraries, int groupstyle, CompanyModel model, String address, String choiceType)
  {
    macroLibraries.put("addressType", "dept");
    macroLibraries.put("userDepartmentIds", getUserTreeFulId(groupstyle));
    macroLibraries.put("addressJson", getAddressJSON(model.getId(), groupstyle, null, "dept"));
    macroLibraries.put("groupstyle", getShowGroup(groupstyle));
    macroLibraries.put("targetAddress", address);
    macroLibraries.put("leafType", "dept");
    macroLibraries.put("companyList", diyCompanyHtml(model, groupstyle));
    setCompanyDisplay(macroLibraries);
    boolean isMobile = super.getContext().getDeviceType().equals("mobile");
    if (isMobile) {
      return HtmlPageTemplate.merge("_bpm.platform", "console.m.addressbook.advanced.mobile.page.htm", 
        macroLibraries);
    }
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.addressbook.advanced.page.htm", macroLibraries);
  }
  
  /**
   * Multiple-choice advanced page. The tree is rooted at DIYCompanyId when one was accepted from
   * the filter, and otherwise at the user's company. A company list already built from the filter
   * is kept. This path always merges the standard page template.
   */
  private String getAdvancedMultipleAddress(Map<String, Object> macroLibraries, int groupstyle, CompanyModel model, String address, AdvancedAddressModel addressModel, String DIYCompanyId)
  {
    macroLibraries.put("userDepartmentIds", getUserTreeFulId(groupstyle));
    macroLibraries.put("addressJson", 
      getAddressJSON(UtilString.isEmpty(DIYCompanyId) ? model.getId() : DIYCompanyId, groupstyle, addressModel, 
      addressModel.getLeafType()));
    macroLibraries.put("groupstyle", getShowGroup(groupstyle));
    macroLibraries.put("targetAddress", address);
    if (!macroLibraries.containsKey("companyList")) {
      macroLibraries.put("companyList", diyCompanyHtml(model, groupstyle));
    }
    setCompanyDisplay(macroLibraries);
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.addressbook.page.htm", macroLibraries);
  }
  
  /**
   * Single-choice advanced page. It builds the same macros as the multiple-choice path but merges
   * the advanced template, choosing its mobile variant by device type.
   */
  private String getAdvancedSingleAddress(Map<String, Object> macroLibraries, int groupstyle, CompanyModel model, String address, AdvancedAddressModel addressModel, String DIYCompanyId)
  {
    macroLibraries.put("userDepartmentIds", getUserTreeFulId(groupstyle));
    macroLibraries.put("addressJson", 
      getAddressJSON(UtilString.isEmpty(DIYCompanyId) ? model.getId() : DIYCompanyId, groupstyle, addressModel, 
      addressModel.getLeafType()));
    macroLibraries.put("groupstyle", getShowGroup(groupstyle));
    macroLibraries.put("targetAddress", address);
    if (!macroLibraries.containsKey("companyList")) {
      macroLibraries.put("companyList", diyCompanyHtml(model, groupstyle));
    }
    setCompanyDisplay(macroLibraries);
    boolean isMobile = super.getContext().getDeviceType().equals("mobile");
    if (isMobile) {
      return HtmlPageTemplate.merge("_bpm.platform", "console.m.addressbook.advanced.mobile.page.htm", 
        macroLibraries);
    }
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.addressbook.advanced.page.htm", macroLibraries);
  }
  
  /**
   * Renders the tab strip. Each div's value attribute is the groupstyle the client sends back: 0
   * org, 1 role, 2 team, 3 the user's own and concurrent departments, 4 virtual departments.
   * Labels are looked up through I18nRes. On mobile each tab floats at a fixed width of 110px.
   */
  private String getDiyRange(String rangeName, boolean isAddTeam)
  {
    boolean isMobile = super.getContext().getDeviceType().equals("mobile");
    String css = "";
    if (isMobile) {
      css = "style='float:left;width:110px;'";
    }
    StringBuilder range = new StringBuilder();
    String appId = "_bpm.portal";
    String orgLabel = I18nRes.findValue(appId, "组织");
    String roleLabel = I18nRes.findValue(appId, "角色");
    String teamLabel = I18nRes.findValue(appId, "群组");
    String ownerDeptLabel = I18nRes.findValue(appId, "当前用户所在及兼任部门");
    String vDeptLabel = I18nRes.findValue(appId, "当前用户所在虚拟部门");
    String deptLabel = I18nRes.findValue(appId, "部门");
    // An empty rangeName is the plain-mode strip with org, role and team, where org carries the
    // active class as the default tab.
    if ("".equals(rangeName))
    {
      range.append("<div " + css + " class='groupStyle active' value='0'>" + orgLabel + "</div>");
      range.append("<div " + css + " class='groupStyle' value='1'>" + roleLabel + "</div>");
      // isAddTeam adds an icon that calls openTeam() for creating a private team. The onclick
      // returns false so the click does not also switch tabs.
      if (isAddTeam) {
        range.append("<div id='teamModel'  " + css + " class='groupStyle' value='2'>" + 
          "<span style='position:relative;left:6px;'>" + teamLabel + 
          "<span>" + 
          "<img title='添加一个私人群组' width='12px' id='addTeamDlg' style='position:relative;left:9px;top:-2px' " + 
          "src=\"../apps/_bpm.platform/img/model/add.gif\" onclick='openTeam();return false;'>" + 
          "</div>");
      } else {
        range.append("<div id='teamModel'  " + css + " class='groupStyle' value='2'>" + teamLabel + 
          "</div>");
      }
    }
    else if ("department".equals(rangeName))
    {
      range.append("<div  " + css + "  class='groupStyle active' value='0'>" + orgLabel + "</div>");
    }
    else if ("role".equals(rangeName))
    {
      range.append("<div  " + css + "  class='groupStyle' value='1'>" + roleLabel + "</div>");
    }
    else if ("team".equals(rangeName))
    {
      if (isAddTeam) {
        range.append("\t<div id='teamModel' " + css + " class='groupStyle'  value='2'>" + "<span style='position:relative;left:6px;'>" + teamLabel + 
          "<span>" + 
          "<img title='添加一个私人群组' width='12px' id='addTeamDlg' style='position:relative;left:9px;top:-2px' " + 
          "src=\"../apps/_bpm.platform/img/model/add.gif\" onclick='openTeam();return false;'>" + 
          "</div>");
      } else {
        range.append("\t<div id='teamModel' " + css + " class='groupStyle'  value='2'>" + teamLabel + "</div>");
      }
    }
    else if ("ownerDept".equals(rangeName))
    {
      range.append(
        "<div " + css + " class='groupStyle' value='3' style='line-height:20px;'>" + ownerDeptLabel + "</div>");
    }
    else if ("vDept".equals(rangeName))
    {
      range.append("<div " + css + " class='groupStyle' value='4' style='line-height:20px;'>" + vDeptLabel + 
        "</div>");
    }
    else if ("all".equals(rangeName))
    {
      // all and department both produce tab 0 as the active tab. all uses the department label,
      // and department uses the org label.
      range.append("<div " + css + " class='groupStyle active' value='0'>" + deptLabel + "</div>");
    }
    return range.toString();
  }
  
  /**
   * Company options for the dropdown. Tab 4 gets only a placeholder. Otherwise the given company
   * comes first with its name localized for the user's language, followed by every other valid
   * company the user has security for, under its raw name.
   */
  private String diyCompanyHtml(CompanyModel companyModel, int groupstyle)
  {
    StringBuilder companyList = new StringBuilder("");
    if (groupstyle == 4)
    {
      companyList.append("<option value=''>请选择</option>");
    }
    else
    {
      List<CompanyModel> companies = CompanyCache.getList();
      if (companies != null)
      {
        if ((companyModel != null) && (companyModel.isValid())) {
          companyList.append("<option value=" + companyModel.getId() + ">" + 
            I18nRes.findValue("_bpm.portal", this._me.getLanguage(), companyModel.getName()) + 
            "</option>");
        } else {
          companyList.append("<option value=0>请选择</option>");
        }
        for (int i = 0; i < companies.size(); i++)
        {
          CompanyModel model = (CompanyModel)companies.get(i);
          if ((!StringUtils.equals(companyModel.getId(), model.getId())) && (model.isValid()) && 
            (SecurityUtil.hasCompanySec(this._me, model.getId()))) {
            companyList.append(
              "<option value=" + model.getId() + " >" + model.getName() + "</option>");
          }
        }
      }
    }
    return companyList.toString();
  }
  
  /**
   * Options from a comma-separated id list. Each id is tried as a real company with security first
   * and then as an active virtual unit with security, which gets the virtual-unit label. Ids that
   * pass neither are dropped. If nothing is emitted, a placeholder with value 0 is added.
   */
  private String diyCompanyHtml(String comanyIds)
  {
    StringBuilder companyList = new StringBuilder("");
    String[] ids = comanyIds.split(",");
    if (ids.length != 0) {
      for (int i = 0; i < ids.length; i++)
      {
        String id = ids[i];
        CompanyModel model = CompanyCache.getModel(id);
        if ((model == null) || (!SecurityUtil.hasCompanySec(this._me, model.getId())))
        {
          VUnitModel vModel = VCompanyCache.getModel(id);
          if ((vModel != null) && (SecurityUtil.hasVCompanySec(this._me, vModel.getId())) && (vModel.isActive())) {
            companyList.append(
              "<option value=" + vModel.getId() + " >" + vModel.getName() + 
              "（虚拟单位）" + "</option>");
          }
        }
        else
        {
          companyList.append("<option value=" + model.getId() + " >" + model.getName() + "</option>");
        }
      }
    }
    if (UtilString.isEmpty(companyList.toString())) {
      companyList.append("<option value=0>请选择</option>");
    }
    return companyList.toString();
  }
  
  /**
   * Returns its argument unchanged, so the groupstyle macro always equals the tab the tree was
   * built for.
   */
  private int getShowGroup(int groupstyle)
  {
    return groupstyle;
  }
  
  /**
   * Rebuilds an advanced model from config.filter.addressSetting and returns the root nodes for
   * companyId. The node kind passed on is user only when leafType is user, and an empty string
   * otherwise.
   */
  public String getAdvaneceAddressJSON(String companyId, int groupstyle, String address)
  {
    JSONObject config = JSONObject.fromObject(address);
    JSONObject filter = config.optJSONObject("filter");
    JSONObject addressSetting = filter.optJSONObject("addressSetting");
    String choiceType = addressSetting.optString("choiceType");
    boolean isDisplayOtherMap = addressSetting.optBoolean("isDisplayOtherMap");
    boolean isDisplayMap = addressSetting.optBoolean("isDisplayMap");
    String leafType = addressSetting.optString("leafType");
    AdvancedAddressModel model = new AdvancedAddressModel();
    model.setChoiceType(choiceType);
    model.setDelimiter(addressSetting.optString("delimiter"));
    model.setRange(addressSetting.optString("range"));
    model.setFilterClass(addressSetting.optString("filterClass"));
    model.setLayerFrom(addressSetting.optString("layerFrom"));
    model.setLayerTo(addressSetting.optString("layerTo"));
    model.setDisplayMap(isDisplayMap);
    model.setDisplayOtherMap(isDisplayOtherMap);
    model.setRootDetpId(addressSetting.optString("rootDetpId"));
    model.setHideSubDeptAsCompany(addressSetting.optBoolean("hideSubDeptAsCompany"));
    model.setRootHide(addressSetting.optBoolean("rootHide"));
    model.setSourceField(filter.optString("sourceField"));
    model.setTargetField(filter.getString("targetField"));
    if (filter.containsKey("processInstId")) {
      model.setInstanceId(filter.getString("processInstId"));
    }
    if (filter.containsKey("taskInstId")) {
      model.setTaskId(filter.getString("taskInstId"));
    }
    if (filter.containsKey("transType")) {
      model.setTransType(filter.getString("transType"));
    }
    return getAddressJSON(companyId, groupstyle, model, "user".equals(leafType) ? "user" : "");
  }
  
  /**
   * Root nodes for a virtual unit are its layer-1 virtual departments. Each has requestType VD, so
   * expanding it calls getAdvancedJson with VD and the department id. COMPANYNO carries the unit
   * id. With no departments a single no-data placeholder node is returned.
   */
  public String getVDeptAddressJson(VUnitModel vUnit, AdvancedAddressModel addressModel, String addressType)
  {
    List<Map<String, Object>> tree = new ArrayList();
    List<VDeptModel> list = VDeptCache.getDepartmentListOfLayer(1, vUnit.getId());
    if ((list == null) || (list.size() <= 0))
    {
      Map<String, Object> vDparment = new HashMap();
      vDparment.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
      vDparment.put("name", "暂无数据");
      vDparment.put("open", Boolean.valueOf(true));
      vDparment.put("id", "AWS_NODE_VD_ID_ROOT");
      tree.add(vDparment);
    }
    else
    {
      for (int i = 0; i < list.size(); i++)
      {
        VDeptModel vDept = (VDeptModel)list.get(i);
        Map<String, Object> vDparment = new HashMap();
        vDparment.put("id", "AWS_NODE_VD_ID_" + vDept.getId());
        vDparment.put("name", vDept.getName());
        vDparment.put("open", Boolean.valueOf(false));
        vDparment.put("type", "VD");
        vDparment.put("param1", String.valueOf(vDept.getId()));
        vDparment.put("requestType", "VD");
        vDparment.put("COMPANYNAME", vUnit.getName());
        vDparment.put("COMPANYID", vUnit.getId());
        vDparment.put("COMPANYNO", vUnit.getId());
        vDparment.put("DEPTNAME", vDept.getName());
        vDparment.put("DEPTID", vDept.getId());
        vDparment.put("DEPTNO", vDept.getNo());
        vDparment.put("EXT1", vDept.getExt1());
        vDparment.put("EXT2", vDept.getExt2());
        vDparment.put("EXT3", vDept.getExt3());
        vDparment.put("EXT4", vDept.getExt4());
        vDparment.put("EXT5", vDept.getExt5());
        vDparment.put("FULLDEPTNAME", vDept.getPathName());
        vDparment.put("FULLDEPTID", vDept.getPathId());
        vDparment.put("iconCls", "department");
        tree.add(vDparment);
      }
    }
    return JSONArray.fromObject(tree).toString();
  }
  
  /**
   * Top-level tree nodes for one tab, returned as a JSON array string. If the class named by the
   * model's filterClass cannot be loaded, an error ResponseObject string is returned instead of an
   * array. A virtual-unit id on tab 0 is delegated to getVDeptAddressJson.
   */
  public String getAddressJSON(String companyId, int groupstyle, AdvancedAddressModel addressModel, String addressType)
  {
    VUnitModel vModel = VCompanyCache.getModel(companyId);
    // A virtual unit on tab 0 returns here. Other tabs with a virtual-unit id continue with the
    // real-company logic below.
    if ((groupstyle == 0) && (vModel != null)) {
      return getVDeptAddressJson(vModel, addressModel, addressType);
    }
    List<Map<String, Object>> treeMapList = new ArrayList();
    
    String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
    String ownerDeptId = getContext().getDepartmentModel().getId();
    String deptIdForHideSubDept = null;
    if ((addressModel != null) && (groupstyle == 0))
    {
      AddressUIUtil util = AddressUIUtil.getInstance();
      List<DepartmentModel> rootDepartmentList = util.getRootDepartmentList(addressModel, companyId, getContext());
      // Departments flagged isUnit are removed. After each removal i and size are decremented so
      // the element that shifts into the freed slot is checked next. For [A, U1, U2, B] with two
      // units, index 1 removes U1, stays at 1, removes U2, and leaves [A, B].
      if (addressModel.isHideSubDeptAsCompany())
      {
        if (addressModel.isHideSubDeptAsCompany())
        {
          int size = rootDepartmentList.size();
          for (int i = 0; i < size; i++) {
            if (((DepartmentModel)rootDepartmentList.get(i)).isUnit())
            {
              rootDepartmentList.remove(i);
              size--;
              i--;
            }
          }
        }
      }
      // rootHide with exactly one root hides that root. Its subdepartments become the roots, again
      // without units when configured, and its direct users are appended after all other nodes at
      // the end of this method.
      if ((rootDepartmentList.size() == 1) && (addressModel.isRootHide()))
      {
        deptIdForHideSubDept = ((DepartmentModel)rootDepartmentList.get(0)).getId();
        rootDepartmentList = DepartmentCache.getSubDepartments(deptIdForHideSubDept);
        if (addressModel.isHideSubDeptAsCompany())
        {
          int size = rootDepartmentList.size();
          for (int i = 0; i < size; i++) {
            if (((DepartmentModel)rootDepartmentList.get(i)).isUnit())
            {
              rootDepartmentList.remove(i);
              size--;
              i--;
            }
          }
        }
      }
      if (rootDepartmentList != null) {
        // With userRange ownerdept in user mode, the computed roots are discarded. Only the user's
        // own department is emitted, found by scanning all departments of the company.
        if (("ownerdept".equals(userRange)) && ("user".equals(addressType)))
        {
          rootDepartmentList = DepartmentCache.getListOfCompany(companyId);
          if (rootDepartmentList != null) {
            for (int i = 0; i < rootDepartmentList.size(); i++)
            {
              DepartmentModel rootModel = (DepartmentModel)rootDepartmentList.get(Integer.valueOf(i));
              if ((rootModel.isValid()) && (rootModel != null) && (rootModel.getId().equals(ownerDeptId))) {
                treeMapList.add(getNodeObjectOfDept("root", rootModel, true));
              }
            }
          }
        }
        else
        {
          AddressUIFilterInterface addressUIFlexFilterInterface;
          try
          {
            addressUIFlexFilterInterface = AddressUIUtil.getAddressUIFlexFilterInstance(addressModel
              .getFilterClass());
          }
          catch (Exception e)
          {
            ResponseObject responseObject = ResponseObject.newErrResponse(e.getMessage());
            return responseObject.toString();
          }
          // Each valid root is emitted if no filter class is configured or if the filter class
          // accepts it.
          for (int i = 0; i < rootDepartmentList.size(); i++)
          {
            DepartmentModel rootModel = (DepartmentModel)rootDepartmentList.get(new Integer(i));
            if ((rootModel.isValid()) && (
              (addressUIFlexFilterInterface == null) || 
              (addressUIFlexFilterInterface.addressUIFlexDepartmentFilter(super.getContext(), rootModel, 
              addressModel))))
            {
              if (addressUIFlexFilterInterface == null) {
                addressModel.getFilterClass().trim().length();
              }
              treeMapList.add(getNodeObjectOfDept("root", rootModel, false));
            }
          }
          // isDisplayOtherMap also adds departments where the user holds mapped positions in other
          // companies. This excludes both the user's own company and the one being displayed, and
          // requires company security.
          if (addressModel.isDisplayOtherMap())
          {
            List<UserMapModel> map = UserMapCache.getMapListOfUser(getContext().getUID());
            if (map != null) {
              for (int i = 0; i < map.size(); i++)
              {
                UserMapModel userMapModel = (UserMapModel)map.get(i);
                String ownCompanyId = getContext().getCompanyModel().getId();
                DepartmentModel departmentModel = DepartmentCache.getModel(userMapModel.getDepartmentId());
                if ((departmentModel.isValid()) && (!departmentModel.getCompanyId().equals(ownCompanyId)) && 
                  (!departmentModel.getCompanyId().equals(companyId)) && 
                  (SecurityUtil.hasCompanySec(this._me, departmentModel.getCompanyId()))) {
                  treeMapList.add(getNodeObjectOfDept("root", departmentModel, true));
                }
              }
            }
          }
        }
      }
    }
    // The plain org tab lists valid top-level departments, those whose parent id is "0". With
    // ownerdept in user mode it lists only the user's own department.
    if ((groupstyle == 0) && (addressModel == null))
    {
      List<DepartmentModel> rootDepartmentList = DepartmentCache.getListOfCompany(companyId);
      if (rootDepartmentList != null) {
        for (int i = 0; i < rootDepartmentList.size(); i++)
        {
          DepartmentModel rootModel = (DepartmentModel)rootDepartmentList.get(Integer.valueOf(i));
          if (("ownerdept".equals(userRange)) && ("user".equals(addressType)))
          {
            if ((rootModel != null) && (rootModel.getId().equals(ownerDeptId)) && 
              (rootModel.isValid())) {
              treeMapList.add(getNodeObjectOfDept("root", rootModel, true));
            }
          }
          else if ((rootModel != null) && (rootModel.getParentDepartmentId().equals("0")) && (rootModel.isValid())) {
            treeMapList.add(getNodeObjectOfDept("root", rootModel, true));
          }
        }
      }
    }
    else if (groupstyle == 1)
    {
      // Role tab. Each category becomes a RoleGroup node with id AWS_NODE_RG_ID_ plus its index,
      // followed by its role nodes. getUserTreeFulId builds the same ids from the same category
      // order, and the two must stay in step. A group is emitted only if at least one role is
      // added.
      String[] groupNames = RoleCache.getCategoryNames();
      String rootCompanyId = this._me.getCompanyModel().getId();
      for (int i = 0; i < groupNames.length; i++)
      {
        boolean hasRole = false;
        String groupName = groupNames[i];
        Map<String, Object> roleGroupJson = new HashMap();
        roleGroupJson.put("id", "AWS_NODE_RG_ID_" + i);
        roleGroupJson.put("name", groupName);
        roleGroupJson.put("param1", groupName);
        roleGroupJson.put("requestType", "RoleGroup");
        roleGroupJson.put("iconCls", "roleGroup");
        roleGroupJson.put("type", "RoleGroup");
        roleGroupJson.put("open", Boolean.valueOf(false));
        roleGroupJson.put("nocheck", Boolean.valueOf(true));
        RoleCache.getCache();
        List<RoleModel> roleList = RoleCache.getListOfGroup(groupName);
        List<Map<String, Object>> tempMapList = new ArrayList();
        Iterator iterator = roleList.iterator();
        while (iterator.hasNext())
        {
          RoleModel roleModel = (RoleModel)iterator.next();
          boolean hasUser = false;
          List<CompanyModel> companyModelList = CompanyCache.getList();
          // This scan looks only at companies, not at roleModel. hasUser becomes true when the
          // list holds a valid company equal to the user's own company on which SecurityUtil
          // grants access. For a given user, therefore, either every role of the group is listed
          // or none.
          for (CompanyModel companyModel : companyModelList) {
            if ((companyModel.isValid()) && (
              (companyModel.getId().equals(this._me.getCompanyModel().getId())) || 
              (SecurityUtil.hasCompanySec(this._me, companyModel.getId()))) && 
              (SecurityUtil.hasCompanySec(this._me, companyModel.getId())) && 
              (companyModel.getId().equals(rootCompanyId)))
            {
              hasUser = true;
              break;
            }
          }
          if (hasUser)
          {
            hasRole = true;
            tempMapList.add(getNodeObjectOfRole("AWS_NODE_RG_ID_" + i, roleModel, "AWS_NODE_RG_ID_" + i, 
              companyId));
          }
        }
        if (hasRole)
        {
          treeMapList.add(roleGroupJson);
          treeMapList.addAll(tempMapList);
        }
      }
    }
    else if (groupstyle == 2)
    {
      // Team tab. The public root appears when public teams exist, unless an advanced model names
      // private as its rootDetpId. The private root appears in plain mode, or when the user has
      // private teams. Expanding either sends requestType Team with param1 public or private.
      List<TeamModel> publicTeamList = TeamCache.getListOfPublic(this._me.getUID());
      if (((addressModel == null) || (!addressModel.getRootDetpId().equals("private"))) && (publicTeamList.size() > 0))
      {
        Map<String, Object> publicRoot = new HashMap();
        publicRoot.put("id", "AWS_NODE_OT_ID_public");
        publicRoot.put("name", "公共群组");
        publicRoot.put("param1", "public");
        publicRoot.put("requestType", "Team");
        publicRoot.put("iconCls", "roleGroup");
        publicRoot.put("type", "TeamRoot");
        publicRoot.put("open", Boolean.valueOf(false));
        publicRoot.put("nocheck", Boolean.valueOf(true));
        treeMapList.add(publicRoot);
      }
      List<TeamModel> privateTeamList = TeamCache.getListOfPrivate(this._me.getUID());
      if ((addressModel == null) || (privateTeamList.size() > 0))
      {
        Map<String, Object> privateRoot = new HashMap();
        privateRoot.put("id", "AWS_NODE_OT_ID_private");
        privateRoot.put("name", "私有群组");
        privateRoot.put("param1", "private");
        privateRoot.put("requestType", "Team");
        privateRoot.put("iconCls", "roleGroup");
        privateRoot.put("type", "TeamRoot");
        privateRoot.put("open", Boolean.valueOf(false));
        privateRoot.put("nocheck", Boolean.valueOf(true));
        treeMapList.add(privateRoot);
      }
      if (treeMapList.size() == 0)
      {
        Map<String, Object> noTeam = new HashMap();
        noTeam.put("iconCls", "roleGroup");
        noTeam.put("name", "暂无数据");
        noTeam.put("open", Boolean.valueOf(true));
        noTeam.put("id", "AWS_NODE_TEAM_ID_ROOT");
        treeMapList.add(noTeam);
      }
    }
    else if (groupstyle == 3)
    {
      // Tab 3 lists the user's own department when it belongs to the displayed company and is
      // valid, then each mapped department in that company. Mapped ids use the
      // AWS_NODE_OD_ID_USERMAP_ prefix so they cannot clash with the primary department's node.
      DepartmentModel model = getContext().getDepartmentModel();
      CompanyModel companyModel = CompanyCache.getModel(model.getCompanyId());
      if ((model.getCompanyId().equals(companyId)) && (model.isValid()))
      {
        Map<String, Object> departmentJson = new HashMap();
        departmentJson.put("id", "AWS_NODE_OD_ID_" + model.getId());
        departmentJson.put("iconCls", "department");
        departmentJson.put("open", Boolean.valueOf(false));
        departmentJson.put("COMPANYNAME", companyModel.getName());
        departmentJson.put("COMPANYID", model.getCompanyId());
        departmentJson.put("COMPANYNO", companyModel.getNo());
        departmentJson.put("FULLDEPTNAME", model.getPathNameOfCache());
        departmentJson.put("FULLDEPTID", model.getPathIdOfCache());
        departmentJson.put("DEPTNAME", model.getName());
        departmentJson.put("DEPTID", model.getId());
        departmentJson.put("DEPTFULLPATHID", model.getPathIdOfCache());
        departmentJson.put("DEPTFULLPATHNAME", model.getPathNameOfCache());
        departmentJson.put("DEPTNO", model.getNo());
        departmentJson.put("DEPTZONE", model.getZone());
        departmentJson.put("EXT1", model.getExt1());
        departmentJson.put("EXT2", model.getExt2());
        departmentJson.put("EXT3", model.getExt3());
        departmentJson.put("EXT4", model.getExt4());
        departmentJson.put("EXT5", model.getExt5());
        departmentJson.put("name", model.getName());
        departmentJson.put("type", "Department");
        departmentJson.put("requestType", "Department");
        departmentJson.put("param1", String.valueOf(model.getId()));
        departmentJson.putAll(getCustomCallBack("dept", null, model));
        treeMapList.add(departmentJson);
      }
      List<UserMapModel> userMap = UserMapCache.getMapListOfUser(getContext().getUID());
      for (int i = 0; i < userMap.size(); i++)
      {
        UserMapModel mapModel = (UserMapModel)userMap.get(i);
        DepartmentModel departmentModel = DepartmentCache.getModel(mapModel.getDepartmentId());
        Map<String, Object> departmentJson = new HashMap();
        if ((departmentModel.getCompanyId().equals(companyId)) && (model.isValid()))
        {
          departmentJson.put("id", 
            "AWS_NODE_OD_ID_USERMAP_" + departmentModel.getId());
          departmentJson.put("iconCls", "department");
          departmentJson.put("open", Boolean.valueOf(false));
          departmentJson.put("COMPANYNAME", companyModel.getName());
          departmentJson.put("COMPANYID", departmentModel.getCompanyId());
          departmentJson.put("COMPANYNO", companyModel.getNo());
          departmentJson.put("FULLDEPTNAME", departmentModel.getPathNameOfCache());
          departmentJson.put("FULLDEPTID", departmentModel.getPathIdOfCache());
          departmentJson.put("DEPTNAME", departmentModel.getName());
          departmentJson.put("DEPTID", departmentModel.getId());
          departmentJson.put("DEPTFULLPATHID", departmentModel.getPathIdOfCache());
          departmentJson.put("DEPTFULLPATHNAME", departmentModel.getPathNameOfCache());
          departmentJson.put("DEPTNO", departmentModel.getNo());
          departmentJson.put("DEPTZONE", departmentModel.getZone());
          departmentJson.put("EXT1", departmentModel.getExt1());
          departmentJson.put("EXT2", departmentModel.getExt2());
          departmentJson.put("EXT3", departmentModel.getExt3());
          departmentJson.put("EXT4", departmentModel.getExt4());
          departmentJson.put("EXT5", departmentModel.getExt5());
          departmentJson.put("name", departmentModel.getName());
          departmentJson.put("type", "Department");
          departmentJson.put("requestType", "Department");
          departmentJson.put("param1", String.valueOf(departmentModel.getId()));
          departmentJson.putAll(getCustomCallBack("dept", null, model));
          treeMapList.add(departmentJson);
        }
      }
      // This loop adds mapped departments in companies other than the user's own for which the
      // user lacks company security. It adds them as standard department nodes built by
      // getNodeObjectOfDept.
      List<UserMapModel> map = UserMapCache.getMapListOfUser(getContext().getUID());
      if (map != null) {
        for (int i = 0; i < map.size(); i++)
        {
          UserMapModel userMapModel = (UserMapModel)map.get(i);
          String ownCompanyId = getContext().getCompanyModel().getId();
          DepartmentModel departmentModel = DepartmentCache.getModel(userMapModel.getDepartmentId());
          Map<String, Object> departmentJson = new HashMap();
          if ((!departmentModel.getCompanyId().equals(ownCompanyId)) && 
            (!SecurityUtil.hasCompanySec(this._me, departmentModel.getCompanyId())) && (
            departmentModel.isValid()))
          {
            departmentJson.put("id", 
              "AWS_NODE_OD_ID_" + departmentModel.getId());
            departmentJson.put("iconCls", "department");
            departmentJson.put("open", Boolean.valueOf(false));
            departmentJson.put("COMPANYNAME", companyModel.getName());
            departmentJson.put("COMPANYID", departmentModel.getCompanyId());
            departmentJson.put("COMPANYNO", companyModel.getNo());
            departmentJson.put("FULLDEPTNAME", departmentModel.getPathNameOfCache());
            departmentJson.put("FULLDEPTID", departmentModel.getPathIdOfCache());
            departmentJson.put("DEPTNAME", departmentModel.getName());
            departmentJson.put("DEPTID", departmentModel.getId());
            departmentJson.put("DEPTFULLPATHID", departmentModel.getPathIdOfCache());
            departmentJson.put("DEPTFULLPATHNAME", departmentModel.getPathNameOfCache());
            departmentJson.put("DEPTNO", departmentModel.getNo());
            departmentJson.put("DEPTZONE", departmentModel.getZone());
            departmentJson.put("EXT1", departmentModel.getExt1());
            departmentJson.put("EXT2", departmentModel.getExt2());
            departmentJson.put("EXT3", departmentModel.getExt3());
            departmentJson.put("EXT4", departmentModel.getExt4());
            departmentJson.put("EXT5", departmentModel.getExt5());
            departmentJson.put("name", departmentModel.getName());
            departmentJson.put("type", "Department");
            
            departmentJson.put("requestType", "NoOpenDept");
            departmentJson.put("FULLDEPTNAME", model.getPathNameOfCache());
            departmentJson.put("FULLDEPTID", model.getPathIdOfCache());
            departmentJson.put("param1", String.valueOf(departmentModel.getId()));
            departmentJson.putAll(getCustomCallBack("dept", null, model));
            treeMapList.add(getNodeObjectOfDept("root", departmentModel, true));
          }
        }
      }
    }
    else if (groupstyle == 4)
    {
      // Tab 4 lists every virtual department of the user. It skips those whose unit exists but is
      // inactive, and keeps those whose unit is missing from the cache.
      List<VDeptModel> vDMap = VDeptCache.getAllDepartmentList(getContext().getUID());
      if ((vDMap != null) && (vDMap.size() > 0))
      {
        for (int i = 0; i < vDMap.size(); i++)
        {
          VDeptModel model = (VDeptModel)vDMap.get(i);
          VUnitModel vUnit = VCompanyCache.getModel(model.getUnitId());
          if ((vUnit == null) || (vUnit.isActive()))
          {
            Map<String, Object> vDparment = new HashMap();
            vDparment.put("id", "AWS_NODE_VD_ID_" + model.getId());
            vDparment.put("name", model.getName());
            vDparment.put("open", Boolean.valueOf(false));
            vDparment.put("type", "VD");
            vDparment.put("param1", String.valueOf(model.getId()));
            vDparment.put("requestType", "VD");
            vDparment.put("COMPANYNAME", model.getName());
            vDparment.put("COMPANYID", model.getId());
            vDparment.put("COMPANYNO", model.getId());
            vDparment.put("DEPTNAME", model.getName());
            vDparment.put("DEPTID", model.getId());
            vDparment.put("DEPTNO", model.getNo());
            vDparment.put("EXT1", model.getExt1());
            vDparment.put("EXT2", model.getExt2());
            vDparment.put("EXT3", model.getExt3());
            vDparment.put("EXT4", model.getExt4());
            vDparment.put("EXT5", model.getExt5());
            vDparment.put("FULLDEPTNAME", model.getPathName());
            vDparment.put("FULLDEPTID", model.getPathId());
            vDparment.put("iconCls", "department");
            treeMapList.add(vDparment);
          }
        }
      }
      else
      {
        Map<String, Object> vDparment = new HashMap();
        vDparment.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
        vDparment.put("name", "暂无数据");
        vDparment.put("open", Boolean.valueOf(true));
        vDparment.put("id", "AWS_NODE_VD_ID_ROOT");
        treeMapList.add(vDparment);
      }
    }
    // Any tab that produced nothing gets the same no-data placeholder node as the
    // virtual-department tab.
    if (treeMapList.size() == 0)
    {
      Map<String, Object> dept = new HashMap();
      dept.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
      dept.put("name", "暂无数据");
      dept.put("open", Boolean.valueOf(true));
      dept.put("id", "AWS_NODE_VD_ID_ROOT");
      treeMapList.add(dept);
    }
    // For a hidden single root, AdvancedAdrressUtil writes that department's users as
    // comma-terminated JSON objects. The last character is dropped and the text wrapped in
    // brackets, so {..},{..}, becomes [{..},{..}] before being merged into the list.
    if (deptIdForHideSubDept != null)
    {
      StringBuilder jsonStr = new StringBuilder();
      AddressUIUtil util = AddressUIUtil.getInstance();
      AdvancedAdrressUtil util2 = new AdvancedAdrressUtil();
      util2.getPeoplelistUser(getContext(), jsonStr, deptIdForHideSubDept, util, addressModel, null);
      if (jsonStr.length() > 2)
      {
        jsonStr.deleteCharAt(jsonStr.length() - 1);
        JSONArray ja = JSONArray.fromObject("[" + jsonStr.toString() + "]");
        treeMapList.addAll(ja);
      }
    }
    return JSONArray.fromObject(treeMapList).toString();
  }
  
  /**
   * Simpler root builder. The role tab lists every cached role per category, the team tab lists
   * every cached team, tab 3 lists the user's department and its same-company mapped departments,
   * and tab 4 lists the layer-1 virtual departments of companyId under pid root. Filter class load
   * errors return an error ResponseObject string.
   */
  public String getAddressList(String companyId, int groupstyle, AdvancedAddressModel addressModel)
  {
    String appId = "";
    if ((DispatcherRequest.getContext() != null) && (DispatcherRequest.getContext().getAppContext() != null)) {
      appId = DispatcherRequest.getContext().getAppContext().getId();
    }
    List<Map<String, Object>> tree = new ArrayList();
    if ((addressModel != null) && (groupstyle == 0))
    {
      AddressUIUtil util = AddressUIUtil.getInstance();
      List<DepartmentModel> rootDepartmentList = util.getRootDepartmentList(addressModel, companyId, getContext());
      if (rootDepartmentList != null)
      {
        String ownerDepartmentRootId = "0";
        AddressUIFilterInterface addressUIFlexFilterInterface;
        try
        {
          addressUIFlexFilterInterface = AddressUIUtil.getAddressUIFlexFilterInstance(addressModel.getFilterClass());
        }
        catch (Exception e)
        {
          ResponseObject responseObject = ResponseObject.newErrResponse(e.getMessage());
          return responseObject.toString();
        }
        for (int i = 0; i < rootDepartmentList.size(); i++)
        {
          DepartmentModel rootModel = (DepartmentModel)rootDepartmentList.get(new Integer(i));
          if ((addressUIFlexFilterInterface == null) || 
            (addressUIFlexFilterInterface.addressUIFlexDepartmentFilter(super.getContext(), rootModel, addressModel)))
          {
            if ((addressUIFlexFilterInterface == null) && (addressModel.getFilterClass().trim().length() > 0)) {
              System.err.println("");
            }
            // A root whose id is "0" is built with isAsync false, and every other root with true.
            if (rootModel.getId().equals(ownerDepartmentRootId)) {
              tree.add(getNodeObjectOfDept("root", rootModel, false));
            } else {
              tree.add(getNodeObjectOfDept("root", rootModel, true));
            }
          }
        }
        if (addressModel.isDisplayOtherMap())
        {
          List<UserMapModel> map = UserMapCache.getMapListOfUser(getContext().getUID());
          if (map != null) {
            for (int i = 0; i < map.size(); i++)
            {
              UserMapModel userMapModel = (UserMapModel)map.get(i);
              String ownCompanyId = getContext().getCompanyModel().getId();
              DepartmentModel departmentModel = DepartmentCache.getModel(userMapModel.getDepartmentId());
              if ((!departmentModel.getCompanyId().equals(ownCompanyId)) && 
                (!SecurityUtil.hasCompanySec(this._me, departmentModel.getCompanyId()))) {
                tree.add(getNodeObjectOfDept("root", departmentModel, true));
              }
            }
          }
        }
      }
    }
    if ((groupstyle == 0) && (addressModel == null))
    {
      List<DepartmentModel> rootDepartmentList = DepartmentCache.getListOfCompany(companyId);
      if (rootDepartmentList != null) {
        for (int i = 0; i < rootDepartmentList.size(); i++)
        {
          DepartmentModel rootModel = (DepartmentModel)rootDepartmentList.get(Integer.valueOf(i));
          if ((rootModel != null) && (rootModel.getParentDepartmentId().equals("0")) && (rootModel.isValid())) {
            tree.add(getNodeObjectOfDept("root", rootModel, true));
          }
        }
      }
    }
    else if (groupstyle == 1)
    {
      String[] groupNames = RoleCache.getCategoryNames();
      for (int i = 0; i < groupNames.length; i++)
      {
        String groupName = groupNames[i];
        Map<String, Object> roleGroupJson = new HashMap();
        roleGroupJson.put("id", "AWS_NODE_RG_ID_" + i);
        roleGroupJson.put("name", groupName);
        roleGroupJson.put("param1", groupName);
        roleGroupJson.put("requestType", "RoleGroup");
        roleGroupJson.put("iconCls", "roleGroup");
        roleGroupJson.put("type", "RoleGroup");
        roleGroupJson.put("open", Boolean.valueOf(false));
        roleGroupJson.put("nocheck", Boolean.valueOf(true));
        tree.add(roleGroupJson);
        Iterator<RoleModel> roleList = RoleCache.getCache().iterator();
        while (roleList.hasNext())
        {
          RoleModel roleModel = (RoleModel)roleList.next();
          if (roleModel.getCategoryName().equals(groupName)) {
            tree.add(getNodeObjectOfRole("AWS_NODE_RG_ID_" + i, roleModel, "AWS_NODE_RG_ID_" + i, 
              companyId));
          }
        }
      }
    }
    else if (groupstyle == 2)
    {
      Iterator<TeamModel> teamHash = TeamCache.getInstance().iterator();
      while (teamHash.hasNext())
      {
        TeamModel teamModel = (TeamModel)teamHash.next();
        Map<String, Object> teamJson = new HashMap();
        teamJson.put("id", "AWS_NODE_OT_ID_" + teamModel.getId());
        teamJson.put("name", teamModel.getName());
        teamJson.put("param1", teamModel.getId());
        teamJson.put("requestType", "Team");
        teamJson.put("iconCls", "Team");
        teamJson.put("type", "Team");
        teamJson.put("open", Boolean.valueOf(false));
        tree.add(teamJson);
      }
    }
    else if (groupstyle == 3)
    {
      DepartmentModel model = getContext().getDepartmentModel();
      Map<String, Object> departmentJon = new HashMap();
      departmentJon.put("id", "AWS_NODE_OD_ID_" + model.getId());
      departmentJon.put("iconCls", "department");
      departmentJon.put("open", Boolean.valueOf(false));
      departmentJon.put("name", model.getName());
      departmentJon.put("type", "Department");
      departmentJon.put("requestType", "Department");
      departmentJon.put("param1", String.valueOf(model.getId()));
      tree.add(departmentJon);
      List<UserMapModel> userMap = UserMapCache.getMapListOfUser(getContext().getUID());
      for (int i = 0; i < userMap.size(); i++)
      {
        UserMapModel mapModel = (UserMapModel)userMap.get(i);
        DepartmentModel departmentModel = DepartmentCache.getModel(mapModel.getDepartmentId());
        Map<String, Object> departmentJson = new HashMap();
        if (departmentModel.getCompanyId().equals(getContext().getCompanyModel().getId()))
        {
          departmentJson.put("id", 
            "AWS_NODE_OD_ID_" + departmentModel.getId());
          departmentJson.put("iconCls", "department");
          departmentJson.put("open", Boolean.valueOf(false));
          departmentJson.put("name", departmentModel.getName());
          departmentJson.put("type", "Department");
          departmentJson.put("requestType", "Department");
          departmentJson.put("param1", String.valueOf(departmentModel.getId()));
          tree.add(departmentJson);
        }
      }
    }
    else if (groupstyle == 4)
    {
      List<VDeptModel> vDMap = VDeptCache.getDepartmentListOfLayer(1, companyId);
      if ((vDMap != null) && (vDMap.size() > 0))
      {
        for (int i = 0; i < vDMap.size(); i++)
        {
          VDeptModel model = (VDeptModel)vDMap.get(i);
          Map<String, Object> vDparment = new HashMap();
          vDparment.put("id", "AWS_NODE_VD_ID_" + model.getId());
          vDparment.put("name", model.getName());
          vDparment.put("type", "VD");
          vDparment.put("param1", "AWS_NODE_VD_ID_" + model.getId());
          vDparment.put("pid", "root");
          vDparment.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
          tree.add(vDparment);
        }
      }
      else
      {
        Map<String, Object> vDparment = new HashMap();
        vDparment.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
        vDparment.put("name", "暂无数据");
        vDparment.put("open", Boolean.valueOf(true));
        vDparment.put("id", "AWS_NODE_VD_ID_ROOT");
        tree.add(vDparment);
      }
    }
    return JSONArray.fromObject(tree).toString();
  }
  
  /**
   * Lazy child loader for advanced trees. The client passes the expanded node's requestType and
   * params: param1 is the node id, param2 a company or department context, param3 the parent node
   * id used as pid, and param4 the leaf kind for teams. The model is rebuilt from config.filter on
   * every call. The result is always a JSON array string, except when the filter class fails to
   * load in the Role branch.
   */
  public String getAdvancedJson(String requestType, String param1, String param2, String param3, String param4, String configJson)
  {
    AdvancedAddressModel addressModel = new AdvancedAddressModel();
    JSONObject config = JSONObject.fromObject(configJson);
    JSONObject filter = config.optJSONObject("filter");
    JSONObject addressSetting = filter.optJSONObject("addressSetting");
    String choiceType = addressSetting.optString("choiceType");
    boolean isDisplayOtherMap = addressSetting.optBoolean("isDisplayOtherMap");
    boolean isDisplayMap = addressSetting.optBoolean("isDisplayMap");
    addressModel.setChoiceType(choiceType);
    addressModel.setDisplayMap(isDisplayMap);
    addressModel.setDisplayOtherMap(isDisplayOtherMap);
    addressModel.setDelimiter(addressSetting.optString("delimiter"));
    addressModel.setRange(addressSetting.optString("range"));
    addressModel.setFilterClass(addressSetting.optString("filterClass"));
    addressModel.setLayerFrom(addressSetting.optString("layerFrom"));
    addressModel.setLayerTo(addressSetting.optString("layerTo"));
    addressModel.setRootDetpId(addressSetting.optString("rootDetpId"));
    addressModel.setHideSubDeptAsCompany(addressSetting.optBoolean("hideSubDeptAsCompany"));
    addressModel.setRootHide(addressSetting.optBoolean("rootHide"));
    addressModel.setSourceField(filter.optString("sourceField"));
    addressModel.setLeafType(addressSetting.optString("leafType"));
    addressModel.setTargetField(filter.getString("targetField"));
    addressModel.setExcludeUser(addressSetting.optString("excludeUser"));
    if (filter.containsKey("processInstId")) {
      addressModel.setInstanceId(filter.getString("processInstId"));
    }
    if (filter.containsKey("taskInstId")) {
      addressModel.setTaskId(filter.getString("taskInstId"));
    }
    if (filter.containsKey("transType")) {
      addressModel.setTransType(filter.getString("transType"));
    }
    StringBuilder jsonStr = new StringBuilder("[");
    AddressUIUtil util = AddressUIUtil.getInstance();
    String pid = param3;
    if (requestType.equals("Department"))
    {
      String rootDepartmentId = param1;
      AdvancedAdrressUtil util2 = new AdvancedAdrressUtil();
      // Department children come from AdvancedAdrressUtil in the order set by OrgUtil's
      // people-list priority. Only the values low and high are handled, and any other value
      // returns [].
      if (OrgUtil.getOrgPeopleListPriority().equals("low")) {
        util2.getPeopleListPriorityLow(getContext(), jsonStr, rootDepartmentId, util, addressModel, param2, 
          param3);
      } else if (OrgUtil.getOrgPeopleListPriority().equals("high")) {
        util2.getPeopleListPriorityHigh(getContext(), jsonStr, rootDepartmentId, util, addressModel, param2, 
          param3);
      }
    }
    else if (requestType.equals("Role"))
    {
      String rootRoleId = param1;
      String rootCompanyId;
      // An empty param2 or "0" means the user's own company, which is what a role node without a
      // company context sends.
      if (("".equals(param2)) || (param2.equals("0"))) {
        rootCompanyId = getContext().getCompanyModel().getId();
      } else {
        rootCompanyId = param2;
      }
      CompanyModel model = CompanyCache.getModel(rootCompanyId);
      if (model != null)
      {
        // For a real company with security, every valid department is scanned for open users
        // holding the role, followed by the role's mapped users. userListExist dedupes by UID, and
        // the configured filter class can drop any user. The mapped list is fetched once per
        // department, and the UID dedupe keeps repeats out.
        if (SecurityUtil.hasCompanySec(this._me, rootCompanyId))
        {
          ArrayList<String> userListExist = new ArrayList();
          
          List<DepartmentModel> deptList = DepartmentCache.getListOfCompany(rootCompanyId);
          AddressUIFilterInterface addressUIFlexFilterInterface;
          try
          {
            addressUIFlexFilterInterface = AddressUIUtil.getAddressUIFlexFilterInstance(addressModel
              .getFilterClass());
          }
          catch (Exception e)
          {
            ResponseObject responseObject = ResponseObject.newErrResponse(e.getMessage());
            return responseObject.toString();
          }
          for (int ii = 0; ii < deptList.size(); ii++)
          {
            DepartmentModel departmentModel = (DepartmentModel)deptList.get(Integer.valueOf(ii));
            if (departmentModel.isValid())
            {
              Iterator<UserModel> userList = UserCache.getUserListOfDepartment(departmentModel.getId());
              while (userList.hasNext())
              {
                UserModel currentUser = (UserModel)userList.next();
                if ((currentUser.getRoleId().equals(rootRoleId)) && (!currentUser.isClosed()) && 
                  (!userListExist.contains(currentUser.getUID())))
                {
                  userListExist.add(currentUser.getUID());
                  if ((addressUIFlexFilterInterface == null) || 
                    (addressUIFlexFilterInterface.addressUIFlexUserFilter(super.getContext(), 
                    currentUser, addressModel))) {
                    jsonStr.append(getUserJson(currentUser, pid)).append(",");
                  }
                }
              }
              List<UserMapModel> userMapList = UserMapCache.getMapListOfRole(rootRoleId);
              for (int i = 0; i < userMapList.size(); i++)
              {
                UserMapModel currentMapUser = (UserMapModel)userMapList.get(Integer.valueOf(i));
                if (currentMapUser.getRoleId().equals(rootRoleId))
                {
                  UserModel uModel = UserCache.getModel(currentMapUser.getUID());
                  if ((uModel != null) && (!uModel.isClosed()) && 
                    (!userListExist.contains(uModel.getUID())))
                  {
                    userListExist.add(uModel.getUID());
                    if ((addressUIFlexFilterInterface == null) || 
                      (addressUIFlexFilterInterface.addressUIFlexUserFilter(
                      super.getContext(), uModel, addressModel))) {
                      jsonStr.append(getUserJson(uModel, param3)).append(",");
                    }
                  }
                }
              }
            }
          }
        }
      }
      else if ((VCompanyCache.getModel(rootCompanyId) != null) && 
        (SecurityUtil.hasVCompanySec(this._me, rootCompanyId)))
      {
        List<VUserModel> vUserList = VUserCache.getUserListOfVUnit(rootCompanyId);
        StringBuilder names = new StringBuilder(" ");
        for (VUserModel vUser : vUserList) {
          if (vUser.getRoleId().equals(rootRoleId))
          {
            String item = getJsonOfVUser(vUser, param3, "role");
            jsonStr.append(item).append(",");
            names.append(vUser.getUID()).append(" ");
          }
        }
      }
    }
    else if (requestType.equals("Team"))
    {
      // public and private list top-level teams, those with parent id "0". A team is shown either
      // when param4 is team or when getSubTeamAndUser finds something under it. Any other id lists
      // that team's children.
      String teamRootId = param1;
      if (teamRootId.equals("public"))
      {
        List<TeamModel> teamList = TeamCache.getListOfPublic(this._me.getUID());
        for (TeamModel team : teamList) {
          if ((team.getParentId().equals("0")) && 
            ((param4.equals("team")) || (getSubTeamAndUser(team.getId(), param4).length() != 0))) {
            jsonStr.append(getTeamJson(team, "public")).append(",");
          }
        }
      }
      else if (teamRootId.equals("private"))
      {
        List<TeamModel> teamList = TeamCache.getListOfPrivate(this._me.getUID());
        for (TeamModel team : teamList) {
          if ((team.getParentId().equals("0")) && 
            ((param4.equals("team")) || (getSubTeamAndUser(team.getId(), param4).length() != 0))) {
            jsonStr.append(getTeamJson(team, "private")).append(",");
          }
        }
      }
      else
      {
        String subTeamAndUser = getSubTeamAndUser(teamRootId, param4);
        if (!UtilString.isEmpty(subTeamAndUser)) {
          jsonStr.append(subTeamAndUser);
        }
      }
    }
    else if (requestType.equals("VD"))
    {
      String rootDepartmentId = param1;
      AdvancedAdrressUtil util2 = new AdvancedAdrressUtil();
      if (OrgUtil.getOrgPeopleListPriority().equals("low")) {
        util2.getVListLow(getContext(), jsonStr, rootDepartmentId, util, addressModel, param2, param3);
      } else if (OrgUtil.getOrgPeopleListPriority().equals("high")) {
        util2.getVListHigh(getContext(), jsonStr, rootDepartmentId, util, addressModel, param2, param3);
      }
    }
    // Items added in this method end with a comma, so dropping the last character removes the
    // trailing separator. With no items the buffer holds only [ and becomes [].
    if (jsonStr.toString().lastIndexOf(",") > -1) {
      jsonStr.setLength(jsonStr.length() - 1);
    }
    jsonStr.append("]");
    return jsonStr.toString();
  }
  
  /**
   * Team node. When pid is empty the parent team id is used. When it is public or private, the
   * node hangs under that root. Team t1 under public gets id AWS_NODE_OT_ID_t1 and pid
   * AWS_NODE_OT_ID_public, which is the public root node's id.
   */
  private String getTeamJson(TeamModel team, String pid)
  {
    JSONObject teamJson = new JSONObject();
    teamJson.put("id", "AWS_NODE_OT_ID_" + team.getId());
    teamJson.put("pid", "AWS_NODE_OT_ID_" + (UtilString.isEmpty(pid) ? team.getParentId() : pid));
    teamJson.put("name", team.getName());
    teamJson.put("param1", team.getId());
    teamJson.put("requestType", "Team");
    teamJson.put("icon", "../apps/_bpm.platform/img/model/org_unit.gif");
    teamJson.put("type", "Team");
    teamJson.put("open", Boolean.valueOf(false));
    teamJson.put("TEAMID", team.getId());
    teamJson.put("TEAMNAME", team.getName());
    return teamJson.toString();
  }
  
  /**
   * Extra node fields from the portal property addressAdvModeCustomCallback, a JSON array of
   * entries with type, fieldName and value. For each entry whose type matches, #user# or #dept# in
   * value is replaced by the id and the text is run through the rule API's executeAtScript. User
   * entries run as that user, department entries as the UID admin. With the property empty the
   * result is an empty object.
   */
  private JSONObject getCustomCallBack(String type, UserModel user, DepartmentModel dept)
  {
    JSONObject json = new JSONObject();
    String addressAdvModeCustomCallback = SDK.getAppAPI().getProperty("_bpm.portal", "addressAdvModeCustomCallback");
    if (!UtilString.isEmpty(addressAdvModeCustomCallback))
    {
      UserContext admin = UserContext.fromUID("admin");
      JSONArray arr = JSONArray.fromObject(addressAdvModeCustomCallback);
      for (int i = 0; i < arr.size(); i++)
      {
        JSONObject item = arr.getJSONObject(i);
        if ((item.containsKey("type")) && (type.equals(item.getString("type"))))
        {
          String fieldName = item.getString("fieldName");
          String value = item.getString("value");
          if (type.equals("user"))
          {
            value = value.replaceAll("#user#", user.getUID());
            UserContext uc = UserContext.fromUID(user.getUID());
            value = SDK.getRuleAPI().executeAtScript(value, uc);
          }
          else
          {
            value = value.replaceAll("#dept#", dept.getId());
            value = SDK.getRuleAPI().executeAtScript(value, admin);
          }
          json.put(fieldName, value);
        }
      }
      return json;
    }
    return json;
  }
  
  /**
   * Node ids on the path to the current user, pipe-separated, for the client to expand or select.
   * Tab 0 maps department path /a/b to AWS_NODE_OD_ID_a|AWS_NODE_OD_ID_b, with empty path segments
   * skipped and the final pipe removed. Tab 1 gives the group and role ids of the user's role. Tab
   * 2 lists every team containing the user, each followed by a pipe. Other tabs return an empty
   * string.
   */
  private String getUserTreeFulId(int groupstyle)
  {
    StringBuilder full = new StringBuilder();
    UserModel model = UserCache.getModel(this._me.getUID());
    if (groupstyle == 0)
    {
      DepartmentModel departModel = DepartmentCache.getModel(model.getDepartmentId());
      String[] fullId = departModel.getPathIdOfCache().split("/");
      for (int i = 0; i < fullId.length; i++) {
        if ((fullId[i] != null) && (fullId[i].trim().length() != 0)) {
          full.append("AWS_NODE_OD_ID_").append(fullId[i]).append("|");
        }
      }
      if (fullId.length > 0) {
        full.setLength(full.length() - 1);
      }
    }
    else if (groupstyle == 1)
    {
      String[] groupNames = RoleCache.getCategoryNames();
      for (int i = 0; i < groupNames.length; i++)
      {
        String groupName = groupNames[i];
        Iterator<RoleModel> roleList = RoleCache.getCache().iterator();
        while (roleList.hasNext())
        {
          RoleModel roleModel = (RoleModel)roleList.next();
          if ((roleModel.getCategoryName().equals(groupName)) && (StringUtils.equals(roleModel.getId(), model.getRoleId()))) {
            full.append("AWS_NODE_RG_ID_").append(i).append("|").append("AWS_NODE_OR_ID_")
              .append(roleModel.getId());
          }
        }
      }
    }
    else if (groupstyle == 2)
    {
      Iterator<TeamModel> teamHash = TeamCache.getInstance().iterator();
      while (teamHash.hasNext())
      {
        TeamModel teamModel = (TeamModel)teamHash.next();
        Iterator<TeamMemberModel> teamMemberList = TeamMemberCache.getListOfMember(teamModel.getId());
        while (teamMemberList.hasNext())
        {
          TeamMemberModel teamMemberModel = (TeamMemberModel)teamMemberList.next();
          if (teamMemberModel.getUserId().equals(model.getUID())) {
            full.append("AWS_NODE_OT_ID_").append(teamModel.getId()).append("|");
          }
        }
      }
    }
    return full.toString();
  }
  
  /**
   * Child loader for non-advanced trees, with the same requestType and params as getAdvancedJson.
   * Department children follow the people-list priority: low lists subdepartments then people,
   * high lists people then subdepartments. Role gathers role holders of the matching permitted
   * company. Team behaves as in getAdvancedJson.
   */
  public String getJsonTreeOfORG(String requestType, String param1, String param2, String param3, String param4)
  {
    StringBuilder jsonStr = new StringBuilder("[");
    if (requestType.equals("Department"))
    {
      String rootDepartmentId = param1;
      if (OrgUtil.getOrgPeopleListPriority().equals("low")) {
        getPeopleList(jsonStr, rootDepartmentId, param3, param4);
      } else if (OrgUtil.getOrgPeopleListPriority().equals("high")) {
        getPeopleListPriorityHigh(jsonStr, rootDepartmentId, param3, param4);
      }
    }
    else if (requestType.equals("Role"))
    {
      String rootRoleId = param1;
      String rootCompanyId = "";
      if ("".equals(param2)) {
        rootCompanyId = this._me.getCompanyModel().getId();
      } else {
        rootCompanyId = param2;
      }
      ArrayList<String> userListExist = new ArrayList();
      List<CompanyModel> companies = CompanyCache.getList();
      List<UserModel> userList = new ArrayList();
      List<UserMapModel> userMapList = new ArrayList();
      for (int i = 0; i < companies.size(); i++)
      {
        CompanyModel companyModel = (CompanyModel)companies.get(i);
        // Only the company equal to rootCompanyId, and only when the user has company security on
        // it, is scanned. Direct role holders and mapped role holders are deduped by UID across
        // all its departments.
        if (((companyModel.getId() == this._me.getCompanyModel().getId()) || 
          (SecurityUtil.hasCompanySec(this._me, companyModel.getId()))) && 
          (SecurityUtil.hasCompanySec(this._me, companyModel.getId())) && 
          (companyModel.getId().equals(rootCompanyId)))
        {
          List<DepartmentModel> deptList = DepartmentCache.getListOfCompany(rootCompanyId);
          for (int ii = 0; ii < deptList.size(); ii++)
          {
            DepartmentModel departmentModel = (DepartmentModel)deptList.get(Integer.valueOf(ii));
            Iterator<UserModel> it = UserCache.getUserListOfDepartment(departmentModel.getId());
            while (it.hasNext())
            {
              UserModel currentUser = (UserModel)it.next();
              if ((currentUser.getRoleId().equals(rootRoleId)) && (!currentUser.isClosed()) && 
                (!userListExist.contains(currentUser.getUID())))
              {
                userListExist.add(currentUser.getUID());
                userList.add(currentUser);
              }
            }
            List<UserMapModel> temp = UserMapCache.getMapListOfDepartment(departmentModel.getId());
            for (int iiii = 0; iiii < temp.size(); iiii++)
            {
              UserMapModel currentMapUser = (UserMapModel)temp.get(Integer.valueOf(iiii));
              if (currentMapUser.getRoleId().equals(rootRoleId))
              {
                UserModel uModel = UserCache.getModel(currentMapUser.getUID());
                if ((uModel != null) && (!uModel.isClosed()) && 
                  (!userListExist.contains(uModel.getUID())))
                {
                  userListExist.add(uModel.getUID());
                  userMapList.add(currentMapUser);
                }
              }
            }
          }
        }
      }
      jsonStr.append(getUserStr(userList, userMapList, param3));
    }
    else if (requestType.equals("Team"))
    {
      String teamRootId = param1;
      if (teamRootId.equals("public"))
      {
        List<TeamModel> teamList = TeamCache.getListOfPublic(this._me.getUID());
        for (TeamModel team : teamList) {
          if ((team.getParentId().equals("0")) && 
            ((param4.equals("team")) || (getSubTeamAndUser(team.getId(), param4).length() != 0))) {
            jsonStr.append(getTeamJson(team, "public")).append(",");
          }
        }
      }
      else if (teamRootId.equals("private"))
      {
        List<TeamModel> teamList = TeamCache.getListOfPrivate(this._me.getUID());
        for (TeamModel team : teamList) {
          if ((team.getParentId().equals("0")) && 
            ((param4.equals("team")) || (getSubTeamAndUser(team.getId(), param4).length() != 0))) {
            jsonStr.append(getTeamJson(team, "private")).append(",");
          }
        }
      }
      else
      {
        String subTeamAndUser = getSubTeamAndUser(teamRootId, param4);
        if (!UtilString.isEmpty(subTeamAndUser)) {
          jsonStr.append(subTeamAndUser);
        }
      }
    }
    if (jsonStr.toString().lastIndexOf(",") > -1) {
      jsonStr.setLength(jsonStr.length() - 1);
    }
    jsonStr.append(']');
    return jsonStr.toString();
  }
  
  /**
   * Sorts both lists in place with the address-book comparators and then writes four groups:
   * managers, mapped managers, other users, other mapped users. Each item ends with a comma.
   * Mapped entries get the concurrent-post label via getJsonOfUser. A null map list is skipped.
   */
  private String getUserStr(List<UserModel> userList, List<UserMapModel> userMapList, String param)
  {
    StringBuilder jsonStr = new StringBuilder();
    Collections.sort(userList, new AddressBookUserComparator());
    if (userMapList != null) {
      Collections.sort(userMapList, new AddressBookUserMapComparator());
    }
    for (UserModel user : userList) {
      if (user.isManager()) {
        jsonStr.append(getUserJson(user, param)).append(",");
      }
    }
    if (userMapList != null) {
      for (UserMapModel userMap : userMapList) {
        if (userMap.isManager()) {
          jsonStr.append(getJsonOfUser(UserCache.getModel(userMap.getUID()), userMap, param, true)).append(',');
        }
      }
    }
    for (UserModel user : userList) {
      if (!user.isManager()) {
        jsonStr.append(getUserJson(user, param)).append(",");
      }
    }
    if (userMapList != null) {
      for (UserMapModel userMap : userMapList) {
        if (!userMap.isManager()) {
          jsonStr.append(getJsonOfUser(UserCache.getModel(userMap.getUID()), userMap, param, true)).append(',');
        }
      }
    }
    return jsonStr.toString();
  }
  
  /**
   * Children of one team. The sub-teams come from the teams visible to the user, and with param4
   * user only sub-teams that have users somewhere below are kept. Then, for param4 user only, the
   * team's members are added under pid AWS_NODE_OT_ID_ plus teamId. teamUserSort org orders them
   * manager-first via getUserStr, and any other value keeps cache order.
   */
  private String getSubTeamAndUser(String teamId, String param4)
  {
    StringBuilder sb = new StringBuilder();
    List<TeamModel> teamList = TeamCache.getListByUser(this._me.getUID());
    for (TeamModel team : teamList) {
      if ((team.getParentId().equals(teamId)) && ((!param4.equals("user")) || (hasSubUser(team)))) {
        sb.append(getTeamJson(team, null)).append(",");
      }
    }
    if (param4.equals("user"))
    {
      List<UserModel> userList = getTeamMember(teamId);
      String teamUserSort = SDK.getAppAPI().getProperty("_bpm.portal", "teamUserSort");
      if (!"org".equals(teamUserSort)) {
        for (UserModel user : userList) {
          sb.append(getUserJson(user, 
            new StringBuilder("AWS_NODE_OT_ID_").append(teamId).toString())).append(",");
        }
      } else {
        sb.append(getUserStr(userList, null, new StringBuilder("AWS_NODE_OT_ID_").append(teamId).toString()));
      }
    }
    return sb.toString();
  }
  
  /**
   * Open team members whose primary department belongs to the user's company, or to a company the
   * user has security for. Members missing from UserCache are skipped.
   */
  private List<UserModel> getTeamMember(String teamId)
  {
    List<UserModel> userList = new ArrayList();
    Iterator<TeamMemberModel> teamMemberList = TeamMemberCache.getListOfMember(teamId);
    while (teamMemberList.hasNext())
    {
      TeamMemberModel teamMemberModel = (TeamMemberModel)teamMemberList.next();
      UserModel userModel = UserCache.getModel(teamMemberModel.getUserId());
      if ((userModel != null) && (!userModel.isClosed()))
      {
        DepartmentModel dm = DepartmentCache.getModel(userModel.getDepartmentId());
        if ((StringUtils.equals(dm.getCompanyId(), this._me.getCompanyModel().getId())) || 
          (SecurityUtil.hasCompanySec(this._me, dm.getCompanyId()))) {
          userList.add(userModel);
        }
      }
    }
    return userList;
  }
  
  /**
   * True as soon as this team, or any sub-team visible to the user, has a member that
   * getTeamMember accepts. Recursion is depth-first and stops at the first hit.
   */
  private boolean hasSubUser(TeamModel parentTeam)
  {
    List<UserModel> userList = getTeamMember(parentTeam.getId());
    if (userList.size() > 0) {
      return true;
    }
    List<TeamModel> teamList = TeamCache.getSubTeam(parentTeam.getId(), this._me.getUID());
    for (TeamModel team : teamList) {
      if (hasSubUser(team)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * High priority puts the department's people before its valid subdepartments. Only the dept
   * address type omits the people.
   */
  public void getPeopleListPriorityHigh(StringBuilder jsonStr, String id, String pid, String addressType)
  {
    boolean showUser = !"dept".equals(addressType);
    if (showUser) {
      jsonStr.append(getPeopleStr(id, pid));
    }
    List<DepartmentModel> subDepartmentList = DepartmentCache.getSubDepartments(id);
    if (subDepartmentList != null) {
      for (int i = 0; i < subDepartmentList.size(); i++)
      {
        DepartmentModel departmentModel = (DepartmentModel)subDepartmentList.get(Integer.valueOf(i));
        if (departmentModel.isValid()) {
          jsonStr.append(getJsonOfDept(departmentModel, pid)).append(',');
        }
      }
    }
  }
  
  /**
   * Low priority puts valid subdepartments first and the department's people after them.
   */
  public void getPeopleList(StringBuilder jsonStr, String id, String pid, String addressType)
  {
    boolean showUser = !"dept".equals(addressType);
    List<DepartmentModel> subDepartmentList = DepartmentCache.getSubDepartments(id);
    if (subDepartmentList != null) {
      for (int i = 0; i < subDepartmentList.size(); i++)
      {
        DepartmentModel departmentModel = (DepartmentModel)subDepartmentList.get(Integer.valueOf(i));
        if (departmentModel.isValid()) {
          jsonStr.append(getJsonOfDept(departmentModel, pid)).append(',');
        }
      }
    }
    if (showUser) {
      jsonStr.append(getPeopleStr(id, pid));
    }
  }
  
  /**
   * Lists one department's people in four passes: open managers, visible open mapped managers,
   * open non-managers, visible open mapped non-managers. userListExist records only mapped
   * managers by unique id. A user mapped more than once as manager appears once, and a mapped
   * non-manager is skipped if already listed as a mapped manager.
   */
  private String getPeopleStr(String deptId, String pid)
  {
    StringBuilder jsonStr = new StringBuilder();
    Iterator<UserModel> userHash = UserCache.getUserListOfDepartment(deptId);
    if (userHash != null) {
      while (userHash.hasNext())
      {
        UserModel userModel = (UserModel)userHash.next();
        if ((!userModel.isClosed()) && (userModel.isManager())) {
          jsonStr.append(getUserJson(userModel, pid)).append(',');
        }
      }
    }
    List<UserMapModel> userMapHash = UserMapCache.getMapListOfDepartment(deptId);
    ArrayList<String> userListExist = new ArrayList();
    if (userMapHash != null) {
      for (int i = 0; i < userMapHash.size(); i++)
      {
        UserMapModel userMapModel = (UserMapModel)userMapHash.get(Integer.valueOf(i));
        UserModel userModel = UserCache.getModel(userMapModel.getUID());
        if ((userModel != null) && (!userModel.isClosed()) && (userMapModel.isManager()) && 
          (userMapModel.isShow()) && (!userListExist.contains(userModel.getUniqueId())))
        {
          userListExist.add(userModel.getUniqueId());
          jsonStr.append(getJsonOfUser(userModel, userMapModel, pid, true)).append(',');
        }
      }
    }
    if (userHash != null)
    {
      userHash = UserCache.getUserListOfDepartment(deptId);
      while (userHash.hasNext())
      {
        UserModel userModel = (UserModel)userHash.next();
        if ((!userModel.isClosed()) && (!userModel.isManager())) {
          jsonStr.append(getUserJson(userModel, pid)).append(',');
        }
      }
    }
    if (userMapHash != null) {
      for (int i = 0; i < userMapHash.size(); i++)
      {
        UserMapModel userMapModel = (UserMapModel)userMapHash.get(Integer.valueOf(i));
        UserModel userModel = UserCache.getModel(userMapModel.getUID());
        if ((userModel != null) && (!userModel.isClosed()) && (!userMapModel.isManager()) && 
          (userMapModel.isShow()) && (!userListExist.contains(userModel.getUniqueId())))
        {
          jsonStr.append(getJsonOfUser(userModel, userMapModel, pid, true)).append(',');
        }
      }
    }
    return jsonStr.toString();
  }
  
  /**
   * Child department node whose param1 and param2 carry the department and company ids. Expanding
   * it sends requestType Department back to the child loaders.
   */
  private String getJsonOfDept(DepartmentModel model, String pid)
  {
    JSONObject jsonStr = new JSONObject();
    jsonStr.put("id", "AWS_NODE_OD_ID_" + model.getId());
    jsonStr.put("type", "Department");
    jsonStr.put("requestType", "Department");
    jsonStr.put("open", Boolean.valueOf(false));
    jsonStr.put("param1", model.getId());
    jsonStr.put("param2", model.getCompanyId());
    jsonStr.put("pid", pid);
    jsonStr.put("name", model.getName());
    jsonStr.put("iconCls", "department");
    return jsonStr.toString();
  }
  
  /**
   * Node id AWS_NODE_OU_ID_ plus uniqueId, underscore and pid, so the same user under two parents
   * gets two distinct ids. The name appends the portal's online-status icon markup.
   * DEPTFULLPATHNAMEWITHCOMPNAY joins the company name and department path with //, for example
   * Co//Sales/East. The alias comes from the ORG API.
   */
  private String getUserJson(UserModel model, String pid)
  {
    String deptId = model.getDepartmentId();
    DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
    CompanyModel companyModel = CompanyCache.getModel(departmentModel.getCompanyId());
    JSONObject jsonStr = new JSONObject();
    jsonStr.put("id", "AWS_NODE_OU_ID_" + model.getUniqueId() + "_" + pid);
    jsonStr.put("name", 
      model.getUserName() + SDK.getPortalAPI().getOnlineIcon(model.getUID()));
    if (model.isManager()) {
      jsonStr.put("iconCls", "manager");
    } else {
      jsonStr.put("iconCls", "user");
    }
    jsonStr.put("pid", pid);
    jsonStr.put("COMPANYNAME", companyModel.getName());
    jsonStr.put("COMPANYID", departmentModel.getCompanyId());
    jsonStr.put("COMPANYNO", companyModel.getNo());
    jsonStr.put("DEPTID", deptId);
    jsonStr.put("DEPTNAME", departmentModel.getName());
    jsonStr.put("DEPTFULLPATHID", departmentModel.getPathIdOfCache());
    jsonStr.put("DEPTFULLPATHNAME", departmentModel.getPathNameOfCache());
    jsonStr.put("DEPTFULLPATHNAMEWITHCOMPNAY", 
      companyModel.getName() + "//" + departmentModel.getPathNameOfCache());
    jsonStr.put("DEPTNO", departmentModel.getNo());
    jsonStr.put("USERID", model.getUniqueId());
    jsonStr.put("UID", model.getUID());
    jsonStr.put("USERNAMEALIAS", SDK.getORGAPI().getUserAliasNames(model.getUID()));
    jsonStr.put("USERNO", model.getUserNo());
    jsonStr.put("ROLEID", model.getRoleId());
    jsonStr.put("USERNAME", model.getUserName());
    jsonStr.put("EMAIL", model.getEmail());
    jsonStr.put("requestType", "user");
    jsonStr.put("type", "user");
    jsonStr.put("POSITIONNAME", model.getPositionName());
    jsonStr.put("POSITIONNO", model.getPositionNo());
    jsonStr.put("POSITIONLAYER", model.getPositionLayer());
    jsonStr.put("EXT1", model.getExt1());
    jsonStr.put("EXT2", model.getExt2());
    jsonStr.put("EXT3", model.getExt3());
    jsonStr.put("EXT4", model.getExt4());
    jsonStr.put("EXT5", model.getExt5());
    jsonStr.putAll(getCustomCallBack("user", model, null));
    return jsonStr.toString();
  }
  
  /**
   * Node for a mapped (concurrent-post) user. Its id is the map entry's id, and the manager icon
   * follows the map entry. Company and department fields still describe the user's primary
   * department. The concurrent-post suffix is added only when isMap is true and isDisplayMapText
   * is not false.
   */
  private String getJsonOfUser(UserModel model, UserMapModel userMapMpdel, String pid, boolean isMap)
  {
    JSONObject jsonStr = new JSONObject();
    String deptId = model.getDepartmentId();
    DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
    CompanyModel companyModel = CompanyCache.getModel(departmentModel.getCompanyId());
    jsonStr.put("id", "AWS_NODE_OU_ID_" + userMapMpdel.getId());
    String mapStr = "(兼)";
    String isDisplayMapText = SDK.getAppAPI().getProperty("_bpm.portal", "isDisplayMapText");
    if ((!isMap) || ("false".equals(isDisplayMapText))) {
      mapStr = "";
    }
    jsonStr.put("name", 
      model.getUserName() + mapStr + SDK.getPortalAPI().getOnlineIcon(model.getUID()));
    if (userMapMpdel.isManager()) {
      jsonStr.put("iconCls", "manager");
    } else {
      jsonStr.put("iconCls", "user");
    }
    jsonStr.put("wasChecked", Boolean.valueOf(false));
    jsonStr.put("pid", pid);
    jsonStr.put("USERID", model.getUniqueId());
    jsonStr.put("UID", model.getUID());
    
    jsonStr.put("COMPANYNAME", companyModel.getName());
    jsonStr.put("COMPANYID", departmentModel.getCompanyId());
    jsonStr.put("COMPANYNO", companyModel.getNo());
    jsonStr.put("DEPTID", deptId);
    jsonStr.put("DEPTNAME", departmentModel.getName());
    jsonStr.put("DEPTFULLPATHID", departmentModel.getPathIdOfCache());
    jsonStr.put("DEPTFULLPATHNAME", departmentModel.getPathNameOfCache());
    jsonStr.put("DEPTFULLPATHNAMEWITHCOMPNAY", 
      companyModel.getName() + "//" + departmentModel.getPathNameOfCache());
    
    jsonStr.put("DEPTNO", departmentModel.getNo());
    jsonStr.put("USERNAMEALIAS", model.getUserNameAlias());
    jsonStr.put("USERNO", model.getUserNo());
    jsonStr.put("ROLEID", model.getRoleId());
    jsonStr.put("USERNAME", model.getUserName());
    jsonStr.put("EMAIL", model.getEmail());
    jsonStr.put("requestType", "user");
    jsonStr.put("type", "user");
    jsonStr.put("POSITIONNAME", model.getPositionName());
    jsonStr.put("POSITIONNO", model.getPositionNo());
    jsonStr.put("POSITIONLAYER", model.getPositionLayer());
    jsonStr.put("EXT1", model.getExt1());
    jsonStr.put("EXT2", model.getExt2());
    jsonStr.put("EXT3", model.getExt3());
    jsonStr.put("EXT4", model.getExt4());
    jsonStr.put("EXT5", model.getExt5());
    jsonStr.putAll(getCustomCallBack("user", model, null));
    return jsonStr.toString();
  }
  
  /**
   * Virtual-user node. A fresh UUID in the id makes every node unique, even for the same user
   * under one parent, so ids differ between calls. Company fields come from the virtual unit,
   * COMPANYNO is left empty, and type role appends the virtual department's full name in
   * full-width parentheses.
   */
  private String getJsonOfVUser(VUserModel vUser, String pid, String type)
  {
    VDeptModel vDept = VDeptCache.getModel(vUser.getDeptId());
    VUnitModel vCompany = VCompanyCache.getModel(vDept.getUnitId());
    UserModel uModel = UserCache.getModel(vUser.getUID());
    JSONObject json = new JSONObject();
    json.put("id", "AWS_NODE_OU_ID_" + UUIDGener.getUUID() + uModel.getUniqueId() + "_" + pid);
    String fullPathName = "";
    if (type.equals("role")) {
      fullPathName = "（" + VDeptCache.getFullName(vDept.getId()) + "）";
    }
    json.put("name", uModel.getUserName() + fullPathName + SDK.getPortalAPI().getOnlineIcon(uModel.getUID()));
    json.put("ROLEID", vUser.getRoleId());
    if (vUser.isManager()) {
      json.put("iconCls", "manager");
    } else {
      json.put("iconCls", "user");
    }
    json.put("pid", pid);
    json.put("type", "user");
    json.put("requestType", "user");
    json.put("COMPANYNAME", vCompany.getName());
    json.put("COMPANYID", vCompany.getId());
    json.put("COMPANYNO", "");
    json.put("USERNAME", uModel.getUserName());
    json.put("USERNAMEALIAS", uModel.getUserNameAlias());
    json.put("USERID", uModel.getUniqueId());
    json.put("UID", uModel.getUID());
    json.put("DEPTID", vDept.getId());
    json.put("DEPTFULLPATHID", VDeptCache.getFullID(vDept.getId()));
    json.put("DEPTFULLPATHNAME", VDeptCache.getFullName(vDept.getId()));
    json.put("DEPTNO", vDept.getNo());
    json.put("USERNO", uModel.getUserNo());
    json.put("POSITIONNAME", uModel.getPositionName());
    json.put("POSITIONNO", uModel.getPositionNo());
    json.put("POSITIONLAYER", uModel.getPositionLayer());
    json.put("EMAIL", uModel.getEmail());
    json.put("OFFICETEL", uModel.getOfficeTel());
    json.put("MOBILE", uModel.getMobile());
    json.put("OFFICEFAX", uModel.getOfficeFax());
    json.put("DEPTNAME", vDept.getName());
    json.put("ROLE", RoleCache.getModel(vUser.getRoleId()));
    json.put("EXT1", vUser.getExt1());
    json.put("EXT2", vUser.getExt2());
    json.put("EXT3", vUser.getExt3());
    json.put("EXT4", vUser.getExt4());
    json.put("EXT5", vUser.getExt5());
    json.putAll(getCustomCallBack("user", uModel, null));
    return json.toString();
  }
  
  /**
   * Department node in the tree format. When parentNode is root, no pid is written, so the client
   * treats the node as top-level. Custom callback fields are merged in last and override
   * same-named keys.
   */
  private Map<String, Object> getNodeObjectOfDept(String parentNode, DepartmentModel model, boolean isAsync)
  {
    Map<String, Object> departmentJon = new HashMap();
    CompanyModel companyModel = CompanyCache.getModel(model.getCompanyId());
    departmentJon.put("id", "AWS_NODE_OD_ID_" + model.getId());
    if (!parentNode.equals("root")) {
      departmentJon.put("pid", parentNode);
    }
    departmentJon.put("iconCls", "department");
    departmentJon.put("open", Boolean.valueOf(false));
    departmentJon.put("COMPANYNAME", companyModel.getName());
    departmentJon.put("COMPANYID", model.getCompanyId());
    departmentJon.put("COMPANYNO", companyModel.getNo());
    departmentJon.put("DEPTFULLPATHNAME", model.getPathNameOfCache());
    departmentJon.put("DEPTFULLPATHID", model.getPathIdOfCache());
    departmentJon.put("DEPTNAME", model.getName());
    departmentJon.put("DEPTID", model.getId());
    departmentJon.put("DEPTNO", model.getNo());
    departmentJon.put("DEPTZONE", model.getZone());
    departmentJon.put("EXT1", model.getExt1());
    departmentJon.put("EXT2", model.getExt2());
    departmentJon.put("EXT3", model.getExt3());
    departmentJon.put("EXT4", model.getExt4());
    departmentJon.put("EXT5", model.getExt5());
    departmentJon.put("name", model.getName());
    departmentJon.put("type", "Department");
    departmentJon.put("requestType", "Department");
    departmentJon.put("param1", String.valueOf(model.getId()));
    departmentJon.putAll(getCustomCallBack("dept", null, model));
    return departmentJon;
  }
  
  /**
   * Role node whose param2 carries companyId, so the Role child request knows which company to
   * scan. pid is written only when the pid argument is not root, and it takes parentNode's value.
   */
  private Map<String, Object> getNodeObjectOfRole(String parentNode, RoleModel model, String pid, String companyId)
  {
    Map<String, Object> roleJson = new HashMap();
    roleJson.put("id", "AWS_NODE_OR_ID_" + model.getId());
    roleJson.put("name", model.getName());
    if (!pid.equals("root")) {
      roleJson.put("pid", parentNode);
    }
    roleJson.put("param1", model.getId());
    roleJson.put("param2", companyId);
    roleJson.put("open", Boolean.valueOf(false));
    roleJson.put("requestType", "Role");
    roleJson.put("iconCls", "role");
    roleJson.put("type", "Role");
    return roleJson;
  }
}
