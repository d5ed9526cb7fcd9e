/*
 * Apache Commons Exec result handler whose completion and failure callbacks both do nothing.
 */
package com.evvalio.bpms.cc.connector.nativecall;

import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;

public class DefaultExecuteResultHandler implements ExecuteResultHandler {

    public void onProcessComplete(int exitValue) {
    }

    public void onProcessFailed(ExecuteException e) {
    }

}
