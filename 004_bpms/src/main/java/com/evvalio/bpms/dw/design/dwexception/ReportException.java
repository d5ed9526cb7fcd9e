/*
 * Unchecked exception for report errors, created with or without a message.
 */
package com.evvalio.bpms.dw.design.dwexception;

/**
*
* Report异常处理类
*/
public class ReportException extends RuntimeException {

    public ReportException() {

    }

    public ReportException(String msg) {
        super(msg);
    }

}
