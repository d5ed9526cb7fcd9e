package com.evvalio.apps;

public class AppsConst {
}
