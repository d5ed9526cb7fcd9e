package com.evvalio.apps.resource.scanner;

public interface IScanner {
}
