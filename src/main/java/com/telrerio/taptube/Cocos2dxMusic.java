package com.telrerio.taptube;

public class Cocos2dxMusic {
	/** Set by taptubeActivity.setExtendResource. */
	boolean bExtendResource = false;
}
