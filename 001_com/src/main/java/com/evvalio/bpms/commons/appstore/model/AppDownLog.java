package com.evvalio.bpms.commons.appstore.model;

public class AppDownLog {
}
