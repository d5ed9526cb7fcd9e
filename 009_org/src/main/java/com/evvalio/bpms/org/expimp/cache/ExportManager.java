/*
 * Keeps running organization exports in a cache keyed by generated UUID strings. Each create
 * method builds one kind of export for a target file path, registers it under a fresh id and
 * returns it. Callers can then poll it by id through getOrgExport or getExportResult, and drop it
 * with removeExport. The export classes also remove their own entry about a minute after
 * executeExport ends, so lookups after that find no entry.
 */
package com.evvalio.bpms.org.expimp.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.expimp.exp.DepartmentExport;
import com.evvalio.bpms.org.expimp.exp.OrgExport;
import com.evvalio.bpms.org.expimp.exp.PermissionExport;
import com.evvalio.bpms.org.expimp.exp.RoleExport;
import com.evvalio.bpms.org.expimp.exp.UserExport;
import com.evvalio.bpms.util.UUIDGener;

public class ExportManager extends Cache<String, OrgExport> {


    public ExportManager(CachePluginProfile configuration) {
        super(configuration);
    }

    /**
     * Looks up the instance CacheManager holds for this class; every static method below works on
     * it.
     */
    public static ExportManager getInstance() {
        return CacheManager.getCache(ExportManager.class);
    }

    public static OrgExport createDepartmentExport(String exportPath) {
        String exportId = UUIDGener.getUUID();
        OrgExport departmentExport = new DepartmentExport(exportId, exportPath);
        // The export is registered before it is returned, so its id can be polled before the
        // caller starts the export.
        getInstance().put(exportId, departmentExport);
        return departmentExport;
    }

    public static OrgExport createUserExport(String exportPath) {
        String exportId = UUIDGener.getUUID();
        OrgExport userExport = new UserExport(exportId, exportPath);
        getInstance().put(exportId, userExport);
        return userExport;
    }

    public static OrgExport createRoleExport(String exportPath) {
        String exportId = UUIDGener.getUUID();
        OrgExport roleExport = new RoleExport(exportId, exportPath);
        getInstance().put(exportId, roleExport);
        return roleExport;
    }

    public static OrgExport createPermissionExport(String exportPath) {
        String exportId = UUIDGener.getUUID();
        OrgExport permissionExport = new PermissionExport(exportId, exportPath);
        getInstance().put(exportId, permissionExport);
        return permissionExport;
    }

    public static void removeExport(String exportId) {
        getInstance().remove(exportId);
    }

    public static OrgExport getOrgExport(String exportId) {
        return getInstance().get(exportId);
    }

    /**
     * Relies on the export still being cached; entries vanish about a minute after the export
     * ends.
     */
    public static String getExportResult(String exportId) {
        OrgExport orgExport = getInstance().get(exportId);

        return orgExport.getExportResult();
    }

    /**
     * Nothing is preloaded; entries only come from the create methods.
     */
    protected void load() {
    }
}
