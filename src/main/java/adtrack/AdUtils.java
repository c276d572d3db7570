/*
 * Reads one entry from the manifest's application meta-data. It turns any stored type into its
 * string form and answers null when the package, the whole bundle or the key is missing.
 */
package adtrack;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AdUtils {

	/**
	 * The application's meta-data value under name, or null when it has none.
	 */
	public static String getMetaData(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			Object value = metaData == null ? null : metaData.get(name);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			AdLog.logError("ohcLog", "AdUtils.getMetaData Err : " + e);
			return null;
		}
	}
}
