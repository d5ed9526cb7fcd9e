package com.evvalio.bpms.cc.command;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.connector.db.DBProfile;
import com.evvalio.bpms.cc.connector.ftp.FTPProfile;
import com.evvalio.bpms.cc.connector.nativecall.NativeCallHandler;
import com.evvalio.bpms.cc.connector.vfs.VFSProfile;
import com.evvalio.bpms.cc.connector.ws.WSProfile;
import com.evvalio.bpms.cc.design.JMSWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.web.CCWeb;
import com.evvalio.bpms.cc.wscenter.WsKeyStoreProfile;
import com.evvalio.bpms.cc.wscenter.WspolicyProfile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.bpms.util.UtilString;

import org.apache.commons.lang.StringUtils;

/**
 * Each mapping builds a new CCWeb or profile helper per request, and this controller keeps no
 * state of its own.
 */
@Controller
public class CCController {
  /**
   * 连接中心主页面
   *
   * @param me
   * @param optType
   * @param appId
   * @return
   */
  @Mapping("CONSOLE_I_CC_MAIN")
  public String mainAWSConnectionCenter(UserContext me, @Param(defaultValue = "") String optType, String appId) {
    CCWeb web = new CCWeb(me);
    return web.getMain(optType, appId);
  }

  /**
   * 获取SOAP API列表
   *
   * @param me
   * @return
   */
  @Mapping("CONSOLE_I_CC_SOAP_API_LIST")
  public String getSoapList(UserContext me) {
    CCWeb web = new CCWeb(me);
    return web.getSoapList();
  }

  /**
   * 获取示例代码
   * @param me
   * @param cmdVal
   * @param type 示例代码的语言
   * @return
   */
  @Mapping("CONSOLE_I_CC_API_CODE")
  public String getApiSampleCode(UserContext me, String cmdVal,String type) {
    return new CCWeb(me).getApiCode(cmdVal, type);
  }

  @Mapping("CONSOLE_I_CC_OVERVIEW")
  public String getOverview(UserContext me) {
    CCWeb web = new CCWeb(me);
    return web.getOverview();
  }

  /**
   * 获取API信息
   * @param me
   * @param appId
   * @param apiCls
   * @return
   */

  @Mapping("CONSOLE_I_CC_API_INFO")
  public String getApiInfo(UserContext me, String appId, String apiCls) {
    CCWeb web = new CCWeb(me);
    return web.getApiInfo(appId, apiCls);
  }

  @Mapping("CONSOLE_I_CC_SEARCH_JSON")
  public String search(UserContext me, int currentPage, int limit, String query) {

    CCWeb web = new CCWeb(me);
    return web.search(me, currentPage, limit, query);
  }

  /**
   * 获取AWS连接服务列表
   *
   * @param me
   * @return
   */
  @Mapping("CONSOLE_I_CC_SERVICE_LIST")
  public String getAWSCCServiceList(UserContext me) {
    CCWeb web = new CCWeb(me);
    return web.getList();
  }

  /**
   * 获得具体某台AWS连接服务列表的数据
   *
   * @param me
   * @param service
   * @param start
   * @param limit
   * @param filter
   * @return
   */
  @Mapping("CONSOLE_I_CC_SERVICE_GRIDDATA")
  public String getAWSCCServiceGridData(UserContext me, String service, String start, String limit, String filter) {
    CCWeb web = new CCWeb(me);
    return web.getListDatas(service, start, limit, filter);
  }

