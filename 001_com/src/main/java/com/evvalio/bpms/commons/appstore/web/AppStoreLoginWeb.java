package com.evvalio.bpms.commons.appstore.web;

public class AppStoreLoginWeb {
}
