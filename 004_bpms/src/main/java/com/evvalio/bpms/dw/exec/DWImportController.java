/*
 * Routes data window Excel import commands to DWImportWeb, creating one new instance per request
 * from the user context, appId and processGroupId. After the form items of a view are fetched and
 * an uploaded file is checked, the later steps each carry an id value sent by the client: recheck,
 * check progress and result, pre-import event, import progress and result, stop, error messages
 * and cache removal. The controller keeps no state and checks neither the id nor the order of
 * steps; all sequencing and validation sit in DWImportWeb.
 */
package com.evvalio.bpms.dw.exec;

import com.evvalio.bpms.dw.exec.web.DWImportWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * Every route builds DWImportWeb with appId and processGroupId, and the remaining values are
 * forwarded as raw strings with no defaults.
 */
@Controller
public class DWImportController {

	/**
	 * 获取表单字段项
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @return
	 */
	@Mapping("CLIENT_DW_IMPORT_GETFORMITEMS")
	public String getFormItems(UserContext me,String dwViewId,String processGroupId,String appId){
		DWImportWeb web=new DWImportWeb(me, appId, processGroupId);
		return web.getFormItems(dwViewId);
	}
	/**
	 * 检测excel
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @param importFiles
	 * @param importStrategy
	 * @return
	 */
	@Mapping("CLIENT_DW_IMPORT_CHECKEXCELFILE")
	public String checkExcelFile(UserContext me,String dwViewId,String processGroupId,String appId,String importFiles,String importStrategy){
		DWImportWeb web=new DWImportWeb(me, appId, processGroupId);
		// importFiles and importStrategy are forwarded as raw text, so their contents are
		// interpreted inside checkExcelFile.
		return web.checkExcelFile(dwViewId,importFiles,importStrategy);
	}
	/**
	 * 再次检测excel
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @param id
	 * @param header
	 * @return
	 */
	@Mapping("CLIENT_DW_IMPORT_RECHECKEXCELFILE")
	public String reCheckExcelFile(UserContext me,String dwViewId,String processGroupId,String appId,String id,String header) {
		DWImportWeb web=new DWImportWeb(me, appId, processGroupId);
		// The arguments are reordered: id and header go first and dwViewId last, unlike the
		// parameter list.
		return web.reCheckExcelFile(id,header,dwViewId);
	}
	/**
	 * 获取检测进度
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @param id
	 * @return
	 */
	@Mapping("CLIENT_DW_IMPORT_GETCHECKPROCESS")
	public String getCheckPorgress(UserContext me,String dwViewId,String processGroupId,String appId,String id) {
		DWImportWeb web=new DWImportWeb(me, appId, processGroupId);
		// Check progress is looked up by id alone.
		return web.getCheckPorgress(id);
	}
	
	/**
	 * 获取检测结果
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @param id
	 * @param header
	 * @return
	 */
	@Mapping("CLIENT_DW_IMPORT_GETCHECKRESULT")
	public String getCheckResult(UserContext me,String dwViewId,String processGroupId,String appId,String id,String header) {
		DWImportWeb web=new DWImportWeb(me, appId, processGroupId);
		// header is forwarded with the id, as in the recheck route.
		return web.getCheckResult(id,header);
	}
	
	/**
	 * 执行导入前事件
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @param id
	 * @return
	 */
	@Mapping("CLIENT_DW_IMPORT_EXECUTEIMPORTEVENT")
	public String executeImportEvent(UserContext me,String dwViewId,String processGroupId,String appId,String id) {
		DWImportWeb web=new DWImportWeb(me, appId, processGroupId);
		// The pre-import event is run for the given id only, with no check here that a check step
		// came first.
		return web.executeImportEvent(id);
	}
	
	/**
	 * 获取导入进度
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @param id
	 * @return
	 */
	@Mapping("CLIENT_DW_IMPORT_GETIMPORTPROCESS")
	public String getImportProcess(UserContext me,String dwViewId,String processGroupId,String appId,String id) {
		DWImportWeb web=new DWImportWeb(me, appId, processGroupId);
		return web.getImportProcess(id);
	}
	
	
	/**
	 * 停止导入任务
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @param id
	 * @return
	 */
	@Mapping("CLIENT_DW_IMPORT_STOP")
	public String stopImport(UserContext me,String dwViewId,String processGroupId,String appId,String id) {
		DWImportWeb web=new DWImportWeb(me, appId, processGroupId);
		// Stopping is requested by id only, with no check here that an import exists for it.
		return web.stopImport(id);
	}
	
	/**
	 * 删除导入缓存
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @param id
	 * @return
	 */
	@Mapping("CLIENT_DW_IMPORT_REMOVECACHE")
	public String removeImpCache(UserContext me,String dwViewId,String processGroupId,String appId,String id) {
		DWImportWeb web=new DWImportWeb(me, appId, processGroupId);
		// Cache removal is the one id-based step here that also receives dwViewId.
		return web.removeImpCache(id,dwViewId);
	}
	/**
	 * 获取导入错误信息
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @param id
	 * @param formDefId
	 * @param boDefName
	 * @param boItemName
	 * @param pageSize
	 * @param pageNo
	 * @return
	 */
	@Mapping("CLIENT_DW_IMPORT_GETERRORMSG")
	public String getErrorMsg(UserContext me,String dwViewId,String processGroupId,String appId,String id,String formDefId,String boDefName,String boItemName,String pageSize,String pageNo) {
		DWImportWeb web=new DWImportWeb(me, appId, processGroupId);
		// pageSize and pageNo stay strings, so any parsing and any defaults for empty values
		// happen inside getErrorMsg.
		return web.getErrorMsg(id,formDefId,boDefName,boItemName,pageSize,pageNo);
	}
	
	
	/**
	 * 获取导入结果
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @param id
	 * @return
	 */
	@Mapping("CLIENT_DW_IMPORT_GETIMPORTRESULT")
	public String getImportResult(UserContext me,String dwViewId,String processGroupId,String appId,String id) {
		DWImportWeb web=new DWImportWeb(me, appId, processGroupId);
		return web.getImportResult(id);
	}
	
	/**
	 * 根据ip获取当前数据窗口执行的导入任务
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @return
	 */
	@Mapping("CLIENT_DW_IMPORT_GETIMPORTTASKBYIP")
	public String getImportTaskByIp(UserContext me,String dwViewId,String processGroupId,String appId) {
		DWImportWeb web=new DWImportWeb(me, appId, processGroupId);
		// This route takes no id: the task lookup is made from dwViewId alone, inside
		// getImportTaskByIp.
		return web.getImportTaskByIp(dwViewId);
	}
}