  /**
   * AWS连接服务设计树节点加载
   *
   * @param me
   * @param nodeType
   * @param node
   * @param p1
   * @param p2
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_LOADTREE")
  public String loadTreeCCAWSDesign(UserContext me, String nodeType, String node, String p1, String p2) {
    CCWeb web = new CCWeb(me);
    return web.getTreeNodeById(node, nodeType, p1, p2);
  }

  /**
   * 获取所有的分组名
   *
   * @param me
   * @param type
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_GROUP")
  public String getAWSCCDesignGroup(UserContext me, String type) {
    CCWeb web = new CCWeb(me);
    return web.getGroups(type);
  }

  /**
   * 打开一个服务连接的设置WEB
   *
   * @param me
   * @param id
   * @param appId
   * @param type 为空时按id取服务类型
   * @param operat
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_OPEN")
  public String openAWSCCDesign(UserContext me, String id, String appId,String type,String operat) {

    // When type is blank it is taken from the cached model for id. When both are blank, the blank
    // type is passed to CCPropertiesWeb.getWeb.
    if (UtilString.isEmpty(type)) {
      if (!UtilString.isEmpty(id)) {
        CCModel ccModel = CCCache.getInstance().getModel(id);
        type =  ccModel.getType();
      }
    }

    return CCPropertiesWeb.getWeb(type).getWeb(id, appId,operat);
  }

  /**
   * 删除AWS连接服务，可以支持同时多个
   *
   * @param me
   * @param idLists
   *          以”,”分割的服务ID列表
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_DELETE")
  public String deleteAWSCCDesign(UserContext me, String idLists) {
    CCWeb web = new CCWeb(me);
    return web.removeCC(idLists);
  }

  /**
   * 开关AWS连接服务
   *
   * @param me
   * @param id
   * @return
   */
  @Mapping("CONSOLE_I_CC_SERVICE_SWITCH")
  public String switchAWSCCServiceSwitch(UserContext me, String id) {
    CCWeb web = new CCWeb(me);
    return web.switchAWSCCServiceSwitch(id, true);
  }

  /**
   * 保存AWS连接服务
   *
   * @param me
   * @param id
   * @param appId
   * @param type
   * @param debug
   * @param name
   * @param profile
   * @param desc
   * @param administrator
   * @param group
   * @param isManaged
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_SAVE")
  public String saveAWSCCDesign(UserContext me, String id, String appId, String type, String debug, String name, String profile, String desc, String administrator, String group, boolean isManaged) {
    // Only "true", in any letter case, enables logging. Null or any other text gives false.
    boolean logEnable = Boolean.parseBoolean(debug);
    CCWeb web = new CCWeb(me);
    return web.saveCC(id, type, name, logEnable, profile, appId, desc, administrator, group, isManaged);
  }

  /**
   * 测试连接
   *
   * @param me
   * @param id
   * @param profile
   * @param type
   * @return
   * @throws Exception
   */
  @Mapping("CONSOLE_I_CC_DESIGN_TESTCONNECT")
  public String testConnectAWSCCDesign(UserContext me, String id, String profile, String type) throws Exception {
    CCWeb web = new CCWeb(me);
    // The arguments go in as id, type, profile, not in this method's own parameter order.
    return web.testConnect(id, type, profile);
  }

  /**
   * 搜索AWSCC
   *
   * @param me
   * @param uuid
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_SEARCH")
  public String searchAWSCCDesign(UserContext me, String uuid) {
    CCWeb web = new CCWeb(me);
    return web.search(uuid);
  }

  /**
   * 获取FTP资源信息列表
   *
   * @param me
   * @param uuid
   * @param dir
   * @param folder
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_DETAIL_FTP")
  public String detailFtpAWSCCDesign(UserContext me, String uuid, String dir, String folder) {

    return new FTPProfile().getFTPFileList(me, uuid, dir, folder);
  }

  /**
   * FTP初始化
   * @param me
   * @param id
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_DETAIL_FTP_INIT")
  public String initDetailFtpAWSCCDesign(UserContext me, String id) {
    return new FTPProfile().getInit(id);
  }

  /**
   * 获取VFS列表
   *
   * @param me
   * @param uuid
   * @param path
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_DETAIL_VFS")
  public String detailVFSAWSCCDesign(UserContext me, String uuid, String path) {
    return new VFSProfile().getVFSFileList(me, uuid, path);

  }


  /**
   * VFS初始化
   * @param me
   * @param uuid
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_DETAIL_VFS_INIT")
  public String initDetailVFSAWSCCDesign(UserContext me, String uuid) {
    return new VFSProfile().getInit(uuid);
  }


  /**
   * 获取DB相关信息
   * @param me
   * @param uuid
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_DETAIL_DB")
  public String detailDBAWSCCDesign(UserContext me, String uuid) {

    // This relies on getWeb("jdbc") returning a DBProfile. Any other type throws
    // ClassCastException.
    return ((DBProfile) CCPropertiesWeb.getWeb("jdbc")).getDetailInfo(me, uuid);

  }


  /**
   * WS相关信息参数
   * @param me
   * @param uuid
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_DETAIL_WS")
  public String detailWSAWSCCDesign(UserContext me, String uuid) {


    return new WSProfile().getDetailInfo(me, uuid);
  }


  /**
   * WS Port Info
   * @param me
   * @param id
   * @param sv
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_WS_PORTINFO")
  public String wsPortInfoAWSCCDesign(UserContext me, String id, String sv) {
    return new WSProfile().loadPortInfo(id, sv);
  }

  /**
   * WS操作方法信息
   * @param me
   * @param id wsModel_ID
   * @param sv
   * @param p 端口名
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_WS_OPERATEINFO")
  public String operateWSInfoAWSCCDesign(UserContext me, String id, String sv, String p) {

    return new WSProfile().loadOperateInfo(id, sv, p);
  }

  /**
   * keystore上传保存
   *
   * @param me
   * @param id
   * @param type
   * @param fn
   * @return
   */
  @Mapping("CONSOLE_I_CC_WS_KEYUPLOAD")
  public String wpKeyUpload(UserContext me, String id, String type, String fn) {

    return new WspolicyProfile().getWPKeyUpload(id, type, fn);
  }

