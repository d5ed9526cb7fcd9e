/*
 * Constants for the default process-tracking view: two node-kind codes, ready-made HTML img tags
 * for path and status markers, and bare image paths for event and task types. All URLs are
 * relative and start with "../". The img strings can be concatenated straight into page markup,
 * while the PIC paths still need a tag or attribute around them.
 */
package com.evvalio.bpms.client.process.track.main.constant;

/**
 * Fields of an interface are implicitly public, static and final, so the entries below with and
 * without those modifiers behave the same way.
 */
public interface TrackStyleDefaultConst {
	/*类型========*/
	int USERTASK = 0;
	/**
	 * USERTASK and EVENT are int codes that tell user-task nodes apart from event nodes, unlike
	 * the String constants that follow.
	 */
	int EVENT = 1;
	
    // 红色的图片 -
    public static final String fromImg = "<img src='../apps/_bpm.portal/img/track.default/red.png'/>";
    
    // 绿色的图片 +
    public static final String toImg = "<img src='../apps/_bpm.portal/img/track.default/green.png'/>";
    
    // 灰色的图片
    public static final String waitImg = "<img src='../apps/_bpm.portal/img/track.default/gray.png'/>";
    
    // 绿色的返回图片
    public static final String backImg = "<img src='../apps/_bpm.portal/img/track.default/green2.png'/>";
    
    // 完成的图片
    public static final String finishImg = "<img src='../commons/img/worklist/flowTracing/complete.png' align='absmiddle'/>";
    
    // 工作中的图片
    public static final String wokingImg = "<img src='../commons/img/worklist/flowTracing/running.png' align='absmiddle'/>";
    
    // 等待中的图片
    public static final String waitingImg = "<img src='../commons/img/worklist/flowTracing/waiting.png' align='absmiddle'/>";
    
    // 补偿的图片
    public static final String compensationImg = "<img src='../commons/img/worklist/flowTracing/compensate.png' align='absmiddle'/>";
    
    // 删除的图片
    public static final String deleteImg = "<img src='../commons/img/worklist/flowTracing/delete.png' align='absmiddle'/>";
    
    // 挂起的图片
    public static final String hangUpImg = "<img src='../commons/img/worklist/flowTracing/hang.png' align='absmiddle'/>";
    
    // 取消的图片
    public static final String cancelImg = "<img src='../commons/img/worklist/flowTracing/cancel.png' align='absmiddle'/>";
    
    // 错误的图片
    public static final String errorImg = "<img src='../commons/img/worklist/flowTracing/delete.png' align='absmiddle'/>";
    
    // 终止的图片
    public static final String terminateImg = "<img src='../commons/img/worklist/flowTracing/terminate.png' align='absmiddle'/>";
    
    /**
     * These are plain paths, not tags, so callers must place them in an src attribute themselves.
     * The cet and tet prefixes pair catch and throw intermediate events with their timer, message,
     * signal or compensate definitions.
     */
    public static final String AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_TIMER_EVENT_DEFINITION_PIC = "../commons/img/worklist/trackDetail/ceted.png"; // 事件定义图片
    public static final String AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_MESSAGE_EVENT_DEFINITION_PIC = "../commons/img/worklist/trackDetail/cemed.png"; // 事件定义图片
    public static final String AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_SIGNAL_EVENT_DEFINITION_PIC = "../commons/img/worklist/trackDetail/cesed.png"; // 事件定义图片
    public static final String AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_MESSAGE_EVENT_DEFINITION_PIC = "../commons/img/worklist/trackDetail/temed.png"; // 事件定义图片
    public static final String AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_SIGNAL_EVENT_DEFINITION_PIC = "../commons/img/worklist/trackDetail/tesed.png"; // 事件定义图片
    public static final String AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_COMPENSATE_EVENT_DEFINITION_PIC = "../commons/img/worklist/trackDetail/teced.png"; // 事件定义图片
    // 服务任务
    public static final String BPMN_TYPE_SERVICE_TASK_PIC = "../commons/img/worklist/trackDetail/serviceTask.png"; 
    // 脚本任务
    public static final String BPMN_TYPE_SCRIPT_TASK_PIC = "../commons/img/worklist/trackDetail/scriptTask.png";
    // 人工任务
    public static final String BPMN_TYPE_MANUAL_TASK_PIC = "../commons/img/worklist/trackDetail/manualTask.png"; 
    // 业务规则任务
    public static final String BPMN_TYPE_BUSINESSRULE_TASK_PIC = "../commons/img/worklist/trackDetail/businessruleTask.png"; 
    // 消息发送任务
    public static final String BPMN_TYPE_SEND_TASK_PIC = "../commons/img/worklist/trackDetail/sendTask.png"; 
    // 消息接收任务
    public static final String BPMN_TYPE_RECEIVE_TASK_PIC = "../commons/img/worklist/trackDetail/receiveTask.png"; 
}
