/*
 * Maps console request names for system notifications to methods of SystemNotificationWeb. Each
 * handler creates a new SystemNotificationWeb, passes its arguments through unchanged and returns
 * that object's string result. No state is kept between calls. Reading, saving, deleting, lookup
 * by id, the server connection test and the license-overdue reminder each get their own request
 * name.
 */
package com.evvalio.bpms.commons.portal.notification;

import com.evvalio.bpms.commons.portal.notification.web.SystemNotificationWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class SystemNotificationController {
    @Mapping("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_HOME")
    public String getSystemNotificationHome(UserContext me) {
        SystemNotificationWeb web = new SystemNotificationWeb();
        return web.getSystemNotificationHome(me);
    }

    @Mapping("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_EDIT")
    public String getSystemNotificationEdit(UserContext me, String id) {
        SystemNotificationWeb web = new SystemNotificationWeb();
        return web.getSystemNotificationEdit(me, id);
    }

    /**
     * licenseOverdue and the datas string are handed over raw; parsing and merging into stored
     * settings happen in the web layer.
     */
    @Mapping("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_SAVE")
    public String saveSystemNotification(UserContext me, String licenseOverdue, String datas) {
        SystemNotificationWeb web = new SystemNotificationWeb();
        return web.saveSystemNotification(me, licenseOverdue, datas);
    }

    @Mapping("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_GETDATA")
    public String getSystemNotificationData(UserContext me) {
        SystemNotificationWeb web = new SystemNotificationWeb();
        return web.getSystemNotificationData(me);
    }

    /**
     * The ids to delete arrive as one string, and splitting it is left to the web layer.
     */
    @Mapping("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_DELETE")
    public String deleteSystemNotificationData(UserContext me, String ids) {
        SystemNotificationWeb web = new SystemNotificationWeb();
        return web.deleteSystemNotificationData(me, ids);
    }

    /**
     * Despite the method name, this handler sends nothing itself: it only forwards the
     * notification id and the server-state JSON string to testServerConnection.
     */
    @Mapping("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_TEST_SERVER_CONNECTION_JSON")
    public String sendSystemNotification(UserContext me, String systemNotificationId, String serverIsActiveJsonStr) {
        SystemNotificationWeb web = new SystemNotificationWeb();
        return web.testServerConnection(me, systemNotificationId, serverIsActiveJsonStr);
    }

    @Mapping("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_GETDATA_BY_ID")
    public String getDataById(UserContext me, String id) {
        SystemNotificationWeb web = new SystemNotificationWeb();
        return web.getDataById(me, id);
    }

    /**
     * Only an id is passed; the web layer decides how it is stored as the license-overdue
     * reminder.
     */
    @Mapping("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_SAVE_OVERDUE")
    public String saveLicenseOverdueRemind(UserContext me, String id) {
        SystemNotificationWeb web = new SystemNotificationWeb();
        return web.saveLicenseOverdueRemind(me, id);
    }

}