  /**
   * WS keyStore
   *
   * @param me
   * @param flag1
   * @param flag2
   * @param rootDir
   * @param maxFileSize
   * @param maxUpLength
   * @param filesToFilter
   * @return
   */
  @Mapping("CC_WS_KEYSTORE")
  public String wsKeyStore(UserContext me, String flag1, String flag2, String rootDir, String maxFileSize, String maxUpLength, String filesToFilter) {

    return new WspolicyProfile().wsKeyStore(flag1, flag2, rootDir, maxFileSize, maxUpLength, filesToFilter);
  }

  /**
   * WS模拟调用
   *
   * @param me
   * @param id
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_SIMULATE_WS")
  public String simulateWSAWSCCDesign(UserContext me, String id) {
    return new WSProfile().showSimulate(id);
  }

  /**
   * 【NATIVE CALL】
   *
   * @param me
   * @param id
   * @param proId 进程ID
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_SIMULATE_NC")
  public String simulateNCAWSCCDesign(UserContext me, String id, String proId) {
    // proId is the process id of the native call. The same id/proId pair addresses the process in
    // the JSON, list and destroy mappings below.
    return NativeCallHandler.getInstance().simulate(id, proId);

  }

  /**
   * 【NATIVE CALL】 获取json
   *
   * @param me
   * @param id
   * @param proId
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_SIMULATE_NC_JSON")
  public String getSumulateJSON(UserContext me, String id, String proId) {
    return NativeCallHandler.getInstance().simulateJson(id, proId);
  }

  /**
   * 【NATIVE CALL】 获取所有的进程
   *
   * @param me
   * @param id ccID
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_SIMULATE_NC_EXELIST")
  public String getExecutorList(UserContext me, String id) {
    return NativeCallHandler.getInstance().getExecutorList(id);
  }

  /**
   * 【NATIVE CALL】 销毁进程，释放资源
   * @param me
   * @param id
   * @param proId
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_SIMULATE_NC_DESTROYNC")
  public String destroyProcessShell(UserContext me, String id, String proId) {
    return NativeCallHandler.getInstance().destroyProcessShell(id, proId);
  }

  /**
   * JMS基础信息保存操作
   *
   * @param me
   * @param id
   * @param debug
   * @param group
   * @param name
   * @return
   */
  @Mapping("CONSOLE_I_CC_JMS_BASE_SAVE")
  public String saveBaseJMSAWSCC(UserContext me, String id, String debug, String group, String name) {
    JMSWeb web = new JMSWeb(me);
    // As in the general save, debug becomes true only for "true", in any letter case.
    return web.saveBase(id, Boolean.parseBoolean(debug), group, name);
  }

