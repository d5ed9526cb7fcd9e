/*
 * Integer codes for team member kind and team visibility; both pairs reuse 0 and 1.
 */
package com.evvalio.bpms.org.constant;

public abstract interface TeamConst
{
  public static final int TEAM_MEMBER_TYPE_USER = 0;
  public static final int TEAM_MEMBER_TYPE_TEAM = 1;
  public static final int TEAM_TYPE_PUBLIC = 0;
  public static final int TEAM_TYPE_PRIVATE = 1;
}
