/*
 * Builds one shared HTTP stack: an OkHttp client whose interceptor sets a JPEG Content-Type
 * header, wrapped by a Retrofit instance on AppConfig.baseUrl that turns UploadService into a
 * callable proxy. Asynchronous uploads go through getUploadService, while the static request
 * method posts form fields synchronously over the same OkHttp client and returns the answer as a
 * JSONObject.
 */
package app.webview;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit을 사용해 서버 API를 호출하는 클래스
 */
public class ApiClient {

    Retrofit retrofit;

    UploadService uploadService;

    /**
     * Created when the class is first loaded, so AppConfig.baseUrl is read once at that moment and
     * later changes to it don't reach this instance.
     */
    private static ApiClient INSTANCE = new ApiClient();

    // 모든 요청에 Content-Type: image/jpeg 헤더 설정
    OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            builder.header("Content-Type", "image/jpeg");
            return chain.proceed(builder.build());
        }
    }).build();

    // get instance
    public static ApiClient getInstance() {
        return INSTANCE;
    }

    public ApiClient() {
        // Field initializers run before this constructor body, so okHttpClient is already built
        // when it is handed to Retrofit here.
        retrofit = new Retrofit.Builder().baseUrl(AppConfig.baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        uploadService = retrofit.create(UploadService.class);
    }

    public UploadService getUploadService() {return uploadService;}

    /**
     * POSTs the params form-encoded to url and returns the answer parsed as JSON. A failed request,
     * an error status or an answer that is not JSON gives IOException.
     */
    public static JSONObject request(String url, Map<String, Object> params) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // String.valueOf turns each value into text, so a Long 5 becomes "5" and a null value
            // becomes the text "null".
            form.add(param.getKey(), String.valueOf(param.getValue()));
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();

        // execute blocks the calling thread until the answer arrives; try-with-resources closes
        // the response on every exit path, including the thrown IOExceptions.
        try (Response response = getInstance().okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + url);
            }
            return new JSONObject(response.body().string());
        } catch (JSONException e) {
            throw new IOException("No JSON answer from " + url, e);
        }
    }
}
