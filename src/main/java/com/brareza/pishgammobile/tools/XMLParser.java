package com.brareza.pishgammobile.tools;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads XML documents as text; parsing is left to the caller.
 */
public class XMLParser {

    /**
     * Fetches url with a plain GET and returns the body text. Network failures and non-2xx answers
     * throw IOException, so a failed download never passes for an empty document. Must not run
     * on the main thread.
     */
    public String getXmlFromUrl(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Response response = client.newCall(request).execute();
        try {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return response.body().string();
        } finally {
            response.close();
        }
    }
}
