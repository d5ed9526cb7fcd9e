/*
 * Style state of one element in a tracking diagram, whose identity for equals and hashCode is its
 * id alone.
 */
package com.evvalio.bpms.client.process.track.main.model;

/**
 * 流程跟踪图中一个元素（连线、事件、活动节点）的样式状态
 * <p>
 * Two models are the same element when their ids are equal: a TrackNodeStyleList keeps only the
 * state added last for each id.
 */
public class TrackNodeStyleModel {

	// 元素ID（流向ID、事件ID或活动ID）
	private String id = "";

	// 状态，如 notrun、run、wait、finish 或任务控制状态
	private String state = "";

	// 元素类型，如 serviceTask、catchEvent；为空时按普通活动处理
	private String modelType = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		// Null becomes empty, so equals and hashCode, which call methods on id, never meet null.
		this.id = id == null ? "" : id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType == null ? "" : modelType;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TrackNodeStyleModel)) {
			return false;
		}
		// State and model type take no part, so two models with equal ids and different states are
		// equal and share a hash code.
		return id.equals(((TrackNodeStyleModel) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
