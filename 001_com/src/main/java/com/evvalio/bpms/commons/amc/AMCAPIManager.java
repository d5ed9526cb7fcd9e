package com.evvalio.bpms.commons.amc;

public class AMCAPIManager {
}
