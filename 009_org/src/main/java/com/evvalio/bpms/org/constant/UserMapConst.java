/*
 * Codes marking a user-map operation as coming from the platform (0) or the API (1).
 */
package com.evvalio.bpms.org.constant;

public abstract interface UserMapConst
{
  public static final int USER_MAP_OPERATION_TYPE_PLATFORM = 0;
  public static final int USER_MAP_OPERATION_TYPE_API = 1;
}
