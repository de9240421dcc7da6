package com.telrerio.standin;

import com.telrerio.taptube.taptubeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native (C++) game that taptubeActivity answers through its native methods: a
 * Robolectric shadow that keeps each call it receives, in order, for the start and the tests to
 * read. It accepts every track record.
 */
@Implements(taptubeActivity.class)
public class ShadowTaptubeActivity extends ShadowActivity {
	/** Each call as "method data", or the method's name alone when it takes nothing. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<>());

	@Implementation
	protected static boolean nativeReturnMusicData(String sData) {
		received.add("nativeReturnMusicData " + sData);
		return true;
	}

	@Implementation
	protected static void nativeReturnGenreInfo(String sInfo) {
		received.add("nativeReturnGenreInfo " + sInfo);
	}

	@Implementation
	protected static void nativeFinishMusicData() {
		received.add("nativeFinishMusicData");
	}

	@Implementation
	protected static void nativeErrorOfGetMusicList(String sError) {
		received.add("nativeErrorOfGetMusicList " + sError);
	}

	/** Waits, ten seconds at most, until getMusicListThread has sent its finish or an error. */
	public static void awaitEnd() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			synchronized (received) {
				for (String call : received)
					if (call.startsWith("nativeFinishMusicData") || call.startsWith("nativeErrorOfGetMusicList"))
						return;
			}
			Thread.sleep(50);
		}
	}
}
