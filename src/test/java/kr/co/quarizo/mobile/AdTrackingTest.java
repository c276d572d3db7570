/*
 * Drives the ad tracker end to end under Robolectric and reads back what it sent as the
 * tracker.log records from TestSupport. The tests cover the first-action report, the action and
 * total_action reports that follow it, the cpa1 type in test mode, the day count since joining,
 * and funnel reports sent once per tag and day. Each test sets up the OHPref preferences the
 * tracker reads, and that setup decides which reports go out.
 */
package kr.co.quarizo.mobile;

import static kr.co.quarizo.mobile.TestSupport.await;
import static kr.co.quarizo.mobile.TestSupport.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adtrack.AdLog;
import adtrack.PrefsUtil;
import app.analytics.OhFunnel;
import app.analytics.OhcManager;

@RunWith(RobolectricTestRunner.class)
public class AdTrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences ohPrefs = app.getSharedPreferences("OHPref", Context.MODE_MULTI_PROCESS);
    /**
     * Same format and device time zone as DateUtil.today, so it matches the dates in the file
     * names.
     */
    private final String today = day(0);

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    private static String day(int offset) {
        // The L suffix makes the product a long; with int arithmetic, offsets of more than 24 days
        // would overflow. day(-3) subtracts 259,200,000 ms from now before formatting.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offset * 86_400_000L));
    }

    /** The tracker's reports, once there are that many; a short wait shows that no more come. */
    private static List<Map<String, String>> reports(int count) throws Exception {
        // Waits for at least count records. The lambda can't throw checked exceptions, so read
        // failures are rethrown as AssertionError.
        await(() -> {
            try {
                return records("tracker.log").size() >= count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The pause gives an extra, unexpected report time to arrive, so the equality below
        // catches a report sent once too often.
        Thread.sleep(200);
        List<Map<String, String>> reports = records("tracker.log");
        assertEquals(count, reports.size());
        return reports;
    }

    private static JSONObject param(Map<String, String> report) throws Exception {
        // param holds the JSON record the tracker built, as AdReportTask builds it.
        return new JSONObject(report.get("param"));
    }

    @Test
    public void theFirstActionIsReportedOnceThenTheDailyReportsFollow() throws Exception {
        // This id becomes adId; the checks below expect it stored in plain form but never sent in
        // plain form.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        MainActivity main = TestSupport.main(null);
        main.webHelper.shouldOverrideUrl(main.webHelper.webView, "tbapp://catsFirst");
        Map<String, String> first = reports(1).get(0);
        // The expected name assumes ohcEid meta-data quarizo01 and no CPA flag.
        assertEquals("cpeApp_quarizo01_" + today, first.get("fileName"));
        // The report can arrive before the preferences are written, so the test waits for the
        // member type, which AdReportTask writes last.
        await(() -> !PrefsUtil.getStoredAdInfo(ohPrefs).isEmpty());
        assertEquals("cpeApp", PrefsUtil.getStoredAdInfo(ohPrefs));
        JSONObject info = new JSONObject(ohPrefs.getString("ohcGeneralInfo", ""));
        assertEquals("quarizo01", info.getString("eId"));
        assertEquals("device-7", info.getString("adId"));
        assertEquals(today, info.getString("joinDate"));

        // A second check on the same day, now with a member type stored, sends action and then
        // total_action: two more records.
        main.webHelper.shouldOverrideUrl(main.webHelper.webView, "tbapp://catsFirst");
        List<Map<String, String>> daily = reports(3);
        assertEquals("action_quarizo01_" + today, daily.get(1).get("fileName"));
        assertEquals("total_action_quarizo01_" + today, daily.get(2).get("fileName"));
        JSONObject join = param(daily.get(1));
        // 0 because the record was joined today.
        assertEquals(0, join.getInt("dateTerm"));
        assertEquals("cpeApp", join.getString("memberType"));
        // info1 must be present and must not contain the raw id.
        assertFalse(join.getString("info1").isEmpty() || join.getString("info1").contains("device-7"));

        // A third check on the same day sends nothing; reports(3) fails if a fourth record turns
        // up.
        main.webHelper.shouldOverrideUrl(main.webHelper.webView, "tbapp://catsFirst");
        reports(3);
    }

    @Test
    public void aCpaCampaignInTestModeReportsCpa1() throws Exception {
        // Edits the meta-data Robolectric serves for this package, so AdUtils.getMetaData sees
        // both flags.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("ohcIsCPA", "Y");
        meta.putString("ohcTestMode", "Y");
        new OhcManager(app).checkFirstAction();
        // Test mode switched AdLog on; the flag is static, so it is turned off again before later
        // tests.
        assertTrue(AdLog.debugEnabled);
        AdLog.debugEnabled = false;
        // With ohcIsCPA set to Y, the first-action type is cpa1 instead of cpeApp.
        assertEquals("cpa1_quarizo01_" + today, reports(1).get(0).get("fileName"));
    }

    @Test
    public void dailyReportsCountDaysSinceJoiningAndGoOutOncePerDay() throws Exception {
        // Records as if the app joined three days ago and last reported yesterday, with no member
        // type stored.
        PrefsUtil.saveAdInfo(ohPrefs, "ohcGeneralInfo", "quarizo01", day(-3), day(-1), "ad-1");
        PrefsUtil.saveAdInfo(ohPrefs, "ohcInfo", "quarizo01", day(-3), day(-1), "ad-1");
        // With no member type, only total_action goes out.
        new OhcManager(app).checkFirstAction();
        Map<String, String> total = reports(1).get(0);
        assertEquals("total_action_quarizo01_" + today, total.get("fileName"));
        // Days from a joinDate of day(-3) to today: 3.
        assertEquals(3, param(total).getInt("dateTerm"));
        // total_action moves lastActionDate in ohcGeneralInfo to today, and the next check sends
        // no second total_action.
        assertEquals(today, new JSONObject(ohPrefs.getString("ohcGeneralInfo", "")).getString("lastActionDate"));

        // With a member type set, the next check adds only the action report.
        PrefsUtil.putString(ohPrefs, PrefsUtil.MEMBER_TYPE, "cpeApp");
        new OhcManager(app).checkFirstAction();
        Map<String, String> join = reports(2).get(1);
        assertEquals("action_quarizo01_" + today, join.get("fileName"));
        assertEquals(3, param(join).getInt("dateTerm"));
        // The action report updates ohcInfo, which is kept apart from the ohcGeneralInfo record
        // that total_action uses.
        assertEquals(today, new JSONObject(ohPrefs.getString("ohcInfo", "")).getString("lastActionDate"));
    }

    @Test
    public void funnelReportsEachTagOnceAfterTheFirstAction() throws Exception {
        // A tag with non-ASCII characters and a plus sign; param must give it back unchanged.
        String tag = "장바구니+담기";
        OhFunnel.funnel(app, tag);
        // Before any ohcGeneralInfo record exists, the funnel sends nothing.
        reports(0);
        // A record without a member type is enough for total_funnel.
        PrefsUtil.saveAdInfo(ohPrefs, "ohcGeneralInfo", "quarizo01", today, today, "ad-1");
        OhFunnel.funnel(app, tag);
        Map<String, String> total = reports(1).get(0);
        assertEquals("total_funnel_quarizo01_" + today, total.get("fileName"));
        assertEquals(tag, param(total).getString("tag"));

        // Once a member type is set, the funnel report follows, and total_funnel is not sent
        // again.
        PrefsUtil.putString(ohPrefs, PrefsUtil.MEMBER_TYPE, "cpeApp");
        OhFunnel.funnel(app, tag);
        Map<String, String> funnel = reports(2).get(1);
        // File name and tag are compared as one string, so a failure message shows both.
        assertEquals("funnel_quarizo01_" + today + " " + tag, funnel.get("fileName") + " " + param(funnel).getString("tag"));
        // A repeat on the same day sends nothing.
        OhFunnel.funnel(app, tag);
        reports(2);
        // The once-per-day mark is the date, stored under ohFunnelInfo_ plus the event id, a dot
        // and the tag.
        assertEquals(today, ohPrefs.getString("ohFunnelInfo_quarizo01." + tag, ""));
    }
}
