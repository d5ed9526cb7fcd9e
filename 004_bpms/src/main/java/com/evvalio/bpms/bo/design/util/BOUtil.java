/*
 * Reads column metadata of database tables into field models, maps JDBC column types to a
 * per-database triple of SQL type, field type and UI component, and checks whether tables exist or
 * how many rows they hold. Every method that touches a database picks between the local database
 * through DBSql and a named external datasource through Adapter.DB or the RDS API. That choice is
 * made by isLocal, and the connection is released through the matching side in a finally block.
 * getBOItemModels passes each column through changeType, which branches on the configured server
 * database rather than on the datasource's own type. Model cloning and the comparators serve
 * callers that copy or sort BOModel lists.
 */
package com.evvalio.bpms.bo.design.util;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOIndexModel;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bo.design.web.BOViewDataTabWeb;
import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.commons.database.DBUtils;
import com.evvalio.bpms.commons.database.DBUtils.SUPPLY;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BOUtil {
	/**
	 * Datasource name that is treated as the local database; isLocal also treats null or empty
	 * names as local.
	 */
	public static final String DB_RES_LOCAL = "_local";

	/**
	 * 本地数据库是否可用
	 * 
	 * @return
	 */
	public static boolean isDatabaseUsage() {
		// The probe defaults to a plain select, but Oracle and DB2 need a dummy table in the from
		// clause, so the text is swapped before it runs. The method returns true only when the
		// query runs without any exception; every failure of any kind yields false.
		String sql = "select 1";
		if (AWSServerConf.isOracle()) {
			sql = "SELECT 1 from dual";
		} else if (AWSServerConf.isDB2()) {
			sql = "SELECT 1 FROM sysibm.sysdummy1";
		}
		try {
			DBSql.getInt(sql);
			return true;
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * 当前用户是否为模型管理员
	 * 
	 * @param uid
	 * @param boModel
	 * @return
	 */
	public static boolean modelManager(String uid, BOModel boModel) {
		// Delegates wholly to the model; a null boModel throws NullPointerException.
		return boModel.isAdministrator(uid);
	}

	/**
	 * boModel是否含有带复制属性字段的模型
	 * 
	 * @param boModelId
	 * @return
	 */
	public static boolean hasCopyBOModel(String boModelId) {
		// Looks the model up in BOCache, so an unknown id gives false; the scan stops at the first
		// item flagged as copy.
		BOModel boModel = BOCache.getInstance().getModel(boModelId);
		if (boModel != null) {
			for (BOItemModel m : boModel.getBoItems()) {
				if (m.isCopy()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 通过表名，获取表格的字段信息
	 * 
	 * @param _tableName 表名
	 * @return BOItem集合
	 */
	public static List<BOItemModel> getBOItemModels(String _tableName, String datasource) {
		// Same as the three-argument form with isSqlType false, so column types come back as field
		// types such as TEXT or NUMBER rather than SQL type text.
		return getBOItemModels(_tableName, datasource, false);
	}

	/**
	 * 通过表名，获取表格的字段信息
	 * 
	 * @param _tableName 表名
	 * @return BOItem集合
	 */
	public static List<BOItemModel> getBOItemModels(String _tableName, String datasource, boolean isSqlType) {
		// The cached model may be null; it only decides below whether system columns are kept.
		final BOModel boModel = BOCache.getInstance().getModelByEntityName(_tableName);
		Connection conn = null;
		final List<BOItemModel> models = new ArrayList<BOItemModel>();
		try {
			if (isLocal(datasource)) {
				conn = DBSql.open();
			} else {
				conn = Adapter.DB.binding(datasource).open();
			}
			StringBuilder sql = new StringBuilder();
			// The condition 0>1 is never true, so the query returns no rows but still exposes the
			// result set metadata that the handler reads.
			sql.append("select * from ").append(_tableName).append(" where 0>1 ");
			DBSql.query(conn, sql.toString(), new ResultSetHandler() {
				@Override
				public void handle(ResultSet rset) throws SQLException { // 处理结果，
					ResultSetMetaData rsetMetaData = rset.getMetaData();
					String column = "";
					// JDBC metadata columns are numbered from 1, so the loop runs through
					// getColumnCount inclusive.
					for (int i = 1; i <= rsetMetaData.getColumnCount(); i++) {
						column = rsetMetaData.getColumnName(i);
						// A column is kept when the cached model's view type is COMMON or when
						// isBoColumn rejects it; with no cached model, only the isBoColumn test
						// applies.
						if (boModel != null ? (boModel.getViewType().equals("COMMON"))
								|| (!BOViewDataTabWeb.isBoColumn(column)) : !BOViewDataTabWeb.isBoColumn(column)) {
							BOItemModel model = new BOItemModel();
							model.setName(rsetMetaData.getColumnName(i));
							// The title falls back to the column name when the label is null or
							// empty.
							model.setTitle(
									(rsetMetaData.getColumnLabel(i) != null && !rsetMetaData.getColumnLabel(i).equals(""))
											? rsetMetaData.getColumnLabel(i)
											: rsetMetaData.getColumnName(i));
							String[] metaType = changeType(model, rsetMetaData.getColumnType(i),
									rsetMetaData.getColumnDisplaySize(i));
							// changeType returns SQL type, field type and component id at indexes
							// 0, 1 and 2. isSqlType picks index 0 or 1 for the stored column type,
							// while metaType[1] is still used below to detect dates.
							String columnType = isSqlType ? metaType[0] : metaType[1];
							model.setColumnType(columnType);
							// Length is the precision, or the display size when the driver reports
							// a negative precision.
							String columnLength = ((rsetMetaData.getPrecision(i) < 0) ? rsetMetaData.getColumnDisplaySize(i)
									: rsetMetaData.getPrecision(i)) + "";
							// A NUMBER with positive scale becomes "precision,scale"; for example,
							// precision 10 and scale 2 give "10,2". It matches only when the
							// chosen type is exactly NUMBER, which with isSqlType true happens
							// only in the Oracle and Oscar branch.
							if (columnType.equals("NUMBER") && rsetMetaData.getScale(i) > 0) {
								columnLength = rsetMetaData.getPrecision(i) + "," + rsetMetaData.getScale(i);
							}
							// Date fields always store length 0, whatever the driver reported.
							if (metaType[1].equals("DATE")) {
								columnLength = "0";
							}
							// Text lengths over 2000 are cut to 2000, so 4000 becomes "2000".
							// parseInt is reached only for text types, whose length is a plain
							// number because the "p,s" form arises only for NUMBER. The prefix
							// VARCHAR also matches VARCHAR2.
							if ((columnType.startsWith("VARCHAR") || (columnType.equals("TEXT")))
									&& Integer.parseInt(columnLength) > 2000) {
								columnLength = "2000";
							}
							model.setLength(columnLength);
							// Index 2 of the changeType result is the UI component id.
							model.setComponentId(metaType[2]);
							models.add(model);
						}
					}
				}
			}, new Object[] {});
		} finally {
			// Closing goes through the same side that opened the connection, even when opening
			// failed and conn is still null.
			if (isLocal(datasource)) {
				DBSql.close(conn);
			} else {
				Adapter.DB.close(conn);
			}
		}
		return models;
	}

	/**
	 * Linear membership test shared by the type classifiers below.
	 */
	private static boolean contains(int[] list, int javaType) {
		for (int i : list) {
			if (i == javaType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否为数值
	 * 
	 * @param javaType
	 * @return
	 */
	private static boolean isNumber(int javaType) {
		// Integer and decimal codes alike count as numbers; scale is recovered later from the
		// metadata, not here.
		return contains(new int[] { Types.DOUBLE, Types.FLOAT, Types.REAL, Types.TINYINT, Types.SMALLINT,
				Types.INTEGER, Types.BIGINT, Types.NUMERIC, Types.DECIMAL }, javaType);
	}

	/**
	 * 是否为字符
	 * 
	 * @param javaType
	 * @return
	 */
	private static boolean isText(int javaType) {
		return contains(new int[] { Types.VARCHAR, Types.CHAR }, javaType);
	}

	/**
	 * 是否为日期
	 * 
	 * @param javaType
	 * @return
	 */
	private static boolean isDateTime(int javaType) {
		return contains(new int[] { Types.TIMESTAMP, Types.DATE, 2014 }, javaType);
	}

	/**
	 * Maps one JDBC type to three strings: the SQL column type, the field type (TEXT, BIGTEXT,
	 * DATE or NUMBER) and the UI component id. The branch depends on the configured server
	 * database, checked in a fixed order. For example, on MySQL a VARCHAR with display size 5000
	 * is cut to 2000 and gives VARCHAR(2000), TEXT and AWSUI.Text.
	 */
	private static String[] changeType(BOItemModel model, int javaType, int size) {
		String[] type = new String[3];
		// The Informix and PostgreSQL branches throw AWSIllegalArgumentException, naming the
		// column, for any type outside the four groups; the long-text group maps to BIGTEXT.
		if (AWSServerConf.isInformix()) {
			if (isText(javaType)) {
				if (size > 2000) {
					size = 2000;
				}
				type[0] = "VARCHAR(" + size + ")";
				type[1] = "TEXT";
				type[2] = "AWSUI.Text";
			} else if (isDateTime(javaType)) {
				type[0] = "DATETIME";
				type[1] = "DATE";
				type[2] = "AWSUI.Date";
			} else if (isNumber(javaType)) {
				type[0] = "NUMERIC";
				type[1] = "NUMBER";
				type[2] = "AWSUI.Number";
			} else if (contains(new int[] { Types.LONGNVARCHAR, Types.LONGVARBINARY, Types.LONGVARCHAR }, javaType)) {
				// Unlike the text case, the size here is used without the 2000 cap.
				type[0] = "LVARCHAR(" + size + ")";
				type[1] = "BIGTEXT";
				type[2] = "AWSUI.Text";
			} else {
				throw new AWSIllegalArgumentException(
						"AWS Not Support: " + model.getName() + "(" + model.getTitle() + ")" + " => javaType" + javaType);
			}
		} else if (AWSServerConf.isPostgreSQL()) {
			if (isText(javaType)) {
				if (size > 2000) {
					size = 2000;
				}
				type[0] = "VARCHAR(" + size + ")";
				type[1] = "TEXT";
				type[2] = "AWSUI.Text";
			} else if (isDateTime(javaType)) {
				type[0] = "timestamp";
				type[1] = "DATE";
				type[2] = "AWSUI.Date";
			} else if (isNumber(javaType)) {
				type[0] = "NUMERIC";
				type[1] = "NUMBER";
				type[2] = "AWSUI.Number";
			} else if (contains(new int[] { Types.LONGNVARCHAR, Types.LONGVARBINARY, Types.LONGVARCHAR }, javaType)) {
				type[0] = "text";
				type[1] = "BIGTEXT";
				type[2] = "AWSUI.Text";
			} else {
				throw new AWSIllegalArgumentException(
						"AWS Not Support: " + model.getName() + "(" + model.getTitle() + ")" + " => javaType" + javaType);
			}
		} else if (AWSServerConf.isSQLServer() || AWSServerConf.isSybase() || AWSServerConf.isDM()) {
			if (isText(javaType)) {
				if (size > 2000) {
					size = 2000;
				}
				type[0] = "VARCHAR(" + size + ")";
				if (size > 2000) {
					type[1] = "BIGTEXT";
					type[2] = "AWSUI.Textarea";
				} else {
					type[1] = "TEXT";
					type[2] = "AWSUI.Text";
				}
			} else if (isDateTime(javaType)) {
				type[0] = "DATETIME";
				type[1] = "DATE";
				type[2] = "AWSUI.Date";
			} else if (isNumber(javaType)) {
				type[0] = "NUMERIC";
				type[1] = "NUMBER";
				type[2] = "AWSUI.Number";
			} else {
				if (size > 2000) {
					size = 2000;
				}
				type[0] = "VARCHAR(" + size + ")";
				if (size > 2000) {
					type[1] = "BIGTEXT";
					type[2] = "AWSUI.Textarea";
				} else {
					type[1] = "TEXT";
					type[2] = "AWSUI.Text";
				}
			}
		} else if (AWSServerConf.isOracle() || AWSServerConf.isOscar()) {
			if (isText(javaType)) {
				if (size > 2000) {
					size = 2000;
				}
				type[0] = "VARCHAR2(" + size + ")";
				if (size > 2000) {
					type[1] = "BIGTEXT";
					type[2] = "AWSUI.Textarea";
				} else {
					type[1] = "TEXT";
					type[2] = "AWSUI.Text";
				}
			} else if (isDateTime(javaType)) {
				type[0] = "DATE";
				type[1] = "DATE";
				type[2] = "AWSUI.Date";
			} else if (isNumber(javaType)) {
				type[0] = "NUMBER";
				type[1] = "NUMBER";
				type[2] = "AWSUI.Number";
			} else {
				if (size > 2000) {
					size = 2000;
				}
				type[0] = "VARCHAR2(" + size + ")";
				if (size > 2000) {
					type[1] = "BIGTEXT";
					type[2] = "AWSUI.Textarea";
				} else {
					type[1] = "TEXT";
					type[2] = "AWSUI.Text";
				}
			}
		} else if (AWSServerConf.isMySQL()) {
			if (isText(javaType)) {
				if (size > 2000) {
					size = 2000;
				}
				type[0] = "VARCHAR(" + size + ")";
				if (size > 2000) {
					type[1] = "BIGTEXT";
					type[2] = "AWSUI.Textarea";
				} else {
					type[1] = "TEXT";
					type[2] = "AWSUI.Text";
				}
			} else if (isDateTime(javaType)) {
				type[0] = "DATETIME";
				type[1] = "DATE";
				type[2] = "AWSUI.Date";
			} else if (isNumber(javaType)) {
				type[0] = "DECIMAL";
				type[1] = "NUMBER";
				type[2] = "AWSUI.Number";
			} else {
				if (size > 2000) {
					size = 2000;
				}
				type[0] = "VARCHAR(" + size + ")";
				if (size > 2000) {
					type[1] = "BIGTEXT";
					type[2] = "AWSUI.Textarea";
				} else {
					type[1] = "TEXT";
					type[2] = "AWSUI.Text";
				}
			}
		} else if (AWSServerConf.isDB2()) {
			if (isText(javaType)) {
				if (size > 2000) {
					size = 2000;
				}
				type[0] = "VARCHAR(" + size + ")";
				if (size > 2000) {
					type[1] = "BIGTEXT";
					type[2] = "AWSUI.Textarea";
				} else {
					type[1] = "TEXT";
					type[2] = "AWSUI.Text";
				}
			} else if (isDateTime(javaType)) {
				type[0] = "DATE";
				type[1] = "DATE";
				type[2] = "AWSUI.Date";
			} else if (isNumber(javaType)) {
				type[0] = "NUMERIC";
				type[1] = "NUMBER";
				type[2] = "AWSUI.Number";
			} else {
				if (size > 2000) {
					size = 2000;
				}
				type[0] = "VARCHAR(" + size + ")";
				if (size > 2000) {
					type[1] = "BIGTEXT";
					type[2] = "AWSUI.Textarea";
				} else {
					type[1] = "TEXT";
					type[2] = "AWSUI.Text";
				}
			}
		}
		// When no database branch matches, the array is returned with all three entries null.
		return type;
	}

	public static String getSupply(BOModel model) {
		// Starts from the server's own provider and, for an external target, replaces it with the
		// datasource's reported supply; an unrecognized supply raises AWSDataAccessException.
		String provider = AWSServerConf.getDatabaseProvider();
		if (!BOUtil.isLocal(model.getTarget())) {
			SUPPLY supply = SDK.getCCAPI().getRDSAPI(model.getTarget()).getSupply();
			if (supply == SUPPLY.DB2) {
				provider = AWSServerConf.DB_PROVIDER_DB2;
			} else if (supply == SUPPLY.MYSQL) {
				provider = AWSServerConf.DB_PROVIDER_MYSQL;
			} else if (supply == SUPPLY.INFORMIX) {
				provider = AWSServerConf.DB_PROVIDER_INFORMIX;
			} else if (supply == SUPPLY.SQLSERVER) {
				provider = AWSServerConf.DB_PROVIDER_SQLSERVER;
			} else if (supply == SUPPLY.ORACLE) {
				provider = AWSServerConf.DB_PROVIDER_ORACLE;
			} else if (supply == SUPPLY.OSCAR) {
				provider = AWSServerConf.DB_PROVIDER_OSCAR;
			} else if (supply == SUPPLY.SYBASE) {
				provider = AWSServerConf.DB_PROVIDER_SYBASE;
			} else if (supply == SUPPLY.DM) {
				provider = AWSServerConf.DB_PROVIDER_DM;
			} else if (supply == SUPPLY.POSTGRESQL) {
				provider = AWSServerConf.DB_PROVIDER_POSTGRESQL;
			} else {
				throw new AWSDataAccessException("不支持的数据库类型：" + supply);
			}
		}
		return provider;
	}

	public static boolean hasTables(BOModel model) {
		// Checks the model's own target datasource, using the model name as the table name.
		return hasTables(model.getTarget(), model.getName());
	}

	public static boolean hasTables(String entityName) {
		// An empty datasource means the local database.
		return hasTables("", entityName);
	}

	/**
	 * True when every named table exists in the local database.
	 */
	public static boolean hasTables(String[] entityNames) {
		// Stops at the first missing table; an empty array gives true.
		for (String entityName : entityNames) {
			if (!hasTables("", entityName)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isLocal(String datasource) {
		return UtilString.isEmpty(datasource) || DB_RES_LOCAL.equals(datasource);
	}

	/**
	 * Opens a connection for the model's target, passes it to the callback and always releases it;
	 * an SQLException from the callback is wrapped in AWSDataAccessException. For external targets
	 * a CC context is set before opening and cleared in finally, so the set and clear must stay
	 * paired.
	 */
	public static <T> T execute(BOModel boModel, ConnectionCallback<T> cb) {
		Connection conn = null;
		try {
			if (isLocal(boModel.getTarget())) {
				conn = DBSql.open();
			} else {
				DBUtils.setContextOfCC(boModel.getTarget());
				conn = Adapter.DB.binding(boModel.getTarget()).open();
			}
			return cb.doInConnection(conn);
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		} finally {
			if (isLocal(boModel.getTarget())) {
				DBSql.close(conn);
			} else {
				DBUtils.clearContext();
				Adapter.DB.close(conn);
			}
		}
	}

	/**
	 * Opens no connection itself: local models run doInDBsql, and others run doInRDSAPI with the
	 * RDS API for the target. Only SQLException is wrapped.
	 */
	public static <T> T execute(BOModel boModel, ModelCallback<T> cb) {
		try {
			if (isLocal(boModel.getTarget())) {
				return cb.doInDBsql();
			} else {
				RDSAPI api = SDK.getCCAPI().getRDSAPI(boModel.getTarget());
				return cb.doInRDSAPI(api);
			}
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		}
	}

	/**
	 * 验证指定的数据源是否存在指定的表格实体
	 * 
	 * @param datasource 数据源
	 * @param entityName 实体名
	 * @return
	 */
	public static boolean hasTables(String datasource, String entityName) {
		Connection conn = null;
		try {
			if (isLocal(datasource)) {
				conn = DBSql.open();
			} else {
				conn = Adapter.DB.binding(datasource).open();
			}
			StringBuilder sql = new StringBuilder();
			// The 1=2 condition keeps the probe from returning rows; any exception, including a
			// missing table, makes the method return false.
			sql.append("select * from " + entityName + " where 1=2");
			// The context is set just before the probe and cleared in finally before the
			// connection is closed.
			DBUtils.setContextOfCloseSLA();
			DBSql.getString(conn, sql.toString());
			return true;
		} catch (Exception e) {

		} finally {
			DBUtils.clearContext();
			if (isLocal(datasource)) {
				DBSql.close(conn);
			} else {
				Adapter.DB.close(conn);
			}
		}
		return false;
	}

	/**
	 * 获取指定boModel的记录数量
	 * 
	 * @param m
	 * @return
	 */
	public static int getBORecord(final BOModel m) {
		try {
			// The context covers the whole execute call and is cleared in finally; any failure,
			// including a missing table, yields 0.
			DBUtils.setContextOfCloseSLA();
			return BOUtil.execute(m, new ModelCallback<Integer>() {
				// The same SQL serves both paths: the local path reads the alias c, and the RDS
				// path takes the single int result.
				String sql = "select count(id) as c from " + m.getName();

				@Override
				public Integer doInDBsql() throws SQLException {
					return DBSql.getInt(sql, "c");
				}

				@Override
				public Integer doInRDSAPI(RDSAPI api) throws SQLException {
					return api.getInt(sql);
				}
			});
		} catch (Exception e) {

		} finally {
			DBUtils.clearContext();
		}
		return 0;
	}

	/**
	 * A null original is replaced by an empty BOModel, so the result is never null. Items, indexes
	 * and relations get fresh lists holding new element objects filled through setModel, so adding
	 * or removing elements in the copy leaves the original's lists untouched.
	 */
	public static BOModel cloneBOModel(BOModel orig) {
		BOModel newModel = new BOModel();
		if (orig == null) {
			orig = new BOModel();
		}
		newModel.setModel(orig);
		newModel.setBoItems(new ArrayList<BOItemModel>());
		newModel.setBoIndexes(new ArrayList<BOIndexModel>());
		newModel.setBoRelations(new ArrayList<BORelationModel>());

		if (orig.getBoItems() != null) {
			Iterator it = orig.getBoItems().iterator();
			while (it.hasNext()) {
				BOItemModel boItem = (BOItemModel) it.next();
				BOItemModel item = new BOItemModel();
				item.setModel(boItem);
				newModel.getBoItems().add(item);
			}
		}
		if (orig.getBoIndexes() != null) {
			for (BOIndexModel boIndex : orig.getBoIndexes()) {
				BOIndexModel index = new BOIndexModel();
				index.setModel(boIndex);
				newModel.getBoIndexes().add(index);
			}
		}
		if (orig.getBoRelations() != null) {
			for (BORelationModel boRelation : orig.getBoRelations()) {
				BORelationModel relation = new BORelationModel();
				relation.setModel(boRelation);
				newModel.getBoRelations().add(relation);
			}
		}
		return newModel;
	}

	/**
	 * These comparators sort ascending by each property's own compareTo; reverse them for
	 * descending order.
	 */
	public static final Comparator<BOModel> EntityNameComparator = new Comparator<BOModel>() {
		@Override
		public int compare(BOModel o1, BOModel o2) {
			return o1.getName().compareTo(o2.getName());
		}
	};

	public static final Comparator<BOModel> TitleComparator = new Comparator<BOModel>() {
		@Override
		public int compare(BOModel o1, BOModel o2) {
			return o1.getTitle().compareTo(o2.getTitle());
		}
	};

	public static final Comparator<BOModel> CreateUserComparator = new Comparator<BOModel>() {
		@Override
		public int compare(BOModel o1, BOModel o2) {
			return o1.getCreateUser().compareTo(o2.getCreateUser());
		}
	};
	public static final Comparator<BOModel> UpdateTimeComparator = new Comparator<BOModel>() {
		@Override
		public int compare(BOModel o1, BOModel o2) {
			return o1.getUpdateTime().compareTo(o2.getUpdateTime());
		}
	};

	/**
	 * 获取字段类型名称
	 * 
	 * @param type
	 * @return
	 */
	public static String getFieldTypeName(String type) {
		// Maps the field types produced at changeType index 1 to display labels; any other value,
		// including TEXT or null, falls back to the text label.
		if ("NUMBER".equals(type)) {
			return "数值";
		} else if ("BIGTEXT".equals(type)) {
			return "大文本";
		} else if ("DATE".equals(type)) {
			return "日期";
		}
		return "文本";
	}
}
