/*
 * Fills a caller-supplied list with file-repository plugin profiles, one per repository. Each
 * profile pairs a repository name with the fully qualified class name of its processor, a Chinese
 * description and a boolean flag. The class holds no state, so all effects land in the list that
 * is passed in.
 */
package com.evvalio.bpms.server.fs;

import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.fs.impl.AppResourceFileProcessor;
import com.evvalio.bpms.server.fs.impl.CCKsProcessor;
import com.evvalio.bpms.server.fs.impl.CommonFileProcessor;
import com.evvalio.bpms.server.fs.impl.FormCommentFileProcessor;
import com.evvalio.bpms.server.fs.impl.FormGridImportProcessor;
import com.evvalio.bpms.server.fs.impl.FormLogoFileProcessor;
import com.evvalio.bpms.server.fs.impl.FormUIFileProcessor;
import com.evvalio.bpms.server.fs.impl.FormUIHTMLEditorProcessor;
import com.evvalio.bpms.server.fs.impl.PhotoProcessor;
import com.evvalio.bpms.server.fs.impl.ProcessDocFileProcessor;
import com.evvalio.bpms.server.fs.impl.TempFileProcessor;
import com.evvalio.bpms.server.fs.impl.WsClientJarProcessor;
import com.evvalio.emm.commons.MobilePortalFileProcessor;

import java.util.List;

public class DCPluginsInit {

    /**
     * Appends fifteen profiles in a fixed order and never checks what the list already holds, so
     * calling it twice adds each profile twice. The list must accept add, or the call fails on an
     * immutable list; a null list throws NullPointerException.
     */
    public static void init(List<AWSPluginProfile> profiles) {
    	// Passes the processor as a class name string rather than an instance. This profile and
    	// the mobileportal one are the only two with the flag set to false.
    	profiles.add(new DCPluginProfile("tmp", TempFileProcessor.class.getName(), "临时文件库，定时清空", false));
        profiles.add(new DCPluginProfile("!photo-", PhotoProcessor.class.getName(), "AWS平台账户头像的图片库", true));
        profiles.add(new DCPluginProfile("!ws-client-jar", WsClientJarProcessor.class.getName(), "下载Web服务客户端JAR", true));
        profiles.add(new DCPluginProfile("!form-ui-file-", FormUIFileProcessor.class.getName(), "表单附件UI组件的文件库", true));
        profiles.add(new DCPluginProfile("-form-ui-editor-", FormUIHTMLEditorProcessor.class.getName(), "表单HTML编辑器UI组件的文件库", true));
        profiles.add(new DCPluginProfile("!form-logo", FormLogoFileProcessor.class.getName(), "表单设计Logo的文件库", true));
        profiles.add(new DCPluginProfile("!form-comment-file-", FormCommentFileProcessor.class.getName(), "审核意见附件的文件库", true));
        profiles.add(new DCPluginProfile("!form-grid-upload", FormGridImportProcessor.class.getName(), "表单子表导入文件功能临时文件", true));
        profiles.add(new DCPluginProfile("!appresource", AppResourceFileProcessor.class.getName(), "用程序处理App资源文件，如图标文件",true));
        profiles.add(new DCPluginProfile("mobileportal", MobilePortalFileProcessor.class.getName(), "移动门户背景图片库",false));
        // The processvar-, -processbo- and -snapshot- profiles all share CommonFileProcessor, so
        // changing that class affects all three repositories.
        profiles.add(new DCPluginProfile("processvar-", CommonFileProcessor.class.getName(), "流程变量字节流", true));
        profiles.add(new DCPluginProfile("-processbo-", CommonFileProcessor.class.getName(), "流程存储大文本字段内容", true));
        profiles.add(new DCPluginProfile("cc", CCKsProcessor.class.getName(), "CC密钥库文件", true));
        profiles.add(new DCPluginProfile("-snapshot-", CommonFileProcessor.class.getName(), "表单快照库文件", true));
        profiles.add(new DCPluginProfile("!process-doc-file", ProcessDocFileProcessor.class.getName(), "流程文档中的附件",true));
    }
}
