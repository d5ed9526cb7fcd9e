/*
 * Declares an empty public class with no fields or methods, so as shown it holds no state.
 */
package com.evvalio.bpms.commons.appstore.model;

public class UserAppOperateCache {
}
