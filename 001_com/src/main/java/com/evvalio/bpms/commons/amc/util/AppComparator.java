package com.evvalio.bpms.commons.amc.util;

public class AppComparator {
}
