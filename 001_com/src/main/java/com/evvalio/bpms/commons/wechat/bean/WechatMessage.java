/*
 * Immutable enterprise WeChat text message, assembled by a nested builder and turned into the JSON
 * body of the message API. The builder replaces null fields with empty strings, so toJSON never
 * writes a null.
 */
package com.evvalio.bpms.commons.wechat.bean;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 企业微信应用消息。用构造器创建，例如
 * WechatMessage.TEXT().content("...").agentId(agentId).toUser("u1|u2").build()
 */
public final class WechatMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String MSGTYPE_TEXT = "text";

	private final String msgType;

	private final String toUser;

	private final String agentId;

	private final String content;

	private WechatMessage(Builder b) {
		this.msgType = b.msgType;
		this.toUser = b.toUser;
		this.agentId = b.agentId;
		this.content = b.content;
	}

	/**
	 * 文本消息的构造器
	 */
	public static Builder TEXT() {
		return new Builder(MSGTYPE_TEXT);
	}

	/**
	 * 企业微信消息接口的报文，例如{"touser":"u1|u2","msgtype":"text","agentid":"1","text":{"content":"..."}}
	 */
	public JSONObject toJSON() {
		// The ordered JSONObject keeps keys in insertion order, matching the example above.
		JSONObject jo = new JSONObject(true);
		jo.put("touser", toUser);
		jo.put("msgtype", msgType);
		jo.put("agentid", agentId);
		JSONObject body = new JSONObject(true);
		body.put("content", content);
		// The body sits under a key equal to the message type, giving "text":{"content":...}.
		jo.put(msgType, body);
		return jo;
	}

	@Override
	public String toString() {
		// Rebuilds the JSON on every call.
		return toJSON().toString();
	}

	public static final class Builder {

		private final String msgType;

		/**
		 * Empty by default, so an unset field is written as "" rather than left out.
		 */
		private String toUser = "";

		private String agentId = "";

		private String content = "";

		private Builder(String msgType) {
			this.msgType = msgType;
		}

		public Builder content(String content) {
			this.content = content == null ? "" : content;
			return this;
		}

		public Builder agentId(String agentId) {
			this.agentId = agentId == null ? "" : agentId;
			return this;
		}

		/**
		 * @param toUser 接收人账号，多个以|分隔
		 */
		public Builder toUser(String toUser) {
			this.toUser = toUser == null ? "" : toUser;
			return this;
		}

		/**
		 * Copies the builder's current values, so the builder can go on to build further messages.
		 */
		public WechatMessage build() {
			return new WechatMessage(this);
		}
	}
}
