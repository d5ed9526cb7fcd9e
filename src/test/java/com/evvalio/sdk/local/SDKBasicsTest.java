/*
 * Exercises local API parts that need no server. APIErrorHander.causeThrowable passes an
 * AWSAPIException through unchanged, but wraps any other exception in a new one with the same
 * message and the original as its cause. NativeCallAPIImpl.exec runs a command and returns its
 * output lines.
 */
package com.evvalio.sdk.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.api.cc.ExecResult;
import com.evvalio.sdk.local.api.internal.cc.NativeCallAPIImpl;

/**
 * The parts of the local API that stand alone: the API errors and native commands.
 */
public class SDKBasicsTest {

	@Test
	public void errorsBecomeAPIErrors() {
		AWSAPIException api = new AWSAPIException("x");
		assertSame(api, APIErrorHander.causeThrowable(api));
		AWSObjectNotFindException notFound = new AWSObjectNotFindException("none");
		AWSAPIException wrapped = APIErrorHander.causeThrowable(notFound);
		assertSame(notFound, wrapped.getCause());
		assertEquals("none", wrapped.getMessage());
	}

	@Test
	public void nativeCall() {
		// Depends on an echo command being available on the host.
		ExecResult r = new NativeCallAPIImpl().exec("echo hello");
		assertEquals("hello", r.getOutput().get(0));
	}
}
