package app.webview;

/**
 * 앱 설정
 *
 */

public class AppConfig {
	// User Agent
	public static String userAgentName = "Android [iwtTBApp 1.0.0]";

	// 브랜드 프리픽스 URL
	public static String baseUrl = "https://m.market.example";

	// 푸시 수신 API URL
	public static String pushReceiveUrl = baseUrl + "/api/push/setPushReceive";

    // 푸시 설정 기본페이지
	public static String alertSettingPath = "/mobile/setting/appAlert";

	// 푸시 수신 사용 플래그 값(기본 : "1")
	public static String alertEnabledValue = "1";

	// 디바이스 타입 (디바이스 등록 API의 DEVICE_TYPE)
	public static String deviceType = "ANDROID";

	// 사이트 도메인
	public static String siteDomain = "https://m.market.example";

	/**
	 * These URLs, like pushReceiveUrl, are built once when the class loads. Reassigning siteDomain
	 * or baseUrl later does not change them.
	 */
	public static final String mainUrl = siteDomain + "/mobile/main";
	public static final String productRegistUrl = siteDomain + "/mobile/myproduct/productRegist";
	public static final String myServiceUrl = siteDomain + "/mobile/myservice/myserviceMain";
	public static final String wishListUrl = siteDomain + "/mobile/mywant/wishProductListView";
	public static final String latestInfoUrl = siteDomain + "/mobile/info/latest";
}
