/*
 * Reads and writes string values in the private "appstorymall" shared preferences, handling only
 * the keys user_gcm_id and str_cookie.
 */
package com.welbelio.app.appstorymall.bridge;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {

    public static Object getPref(Context context, String key) {

        SharedPreferences pref = context.getSharedPreferences("appstorymall", Context.MODE_PRIVATE);

        //user_gcm_id 값을 요청하는 경우
        if(key.equals("user_gcm_id")) {

            return pref.getString(key, null);
        }else if(key.equals("str_cookie"))  {

            return pref.getString(key, null);
        }

        // Any other key returns null without reading a value.
        return null;
    }

    public static void setPref(Context context, String key, Object data) {

        SharedPreferences pref = context.getSharedPreferences("appstorymall", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        //user_gcm_id 값 설정인 경우
        if (key.equals("user_gcm_id")) {

            // data must be a String or null, or the cast throws ClassCastException.
            editor.putString(key, (String)data);
        }else if(key.equals("str_cookie"))  {

            editor.putString(key, (String)data);
        }
        // commit() writes synchronously, and it runs even when the key matched nothing.
        editor.commit();
    }
}
