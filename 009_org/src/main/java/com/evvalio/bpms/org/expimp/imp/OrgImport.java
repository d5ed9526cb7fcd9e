/*
 * Runs an organization import job in two phases, validation then import, with `validate`,
 * `executeImport` and `validSize` left to subclasses. The base class gathers validation results
 * per file row and turns them into a report or log lines. It publishes progress to two caches
 * keyed by the job id and appends text to a log file that `getImportResult` reads back. It also
 * resolves company names, "/"-separated department paths and "group/role" names to ids, optionally
 * inserting missing companies and departments on a caller-supplied connection.
 */
package com.evvalio.bpms.org.expimp.imp;

import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.dao.Department;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.expimp.cache.OrgImpProgressCache;
import com.evvalio.bpms.org.expimp.cache.ValidateProgressCache;
import com.evvalio.bpms.org.expimp.imp.model.DepartmentImportModel;
import com.evvalio.bpms.org.expimp.imp.model.ImportModel;
import com.evvalio.bpms.org.expimp.imp.model.ValidateResult;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.impl.CompanyModelImpl;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class OrgImport implements Serializable {
	/**
	 * Maps a file row number to every validation result recorded for it. It is filled by
	 * `appendValidateResult` and read by the report, log and error-check methods.
	 */
	private Map<Integer, List<ValidateResult>> results = new ConcurrentHashMap<>();
	/**
	 * Maps a parent department id to the last order index handed out under it during this job, so
	 * siblings created here get consecutive indexes.
	 */
	private Map<String, Integer> departOrderIndexMap = new ConcurrentHashMap<>();

	protected String fileToImport;
	protected String logFilePath;
	protected boolean headValid = true;

	private String id;

	/**
	 * Set by `stopImport`; nothing in this class reads it.
	 */
	protected boolean stop;

	public OrgImport(String id, String fileToImport) {
		this.fileToImport = fileToImport;
		this.id = id;
	}

	public abstract void validate();

	public abstract void executeImport();
	
	/**
	 * Count of usable data rows, reported by `getValidateResult` as `validDataSize` and in the
	 * summary line.
	 */
	protected abstract int validSize();

	public String getLogFilePath() {
		return logFilePath;
	}

	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}

	public void stopImport() {
		this.stop = true;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Progress lives in a shared cache keyed by `id`, so calling `setId` changes which entry this
	 * and the other progress methods read and write.
	 */
	public int getValidateProgress() {
		return ValidateProgressCache.getProgress(id);
	}

	public int getImportProgress() {
		return OrgImpProgressCache.getProgress(id);
	}

	protected void setImportProgress(int progress) {
		OrgImpProgressCache.putProgress(id, progress);
	}

	protected void setValidateProgress(int progress) {
		ValidateProgressCache.putProgress(id, progress);
	}

	/**
	 * Returns JSON with `validDataSize` and `validMsg`. The message starts with a "checking"
	 * header, then has one line per row in ascending row order. For example, rows 7 and 3 with one
	 * error each appear as "第3行,…;" and then "第7行,…;".
	 */
	public String getValidateResult() {
		StringBuilder validateBuilder = new StringBuilder();
		validateBuilder.append("正在校验...\n");
		StringBuilder errinfo = new StringBuilder();
		List<Integer> rowsList = new ArrayList<Integer>();
		rowsList.addAll(results.keySet());
		Collections.sort(rowsList);
		for (Integer rowIndex : rowsList) {
			List<ValidateResult> validateResultModels = results.get(rowIndex);
			errinfo.append("第" + rowIndex + "行,");
			for (ValidateResult validateResultModel : validateResultModels) {
				String level =  ValidateResult.getLevel(validateResultModel.getResult());
				errinfo.append(level + ":" + validateResultModel.getMsg()).append(";");
			}
			errinfo.append("\n");
		}

		// With no errors the success text is added only once validation progress reaches 100. If
		// there are errors, they are listed at any progress, and the valid-row total is added only
		// at 100. No errors below 100 leaves just the header.
		if (errinfo.length() == 0 && getValidateProgress() == 100) {
			validateBuilder.append("文档没有问题，可正常导入。");
		} else if (errinfo.length() != 0) {
			validateBuilder.append(errinfo);
			if(getValidateProgress() == 100){
				validateBuilder.append("总共"+ this.validSize() +"条有效数据");
			}
			
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("validDataSize", this.validSize());
		jsonObject.put("validMsg", validateBuilder.toString());
		return jsonObject.toJSONString();
	}

	/**
	 * Reads the whole log file as UTF-8, ending each line with "\n". If the file is missing or
	 * unreadable, the stack trace is printed and whatever was read so far, possibly an empty
	 * string, is returned.
	 */
	public String getImportResult() {
		StringBuilder builder = new StringBuilder();
		InputStreamReader reader = null;
		BufferedReader br = null;
		try {
			reader = new InputStreamReader(new FileInputStream(logFilePath), "UTF-8");
			br = new BufferedReader(reader);
			String s;
			while ((s = br.readLine()) != null) {
				builder.append(s).append("\n");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
		return builder.toString();
	}

	/**
	 * Creates the row's list on first use, so a row can collect several results in the order they
	 * were added.
	 */
	protected void appendValidateResult(int index, ValidateResult validateResult) {
		List<ValidateResult> rowResults = results.get(index);
		if (rowResults == null) {
			rowResults = new ArrayList<ValidateResult>();
			results.put(index, rowResults);
		}
		rowResults.add(validateResult);
	}
	

	protected void appendLog(String content) {
		try {
			// `logFilePath` must contain "/". Otherwise `index` is -1 and `substring` throws an
			// unchecked exception that the IOException handler does not catch.
			int index = logFilePath.lastIndexOf("/");
			String dir = logFilePath.substring(0, index);
			File fileDir = new File(dir);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			// Opens in append mode on every call, so each call adds one line after earlier ones.
			// Write failures are printed and swallowed.
			FileOutputStream fos = new FileOutputStream(logFilePath, true);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
			osw.write(content + "\n");
			osw.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("文件写入失败！" + e);
		}
	}

	/**
	 * Writes one log line per row with results, sorted by row, in the same format as the
	 * validation report but without its header.
	 */
	protected void appendValidateLog() {
		List<Integer> rowsList = new ArrayList<Integer>();
		rowsList.addAll(results.keySet());
		Collections.sort(rowsList);
		for (Integer rowIndex : rowsList) {
			List<ValidateResult> validateResultModels = results.get(rowIndex);
			StringBuffer errinfo = new StringBuffer();
			errinfo.append("第" + rowIndex + "行,");
			for (ValidateResult validateResultModel : validateResultModels) {
				String level =  ValidateResult.getLevel(validateResultModel.getResult());
				errinfo.append(level + ":" + validateResultModel.getMsg()).append(";");
			}
			appendLog(errinfo.toString());
		}
	}

	/**
	 * Rows with no recorded results count as error-free.
	 */
	protected boolean containsErrorResult(ImportModel impModel) {
		List<ValidateResult> rowResults = results.get(impModel.getRow());
		if (rowResults != null) {
			for (ValidateResult validateResultModel : rowResults) {
				// An error result (-1) marks a row as failed. Results of other levels do not block
				// the row.
				if (validateResultModel.getResult() == ValidateResult.VALIDATE_ERROR) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Finds the company by exact name match in `CompanyCache`, then walks the department path
	 * under it. If the company is absent it returns null, unless `forceCreate` is set, in which
	 * case it inserts a company with number "0" and empty text fields.
	 */
	public String getDepartmentId(Department departmentDao, Connection connection, DepartmentImportModel impModel,
			boolean forceCreate) {
		List<CompanyModel> companys = CompanyCache.getList();
		String companyId = null;
		for (CompanyModel companyModel : companys) {
			if (companyModel.getName().equals(impModel.getCompanyName())) {
				companyId = companyModel.getId();
				break;
			}
		}

		if (companyId == null) {
			if (!forceCreate) {
				return null;
			}
			CompanyModelImpl model = new CompanyModelImpl();
			model.setName(impModel.getCompanyName());
			model.setNo("0");
			model.setDesc("");
			model.setExt1("");
			model.setExt2("");
			model.setExt3("");
			model.setExt4("");
			model.setExt5("");
			model.setType("");
			int r = OrgDaoFactory.createCompany().insert(connection, model);
			// A non-positive insert count aborts the import with an `AWSException` naming the
			// company.
			if (r <= 0) {
				throw new AWSException("创建公司失败，公司名称：" + impModel.getCompanyName());
			}
			// Takes the id held by the model after the insert call.
			companyId = model.getId();
		}

		DepartmentModel departmentModel = getDepartment(impModel.getRow(), departmentDao, connection, impModel, companyId, forceCreate);
		if (departmentModel != null) {
			return departmentModel.getId();
		}
		return null;
	}

	// Walks the "/"-separated department path from the company root, creating missing levels when forceCreate is set
	private DepartmentModel getDepartment(int row, Department departmentDao, Connection connection,
			DepartmentImportModel departImportModel, String companyId, boolean forceCreate) {
		String departmentFullPath = departImportModel.getDepartmentFullPath().substring(0,
				departImportModel.getDepartmentFullPath().length());
		// For example, "Sales/East/Team A" splits into three levels. "Sales" is looked up among
		// the company's top-level departments, those with parent "0".
		String[] paths = departmentFullPath.split("/");
		String rootDepartmentName = paths[0];
		List<DepartmentModel> departments = DepartmentCache.getListOfParentDepartment(companyId, "0");
		DepartmentModel department = getDepartmentByName(rootDepartmentName, departments);
		if (department == null) {
			if (!forceCreate) {
				return null;
			}

			DepartmentImportModel importModel = null;
			// Only the department the row actually describes, the last path element, is built from
			// the row's own model with its id, type, dates and extension fields. Intermediate
			// levels get a blank model, so they carry just the name, company and parent, with
			// empty-string defaults.
			if (paths.length == 1) {
				importModel = departImportModel;
			} else {
				importModel = new DepartmentImportModel();
			}
			importModel.setCompanyId(companyId);
			importModel.setParentDepartId("0");
			department = createDepartmentModel(departmentDao, connection, rootDepartmentName, importModel);
		}
		if (paths.length == 1) {
			return department;
		} else {
			// Each later level is matched among the children of the department found or created
			// for the previous level. It stops with null at the first missing level when creation
			// is not forced.
			for (int i = 1; i < paths.length; i++) {
				String departmentName = paths[i];
				String parentDepartId = department.getId();
				departments = DepartmentCache.getSubDepartments(parentDepartId);
				department = getDepartmentByName(departmentName, departments);
				if (department == null) {
					if (!forceCreate) {
						return null;
					}
					DepartmentImportModel importModel = null;
					if (i == paths.length - 1) {
						importModel = departImportModel;
					} else {
						importModel = new DepartmentImportModel();
					}

					importModel.setCompanyId(companyId);
					importModel.setParentDepartId(parentDepartId);
					department = createDepartmentModel(departmentDao, connection, departmentName, importModel);
				}
			}
		}
		return department;
	}

	// Fetches the next order index from the database once per parent, then increments it locally
	private int getDepartmentOrderIndex(Department departmentDao, Connection conn, String companyId,
			String parentDepartId) {
		// The first request for a parent asks the DAO for its next index, say 5. Later requests
		// for the same parent return 6, 7 and so on from the map without querying the database
		// again.
		if (departOrderIndexMap.containsKey(parentDepartId)) {
			departOrderIndexMap.put(parentDepartId, (departOrderIndexMap.get(parentDepartId)).intValue() + 1);
		} else {
			int orderIndex = departmentDao.getNextOrderIndexValue(conn, companyId, parentDepartId);
			departOrderIndexMap.put(parentDepartId, orderIndex);
		}
		return departOrderIndexMap.get(parentDepartId).intValue();
	}

	private DepartmentModel createDepartmentModel(Department departmentDao, Connection connection,
			String departmentName, DepartmentImportModel importModel) {
		DepartmentModelImpl model = new DepartmentModelImpl();
		// The row's id is used only when supplied; otherwise the model keeps whatever id it gets
		// by default.
		if (importModel.getId() != null) {
			model.setId(importModel.getId());
		}
		model.setCompanyId(importModel.getCompanyId());
		model.setName(departmentName);
		model.setParentDepartmentId(importModel.getParentDepartId());
		model.setType(importModel.getDepartmentType());
		model.setDesc(importModel.getDepartmentDes());
		// Null text fields become "", and date fields are parsed only when present and left null
		// otherwise.
		model.setNo(importModel.getDepartmentNo() == null ? "" : importModel.getDepartmentNo());
		model.setZone(importModel.getDepartmentZone() == null ? "" : importModel.getDepartmentZone());
		model.setExt1(importModel.getExt1() == null ? "" : importModel.getExt1());
		model.setExt2(importModel.getExt2() == null ? "" : importModel.getExt2());
		model.setExt3(importModel.getExt3() == null ? "" : importModel.getExt3());
		model.setExt4(importModel.getExt4() == null ? "" : importModel.getExt4());
		model.setExt5(importModel.getExt5() == null ? "" : importModel.getExt5());
		model.setBeginDate(importModel.getBeginDate() == null ? null : UtilDate.parseTsFromDate(importModel.getBeginDate()));
		model.setEndDate(importModel.getEndDate() == null ? null : UtilDate.parseTsFromDate(importModel.getEndDate()));
		model.setCreateDate(importModel.getCreateDate() == null ? null : UtilDate.parseTsFromDate(importModel.getCreateDate()));
		model.setUpdateDate(importModel.getUpdateDate() == null ? null : UtilDate.parseTsFromDate(importModel.getUpdateDate()));
		model.setClosed(importModel.getIsClosed());
		model.setCloseDate(importModel.getCloseDate() == null ? null : UtilDate.parseTsFromDate(importModel.getCloseDate()));
		// The order index is drawn before the insert, so a failed insert still uses up that index
		// in the map.
		model.setOrderIndex(
				getDepartmentOrderIndex(departmentDao, connection, importModel.getCompanyId(), importModel.getParentDepartId()));
		int r = departmentDao.insert(connection, model);
		if (r > 0) {
			return model;
		} else {
			// The failure message looks up the company name in `CompanyCache` by the model's
			// company id.
			throw new AWSException("创建部门失败，部门名称：" + departmentName+", 公司名称："+ CompanyCache.getModel(importModel.getCompanyId()).getName());
		}
	}

	/**
	 * Exact, case-sensitive name match; the first match in list order wins, and null means none
	 * matched.
	 */
	private DepartmentModel getDepartmentByName(String departmentName, List<DepartmentModel> departments) {
		for (DepartmentModel departmentModel : departments) {
			if (departmentModel.getName().equals(departmentName)) {
				return departmentModel;
			}
		}
		return null;
	}

	public String getRoleId(String roleName) {
		// Expects exactly "group/role", such as "HR/Manager"; any other number of parts returns
		// null. Only the role part is trimmed before matching, while the group part is passed to
		// the cache as is.
		String[] rolePaths = roleName.split("/");
		if (rolePaths.length != 2) {
			return null;
		}
		List<RoleModel> roles = RoleCache.getListOfGroup(rolePaths[0]);
		for (RoleModel roleModel : roles) {
			if (roleModel.getName().equals(rolePaths[1].trim())) {
				return roleModel.getId();
			}
		}
		return null;
	}
	
	
	/**
	 * Captures the output of `printStackTrace` into a string, for example so a caller can write it
	 * into the log.
	 */
	public static String getStackTrace(Throwable t)  
    {  
        StringWriter sw = new StringWriter();  
        PrintWriter pw = new PrintWriter(sw);  
        try  
        {  
            t.printStackTrace(pw);  
            return sw.toString();  
        }  
        finally  
        {  
            pw.close();  
        }  
    }  
}
