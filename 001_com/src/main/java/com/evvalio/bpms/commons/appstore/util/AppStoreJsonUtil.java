package com.evvalio.bpms.commons.appstore.util;

public class AppStoreJsonUtil {
}
