/*
 * Static helpers that read device and package facts for the web layer (the Android ID, first
 * install time, app version and a user agent built on the WebView default) and hand URLs to the
 * system browser. The ID, install-date and version getters fall back to an empty string or the
 * version resource instead of throwing.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.quarizo.mobile.R;

public class AppUtils {

    /**
     * 안드로이드 기기 고유 값 가져오기(시리얼번호와 유사)
     */
    public static String getAndroidId(Context context){
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings can return null for the ID, so callers get a non-null string, possibly empty.
        if (androidId==null) {
            androidId = "";
        }

        return androidId;
    }

    /**
     * 앱 설치일자 가져오기
     */
    public static String getInstallDate(Context context) {
        String installDate = "";
        PackageManager pm = context.getPackageManager();

        try {
            // Looks up a fixed package name rather than the caller's; if it isn't found, the catch
            // below leaves the result as an empty string.
            PackageInfo i = pm.getPackageInfo("kr.co.quarizo.mobile", 0);

            long firstInstallTime = i.firstInstallTime;

            // The time is formatted in the device's default time zone and locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            installDate = formatter.format(new Date(firstInstallTime));
        } catch (Exception e) {

        }
        return installDate;
    }

    /**
     * 웹뷰에서 사용할 user agent 문자열 가져오기
     * [AppName AppVersion] 브랜드
     */
    public static String getUserAgent(WebActivity activity) {
        // A throwaway WebView supplies the engine's default user agent; the app name and version
        // are appended in brackets, followed by the word market.
        WebView dummyWebView = new WebView( activity );
        String ua = dummyWebView.getSettings().getUserAgentString() + " [" + activity.getString(R.string.tb_app_name) +
                " " + getAppVersion(activity, activity.getPackageName()) + "] market";

        return ua;
    }

    /**
     * 앱 버전 가져오기
     */
    public static String getAppVersion(WebActivity activity, String pkgName) {
        // The resource value is only the fallback, kept when the package lookup fails.
        String versionName = activity.getString(R.string.tb_app_version_name);

        try {
            PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo(pkgName, 0);

            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }


    //외부(시스템) 브라우저 호출
    public static void openExternalUrl(Context context, String url) {
        String repairUrl = url.replace("https//", "https://").replace("http//", "http://");

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(repairUrl));
        context.startActivity(i);
    }
}
