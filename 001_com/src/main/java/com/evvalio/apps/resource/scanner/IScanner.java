/*
 * Contract for one check, run repeatedly by a scanner's loop.
 */
package com.evvalio.apps.resource.scanner;

/**
 * A check of files for changes, run again and again (see {@link AbstScanner}).
 */
public interface IScanner {

	void scan();
}
