package com.telrerio.telrerioSDK.external;

import android.app.Activity;

/**
 * Stand-in for the video-ads SDK's activity, which can't be had here: a plain Activity that shows
 * no ads.
 */
public class telrerioVideoAdsActivity extends Activity {
}
