package com.evsaro.interaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.telrerio.taptube.taptubeActivity;

import java.util.StringTokenizer;

/***************************************************************************************************
 * Description: 앱의 URL프로토콜의 수신부 Activity 입니다
 ****************************************************************************************************/

public class CustomUrlReceiveActivity	extends			      	Activity
{
	/* == [ 자주 사용하는 상수변수들 ] == */
	private static final 	String 		TAG 		= CustomUrlReceiveActivity.class.getSimpleName();


	/* == [ 라이프 사이클 - onCreate() ] == */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        //실제 호출하는 곳(Intent)
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            // Stays empty when the intent carries no URI.
            String inputData = "";
            //받아온 URL에서 '?' 뒤의 파라미터 부분을 추출한다
            Uri uriData = intent.getData();
            if(uriData!=null)
            {
                String uriString = uriData.toString();
                StringTokenizer st= new StringTokenizer(uriString, "?");
                if(st.countTokens() >= 2)
                {
                    // Everything after the first '?', so a '?' inside the parameters is kept.
                    inputData = uriString.substring(uriString.indexOf('?') + 1);
                }
                else if(st.countTokens() == 1)
                {
                    // With no '?' in the URL, a fixed marker is stored instead of an empty string.
                    inputData = "EVSARO=empty";
                }
            }

            SharedPreferences prefs = getSharedPreferences("custom_url", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor  = prefs.edit();
            prefEditor.putString("target_url",inputData);
            // commit() writes synchronously, so the value is saved before taptubeActivity is started.
            prefEditor.commit();


            Intent newIntent= new Intent(this,taptubeActivity.class);
            this.startActivity(newIntent);

        }

        // Runs for every action, so this activity never stays open.
        finish();//액티비티 종료

    }
}
