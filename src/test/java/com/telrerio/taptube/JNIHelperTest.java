/*
 * Calls JNIHelper's private OnMessage the way native code would and checks that it logs its
 * arguments, formatted as "OnMessage(ready, 2)", under the NativeJNI tag, read back from
 * Robolectric's captured log.
 */
package com.telrerio.taptube;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JNIHelperTest {
	@Test
	public void onMessageLogsUnderNativeJNI() throws Exception {
		// JNI calls the private method; reflection reaches it the same way.
		Method onMessage = JNIHelper.class.getDeclaredMethod("OnMessage", String.class, int.class);
		onMessage.setAccessible(true);
		onMessage.invoke(null, "ready", 2);

		assertEquals("OnMessage(ready, 2)", ShadowLog.getLogsForTag("NativeJNI").get(0).msg);
	}
}
