/*
 * Sends the plate number typed into PlatePairDialog to the hail_cab endpoint as a form POST with a
 * bearer token, and reports on the UI thread whether a driver was paired. onPreExecute clears the
 * shared reply and shows a progress dialog. doInBackground builds the request, stores the status
 * code, body and parsed JSON in static fields, and returns the status code or "Error".
 * onPostExecute dismisses the dialog and reads those static fields rather than its argument to
 * pick a toast and set driverId. Because the reply fields and driverId are static, every instance
 * of the task shares them.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.PlatePairDialog;
import app.listeners.session.SessionStore;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatePairTask extends AsyncTask {

    public ProgressDialog progressDialog;
    /**
     * Timeouts in milliseconds, applied to params at the start of each request; 100000 is 100
     * seconds for the connection and for each socket read.
     */
    public int connectTimeout = 100000;
    public int socketTimeout = 100000;
    /**
     * Static, like the three fields below, so the last reply read by any instance is what
     * onPostExecute sees.
     */
    public static InputStream responseStream;
    public static String responseBody;
    public static String statusCode;
    public static JSONObject responseJson;
    /**
     * Holds the reply's boolean "status". It stays false when the body cannot be read, is not
     * JSON, or lacks that key.
     */
    public boolean success = false;
    public AppCompatActivity activity;
    /**
     * Null until a reply with status true carries riderData.driver.driverID, then that id as a
     * decimal string. It is reset by the constructor and at the start of onPostExecute.
     */
    public static String driverId;
    public HttpParams params = new BasicHttpParams();

    @SuppressLint("WrongThread")
    @Override
    public Object doInBackground(Object[] arg0) {
        // Returns before any network work if the task was cancelled before it started.
        if (isCancelled()) {
            return null;
        }

        // A second check. If cancellation arrives between the two checks, progress 3 is published
        // and null comes back through the last return.
        if (isCancelled()) {
            // request was cancelled
            publishProgress(3);
        } else {
            String apiUrl = AppConstants.apiBaseUrl + "hail_cab";
            // ret is only a code for the debug log; the caller still gets "Error" or the status
            // code.
            String ret = "ERROR2";

            try {
                HttpClient httpClient;
                HttpPost httpPost = new HttpPost(apiUrl);
                HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
                HttpConnectionParams.setSoTimeout(params, socketTimeout);
                httpClient = new DefaultHttpClient(params);
                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);
                // Only plateNo is sent. The text is trimmed, so spaces around the plate never
                // reach the server.
                nameValuePairList.add(new BasicNameValuePair("plateNo", PlatePairDialog.plateField.getText().toString().trim()));

                httpPost.addHeader(
                        "Cache-Control", "no-cache"
                );
                // The token comes from the session store at request time, so a token saved after
                // construction is still used.
                httpPost.addHeader(
                        "Authorization", "Bearer "
                                + BradWill.session.getValue(SessionStore.tokenKey)
                );

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairList);

                httpPost.setEntity(formEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                PlatePairTask.statusCode = String.valueOf(statusCode);

                // Only 504 ends the request early. Any other non-200 status falls through, and its
                // body is read and parsed like a success, so a JSON error body with status false
                // is shown as "rider unavailable".
                if (statusCode == HttpStatus.SC_OK) {
                    // success: the body is read below
                } else if (statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
                    httpClient.getConnectionManager().shutdown();
                    ret = "ERROR0";
                    Log.d("ERROR_NET", ret);
                    return "Error";
                }

                Log.d("CODE", PlatePairTask.statusCode);

                HttpEntity httpEntity = httpResponse.getEntity();
                responseStream = httpEntity.getContent();

                // From here, a failure while reading the body is logged as ERROR5.
                ret = "ERROR5";

                try {
                    // Decoded as ISO-8859-1, line by line. Each line is re-joined with "\n", so
                    // the stored body always ends with a newline.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    responseStream.close();
                    responseBody = sb.toString();
                } catch (Exception excp) {
                    Log.d("ERROR_NET", ret);
                    return "Error";
                }

                try {
                    // responseJson is assigned before "status" is read. A body that parses but
                    // lacks a boolean "status" therefore leaves responseJson set and success
                    // false, and onPostExecute shows the unavailable message.
                    responseJson = new JSONObject(responseBody);
                    success = responseJson.getBoolean("status");
                } catch (JSONException e1) {
                    ret = e1.getMessage();
                    Log.d("ERROR_NET", ret);
                    return "Error";
                }

                // When the task is cancelled, AsyncTask calls onCancelled instead of
                // onPostExecute, so the reply stored above is never shown.
                if (isCancelled()) {
                    publishProgress(3);
                    return null;
                }

                // The status code as text, for example "200".
                return PlatePairTask.statusCode;
            } catch (UnsupportedEncodingException excp) {
                // ERROR1 marks an encoding failure. A ClientProtocolException keeps ERROR2 because
                // its handler sets nothing. Other failures log their message, or "null" if they
                // have none.
                ret = "ERROR1";
            } catch (ClientProtocolException excp) {
            } catch (IOException excp) {
                ret = String.valueOf(excp.getMessage());
            } catch (Exception excp) {
                ret = String.valueOf(excp.getMessage());
            }

            Log.d("ERROR_NET", ret);
            return "Error";
        }

        return null;
    }

    /**
     * The result argument is not consulted; the outcome comes only from the static responseJson
     * and from success.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);

        progressDialog.dismiss();

        // Null here means no reply was parsed: a network error, a 504, an unreadable body, or a
        // body that is not JSON.
        if (responseJson != null) {
            driverId = null;
            if (success == true) {
                try {
                    // Follows riderData, then driver, then driverID. For example, driverID 42
                    // becomes "42". If any key is missing or not an integer, driverId stays null
                    // and no toast is shown.
                    driverId = Integer.toString(
                            responseJson.getJSONObject("riderData")
                                    .getJSONObject("driver")
                                    .getInt("driverID")
                    );

                    Toast.makeText(this.activity,
                            AppConstants.msgRiderPaired,
                            Toast.LENGTH_SHORT).show();
                } catch (JSONException ex) {
                    driverId = null;
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(this.activity,
                        AppConstants.msgRiderUnavailable,
                        Toast.LENGTH_SHORT
                ).show();
            }
        } else {
            driverId = null;
            Toast.makeText(this.activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Cleared, so a request that gets no reply is not judged by an earlier reply.
        responseJson = null;

        progressDialog.setMessage("Working...");
        // The dialog cannot be dismissed by the user; it stays until onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Clears the static driverId when the task is created, so a new pairing attempt starts with no
     * driver before it even runs.
     */
    public PlatePairTask(AppCompatActivity activity) {
        progressDialog = new ProgressDialog(activity);
        driverId = null;
        this.activity = activity;
    }
}
