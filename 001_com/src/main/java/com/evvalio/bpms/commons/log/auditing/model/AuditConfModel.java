/*
 * JAXB-bound configuration of the audit module. The root element is "Audit-Module", with service,
 * cmd and dao attributes, wrapped lists of channels, catalogs and ops, and repeated audit and
 * purge elements. The three flags always read false when Quota.isTEST() is true, whatever the XML
 * says. getChannel finds the channel for a catalog id and caches the answer in tmp.
 */
package com.evvalio.bpms.commons.log.auditing.model;

import com.evvalio.bpms.server.Quota;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Audit-Module")
public class AuditConfModel {

	private boolean service;
	private boolean cmd;
	private boolean dao;
	

	private List<ChannelModel> channels = new ArrayList<>();
	private List<CatalogModel> catalogs = new ArrayList<>();
	private List<OpModel> ops = new ArrayList<>();

	private List<AuditModel> audits = new ArrayList<>();

	private List<PurgeModel> purges = new ArrayList<>();
	
	/**
	 * Filled only by getChannel. Keys are catalog ids with anything from the first dot onward
	 * removed, and values are channel ids. setCatalogs does not clear it.
	 */
	private Map<String,String> tmp = new HashMap<String,String>();
	
	@XmlAttribute
	public boolean isService() {
		// A test quota turns service auditing off regardless of the configured value; isCmd and
		// isDao do the same.
		if(Quota.isTEST()) {
			return false;
		}
		return service;
	}

	public void setService(boolean service) {
		this.service = service;
	}
	@XmlAttribute
	public boolean isCmd() {
		if(Quota.isTEST()) {
			return false;
		}
		return cmd;
	}

	public void setCmd(boolean cmd) {
		this.cmd = cmd;
	}
	@XmlAttribute
	public boolean isDao() {
		if(Quota.isTEST()) {
			return false;
		}
		return dao;
	}

	public void setDao(boolean dao) {
		this.dao = dao;
	}
	@XmlElementWrapper(name = "channels")
	@XmlElement(name = "channel")
	public List<ChannelModel> getChannels() {
		return channels;
	}

	public void setChannels(List<ChannelModel> channels) {
		this.channels = channels;
	}
	@XmlElementWrapper(name = "catalogs")
	@XmlElement(name = "catalog")
	public List<CatalogModel> getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(List<CatalogModel> catalogs) {
		this.catalogs = catalogs;
	}
	@XmlElementWrapper(name = "ops")
	@XmlElement(name = "op")
	public List<OpModel> getOps() {
		return ops;
	}

	public void setOps(List<OpModel> ops) {
		this.ops = ops;
	}
	@XmlElement(name = "audit")
	public List<AuditModel> getAudits() {
		return audits;
	}

	public void setAudits(List<AuditModel> audits) {
		this.audits = audits;
	}
	@XmlElement(name = "purge")
	public List<PurgeModel> getPurges() {
		return purges;
	}

	public void setPurges(List<PurgeModel> purges) {
		this.purges = purges;
	}

	/**
	 * Example: "org.dept" is checked in the cache first, then as "org", and then matched
	 * case-insensitively against the catalog ids; a hit is cached under "org". null gives "". An
	 * unknown id also gives "" and is not cached, so it is scanned again on every call.
	 */
	public String getChannel(String catalog) {
		if(catalog == null) {
			return "";
		}
		String s = tmp.get(catalog);
		if(s != null) {
			return s;
		}
		String ct = catalog;
		if(catalog.indexOf('.') != -1) {
			ct = catalog.substring(0,catalog.indexOf('.'));
			if(tmp.get(ct) != null) {
				return tmp.get(ct);
			}
		}
		List<CatalogModel> list = getCatalogs();
		for (CatalogModel c : list) {
			if (c.getId().equalsIgnoreCase(ct)) {
				tmp.put(ct,c.getChannel());
				return c.getChannel();
			}
		}
		return "";
	}
}
