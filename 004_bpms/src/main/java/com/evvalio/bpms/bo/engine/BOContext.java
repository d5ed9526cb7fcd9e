/*
 * Carries the settings for one business-object operation: the BO model, an optional JDBC
 * connection, flags for loading big text and for ignoring batch-create exceptions, and an
 * expression context. Instances come only from the static factories, which take the model directly
 * or resolve it from BOCache by definition id or entity name. The local factories pass a null
 * connection. The flag and expression setters return this, so they chain after a factory call.
 */
package com.evvalio.bpms.bo.engine;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.exception.AWSObjectNotFindException;

import java.sql.Connection;

public class BOContext {
	private BOModel boModel = null;
	/**
	 * Set only through connectionContext, so it stays null for contexts built by the localContext
	 * factories.
	 */
	private Connection conn = null;
	private boolean loadBigText = false;
	private ExpressionContext expressionContext = null;
	private boolean batchCreateExceptionIgnore = false;

	public static BOContext localContext(String boDefId) {
		return new BOContext(null).initByBoDefId(boDefId);
	}

	public static BOContext localContextByEntityName(String entityName) {
		return new BOContext(null).initByEntityName(entityName);
	}

	public static BOContext localContext(BOModel boModel) {
		return new BOContext(null).initByBoModel(boModel);
	}

	public static BOContext connectionContext(Connection conn, BOModel boModel) {
		return new BOContext(conn).initByBoModel(boModel);
	}

	private BOContext(Connection contextConn) {
		this.conn = contextConn;
	}

	private BOContext initByBoDefId(String boDefId) {
		this.boModel = BOCache.getInstance().getModel(boDefId);
		return this;
	}

	/**
	 * A null model leaves the field at its initial null rather than failing.
	 */
	private BOContext initByBoModel(BOModel boModel) {
		if (boModel != null) {
			this.boModel = boModel;
		}
		return this;
	}

	/**
	 * Unlike initByBoDefId, which stores whatever the cache returns, this throws
	 * AWSObjectNotFindException when no model exists for the entity name.
	 */
	private BOContext initByEntityName(String entityName) {
		this.boModel = BOCache.getInstance().getModelByEntityName(entityName);
		if (this.boModel == null) {
			throw new AWSObjectNotFindException("在BO元数据库中没有发现[boName=" + entityName + "]的模型定义");
		}
		return this;
	}

	public BOModel getBoModel() {
		return this.boModel;
	}

	public BOContext loadBigText(boolean loadBigText) {
		this.loadBigText = loadBigText;
		return this;
	}

	public boolean isBatchCreateExceptionIgnore() {
		return this.batchCreateExceptionIgnore;
	}

	public BOContext batchCreateExceptionIgnore(boolean batchCreateExceptionIgnore) {
		this.batchCreateExceptionIgnore = batchCreateExceptionIgnore;
		return this;
	}

	public boolean isLoadBigText() {
		return this.loadBigText;
	}

	public Connection getConn() {
		return this.conn;
	}

	/**
	 * Reads the name from the held model, so it needs a context whose model is set.
	 */
	public String getEntityName() {
		return this.boModel.getName();
	}

	public ExpressionContext getExpressionContext() {
		return this.expressionContext;
	}

	public BOContext expressionContext(ExpressionContext expressionContext) {
		this.expressionContext = expressionContext;
		return this;
	}
}
