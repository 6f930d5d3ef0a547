package com.valrivo.xywd.cyqq;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valrivo.xywd.cyqq.core.SYNative;
import com.valrivo.xywd.cyqq.core.voice.NmgAudioRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XiyouTest {
	@Before
	public void notActiveYet() {
		Xiyou.isActive = false;
	}

	@Test
	public void launchJoinsTheBridge() {
		Xiyou activity = Robolectric.buildActivity(Xiyou.class).setup().get();

		assertSame(activity, SYNative.getInstance().getContext());
		assertSame(activity, NmgAudioRecorder.getInstance().getContext());
		assertTrue(Xiyou.isActive);
	}
}
