/*
 * Retrofit description of the multipart upload call; ApiClient creates its proxy and WebActivity
 * supplies the path segment, form parts and file parts.
 */
package app.webview;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;

import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

import com.google.gson.JsonObject;

public interface UploadService {
    /**
     * The leading slash resolves the path from the host root of the base URL, so uploadImageTemp
     * becomes /common/uploadImageTemp; Gson parses the reply into a JsonObject.
     */
    @Multipart
    @Headers(value = "Accept: application/json")
    @POST("/common/{uploadUrl}")
    Call<JsonObject> uploadFiles(@Path("uploadUrl") String uploadUrl, @PartMap LinkedHashMap<String, RequestBody> map, @Part List<MultipartBody.Part> files);
}
