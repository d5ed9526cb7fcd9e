/*
 * Serializable bean of four test fields, each with a default set at construction and a plain
 * getter and setter.
 */
package com.evvalio.bpms.cc.test;

import java.io.Serializable;
import java.util.Date;

public class LdapTestClass implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable after the class is recompiled.
     */
    private static final long serialVersionUID = -8822361053377510436L;

    private String testUser = "demo_user";
    private String testItem = "item";
    /**
     * Defaults to the moment the instance is created; the getter hands back this same Date object,
     * not a copy.
     */
    private Date testTime = new Date();
    private String testRusult = "result";

    public String getTestUser() {
        return testUser;
    }

    public void setTestUser(String testUser) {
        this.testUser = testUser;
    }

    public String getTestItem() {
        return testItem;
    }

    public void setTestItem(String testItem) {
        this.testItem = testItem;
    }

    public Date getTestTime() {
        return testTime;
    }

    public void setTestTime(Date testTime) {
        this.testTime = testTime;
    }

    public String getTestRusult() {
        return testRusult;
    }

    public void setTestRusult(String testRusult) {
        this.testRusult = testRusult;
    }

}
