/*
 * Shared string keys for system notifications. They cover the app ids of the messaging add-ons and
 * the channel keys used inside stored notification records. They also hold the property names for
 * corp and agent ids, given in two spellings for each platform.
 */
package com.evvalio.bpms.commons.portal.notification.constant;

public interface SystemNotificationConst {

    String SMS_APPID = "com.evvalio.apps.addons.sms";
    String MAIL_APPID = "com.evvalio.apps.addons.mail";

    String WEIXIN_APPID = "com.evvalio.apps.wechat";
    String DING_APPID = "com.evvalio.apps.dingding";
    String FEISHU_APPID = "com.evvalio.apps.feishu.open";

    //通知key
    String SYS_NOTIFICATION_SMS = "sms";
    /**
     * These channel keys match the object keys that SystemNotificationTempleteTools reads from
     * each notification record and uses in getAccountList's result.
     */
    String SYS_NOTIFICATION_MAIL = "mail";
    String SYS_NOTIFICATION_WECHAT = "wechat";
    String SYS_NOTIFICATION_DINGDING = "ding";
    String SYS_NOTIFICATION_FEISHU = "feishu";

    //微信企业号
    String WXCORPID = "wx_corpId";
    /**
     * The underscore and hyphen forms are separate keys for the same kind of value, so both
     * spellings have to be kept.
     */
    String WORKBENCHWXCORPID = "wx-corpid";
    String WXAGENTID = "wx_agentId";
    String WORKBENCHWXAGENTID = "agentId";

    //钉钉
    String DDCORPID = "dd_corpId";
    String WORKBENCHDDCORPID = "dd-corpid";
    String DDAGENTID = "dd_agentId";
    String WORKBENCHDDAGENTID = "dd-agentId";

    String WECHATCONTENT = "wechatContent";
    String DINGDINGCONTENT = "dingdingContent";

}
