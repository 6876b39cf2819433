/*
 * Makes one blocking HTTP call with OkHttp and returns the response body parsed as a JSONObject,
 * or null on any failure. The Context must be the AppStarter object, and its privateKey is sent as
 * a multipart form field whenever it is non-empty. A POST with parameters sends them as multipart
 * form parts. Any other call carries a body only when the key is present, which turns it into a
 * POST.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;

import com.brareza.pishgammobile.AppStarter;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class WebRequest1
{
	public static final String GETRequest = "GET";
	public static final String POSTRequest = "POST";
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	public static final MediaType FORM = MediaType.parse("multipart/form-data");
	/**
	 * Holds the last result, and each call overwrites it, so concurrent calls on one instance
	 * share this field.
	 */
	private JSONObject jsonResponse = null;

	public JSONObject makeWebServiceCall(Context con, String url, String methodType) {
		// Passes no parameters, so the call takes the branch that sends at most the private key.
		return makeWebServiceCall(con, url, methodType, null);
	}

	/**
	 * Returns null if a form parameter fails or the call or its parsing fails; otherwise returns
	 * the parsed response.
	 */
	public JSONObject makeWebServiceCall(Context con, String url, String methodType, HashMap<String, String> postParams)
	{
		try
		{
			// A new client is built on every call, so no connection pool or settings carry over
			// between calls.
			OkHttpClient client = new OkHttpClient();

			Request.Builder request = new Request.Builder();
			request.url(url);
			request.cacheControl(new CacheControl.Builder().noCache().noStore().build());

			if (methodType.equalsIgnoreCase(POSTRequest) && postParams != null)
			{
				MultipartBody.Builder formbody = new MultipartBody.Builder();
				formbody.setType(MultipartBody.FORM);
				for (Map.Entry<String, String> param : postParams.entrySet())
				{
					// a parameter that cannot be logged or added aborts the call
					try
					{
						// URL-encoding is used only for the log line, and the form part receives
						// the raw key and value.
						GC.monitorLog(URLEncoder.encode(param.getKey(), "UTF-8") + ": " + URLEncoder.encode(param.getValue(), "UTF-8"));
						formbody.addFormDataPart(param.getKey(), param.getValue());
					}
					catch (Exception paramException)
					{
						return null;
					}
				}

				// The cast throws ClassCastException if con is not AppStarter, and the outer catch
				// turns that into a null result.
				if(!((AppStarter)con).privateKey.isEmpty()) {
					GC.monitorLog("private_key: ***");
					formbody.addFormDataPart("private_key", ((AppStarter)con).privateKey);
				}

				request.post(formbody.build());
			}
			else
			{
				// Even when GET is requested, a non-empty key makes this a POST whose only form
				// part is the key.
				if(!((AppStarter)con).privateKey.isEmpty()) {
					GC.monitorLog("private_key: ***");
					MultipartBody.Builder fbody = new MultipartBody.Builder();
					fbody.setType(MultipartBody.FORM);
					fbody.addFormDataPart("private_key", ((AppStarter)con).privateKey);
					request.post(fbody.build());
				}
			}

			// execute blocks the calling thread until the response arrives or the call fails.
			Response response = client.newCall(request.build()).execute();

			// The whole body is read as one string, and the status code is not checked. A non-JSON
			// body throws JSONException and leads to null.
			jsonResponse = new JSONObject(response.body().string());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			GC.monitorLog(e.toString());
			jsonResponse = null;
		}
		return jsonResponse;
	}
}
