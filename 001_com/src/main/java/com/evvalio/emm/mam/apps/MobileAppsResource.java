package com.evvalio.emm.mam.apps;

public class MobileAppsResource {
}
