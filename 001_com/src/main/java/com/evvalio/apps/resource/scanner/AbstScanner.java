package com.evvalio.apps.resource.scanner;

public abstract class AbstScanner {
}
