package com.evvalio.emm.commons;

public class MobilePortalFileProcessor {
}
