package com.evvalio.sdk.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.api.cc.ExecResult;
import com.evvalio.sdk.local.api.cc.jedis.serializer.StringSerializer;
import com.evvalio.sdk.local.api.cc.kafka.DefSer;
import com.evvalio.sdk.local.api.internal.cc.NativeCallAPIImpl;

/**
 * The parts of the local API that stand alone: the API errors, the serializers of the connection
 * center, native commands.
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
	public void serializers() {
		assertEquals("abc", new String(new StringSerializer().serialize("abc")));
		DefSer ser = new DefSer();
		JSONObject o = new JSONObject();
		o.put("a", 1);
		Object back = ser.deserialize("t", ser.serialize("t", o));
		assertEquals(1, ((JSONObject) back).getIntValue("a"));
	}

	@Test
	public void nativeCall() {
		ExecResult r = new NativeCallAPIImpl().exec("echo hello");
		assertEquals("hello", r.getOutput().get(0));
	}
}
