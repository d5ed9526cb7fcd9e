/*
 * Tracks who has a process definition checked out for editing, using a small JSON file per
 * definition whose path comes from getCheckOutFilePath. createOrUpdateCheckFile writes a fresh
 * record with state CHECKOUT, modifyCheckoutState changes the state and clears the holder, and the
 * readers pull single fields from the same file through getJSONFormFiled. A missing or blank file
 * counts as no checkout: status readers report IDLE and isCheckoutUser accepts any caller. Only
 * modifyCheckoutState locks on the class while it reads and rewrites the file.
 */
package com.evvalio.bpms.bpmn.modeler.designer;

import com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class DesignerFileUtil
{
  public static String getFileCheckoutStatus(String appId, String processDefId, String user)
  {
    String checkoutFilePath = getCheckOutFilePath(appId, processDefId);
    File checkoutFile = new File(checkoutFilePath);
    if (!checkoutFile.exists()) {
      return "IDLE";
    }
    // A file can remain after release, so its CheckOutState must also read CHECKOUT; any other
    // value, including an absent field, counts as IDLE.
    if (!getheckoutState(appId, processDefId).equals("CHECKOUT")) {
      return "IDLE";
    }
    return "CHECKOUT";
  }

  public static boolean isCheckoutStatus(String appId, String processDefId, String user)
  {
    String status = getFileCheckoutStatus(appId, processDefId, user);
    if (status.equals("IDLE")) {
      return false;
    }
    return true;
  }

  public static boolean isCheckoutUser(String appId, String user, String processDefId)
  {
    String checkoutFilePath = getCheckOutFilePath(appId, processDefId);
    File checkoutFile = new File(checkoutFilePath);
    if (checkoutFile.exists())
    {
      UtilFile uf = new UtilFile(checkoutFilePath);
      String jsonStr = uf.readStrUTF8();
      if (!jsonStr.equals(""))
      {
        JSONObject json = JSONObject.parseObject(jsonStr);
        String checkOutUser = UtilJson.optString(json, "CheckOutUser");
        // With high security on, only the holder's grade or the caller's original sysadmin role
        // decides, and plain user equality is never reached.
        if (HighSecurity.isON())
        {
          if ((GradeSecurityUtil.isSuperMaster(checkOutUser)) || (HighSecurity.isOriginalSysAdmin(user))) {
            return true;
          }
          return false;
        }
        else if (HighSecurity.isOriginalSysAdmin(checkOutUser))
        {
          // Without high security, a super master may act on a checkout held by the original
          // system admin; otherwise only the same user name matches.
          if (GradeSecurityUtil.isSuperMaster(user)) {
            return true;
          }
        }
        if (checkOutUser.equals(user)) {
          return true;
        }
        return false;
      }
    }
    // No file or a blank file means nobody holds the definition, so any user is accepted.
    return true;
  }

  public static String getheckoutState(String appId, String processDefId)
  {
    String checkoutstate = "IDLE";
    // An absent file or empty field leaves the IDLE default in place.
    if (!getJSONFormFiled(appId, processDefId, "CheckOutState").equals("")) {
      checkoutstate = getJSONFormFiled(appId, processDefId, "CheckOutState");
    }
    return checkoutstate;
  }

  private static String getJSONFormFiled(String appId, String processDefId, String filedName)
  {
    // Stays an empty string when the file is missing or blank; otherwise takes whatever
    // UtilJson.optString yields for the field.
    String result = "";
    String checkoutFilePath = getCheckOutFilePath(appId, processDefId);
    File checkoutFile = new File(checkoutFilePath);
    if (checkoutFile.exists())
    {
      UtilFile uf = new UtilFile(checkoutFilePath);
      String jsonStr = uf.readStrUTF8();
      if (!jsonStr.equals(""))
      {
        JSONObject json = JSONObject.parseObject(jsonStr);
        result = UtilJson.optString(json, filedName);
      }
    }
    return result;
  }

  public static String getCheckoutInfo(String appId, String processDefId)
  {
    String result = "";
    String checkoutFilePath = getCheckOutFilePath(appId, processDefId);
    File checkoutFile = new File(checkoutFilePath);
    if (checkoutFile.exists())
    {
      UtilFile uf = new UtilFile(checkoutFilePath);
      result = uf.readStrUTF8();
      // A null read is replaced by a record with all four fields blank, while a missing file
      // leaves the result as an empty string.
      if (result == null) {
        return "{\"CheckOutUser\":\"\",\"CheckOutTime\":\"\",\"CheckOutIP\":\"\",\"CheckOutState\":\"\"}";
      }
    }
    return result;
  }

  public static boolean modifyCheckoutState(String appId, String processDefId, String state, String closeUser)
  {
    boolean success = true;
    // Locking on the class serializes this read-modify-write against other calls of this method in
    // the same JVM.
    synchronized (DesignerFileUtil.class)
    {
      try
      {
        String checkoutFilePath = getCheckOutFilePath(appId, processDefId);
        File checkoutFile = new File(checkoutFilePath);
        if (checkoutFile.exists())
        {
          UtilFile uf = new UtilFile(checkoutFilePath);
          String jsonStr = uf.readStrUTF8();
          if (!jsonStr.equals(""))
          {
            JSONObject json = JSONObject.parseObject(jsonStr);
            // Only the recorded holder can change the state; a non-matching closeUser leaves the
            // file untouched and still returns true, while a null closeUser throws and is caught,
            // returning false.
            if (closeUser.equals(UtilJson.optString(json, "CheckOutUser")))
            {
              json.put("CheckOutState", state);
              json.put("CheckOutUser", "");
              uf.write(json.toString().getBytes("UTF-8"));
            }
          }
        }
      }
      catch (Exception e)
      {
        success = false;
        e.printStackTrace();
      }
    }
    return success;
  }

  public static boolean createCheckoutFile(String appId, String processDefId, JSONObject checkOutMessage)
    throws IOException
  {
    boolean isSuccess = true;
    String checkoutFilePath = getCheckOutFilePath(appId, processDefId);
    File checkoutFile = new File(checkoutFilePath);
    if (!checkoutFile.exists()) {
      // Parent directories are created on first checkout; an existing file is overwritten whole.
      checkoutFile.getParentFile().mkdirs();
    }
    UtilFile uf = new UtilFile(checkoutFilePath);
    uf.write(checkOutMessage.toString().getBytes("UTF-8"));
    // Only an IOException from the write signals failure; the flag itself is never changed.
    return isSuccess;
  }

  public static boolean createOrUpdateCheckFile(String appId, String processDefId, String user, String ip)
  {
    boolean success = true;
    JSONObject checkOutMessage = new JSONObject();
    checkOutMessage.put("CheckOutUser", user);
    checkOutMessage.put("CheckOutTime", UtilDate.datetimeFormat(new Date()));
    checkOutMessage.put("CheckOutIP", ip);
    checkOutMessage.put("CheckOutState", "CHECKOUT");
    // An empty appId is rejected before any file is touched.
    if (UtilString.isEmpty(appId)) {
      return false;
    }
    try
    {
      createCheckoutFile(appId, processDefId, checkOutMessage);
    }
    catch (IOException e)
    {
      success = false;
      e.printStackTrace();
    }
    return success;
  }

  public static String getCheckOutUser(String appId, String processDefId)
  {
    return getJSONFormFiled(appId, processDefId, "CheckOutUser");
  }

  public static String getCheckOutIP(String appId, String processDefId)
  {
    return getJSONFormFiled(appId, processDefId, "CheckOutIP");
  }

  public static String getCheckOutTime(String appId, String processDefId)
  {
    return getJSONFormFiled(appId, processDefId, "CheckOutTime");
  }

  private static String getCheckOutFilePath(String appId, String processDefId)
  {
    // For processDefId "p7" this yields the definition's BPMN directory path followed by
    // "p7.check".
    return BPMNFileUtil.getBPMNFileRealpath(appId, processDefId) + processDefId + ".check";
  }
}
