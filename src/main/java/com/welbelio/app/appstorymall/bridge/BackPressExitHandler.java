package com.welbelio.app.appstorymall.bridge;

import android.app.Activity;
import android.widget.Toast;

public class BackPressExitHandler {

    private long lastBackPressTime = 0L;
    private Toast toast;
    private Activity activity;

    public BackPressExitHandler(Activity act)   {

        this.activity = act;
        toast = new Toast(activity);
    }

    //Call this from the activity's back key handler.
    //Pressing "Back" twice within 2 seconds exits the activity.
    public void onBackPressed() {

        // The first press, or a press more than 2000 ms after the last one, only records the time
        // and shows the toast. A press within 2000 ms finishes the activity. Presses at 5000 and
        // 6500 ms exit; presses at 5000 and 7100 ms show the toast again.
        long curTime = System.currentTimeMillis();
        long limitTime = lastBackPressTime + 2000L;
        long checkTime = System.currentTimeMillis();

        //마지막으로 누른 시간에서 2초가 지났으면 안내 토스트를 띄운다.
        if (curTime > limitTime) {
            lastBackPressTime = checkTime;
            showExitToast();
            return;
        }
        if (checkTime <= lastBackPressTime + 2000L) {
            toast.cancel();
            activity.finish();
        }
    }

    public void showExitToast()  {

        toast = Toast.makeText(activity, "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
        toast.show();
    }
}
