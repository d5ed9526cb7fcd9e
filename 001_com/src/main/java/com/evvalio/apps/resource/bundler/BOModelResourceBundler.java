package com.evvalio.apps.resource.bundler;

public class BOModelResourceBundler {
}
