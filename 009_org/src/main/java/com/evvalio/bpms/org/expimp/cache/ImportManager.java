/*
 * Keeps organization imports in a cache keyed by generated UUID strings. Each create method builds
 * one kind of import for a source file path, stores it under a fresh id and returns it.
 * removeImport drops an entry by id. Every static method works on the instance CacheManager holds
 * for this class, found through getInstance.
 */
package com.evvalio.bpms.org.expimp.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.expimp.imp.DepartmentImport;
import com.evvalio.bpms.org.expimp.imp.OrgImport;
import com.evvalio.bpms.org.expimp.imp.PermissionImport;
import com.evvalio.bpms.org.expimp.imp.RoleImport;
import com.evvalio.bpms.org.expimp.imp.UserImport;
import com.evvalio.bpms.util.UUIDGener;

public class ImportManager extends Cache<String, OrgImport> {


    public ImportManager(CachePluginProfile configuration) {
        super(configuration);
    }

    public static OrgImport createDepartmentImport(String importPath) {
        String importId = UUIDGener.getUUID();
        OrgImport departmentImport = new DepartmentImport(importId, importPath);
        // The import is stored before it is returned, so the cache already knows the id before the
        // caller runs the import.
        getInstance().put(importId, departmentImport);
        return departmentImport;
    }

    public static OrgImport createUserImport(String importPath) {
        String importId = UUIDGener.getUUID();
        OrgImport userImport = new UserImport(importId, importPath);
        getInstance().put(importId, userImport);
        return userImport;
    }

    public static OrgImport createRoleImport(String importPath) {
        String importId = UUIDGener.getUUID();
        OrgImport roleImport = new RoleImport(importId, importPath);
        getInstance().put(importId, roleImport);
        return roleImport;
    }

    public static OrgImport createPermissionImport(String importPath) {
        String importId = UUIDGener.getUUID();
        OrgImport permImport = new PermissionImport(importId, importPath);
        getInstance().put(importId, permImport);
        return permImport;
    }

    public static void removeImport(String importId) {
        getInstance().remove(importId);
    }

    /**
     * Nothing is preloaded; entries only come from the create methods.
     */
    protected void load() {
    }

    /**
     * Resolves the cached instance by class through CacheManager.
     */
    public static ImportManager getInstance() {
        return CacheManager.getCache(ImportManager.class);
    }
}
