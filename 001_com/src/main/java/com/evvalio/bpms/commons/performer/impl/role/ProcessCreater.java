/*
 * Chooses the performers of a user task by role, starting from the department of the process
 * creator. The roadType parameter picks the search. "0" asks UserCache for holders of the role or
 * roles in the creator's superior departments and joins them with spaces. "1" calls getUsers,
 * which checks the department, then its subdepartments layer by layer, then each ancestor with
 * that ancestor's other subtrees. If nobody is found, the same search runs from a same-layer
 * department under each other root department. getSameLayerId and loopLayerId hand their result
 * over through the lessLayer and lessLayerId fields.
 */
package com.evvalio.bpms.commons.performer.impl.role;

import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.commons.performer.util.PerformerUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jodd.util.StringUtil;

/**
 * 根据发起人部门，角色ID指定处理人
 */
public class ProcessCreater extends HumanPerformerAbst implements HumanPerformerInterface {

  public String getSetting(UserContext user, Map<String, Object> params) {
    return null;
  }

  /**
   * 返回人员id,分隔符为一个空格
   *
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public String getHumanPerformer(UserContext user, ProcessInstance processInst,
      TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {

    // roleId1是必填，roleId2是选填
    String roleId1 = (String) params.get("roleId1");
    String roleId2 = (String) params.get("roleId2");
    String roadType = (String) params.get("roadType");
    // The value is unboxed, so params must hold a Boolean under isSupportMap; when true,
    // UserMapCache entries that pair a user with a department and role are matched as well as the
    // users' own roles.
    boolean isSupportMap = (Boolean) params.get("isSupportMap");

    String currentDepartmentId = processInst.getCreateUserDeptId(); // 获取流程发起人的所属部门
    DepartmentModel deptModel = DepartmentCache.getModel(currentDepartmentId);
    // A creator department absent from DepartmentCache falls back to the department stored on the
    // creator's user model.
    if (deptModel == null) {
      // 发起人部门不存在时，取其用户模型中的部门
      UserModel um = UserCache.getModel(processInst.getCreateUser());
      currentDepartmentId = um.getDepartmentId();
    }
    String roleId[] = null;
    // roleId1 always sits at index 0 and must be non-null, since findDepartmentUserForRole calls
    // equals on each entry; index 0 matches fill the first result string and index 1 matches fill
    // the second.
    if (!UtilString.isEmpty(roleId2)) {
      roleId = new String[2];
      roleId[0] = roleId1;
      roleId[1] = roleId2;
    } else {
      roleId = new String[1];
      roleId[0] = roleId1;
    }

    /** 类型0的路由规则,找其所有上级部门的有某个/某两个角色的人员 */
    Set performerSet = new LinkedHashSet();
    // Route 0 hands the user list for the superior departments to PerformerUtil, which fills the
    // ordered set that is joined at the end.
    if ("0".equals(roadType)) {
      List<Object> users = UserCache.getUpUserModelOfRole(roleId, currentDepartmentId, false,
          processInst.getId(), isSupportMap);
      PerformerUtil.buildMapByList(performerSet, users);
    }

