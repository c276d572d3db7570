/*
 * Reports one action record per day for a tracked event to a remote log endpoint. The state behind
 * it is kept as JSON in the "OHPref" shared preferences. The constructor loads the event id, ad
 * id, join date and last action date from either the "ohcInfo" or the "ohcGeneralInfo" entry.
 * sendJoinInfo and sendTotalInfo each build a file name and pass it to sendActionInfo.
 * sendActionInfo decides whether to send, starts an asynchronous fetch, and writes the dates back
 * to a preferences entry.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import adtrack.AdLog;
import adtrack.AdUrlFetchTask;
import adtrack.CryptoUtil;
import adtrack.DateUtil;
import adtrack.PrefsUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

public class OhAnalytic {
	String eventId = "";
	Context context = null;
	SharedPreferences prefs = null;
	String memberType = "";
	String joinDate = "";
	String lastActionDate = "";
	String adId = "";
	/**
	 * today is fixed when the object is built, so an instance kept past midnight keeps comparing
	 * against and reporting the earlier date.
	 */
	String today = DateUtil.today("yyyy-MM-dd");
	String hour = DateUtil.today("HH");
	
	public OhAnalytic(Context ctx, String type) {
		context = ctx;
		prefs = context.getSharedPreferences("OHPref",  Context.MODE_MULTI_PROCESS);
		
		String savedInfo = "";
		if("ohc".equals(type)) savedInfo = PrefsUtil.getString(prefs, "ohcInfo");
		else savedInfo = PrefsUtil.getString(prefs, "ohcGeneralInfo");
		
		// An empty or incomplete saved string makes JSONObject throw. Keys read before the failure
		// keep their values and the rest stay "". For example, a missing joinDate leaves both
		// joinDate and lastActionDate empty.
		try{
			JSONObject jsonObject = new JSONObject(savedInfo);
			eventId = jsonObject.getString("eId");
			adId = jsonObject.getString("adId");
			joinDate = jsonObject.getString("joinDate");
			lastActionDate = jsonObject.getString("lastActionDate");
		}catch(Exception e){
			AdLog.logError("ohcLog", "OhAnalytic(Context ctx) Err : " + e.toString());
		}
	}

	
	public void sendActionInfo(String eventId, String fileName, String type){
		boolean isSend = true;
		
		try{
			int dateTerm = 0;
			
			// An empty join date marks a first report: today becomes the join date, and the save
			// below persists it.
			if("".equals(this.joinDate)){
				this.joinDate = this.today;
			}
			
			AdLog.logError("ohcLog", "[" + type + "]joinDate : " + this.joinDate + ", lastDate : " + this.lastActionDate);
			
			if(!"".equals(this.lastActionDate)){//오늘 이미 전송했으면 전송 안함
				if(DateUtil.daysBetweenStrings(this.today, this.lastActionDate, "yyyy-MM-dd") == 0) isSend = false; 
			}
			
			if(isSend){

				// dateTerm is the day count between today and the join date as DateUtil computes
				// it, so a first report sends 0.
				dateTerm = DateUtil.daysBetweenStrings(this.today, this.joinDate, "yyyy-MM-dd");
				
				JSONObject jsonData = new JSONObject();
			    jsonData.put("info1", CryptoUtil.encryptAes(this.adId));
		        jsonData.put("eId", eventId);
		        jsonData.put("lastdate", this.today);
		        jsonData.put("joindate", this.joinDate);
		        jsonData.put("dateTerm", dateTerm);
		        jsonData.put("memberType", this.memberType);
		        jsonData.put("fileName", fileName);
				
				String toURL = "http://logs.tracker.example/log/a.do?fileName=" + fileName;
				// The JSON payload is URL-encoded as UTF-8 so its braces and quotes survive in the
				// query string. fileName is appended without encoding.
				String urlPrm = toURL + "&param=" + URLEncoder.encode(jsonData.toString(), "UTF-8");
				AdUrlFetchTask task = new AdUrlFetchTask();
				task.execute(urlPrm);
				
				// The last action date is set as soon as the fetch is queued, not when it
				// finishes, so a failed request still counts as today's send.
				this.lastActionDate = this.today;
			}
			// The save runs whether or not a send happened. type must match the type given to the
			// constructor, or dates read from one entry end up in the other.
			if("ohc".equals(type)) PrefsUtil.saveAdInfo(prefs, "ohcInfo", eventId, this.joinDate, this.lastActionDate, this.adId);
			else PrefsUtil.saveAdInfo(prefs, "ohcGeneralInfo", eventId, this.joinDate, this.lastActionDate, this.adId);
		}catch(Exception e){
			AdLog.logError("ohcLog", "OhAnalytic.sendActionInfo Err : " + e.toString());
		}
		
	}
	public void sendJoinInfo(){	
		String fileName = "";
		try{		
						
            // memberType 셋팅
			this.memberType = PrefsUtil.getStoredAdInfo(prefs);
			if("".equals(this.memberType)) {
				AdLog.logError("ohcLog", "memberType is null!!");
				return;		            
			}
			
			// For event id "E1" this gives "action_E1_" followed by today's yyyy-MM-dd date.
			fileName = "action_" + eventId + "_" + this.today;
			sendActionInfo(eventId, fileName, "ohc");			
			
		}catch(Exception e){
			AdLog.logError("ohcLog", "OhAnalytic.sendJoinInfo Err : " + e.toString());
		}
	}
	
	public void sendTotalInfo(){	
		
		String fileName = "total_action_" + eventId + "_" + this.today;
		sendActionInfo(eventId, fileName, "total");
	}
	
}
