package com.evvalio.bpms.bo.engine;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.bigtext.WorkFlowBigText;
import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.commons.formfile.FormFileUtil;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.processor.SecurityProcessorHelper;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.TypeUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.APIErrorHander;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.evvalio.sdk.local.api.internal.BOQueryAPIImpl;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BOEngine implements BOEngineInterface {
    private BOContext boContext;

    private BOEngine(BOContext boContext) {
        this.boContext = boContext;
    }

    public static BOEngine newInstance(BOContext boContext) {
        if (boContext == null) {
            throw new IllegalArgumentException("BOContext Must Set");
        }
        return new BOEngine(boContext);
    }

    @Override
    public int create(final BO data) throws AWSDataAccessException {
        final BOModel boModel = getBOContext().getBoModel();
        final Map<String, Object> paraMap = toCreateMap(data);
        final String sql = DBSql.getInsertStatement(boModel.getName(), paraMap);
        if (data.containsKey("BINDID") && !SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAutoDeleteNoBoDataProcessInst", true)) {
            ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(data.getProcessDefId());
            //先更新流程实例表的是否在回收站字段
            ProcessRuntimeDaoFactory.createProcessInstance().setTrash(data.getBindId(), false);
            if (processDefinition != null && processDefinition.getEngineType() == 0) {
                ProcessRuntimeDaoFactory.createTaskInstance().setTrashByProcessInstId(data.getBindId(), false);
            }
        }
        try {
            return BOUtil.execute(getBOContext().getBoModel(), new ConnectionCallback<Integer>() {
                @Override
                public Integer doInConnection(Connection connection)
                        throws SQLException, AWSDataAccessException {
                    //本地数据源且上下文持有连接时使用上下文连接，否则使用回调连接
                    Connection conn = BOUtil.isLocal(getBOContext().getBoModel().getTarget()) && getBOContext().getConn() != null
                            ? getBOContext().getConn() : connection;
                    return DBSql.update(conn, sql, paraMap);
                }
            });
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg.indexOf("AWS_UN_") > -1 || (AWSServerConf.isDB2() && msg.indexOf("-803") > -1)) {
                throw new AWSDataAccessException("违反唯一约束条件");
            }
            throw e;
        }
    }

    private static boolean shouldPersistence(BOModel boModel, BO data, BOItemModel item) {
        //来自BPM表达式视图的BO模型不进行持久化
        if (!item.isCopy() && boModel.getEntityType().equals("VIEW")
                && boModel.getViewType().equals("BOVIEW")) {
            return false;
        }
        //如果持久化模式为虚拟持久化
        if ("VIRTUAL".equals(item.getPersistenceType())) {
            return false;
        }
        if (!data.containsKey(item.getName())) {
            return false;
        }
        return true;
    }

    private Map<String, Object> toCreateMap(BO data) {
        BOModel boModel = getBOContext().getBoModel();
        //设置实体ID
        String id = data.getId();
        if (UtilString.isEmpty(id)) {
            id = UUIDGener.getUUID();
            data.setId(id);
        }
        Map<String, Object> paraMap = new HashMap<String, Object>();
        for (BOItemModel item : boModel.getBoItems()) {
            if (!shouldPersistence(boModel, data, item)) {
                continue;
            }
            Object v = data.get(item.getName());
            if (isFileStorage(item)) {
                setFileStorage(item, data, true);
            } else {
                Object columnValue = getItemValue(v, item, id, true);
                //数字、日期类型值为空时不写入
                if (columnValue == null &&
                        (item.getColumnType().equals("DATE") ||
                                item.getColumnType().equals("NUMBER"))) {
                    continue;
                }
                paraMap.put(item.getName(), columnValue);
            }
        }
        addCreatedOfSys(paraMap, data);
        return paraMap;
    }

    private Map<String, ?> getSampleMap() {
        BO bo = new BO();
        bo.setId("");
        bo.setBindId("");
        bo.setEnd(false);
        bo.setOrgId("");

        bo.setCreateUser("");
        bo.setUpdateUser("");
        bo.setProcessDefId("");
        bo.setCreateDate(new Date());
        bo.setUpdateDate(new Date());
        BOModel model = getBOContext().getBoModel();
        for (BOItemModel item : model.getBoItems()) {
            if (item.isFileStorage()
                    || (!item.isCopy() && model.getEntityType().equals("VIEW") && model.getViewType().equals("BOVIEW")) || (
                    "VIRTUAL".equals(item.getPersistenceType()))) {
                continue;
            }
            if ("TEXT".equals(item.getColumnType())) {
                bo.set(item.getName(), "");
            } else if ("NUMBER".equals(item.getColumnType())) {
                String len = item.getLength();
                if (len.indexOf(',') != -1) {
                    bo.set(item.getName(), 0.0);
                } else {
                    bo.set(item.getName(), 0);
                }
            } else if ("DATE".equals(item.getColumnType())) {
                bo.set(item.getName(), new Timestamp(new Date().getTime()));
            }
        }
        return toCreateMap(bo);
    }

    @Override
    public int[] create(List<BO> datas)
            throws AWSDataAccessException {
        if (!UtilString.isEmpty(datas)) {
            List<Map<String, ?>> batchValues = new ArrayList<Map<String, ?>>();
            for (BO bo : datas) {
                batchValues.add(toCreateMap(bo));
            }
            String sql = getInsertStatement(getBOContext().getBoModel().getName(), getSampleMap());
            return batchUpdate(sql, batchValues);
        }
        return new int[0];
    }

    private int[] batchUpdate(final String sql, final List<Map<String, ?>> batchValues)
            throws AWSDataAccessException {
        return BOUtil.execute(getBOContext().getBoModel(), new ConnectionCallback<int[]>() {
            @Override
            public int[] doInConnection(Connection connection)
                    throws SQLException, AWSDataAccessException {
                //本地数据源且上下文持有连接时使用上下文连接，否则使用回调连接
                Connection conn = BOUtil.isLocal(getBOContext().getBoModel().getTarget()) && getBOContext().getConn() != null
                        ? getBOContext().getConn() : connection;
                return DBSql.batchUpdate(conn, sql, batchValues);
            }
        });
    }

    private static String getInsertStatement(String tableName, Map<String, ?> paraMap) {
        StringBuffer fields = new StringBuffer();
        StringBuffer vars = new StringBuffer();
        for (java.util.Map.Entry<String, ?> entry : paraMap.entrySet()) {
            fields.append(entry.getKey()).append(",");
            vars.append(":").append(entry.getKey()).append(",");
        }
        if (fields.toString().endsWith(",")) {
            fields.setLength(fields.length() - 1);
        }
        if (vars.toString().endsWith(",")) {
            vars.setLength(vars.length() - 1);
        }
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO ").append(tableName).append("(").append(fields.toString()).append(")");
        sql.append(" VALUES ").append("(").append(vars.toString()).append(")");
        return sql.toString();
    }

    @Override
    public int update(BO data)
            throws AWSDataAccessException {
        final StringBuilder SQL = new StringBuilder();
        String id = data.getId();
        if (UtilString.isEmpty(id)) {
            throw new IllegalArgumentException("No ID For BO Update");
        }
        //如果updateuser为null 设置为admin
        if (data.getUpdateUser() == null) {
            data.setUpdateUser("admin");
        }
        SQL.append("UPDATE ").append(getBOContext().getEntityName()).append(" SET ");
        final Map<String, Object> paraMap = new HashMap<String, Object>();
        for (BOItemModel item : getBOContext().getBoModel().getBoItems()) {
            if (!shouldPersistence(getBOContext().getBoModel(), data, item)) {
                continue;
            }
            if (!data.containsKey(item.getName())) {
                continue;
            }

            Object v = data.get(item.getName());
            if (isFileStorage(item)) {
                setFileStorage(item, data, false);
            } else {
                Object columnValue = v == null ? SQLNullValue.newInstance(getType(item)) : getItemValue(v, item, id, true);
                paraMap.put(item.getName(), columnValue);
                SQL.append(item.getName() + "=:" + item.getName() + ",");
            }
        }
        addUpdatedOfSys(SQL, paraMap, data);
        if (paraMap.size() == 0) {
            return 0;
        }
        SQL.setLength(SQL.length() - 1);
        paraMap.put("ID", id);
        SQL.append(" WHERE ID=:ID");
        return BOUtil.execute(getBOContext().getBoModel(), new ConnectionCallback<Integer>() {
            @Override
            public Integer doInConnection(Connection connection)
                    throws SQLException, AWSDataAccessException {
                //本地数据源且上下文持有连接时使用上下文连接，否则使用回调连接
                Connection conn = BOUtil.isLocal(getBOContext().getBoModel().getTarget()) && getBOContext().getConn() != null
                        ? getBOContext().getConn() : connection;
                return DBSql.update(conn, SQL.toString(), paraMap);
            }

        });
    }

    private int getType(BOItemModel item) {
        if ("DATE".equals(item.getColumnType())) {
            return Types.TIMESTAMP;
        } else if ("NUMBER".equals(item.getColumnType())) {
            if (item.getLength().indexOf(',') != -1) {
                return Types.DOUBLE;
            }
            return Types.INTEGER;
        } else {
            return Types.VARCHAR;
        }
    }

    @Override
    public int update(final String bindId, final String fieldName, final Object value) throws AWSDataAccessException {
        BOItemModel itemModel = BOCache.getInstance().getBOItemModelByItemName(getBOContext().getBoModel(), fieldName);

        if (itemModel == null) {
            itemModel = new BOItemModel();
            itemModel.setName(fieldName);
            itemModel.setTitle(fieldName);
            if (fieldName.equals("ID")
                    || fieldName.equals("ORGID")
                    || fieldName.equals("BINDID")
                    || fieldName.equals("CREATEUSER")
                    || fieldName.equals("UPDATEUSER")
                    || fieldName.equals("PROCESSDEFID")) {
                itemModel.setColumnType("TEXT");
            } else if (fieldName.equals("CREATEDATE")
                    || fieldName.equals("UPDATEDATE")) {
                itemModel.setColumnType("DATE");
            } else { // isEnd
                itemModel.setColumnType("NUMBER");
                itemModel.setLength("1");
            }
        } else if (itemModel.isFileStorage()) {
            ProcessInstance processInst = SDK.getProcessQueryAPI().detailById(bindId);
            if (processInst == null) {
                return 0;
            } else {
                if (UtilString.isEmpty(value)) {
                    return 0;
                }
                BO data = new BO();
                data.setProcessDefId(processInst.getProcessDefId());
                data.setBindId(bindId);

                data.set(fieldName, value);
                setFileStorage(itemModel, data, false);
                return 1;
            }
        }

        final String sql = new StringBuilder()
                .append("UPDATE ").append(getBOContext().getEntityName())
                .append(" SET ").append(fieldName).append("=? where ")
                .append("BINDID").append("=?").toString();

        final BOItemModel im = itemModel;
        return BOUtil.execute(getBOContext().getBoModel(), new ConnectionCallback<Integer>() {
            @Override
            public Integer doInConnection(Connection connection)
                    throws SQLException, AWSDataAccessException {
                //本地数据源且上下文持有连接时使用上下文连接，否则使用回调连接
                Connection conn = BOUtil.isLocal(getBOContext().getBoModel().getTarget()) && getBOContext().getConn() != null
                        ? getBOContext().getConn() : connection;
                return DBSql.update(conn, sql, new Object[]{
                        getItemValue(value, im, null, true), bindId
                });
            }

        });
    }

    @Override
    public int delete(final String id)
            throws AWSDataAccessException {

        BO bo = query().detailById(id);

        final String sql = new StringBuilder()
                .append("DELETE FROM ").append(getBOContext().getEntityName())
                .append(" WHERE ").append("ID")
                .append(" = ?").toString();
        int r = BOUtil.execute(getBOContext().getBoModel(), new ConnectionCallback<Integer>() {
            @Override
            public Integer doInConnection(Connection connection)
                    throws SQLException, AWSDataAccessException {
                //本地数据源且上下文持有连接时使用上下文连接，否则使用回调连接
                Connection conn = BOUtil.isLocal(getBOContext().getBoModel().getTarget()) && getBOContext().getConn() != null
                        ? getBOContext().getConn() : connection;
                return DBSql.update(conn, sql, new String[]{
                        id
                });
            }
        });

        if (r > 0) {
            if (bo != null) {
                deleteFile(bo, getBOContext().getBoModel(), getBOContext().getConn());
            }
        }

        return r;
    }

    private boolean isFileStorage(BOItemModel boItemModel) {
        return boItemModel.isFileStorage();
    }

    private void deleteFile(BO data, BOModel boModel, Connection conn) {
        List<BOItemModel> list = boModel.getBoItems();
        for (BOItemModel boItemModel : list) {

            if (isFileStorage(boItemModel)) {
                String processDefId = data.getProcessDefId();
                String bindId = data.getBindId();
                if (processDefId != null && bindId != null) {
                    WorkFlowBigText bigText = new WorkFlowBigText(processDefId, bindId, data.getId(), boItemModel);
                    bigText.getDc().delete();
                    DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(boModel.getAppId(), "-form-ui-editor-"), boModel.getAppId(), bindId, "", "");
                    String filePath = dc.getFilePath();
                    if (hasNoRowsOfBindId(bindId)) {
                        deleteDirectory(filePath);
                    }
                }
            }
            if (boItemModel.getComponentId().equals("AWSUI.File")) {
                removeFiles(data.getId(), boItemModel.getName(), conn);
                DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(boModel.getAppId(), "!form-ui-file-"), boModel.getAppId(), data.getBindId(), "", "");
                String filePath = dc.getFilePath();
                if (data.getBindId() != null && hasNoRowsOfBindId(data.getBindId())) {
                    deleteDirectory(filePath);
                }
            }
            if (boItemModel.getComponentId().equals("AWSUI.hwsignature")) {
                AppAPI appAPI = SDK.getAppAPI();
                String appId = "com.evvalio.apps.formui.hwsignature";
                AppContext hwsignatureContext = appAPI.getAppContext(appId);
                if (hwsignatureContext == null || !appAPI.isActive(hwsignatureContext)) {
                    throw APIErrorHander.causeThrowable(new AWSForbiddenException("手写签批应用未安装或未启动"));
                }
                ResponseObject responseObject = null;
                try {
                    String processDefId = data.getProcessDefId();
                    String bindId = data.getBindId();
                    if (processDefId != null && bindId != null) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("bindId", bindId);
                        params.put("boItemName", boItemModel.getName());
                        responseObject = appAPI.callASLP(appAPI.getAppContext(appId), "aslp://" + appId + "/deleteHwSignatureData", params);
                        if (responseObject.isErr()) {
                            System.out.print(responseObject.getMsg());
                        }
                    }
                } catch (Exception e) {
                    throw APIErrorHander.causeThrowable(e);
                }
            }
        }
    }

    /**
     * 删除路径下的所有文件
     *
     * @param sPath 路径
     * @return 是否成功
     */
    public boolean deleteDirectory(String sPath) {
        // 如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            dirFile.delete();
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag)
                 {
                    break;
                }
            }
            // 删除子目录
            else
             {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                 {
                    break;
                }
            }
        }
        if (!flag) {
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除单个文件
     *
     * @param sPath 得删除文件的路径
     * @return 是否删除成功
     */
    public boolean deleteFile(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 路径为文件且存在则进行删除
        if (file.isFile() && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }

    private boolean hasNoRowsOfBindId(String bindId) {
        List<BO> rest = query().bindId(bindId).list();
        return rest == null || rest.isEmpty();
    }

    private void removeFiles(String boId, String itemName, Connection conn) throws AWSDataAccessException {
        List<FormFile> files = new FormFileDao().query(
                conn,
                "BOID=? AND BOFIELDNAME=?", new Object[]{boId, itemName}).list();
        new MD5();
        for (FormFile formFileModel : files) {
            BOModel boModel = BOCache.getInstance().getModelByEntityName(formFileModel.getBoName());
            BOItemModel boItem = BOCache.getInstance().getBOItemModelByItemName(boModel, formFileModel.getBoItemName());
            FormFileUtil.getInstance().removeFile(null, formFileModel.getId(), formFileModel.getAppId(), boModel.getId(),
                    boItem.getName(), formFileModel.getFileName(), conn);
        }
    }

    private void deleteFiles(List<BO> datas, BOModel boModel, Connection conn) {
        if (datas != null) {
            for (BO data : datas) {
                deleteFile(data, boModel, conn);
            }
        }
    }

    @Override
    public int deleteByBindId(final String bindId) throws AWSDataAccessException {

        List<BO> datas = query().bindId(bindId).list();

        final String sql = new StringBuilder()
                .append("DELETE FROM ").append(getBOContext().getEntityName())
                .append(" WHERE ").append("BINDID")
                .append(" = ?").toString();
        int r = BOUtil.execute(getBOContext().getBoModel(), new ConnectionCallback<Integer>() {
            @Override
            public Integer doInConnection(Connection connection)
                    throws SQLException, AWSDataAccessException {
                //本地数据源且上下文持有连接时使用上下文连接，否则使用回调连接
                Connection conn = BOUtil.isLocal(getBOContext().getBoModel().getTarget()) && getBOContext().getConn() != null
                        ? getBOContext().getConn() : connection;
                return DBSql.update(conn, sql, new String[]{
                        bindId
                });
            }

        });

        if (r > 0) {
            if (datas != null) {
                deleteFiles(datas, getBOContext().getBoModel(), getBOContext().getConn());
            }
        }

        return r;

    }

    @Override
    public BOQueryAPI query() {
        return (new BOQueryAPIImpl(this).sql(
                "SELECT * FROM " + getBOContext().getEntityName()))
                .countSql("SELECT ID FROM " + getBOContext().getEntityName());
    }

    @Override
    public BOQueryAPI query(boolean loadBigText) {
        return (new BOQueryAPIImpl(this).sql(
                "SELECT * FROM " + getBOContext().loadBigText(loadBigText).getEntityName()))
                .countSql("SELECT ID FROM " + getBOContext().getEntityName());
    }

    public static Object getItemValue(Object v, BOItemModel item, String id, boolean isEncrypt) {
        if ("NUMBER".equals(item.getColumnType())) {
            if (!UtilString.isEmpty(v)) {
                String len = item.getLength();
                Class<?> c = len.indexOf(",") == -1 ? Long.class
                        : Double.class;
                return TypeUtil.convert(v, c);
            }
            return null;
        } else if ("DATE".equals(item.getColumnType())) {
            if (!UtilString.isEmpty(v)) {
                return TypeUtil.convert(v, Timestamp.class);
            }
            return null;
        } else {
            String text = TypeUtil.convert(v, String.class);
            if (UtilString.isEmpty(text)) {
                text = "";
            }
            if(text.contains("\u000B")){
                text = text.replaceAll("\u000B","");
            }
            if(text.contains("\uFFFD")){
                text = text.replaceAll("\uFFFD","");
            }
            if (item.getTitle().indexOf("**") == 0) {
                if (UtilString.isEmpty(id)) {
                    throw new IllegalArgumentException("Miss ID Value When Encrypt["
                            + item.getTitle() + "/" + item.getName() + "]");
                }
                String password = item.getId().substring(0, 18) + "~:" + id;
                if (UtilString.isEmpty(text)) {
                    text = "";
                }
                if (isEncrypt) {
                    Map<String,Object> params = new HashMap<String, Object>();
                    params.put("password",password);
                    params.put("content",text);
                    text = SecurityProcessorHelper.fireEncryptContent(params);
                } else {
                    Map<String,Object> params = new HashMap<String, Object>();
                    params.put("password",password);
                    params.put("content",text);
                    text = SecurityProcessorHelper.fireDecryptContent(params);
                }
            }
            return text;
        }
    }

    private void addCreatedOfSys(Map<String, Object> paraMap, BO data) {
        if (data.containsKey("ID")) {
            paraMap.put("ID", data.getId());
        }
        if (data.containsKey("ORGID")) {
            paraMap.put("ORGID", data.getOrgId());
        }
        if (data.containsKey("CREATEUSER")) {
            paraMap.put("CREATEUSER", data.getCreateUser());
            paraMap.put("UPDATEUSER", data.containsKey("UPDATEUSER") ? data.getUpdateUser() : data.getCreateUser());
        }
        if (data.containsKey("PROCESSDEFID")) {
            paraMap.put("PROCESSDEFID", data.getProcessDefId());
        }
        if (data.containsKey("BINDID")) {
            paraMap.put("BINDID", data.getBindId());
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (data.containsKey("CREATEDATE")) {
            paraMap.put("CREATEDATE", data.getCreateDate());
        } else {
            paraMap.put("CREATEDATE", now);
        }
        if (data.containsKey("UPDATEDATE")) {
            paraMap.put("UPDATEDATE", data.getUpdateDate());
        } else {
            paraMap.put("UPDATEDATE", now);
        }
        paraMap.put("ISEND", 0);
    }

    private void addUpdatedOfSys(StringBuilder sql, Map<String, Object> paraMap, BO data) {
        if (data.containsKey("UPDATEUSER")) {
            sql.append("UPDATEUSER=:UPDATEUSER,");
            paraMap.put("UPDATEUSER", data.getUpdateUser());
        }
        paraMap.put("UPDATEDATE",new Timestamp(new Date().getTime()));
        sql.append("UPDATEDATE=:UPDATEDATE,");
        if (data.containsKey("ISEND")) {
            sql.append("ISEND=:ISEND,");
            paraMap.put("ISEND", data.isEnd() ? 1 : 0);
        }

        if (data.containsKey("BINDID")) {
            sql.append("BINDID=:BINDID,");
            paraMap.put("BINDID", data.getBindId());
        }
    }

    private void setFileStorage(BOItemModel item, BO data, boolean create) {
        String processDefId = data.getProcessDefId();
        String bindId = data.getBindId();
        String v = data.getString(item.getName());
        if (UtilString.isEmpty(v) && create) {
            return;
        }
        if (UtilString.isEmpty(processDefId) || UtilString.isEmpty(bindId)) {
            if (!UtilString.isEmpty(v)) {
                throw new AWSIllegalArgumentException(
                        "大文本字段[" + item.getBoModelId() + "/" + item.getName() + "]保存失败，请设置processDefId、bindId属性");
            }
            return;
        }
        WorkFlowBigText bigText = new WorkFlowBigText(processDefId, bindId, data.getId(), item);
        if (UtilString.isEmpty(v)) {
            bigText.getDc().delete();
        } else {
            bigText.setBigText(v);
        }
    }

    public BOContext getBOContext() {
        return this.boContext;
    }
}