  @Mapping("CONSOLE_I_CC_JMS_CF_DESCRIBE")
  public String describe(UserContext me, String clazz, String appId) throws Exception{
    JMSWeb web = new JMSWeb(me);
    return web.describe(clazz, appId);
  }

  /**
   * 获得Factory的properties
   *
   * @param me
   * @param id
   * @param connFactory
   * @return
   */
  @Mapping("CONSOLE_I_CC_JMS_FACTORY_REFLECT_PROPERTIES")
  public String ReflectPropertiesAWSCCJmsFactory(UserContext me, String id, String connFactory) {
    JMSWeb web = new JMSWeb(me);
    return web.getFactoryPropertiesJson(id, connFactory);

  }

  /**
   * JMS Session保存
   *
   * @param me
   * @param id
   * @param transacted
   * @param acknowledgeMode
   * @return
   */
  @Mapping("CONSOLE_I_CC_JMS_SESSION_SAVE")
  public String saveSessionAWSCCJMS(UserContext me, String id, String transacted, String acknowledgeMode) {
    JMSWeb web = new JMSWeb(me);
    return web.saveSession(id, transacted, acknowledgeMode);

  }

  /**
   * JMS Session获取
   *
   * @param me
   * @param id
   * @return
   */
  @Mapping("CONSOLE_I_CC_JMS_SESSION")
  public String sessionAWSCCJMS(UserContext me, String id) {
    JMSWeb web = new JMSWeb(me);
    return web.getSessionWeb(id);
  }

  /**
   * WS base页面
   *
   * @param me
   * @param id
   * @return
   */
  @Mapping("CONSOLE_I_CC_BASE")
  public String baseAWSCCWS(UserContext me, String id) {
    return new WSProfile().getWSBaseWeb(id);
  }

  /**
   * WS invoke页面
   *
   * @param me
   * @param id
   * @return
   */
  @Mapping("CONSOLE_I_CC_WS_INVOKE")
  public String invokeAWSCCWS(UserContext me, String id) {
    return new WSProfile().getWSInvokeWeb(id);
  }

  /**
   * 【CC WS】CHECK WSDL
   *
   * @param me
   * @param wsdl
   * @return
   * @throws Exception
   */
  @Mapping("CONSOLE_I_CC_DESIGN_WS_CHECKWSDL")
  public String checkWSDLAWSCCDesignWS(UserContext me, String wsdl) throws Exception {
    return new WSProfile().checkWsdl(wsdl);
  }

  @Mapping("CONSOLE_I_CC_DESIGN_WS_GEN_CLIENTJAR")
  public String genClientJar(UserContext me, String id, String pkg) {
    CCWeb web = new CCWeb(me);
    return web.genClientJar(id);
  }


  /**
   * 【CC WS】base 保存
   *
   * @param me
   * @param id
   * @param debug
   * @param group
   * @param name
   * @param properties json字符串
   * @return
   * @throws Exception
   */
  @Mapping("CONSOLE_I_CC_WS_BASE_SAVE")
  public String saveAWSCCWSBASE(UserContext me, String id, String debug, String group, String name, String properties) throws Exception {

    // debug is passed as the raw string here, not parsed. Name and group go in as name then group,
    // the reverse of this method's parameter order.
    return new WSProfile().getWSBaseSaveWeb(id, debug, name, group, properties);
  }

  /**
   * CONSOLE_I_CC_WS_INVOKE_SAVE
   *
   * @param me
   * @param id
   * @param forceMtom
   * @param soapActionURI
   * @param input 以__eol__代替换行的输入
   * @param address
   * @return
   */
  @Mapping("CONSOLE_I_CC_WS_INVOKE_SAVE")
  public String saveAWSCCWSINVOKE(UserContext me, String id, String forceMtom, String soapActionURI, String input, String address) {
    // Restores the line breaks the client encoded as __eol__. For example, "a__eol__b" becomes
    // "a\r\nb". input must not be null.
    input = input.replace("__eol__", "\r\n");
    return new WSProfile().getWSInvokeSaveWeb(id, forceMtom, soapActionURI, input, address);

  }


