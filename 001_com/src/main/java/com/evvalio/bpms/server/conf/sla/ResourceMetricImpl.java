/*
 * Holds one metric that AWSSLAConf.readXML fills through plain setters. The getters for type,
 * unit, quality trend and collection policy replace an empty value with a default and store it, so
 * the first read fixes that field until a setter changes it.
 */
package com.evvalio.bpms.server.conf.sla;

import com.evvalio.bpms.commons.log.sla.collection.core.SLACollector;
import com.evvalio.bpms.util.UtilString;

public class ResourceMetricImpl
implements ResourceMetric
{
private String resourceName;
private String name;
private String type;
private String unit;
private String collectionPolicy;
private SLACollector collector;
private String qualityTrend;

public SLACollector getCollector()
{
return this.collector;
}

public void setCollector(SLACollector collector) {
this.collector = collector;
}

public String getResourceName()
{
return this.resourceName;
}

public void setResourceName(String resourceName) {
this.resourceName = resourceName;
}

public String getName()
{
return this.name;
}

public void setName(String name) {
this.name = name;
}

public String getQualityTrend()
{
if (UtilString.isEmpty(this.qualityTrend)) {
this.qualityTrend = "none";
}
return this.qualityTrend;
}

public void setQualityTrend(String qualityTrend) {
this.qualityTrend = qualityTrend;
}

public String getId()
{
// Joins resource name and metric name with a dot: db and latency give db.latency, and a null part
// appears as the text null.
return this.resourceName + "." + this.name;
}

public String getType()
{
if (UtilString.isEmpty(this.type)) {
this.type = "num";
}
return this.type;
}

public void setType(String type) {
this.type = type;
}

public String getUnit()
{
if (UtilString.isEmpty(this.unit)) {
this.unit = "ms";
}
return this.unit;
}

public void setUnit(String unit) {
this.unit = unit;
}

public String getCollectionPolicy()
{
if (UtilString.isEmpty(this.collectionPolicy)) {
this.collectionPolicy = "push";
}
return this.collectionPolicy;
}

public void setCollectionPolicy(String collectionPolicy) {
this.collectionPolicy = collectionPolicy;
}

public String toString()
{
// Goes through the defaulting getters, so a metric with only its names set prints as
// db.latency[num,ms]->push.
StringBuilder b = new StringBuilder();
b.append(getId()).append("[").append(getType()).append(",").append(getUnit())
.append("]->").append(getCollectionPolicy());
return b.toString();
}
}
