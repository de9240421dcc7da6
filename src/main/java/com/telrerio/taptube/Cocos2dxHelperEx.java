/*
 * Holds one package-wide music object, replaced with a new one on every init call.
 */
package com.telrerio.taptube;

import android.content.Context;

public class Cocos2dxHelperEx {
	static Cocos2dxMusic sCocos2dMusic = null;

	public static void init(Context context) {
		sCocos2dMusic = new Cocos2dxMusic();
	}
}
