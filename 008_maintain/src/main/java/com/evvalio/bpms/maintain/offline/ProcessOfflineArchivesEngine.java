/*
 * Lazily created shared entry point for offline archiving. execute probes the archive table
 * through IniProcessOfflineArchivesDB, which creates it when needed, and then returns 0. The
 * rollback and remove methods have empty bodies, and getArchivesHistory returns null.
 */
package com.evvalio.bpms.maintain.offline;

import com.evvalio.exception.AWSException;

import java.util.Hashtable;

public class ProcessOfflineArchivesEngine {

    private static ProcessOfflineArchivesEngine processArchivesAPI = null;

    public static ProcessOfflineArchivesEngine getInstance() {
        if (processArchivesAPI == null) {
            processArchivesAPI = new ProcessOfflineArchivesEngine();
        }
        return processArchivesAPI;
    }

    public int execute(int beforeMonth) throws AWSException {
        // A null group array is passed on unchanged to the two-argument overload.
        return execute(null, beforeMonth);
    }

    public int execute(String[] workflowGroupNames, int beforeMonth) throws AWSException {
        //检查库，必要时初始化归档表
        IniProcessOfflineArchivesDB.existArchivesDB();

        // The boolean from existArchivesDB is ignored, so 0 is returned in every case that does
        // not throw.
        return 0;

    }

    public void rollback(int archiveId) throws AWSException {

    }

    public void rollback(String[] workflowGroupNames) throws AWSException {

    }

    public void removeArchives(int archiveId) throws AWSException {

    }

    public Hashtable getArchivesHistory() throws AWSException {

        return null;
    }
}
