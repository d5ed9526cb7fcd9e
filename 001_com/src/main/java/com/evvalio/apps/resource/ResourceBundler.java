package com.evvalio.apps.resource;

public interface ResourceBundler {
}
