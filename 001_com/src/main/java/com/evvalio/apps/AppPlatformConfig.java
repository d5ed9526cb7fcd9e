package com.evvalio.apps;

public class AppPlatformConfig {
}
