package kr.co.quarizo.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * <pre>
 * 시작 Activity (handler delay 후 메인 화면으로 이동)
 * </pre>
 */

public class  StartActivity extends Activity {

    private void navigateToMain(android.os.Message msg) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // After 1500 ms this opens MainActivity and finishes the splash, so Back from the main
        // screen does not return here.
        Handler startHandler = new StartHandler(this);
        startHandler.sendEmptyMessageDelayed(0, 1500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        u0.a_2.m(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        u0.a_2.q(this);
    }

    /**
     * 메인화면 이동용 Handler (Activity 누수 방지를 위해 WeakReference 사용)
     */
    static class StartHandler extends Handler {
        /**
         * If the splash is closed (Back) or destroyed during the delay, the pending message does
         * nothing.
         */
        private final WeakReference<StartActivity> activityRef;

        StartHandler(StartActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            StartActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.navigateToMain(msg);
            }
        }
    }
}
