/*
 * Reports the first hit of each funnel tag for the event named in the manifest metadata "ohcEid".
 * Each tag is reported twice: once to an event-specific funnel and once to a total funnel. The ad
 * id comes from the "ohcGeneralInfo" JSON. Per-tag preference markers record which reports were
 * already sent, so a tag is sent again only while its marker is empty.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import adtrack.AdLog;
import adtrack.AdUrlFetchTask;
import adtrack.AdUtils;
import adtrack.CryptoUtil;
import adtrack.DateUtil;
import adtrack.PrefsUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

public class OhFunnel {
	public static void funnel(Context ctx, String p_tag){
		AdLog.logError("ohcLog", "funnel start-------");
		
		String pEventId = AdUtils.getMetaData(ctx,  "ohcEid");
		SharedPreferences prefs = ctx.getSharedPreferences("OHPref", Context.MODE_MULTI_PROCESS);
		
		String memberType = PrefsUtil.getStoredAdInfo(prefs);
		
		// The keys join the event id and the tag; for example, event "E1" with tag "signup" gives
		// "ohFunnelInfo_E1.signup". The total key leaves out the event id, so it is shared by
		// every event id.
		String funnelInfo = PrefsUtil.getString(prefs, "ohFunnelInfo_" + pEventId + "." + p_tag);
		String totalFunnelInfo = PrefsUtil.getString(prefs, "ohFunnelInfo_total" + "." + p_tag);
		
		AdLog.logError("ohcLog", "funnelInfo : " + funnelInfo);
		
		try{
			String adId = "";
			
			String generalInfo = PrefsUtil.getString(prefs, "ohcGeneralInfo");
			// If the general info is missing or has no adId, this throws, so neither request goes
			// out and no marker is written.
			JSONObject jsonObject = new JSONObject(generalInfo);
	    	adId = jsonObject.getString("adId");
	    	
	    	AdLog.logError("ohcLog", " Funnel adId : " + adId);
	    	
	    	String today = DateUtil.today("yyyy-MM-dd");
	    	String hour = DateUtil.today("HH");
				
			String fileName = "funnel_" + pEventId + "_" + today; 
			// The total file name still contains pEventId, even though its marker key does not.
			String totalFileName = "total_funnel_" + pEventId + "_" + today; 
			
			JSONObject jsonData = new JSONObject();        
	        jsonData.put("info1", CryptoUtil.encryptAes(adId));
	        jsonData.put("eId", pEventId);
	        jsonData.put("tag", p_tag);
	        jsonData.put("memberType", memberType);
	        jsonData.put("fileName", fileName);
	        
	        JSONObject totalJsonData = new JSONObject();        
	        totalJsonData.put("info1", CryptoUtil.encryptAes(adId));
	        totalJsonData.put("eId", pEventId);
	        totalJsonData.put("tag", p_tag);
	        totalJsonData.put("memberType", memberType);
	        totalJsonData.put("fileName", totalFileName);
			
			String toURL = "http://logs.tracker.example/log/a.do?fileName=" + fileName;
			toURL = toURL + "&param=" + URLEncoder.encode(jsonData.toString(), "UTF-8");
			
			String totalToURL = "http://logs.tracker.example/log/a.do?fileName=" + totalFileName;
			totalToURL = totalToURL + "&param=" + URLEncoder.encode(totalJsonData.toString(), "UTF-8");
			
			// The event-specific report also needs a non-empty member type. Without one no marker
			// is written, so a later call tries again. The total report has no such check.
			if(funnelInfo == null || "".equals(funnelInfo)){
				if(memberType != null && !"".equals(memberType)) {
					AdUrlFetchTask task = new AdUrlFetchTask();
					task.execute(toURL);
					// The marker holds today's date, but only its emptiness is ever tested, so it
					// never expires.
					PrefsUtil.putString(prefs, "ohFunnelInfo_" + pEventId + "." + p_tag, today);
				}			
			}
			
			if(totalFunnelInfo == null || "".equals(totalFunnelInfo)){				
				AdUrlFetchTask task2 = new AdUrlFetchTask();
				task2.execute(totalToURL);
				PrefsUtil.putString(prefs, "ohFunnelInfo_total" + "." + p_tag, today);
			}			

			
		}catch(Exception e){
			AdLog.logError("ohcLog", "OhFunnel.funnel 1 Err : " + e.toString());
		}	

	}

}
