/*
 * Performs blocking HTTP requests: a form-encoded POST and a plain GET through the Apache client,
 * both returning the response body as text, and a multipart file upload through HttpURLConnection.
 * The two client methods build new timeout settings and a new client on every call and accept only
 * status 200 or 206 as success. The upload writes its multipart body by hand from the boundary and
 * header templates declared below.
 */
package com.aldavio.sdk.core.internal.helpers;

import com.aldavio.sdk.core.internal.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

@SuppressWarnings("deprecation")
public class HTTPHelper {
    private static final String TAG = "HTTPHelper";

    private static final int HTTP_TYPE_GET = 1;
    private static final int HTTP_TYPE_POST = 2;

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    /**
     * Each part is opened by two hyphens plus this boundary, and the closing delimiter adds two
     * more hyphens after it; it must match the boundary named in the upload's Content-Type header.
     */
    private static final String BOUNDRY = "*****";
    private static final String POST_SEPERATOR = TWO_HYPHENS + BOUNDRY + LINE_END;
    private static final String POST_CLOSER = TWO_HYPHENS + BOUNDRY + TWO_HYPHENS + LINE_END;
    private static final String PARAM_CONTENT_DISPO_FORMAT = "Content-Disposition: form-data; name=\"%s\"" + LINE_END;
    private static final String FILE_CONTENT_DISPO_FORMAT = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"" + LINE_END;

    public static String fetchHttpPostText(String url, List<NameValuePair> params, int timeoutInSecs)
    {
        return fetchHttpPostText(url, params, null, timeoutInSecs);
    }

    public static String fetchHttpPostText(String url, List<NameValuePair> params, Map<String, String> headers, int timeoutInSecs) {
        try {
            HttpParams httpParams = new BasicHttpParams();
            // Seconds become milliseconds and apply both to opening the connection and to waiting
            // between reads, e.g. 15 gives 15000 ms for each.
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutInSecs * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, timeoutInSecs * 1000);

            HttpPost post = new HttpPost(url);
            // params becomes an application/x-www-form-urlencoded body in UTF-8.
            post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            if(headers!=null) {
                for(String key : headers.keySet()) {
                    post.addHeader(key, headers.get(key));
				}
			}

            HttpClient client = new DefaultHttpClient(httpParams);
            HttpResponse response = client.execute(post);

            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                String responseBody = DataHelper.getTextFromStream(response.getEntity().getContent());
                // The body is read fully before the entity is consumed, which releases the
                // underlying connection.
                response.getEntity().consumeContent();
                return responseBody;
            } else {
                // Any other status turns into an exception that the catch below wraps as
                // RuntimeException, so callers never receive an error body.
                throw new Exception("Error returned during http request, status " + statusCode);
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the POST variant, failures propagate as the original checked exceptions and the
     * entity is not explicitly consumed after reading.
     */
    public static String fetchHttpGetText(String url, Map<String, String> headers, int timeoutInSecs) throws Exception {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutInSecs * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutInSecs * 1000);

        HttpGet get = new HttpGet(url);

        if(headers!=null) {
            for(String key : headers.keySet()) {
                get.addHeader(key, headers.get(key));
            }
        }

        HttpClient client = new DefaultHttpClient(httpParams);
        HttpResponse response = client.execute(get);

        int statusCode = response.getStatusLine().getStatusCode();
        if(statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
            return DataHelper.getTextFromStream(response.getEntity().getContent());
        } else {
            throw new Exception("Error returned during http request, status " + statusCode);
        }
    }

    public static String uploadFile(String url, List<NameValuePair> params, File file, String formFieldName, String fileName) {
        Log.d(TAG, "BEGINNING FILE UPLOAD");

		try {
			FileInputStream fileIn = new FileInputStream(file);

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDRY);
			DataOutputStream dataOut = new DataOutputStream(conn.getOutputStream());

			// Body for params [a=1]: --*****\r\n, Content-Disposition: form-data; name="a"\r\n, a
			// blank line, 1\r\n, then --*****\r\n, which also opens the file part; the file bytes
			// are followed by \r\n and --*****--\r\n.
			dataOut.writeBytes(POST_SEPERATOR);

			if(params != null) {
                for (int i = 0; i < params.size(); i++) {
                    NameValuePair item = params.get(i);
                    dataOut.writeBytes(String.format(PARAM_CONTENT_DISPO_FORMAT, item.getName()));
                    dataOut.writeBytes(LINE_END);
                    // writeBytes keeps only the low byte of each char, so characters outside
                    // Latin-1 are not sent as their UTF-8 bytes.
                    dataOut.writeBytes(item.getValue() + LINE_END);
                    dataOut.writeBytes(POST_SEPERATOR);
                }
            }

			dataOut.writeBytes(String.format(FILE_CONTENT_DISPO_FORMAT, formFieldName, fileName));
			dataOut.writeBytes(LINE_END);

			DataHelper.copyFromStreamToStream(fileIn, dataOut, false, false);
			fileIn.close();

			dataOut.writeBytes(LINE_END);
			dataOut.writeBytes(POST_CLOSER);
			dataOut.flush();

			// Reading the input stream completes the request and waits for the reply;
			// HttpURLConnection throws here for error statuses, and the catch wraps that as
			// RuntimeException.
			String response = DataHelper.getTextFromStream(conn.getInputStream());

			Log.d(TAG, "Succesfully uploaded file, response = " + response);

			dataOut.close();

            return response;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
