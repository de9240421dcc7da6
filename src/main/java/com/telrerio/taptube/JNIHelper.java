/*
 * Logs the text and level given to OnMessage under tag NativeJNI, and declares a native receiver
 * for one media item's fields.
 */
package com.telrerio.taptube;

import android.util.Log;

public class JNIHelper {
	private static void OnMessage(String sText,int nLevel) {
		Log.v("NativeJNI", "OnMessage(" + sText + ", " + nLevel + ")");
	}

	public static native void selectedLocalMediaLibraryItem(String sTitle,
			String sArtist, String sAlbum, String sPath, long lDuration,
			String sId);
}