    if ("1".equals(roadType)) {
      String[] performers = getUsers(processInst, currentDepartmentId, roleId, isSupportMap);
      // getUsers returns null only after the creator's department, its subtree and all its
      // ancestors held nobody with either role.
      if (performers == null) {
        // 本部门所在的部门树中找不到某个/某二个角色的人员，到其他根部门下的同层部门中查找
        DepartmentModel currentDepartmentModel = DepartmentCache.getModel(currentDepartmentId);
        int layer = currentDepartmentModel.getLayer();
        List<DepartmentModel> rootDepts = DepartmentCache.getDepartmentListOfLayer(1,
            currentDepartmentModel.getCompanyId());
        // The creator's own root is skipped because its tree was already covered by the first
        // getUsers call.
        String topDeptId = getTopDept(currentDepartmentModel);
        for (DepartmentModel dm : rootDepts) {
          if (dm.getId().equals(topDeptId)) {
            continue;
          }
          // 找出层次和本部门相同的部门id
          getSameLayerId(dm, layer);
          String sameLayerId = lessLayerId;
          // 找出同级部门的某个/某二个角色的人员
          performers = getUsers(processInst, sameLayerId, roleId, isSupportMap);
          if (performers != null) {
            break;
          }
        }
        if (performers == null) {
          return null;
        }
      }
      // Every uid is appended behind a space, so a role-1 hit leaves performers[0] non-blank and
      // it wins. When it is blank, only role-2 holders were found, and performers[1] is then
      // non-empty. The returned string may carry leading spaces.
      if (!"".equals(performers[0].trim())) {
        return performers[0];
      }
      return performers[1];
    }
    // 返回后续环节办理人员，按照空格隔开
    return StringUtil.join(performerSet.toArray(), " ");
  }

  /**
   * 取得此部门所在的根部门ID
   */
  public String getTopDept(DepartmentModel currentDepartmentModel) {
    // Climbs parent links until it reaches a department whose parent id is "0"; for a chain D3 ->
    // D2 -> D1 where D1's parent is "0", D1's id is returned.
    if (!currentDepartmentModel.getParentDepartmentId().equals("0")) {
      return getTopDept(DepartmentCache.getModel(currentDepartmentModel.getParentDepartmentId()));
    }
    return currentDepartmentModel.getId();
  }

  /**
   * Shared state of the same-layer search: lessLayer holds the deepest layer met so far and turns
   * -1 once an exact layer match is stored in lessLayerId.
   */
  private int lessLayer = 1;
  private String lessLayerId = null;

  /**
   * Both fields are reset at the start of each search, so values from an earlier root department
   * do not carry over. If dept itself is at needLayer it is taken at once; otherwise its subtree
   * is walked.
   */
  public void getSameLayerId(DepartmentModel dept, int needLayer) {
    lessLayer = 1;
    lessLayerId = dept.getId();
    int nowL = dept.getLayer();
    if (nowL == needLayer) {
      lessLayerId = dept.getId();
      lessLayer = -1;
      return;
    } else {// 在子部门中查找层次相同的部门
      loopLayerId(dept.getId(), needLayer);
    }
  }

  public void loopLayerId(String id, int needLayer) {
    List<DepartmentModel> ldm = DepartmentCache.getSubDepartments(id);
    for (DepartmentModel dm : ldm) {
      // A -1 set deeper in the recursion stops the remaining siblings at every level.
      if (lessLayer == -1) {
        return;
      }
      int nowL = dm.getLayer();
      if (nowL == needLayer) {
        lessLayerId = dm.getId();
        lessLayer = -1;
        return;
      }
      // Without an exact match, the first department seen at a new greatest layer is kept. For
      // example, needLayer 4 under a root whose tree only reaches layer 3 yields the first layer-3
      // department in depth-first order.
      if (lessLayer < nowL) {
        lessLayer = nowL;
        lessLayerId = dm.getId();
      }
      loopLayerId(dm.getId(), needLayer);
    }
  }

  /**
   * 从指定部门起查找指定角色的人员，依次查找本部门、子部门和上级部门
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private String[] getUsers(ProcessInstance processInst, String rootDepartmentId, String[] roles,
      boolean isSupportMap) {
    // 先查找当前部门中的指定角色
    String[] find1 = findDepartmentUserForRole(processInst, rootDepartmentId, roles, isSupportMap);
    // Each match adds a space and a uid, so a non-empty string means at least one holder. A hit in
    // the department itself ends the search before any subdepartment or ancestor is visited.
    if (find1[0].length() > 0 || find1[1].length() > 0) {
      return find1;
    }
    // 检测当前部门是否存在子部门，如果存在，由近及远的逐层向下查找
    DepartmentModel currentDepartmentModel = DepartmentCache.getModel(rootDepartmentId);
    // 提取出当前部门的pathid,用与在遍历部门集合时排除子部门
    String notIds = currentDepartmentModel.getPathIdOfCache();
    // 检测当前部门是否存在子部门
    if (currentDepartmentModel.isExistSubModelOfCache()) {
      Vector subDepartmentLayer = new Vector();
      subDepartmentLayer.add(currentDepartmentModel.getId());
      // 遍历其子部门
      String found[] = loopDepartmentOfLayer(processInst, notIds, subDepartmentLayer, roles,
          isSupportMap);// 开始遍历子部门注意要排除当前部门
      if (found[0].length() > 0 || found[1].length() > 0) {
        return found;
      }
    }
    // 如果当前部门及其子部门都不存在指定角色，则查找父级部门中的指定角色
    while ((currentDepartmentModel = DepartmentCache
        .getModel(currentDepartmentModel.getParentDepartmentId())) != null) {
      // 查找父级部门是否存在指定角色
      find1 = findDepartmentUserForRole(processInst, currentDepartmentModel.getId(), roles,
          isSupportMap);// 查找上级部门
      if (find1[0].length() > 0 || find1[1].length() > 0) {
        return find1;
      }
      // 检测父级部门是否存在子部门，如果存在，找子部门
      Vector subDepartmentLayer = new Vector();
      subDepartmentLayer.add(currentDepartmentModel.getId());
      String[] found = loopDepartmentOfLayer(processInst, notIds, subDepartmentLayer, roles,
          isSupportMap);// 开始遍历子部门注意要排除当前部门
      if (found[0].length() > 0 || found[1].length() > 0) {
        return found;
      }
      // 父级部门已无上级时，再查找一次该部门
      if (UtilString.isEmpty(currentDepartmentModel.getParentDepartmentId())) {
        find1 = findDepartmentUserForRole(processInst, currentDepartmentModel.getId(), roles,
            isSupportMap);
        if (find1[0].length() > 0 || find1[1].length() > 0) {
          return find1;
        }
      }

    }
    return null;
  }

  /**
   * 循环遍历处理所有部门树形结构
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private String[] loopDepartmentOfLayer(ProcessInstance processInst, String notIds,
      Vector subDepartmentLayer, String[] roles, boolean isSupportMap) {
    Vector subDepartmentLayerNow = new Vector();
    StringBuffer uids1 = new StringBuffer();
    StringBuffer uids2 = new StringBuffer();
    // Each layer scans the whole department cache and keeps those departments whose parent is in
    // the current layer, so the recursion walks the tree breadth-first.
    Iterator<DepartmentModel> departmentList = DepartmentCache.getCache().iterator();
    while (departmentList.hasNext()) {// 遍历所有部门
      DepartmentModel departmentModel = departmentList.next();// 子部门模型
      if (subDepartmentLayer.contains(departmentModel.getParentDepartmentId())) {// 查找还有的子部门
        String found[] = findDepartmentUserForRole(processInst, departmentModel.getId(), roles,
            isSupportMap);
        if (found[0].length() > 0) {
          uids1.append(found[0]).append(" ");
        }
        if (found[1].length() > 0) {
          uids2.append(found[1]).append(" ");
        }
        // A department is searched but not queued for the next layer when its id, wrapped in
        // slashes, occurs in "/" + notIds, or when it has no subdepartments.
        if (new StringBuilder("/").append(notIds).toString()
            .indexOf(new StringBuilder("/").append(departmentModel.getId()).append("/").toString()) != -1
            || !DepartmentCache.isExistSubModel(departmentModel.getId())) {
          continue;
        }
        subDepartmentLayerNow.add(departmentModel.getId());// 存储此下一层的子部门模型
      }
    }
    // 当前子部门层找到的即为最靠近的部门下的人员，终止递归
    if (uids1.toString().trim().length() == 0 && subDepartmentLayerNow.size() > 0) {// 本层未找到第一个角色的人员且存在下一层子部门时，继续查找下一层
      String found[] = loopDepartmentOfLayer(processInst, notIds, subDepartmentLayerNow, roles,
          isSupportMap);// 开始遍历下一层子部门注意要排除当前部门
      if (found[0].length() > 0 || found[1].length() > 0) {
        return found;
      }
    }
    return new String[] { uids1.toString(), uids2.toString() };
  }

  /**
   * 查找当前部门中是否存在指定角色的人员
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private String[] findDepartmentUserForRole(ProcessInstance processInst, String departmentId,
      String[] roles, boolean isSupportMap) {
    StringBuffer uids1 = new StringBuffer();// 存储第一个角色的办理人
    StringBuffer uids2 = new StringBuffer();// 存储第二个角色的办理人
    Iterator<UserModel> userList = UserCache.getUserListOfDepartment(departmentId);
    while (userList.hasNext()) {// 遍历所有人员
      UserModel userModel = userList.next();// 取得用户
      // 是否存在与指定角色匹配
      for (int i = 0; i < roles.length; i++) {
        if (userModel.isClosed()) {
          continue;
        }
        if (roles[i].equals(userModel.getRoleId())) {
          if (i == 0) {
            // 第一个角色的人员
            uids1.append(" ").append(userModel.getUID());
          } else {
            // 第二个角色的人员
            uids2.append(" ").append(userModel.getUID());
          }
        }
      }
    }
    // 综合角色判断
    if (isSupportMap) {
      // Mapped entries count only when the mapped user exists and is not closed; the appended text
      // comes from PerformerUtil.getModelStr rather than the bare uid.
      List<UserMapModel> userMapList = UserMapCache.getMapListOfDepartment(departmentId);
      for (UserMapModel mapModel : userMapList) {
        for (int i = 0; i < roles.length; i++) {
          if (roles[i].equals(mapModel.getRoleId())) {
            UserModel userModel = UserCache.getModel(mapModel.getUID());
            if (userModel == null || userModel.isClosed()) {
              continue;
            }
            if (i == 0) {
              uids1.append(" ").append(PerformerUtil.getModelStr(mapModel));
            } else {
              uids2.append(" ").append(PerformerUtil.getModelStr(mapModel));
            }
            // Each accepted mapping is recorded against the process instance through
            // setRouteORGMapping when the process id is non-empty, so this lookup also writes
            // runtime data.
            if (!UtilString.isEmpty(processInst.getId())) {
              ProcessRuntimeDaoFactory.createTaskInstance().setRouteORGMapping(userModel.getUID(),
                  processInst.getId(), "", mapModel.getDepartmentId(), mapModel.getRoleId());
            }
          }
        }

      }
    }
    return new String[] { uids1.toString(), uids2.toString() };
  }

}
