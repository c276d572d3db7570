/*
 * Shows a push message over the lock screen as an undismissable dialog, optionally with an image
 * fetched from the site first, and on OK opens MainActivity at the message's initUrl and closes
 * itself. The dialog is built once in onCreate; when there is an image, showing it is deferred to
 * ImageLoadTask, which adds the image view before creating the dialog.
 */
package kr.co.quarizo.mobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import kr.co.quarizo.mobile.MainActivity;
import kr.co.quarizo.mobile.R;

/**
 * <pre>
 * 팝업 알림창 Activity
 * </pre>
 */

public class PopupActivity extends Activity {
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the popup appear over the lock screen, dismiss a non-secure keyguard and turn the
        // screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_popup);

        Intent intent = getIntent();
        String strTitle = intent.getStringExtra("strTitle");
        String strMessage = intent.getStringExtra("strMessage");
        String imageFileUrl = intent.getStringExtra("imageFileUrl");
        String initUrl = intent.getStringExtra("initUrl");

        ImageView imageView = new ImageView(this);

        dialogBuilder = new AlertDialog.Builder(this, R.style.tbAlertDialogStyle);
        dialogBuilder.setTitle(strTitle); //타이틀
        dialogBuilder.setIcon(R.drawable.ic_stat_ic_notification); // 다이얼로그 아이콘
        dialogBuilder.setCancelable(false); // 백 버튼으로 닫히지 않음
        dialogBuilder.setMessage(strMessage); //다이얼로그 본문
        // The OK button is the only way out, since the dialog is not cancelable.
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() { // 버튼 설정
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent(PopupActivity.this, MainActivity.class);
                // A null initUrl is passed on as is; MainActivity then falls back to its default
                // URL.
                intent.putExtra("initUrl", initUrl);
                startActivity(intent);
                finish();
            }
        });

        // A null or empty image name shows the dialog at once; otherwise it is shown only after
        // the image task ends.
        if (imageFileUrl != null && !"".equals(imageFileUrl)) {
            ImageLoadTask task = new ImageLoadTask(imageView);
            task.execute(imageFileUrl);
        } else {
            alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * <pre>
     * 이미지를 URL에서 가져오는 비동기 Task 클래스
     * </pre>
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Created in onCreate and attached to the dialog only in onPostExecute.
         */
        ImageView imageView;

        public ImageLoadTask(ImageView image) {
            this.imageView = image;
        }

        @Override
        protected Bitmap doInBackground(String... args) {

            Bitmap bitmap = null;
            String url = args[0];

            try {
                // The image name is joined to the site domain and push image root from string
                // resources with a "/" between, so it must be a relative path, not a full URL.
                URL imageUrl = new URL(getString(R.string.site_domain_normal)+getString(R.string.push_image_url_root)+"/"+url);
                try (InputStream in = imageUrl.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread, so creating and showing the dialog here is allowed, unless
            // the popup was closed (Back) while the image loaded.
            if (isFinishing()) return;
            // A null result clears the image view, leaving no picture in the dialog.
            imageView.setImageBitmap(result);
            dialogBuilder.setView(imageView);
            alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
    }
}
