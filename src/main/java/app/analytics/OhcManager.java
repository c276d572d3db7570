/*
 * Each call to checkFirstAction reads manifest metadata and then takes one of two paths. If
 * "ohcGeneralInfo" is already stored, it sends the daily join and total reports; otherwise it
 * starts an AdReportTask. The test-mode flag "Y" switches on AdLog debug output.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import adtrack.AdLog;
import adtrack.AdReportTask;
import adtrack.AdUtils;
import adtrack.PrefsUtil;

public class OhcManager {
	Context context = null;
	SharedPreferences prefs = null;
	String eventId = "";
	
	public OhcManager(Context ctx){
		this.context = ctx;
	}
	
	public void checkFirstAction(){
		
		try{
			String isTestMode = AdUtils.getMetaData(context, "ohcTestMode");
			this.eventId = AdUtils.getMetaData(context, "ohcEid");
			
			if(isTestMode != null && "Y".equals(isTestMode)) {
				
				// debugEnabled is static, so it stays on for every AdLog caller in the process.
				AdLog.debugEnabled = true;
				
				AdLog.logError("ohcLog", "테스트모드로 변경..");
			}

			
			String isCPA = AdUtils.getMetaData(context, "ohcIsCPA");

			prefs = context.getSharedPreferences("OHPref", Context.MODE_MULTI_PROCESS );
			String generalInfo = PrefsUtil.getString(prefs, "ohcGeneralInfo");
			
			if(generalInfo != null && !"".equals(generalInfo)){

				AdLog.logError("ohcLog", "이미 실행 했음..");
				
				// Each OhAnalytic is built with the type its send method later uses: "ohc" reads
				// and writes ohcInfo, and "total" reads and writes ohcGeneralInfo.
				OhAnalytic ohta = new OhAnalytic(context, "ohc");
				ohta.sendJoinInfo();
				
				OhAnalytic ohta2 = new OhAnalytic(context, "total");
				ohta2.sendTotalInfo();

				return;
			}
			
			String taskType;
			// Any value other than exactly "Y", including missing metadata, selects cpeApp.
			if("Y".equals(isCPA)){
			    taskType = "cpa1";
                
            }else{
                taskType = "cpeApp";
            }
						
			/************************************************************************************************************
			 * taskType : cpeApp,  cpa1
			 ************************************************************************************************************/
			AdReportTask task = new AdReportTask(context) ;
			task.execute(taskType);
			
		}catch(Exception e){
			AdLog.logError("ohcLog", "OhcMGR.checkFirstAction err : " + e.toString());
		}

	}
}