  /**
   * 获取调用消息
   * @param me
   * @param id wsmodel id
   * @return
   * @throws Exception
   */
  @Mapping("CONSOLE_I_CC_WS_INVOKE_MSG")
  public String msgInvokeAWSCCWS(UserContext me, String id) throws Exception {
    return new WSProfile().getInvokeMsg(id);

  }

  /**
   * Simulate
   *
   * @param me
   * @param id
   * @param input
   * @return
   */
  @Mapping("CONSOLE_I_CC_DESIGN_SIMULATE_WS_PARAMS")
  public String paramsAWSCCDesignSimulateWS(UserContext me, String id, String input) {
    return new WSProfile().showSimulate(id, input);
  }

  @Mapping("CONSOLE_I_CC_GET_APPS")
  public String getApps(UserContext me, String purpose) {
    CCWeb web = new CCWeb(me);
    return web.getAppList(purpose);
  }



  @Mapping("CONSOLE_I_CC_GET_APPNAMES")
  public String getAppsByAppName(UserContext me, String appName) {
    CCWeb web = new CCWeb(me);
    return web.getAppListByAppName(appName);
  }

  @Mapping("CONSOLE_I_CC_GET_APP_CATEGORYLIST")
  public String getCCCategory(UserContext me, String appId) {
    CCWeb web = new CCWeb(me);
    return web.getCCCategory(appId);
  }

  @Mapping("CONSOLE_I_CC_GET_APP_ITMESLIST")
  public String getItems(UserContext me, String appId, String cid) {
    CCWeb web = new CCWeb(me);
    return web.getCCItems(appId, cid);
  }

  @Mapping("CONSOLE_I_CC_REMOVE_KEYSTORE")
  public String removeKeyStore(UserContext me, String id) {
    WsKeyStoreProfile web = new WsKeyStoreProfile();
    return web.removeKeyStore(id);
  }

  @Mapping("CONSOLE_I_CC_SERVICE_GET_DATA")
  public String getCcListData(UserContext me, String service, String start, String size, String filter) {
    CCWeb web = new CCWeb(me);
    // The -1 values are always overwritten below.
    int startnum = -1;
    int sizenum = -1;
    if (!StringUtils.isEmpty(start)) {
      // A non-numeric start or size throws NumberFormatException before any lookup.
      startnum = Integer.parseInt(start);
    } else {
      startnum = 0;
    }
    if (!StringUtils.isEmpty(size)) {
      sizenum = Integer.parseInt(size);
    } else {
      // When start and size are missing the defaults are 0 and 30, so the first 30 entries are
      // returned.
      sizenum = 30;
    }

    return web.getCCListDatas(service, startnum, sizenum, filter);
  }

  @Mapping("CONSOLE_I_CC_ALL_LOGJSON")
  public String getAllCcLogs(UserContext me, String start, String size, String startTime, String endTime, String dateFlag, String ccType, String ccId, String appId) {
    CCWeb web = new CCWeb(me);
    // Unlike getCcListData, start and size are passed on as unparsed strings.
    return web.getAllCcLog(start, size, startTime, endTime, dateFlag, ccType, ccId, appId);
  }

  @Mapping("CONSOLE_I_CC_GET_RELATION")
  public String getCCRelation(UserContext me, String ccId) {
    CCWeb web = new CCWeb(me);
    return web.getCCRelation(ccId);
  }

  @Mapping("CONSOLE_I_CC_LOGJSON")
  public String getCcLogs(UserContext me, String start, String size, String startTime, String endTime, String dateFlag, String ccType, String serviceType, String ccId, String appId) {
    CCWeb web = new CCWeb(me);
    // serviceType is the only filter this mapping adds over the all-logs mapping above.
    return web.getCcLogs(start, size, startTime, endTime, dateFlag, ccType, serviceType, ccId, appId);
  }

  @Mapping("CONSOLE_I_CC_GET_LIST_BY_NAME")
  public String getCcListByName(UserContext me, String ccName) {
    CCWeb web = new CCWeb(me);
    // The user context goes to the lookup as well, unlike most other CCWeb calls here.
    return web.getCcListByName(me, ccName);
  }
}
