/*
 * Case-insensitive substring test for filtering values by a search string.
 */
package com.evvalio.bpms.commons.security.ac.util;

public class SearchUtil {

    /**
     * A null or empty filter matches anything, a null or empty value nothing; for example
     * RoleAdmin with filter admin gives ROLEADMIN containing ADMIN, so true.
     */
    public static boolean matches(String propertyString, String filterStr) {
        if (filterStr == null || "".equals(filterStr)) {
            return true;
        } else {
            if (propertyString == null || "".equals(propertyString)) {
                return false;
            } else {
                if (propertyString.toUpperCase().indexOf(filterStr.toUpperCase()) != -1) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }
}
