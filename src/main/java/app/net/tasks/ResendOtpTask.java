/*
 * Asks the resend_otp endpoint to send a new one-time code for the user id that RegisterTask
 * stored, then shows the outcome as a toast. The request carries user_id and a bearer token from
 * the session. It sends whatever RegisterTask.userId holds when it runs, so RegisterTask must have
 * run first to store an id. doInBackground keeps the status code, raw body and parsed JSON in
 * instance fields and returns the status code or "Error". onPostExecute decides only from json,
 * success and the reply's "message".
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ResendOtpTask extends AsyncTask {

    public AppCompatActivity activity;
    public ProgressDialog progressDialog;
    /**
     * Millisecond timeouts, 100 seconds each, applied to params on every run.
     */
    public int connectTimeout = 100000;
    public int socketTimeout = 100000;
    public static InputStream responseStream;
    public String responseBody = "";
    public String statusCode;
    /**
     * Per-instance and starting null, so a task never shows a message left over from another run.
     */
    public String message = null;
    /**
     * Null until a body parses as JSON; stays null after network errors, a 504 or unreadable text.
     */
    public JSONObject json = null;
    public boolean success = false;
    public HttpParams params;

    public ResendOtpTask(AppCompatActivity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity);
        params = new BasicHttpParams();
    }

    @SuppressLint("WrongThread")
    @Override
    public Object doInBackground(Object[] arg0) {
        if (isCancelled()) {
            return null;
        }

        // Handles a cancellation that lands between the two checks; the method then returns null
        // at its end.
        if (isCancelled()) {
            publishProgress(3);
        } else {
            String apiUrl = AppConstants.apiBaseUrl + "resend_otp";
            String ret = "ERROR2";

            try {
                HttpPost httpPost = new HttpPost(apiUrl);
                HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
                HttpConnectionParams.setSoTimeout(params, socketTimeout);

                DefaultHttpClient httpClient = new DefaultHttpClient(params);
                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);
                // user_id is the static value saved by the last successful RegisterTask reply.
                nameValuePairList.add(new BasicNameValuePair("user_id", RegisterTask.userId));

                httpPost.addHeader(
                        "Cache-Control", "no-cache"
                );
                // Bearer token taken from the session store when the request is built.
                httpPost.addHeader(
                        "Authorization", "Bearer "
                                + BradWill.session.getValue(SessionStore.tokenKey));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairList);

                httpPost.setEntity(formEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                this.statusCode = String.valueOf(statusCode);

                // Only 504 ends early. Any other status has its body read and parsed, so a JSON
                // refusal reaches the message toast.
                if (statusCode == HttpStatus.SC_OK) {
                    // success: the body is read below
                } else if (statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
                    // Releases the client's connections before returning on a gateway timeout.
                    httpClient.getConnectionManager().shutdown();
                    ret = "ERROR0";
                    Log.d("ERROR_NET", ret);
                    return "Error";
                }

                Log.d("CODE", this.statusCode);

                HttpEntity httpEntity = httpResponse.getEntity();
                responseStream = httpEntity.getContent();

                // Failures while reading the body are logged as ERROR5.
                ret = "ERROR5";

                try {
                    // Reads the body as ISO-8859-1 and keeps it line by line, each line followed
                    // by "\n".
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(responseStream, "iso-8859-1"),
                            8
                    );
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
                    // json is set before "status" is read, so a reply lacking a boolean "status"
                    // still counts as a refusal with success false.
                    json = new JSONObject(responseBody);
                    success = json.getBoolean("status");
                } catch (JSONException e1) {
                    ret = e1.getMessage();
                    Log.d("ERROR_NET", ret);
                    return "Error";
                }

                // A cancelled task gets onCancelled instead of onPostExecute, so no toast appears.
                if (isCancelled()) {
                    publishProgress(3);
                    return null;
                }

                return this.statusCode;
            } catch (UnsupportedEncodingException excp) {
                // ERROR1 for encoding failures. ClientProtocolException keeps ERROR2, and other
                // exceptions log their message or "null".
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

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);

        progressDialog.dismiss();

        if (json != null) {
            if (success == true) {
                Toast.makeText(activity,
                        "OTP Sent",
                        Toast.LENGTH_SHORT
                ).show();
            } else {
                try {
                    // If "message" is missing or not a string, message stays null and the generic
                    // error text is shown instead.
                    message = json.getString("message");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                if (message != null) {
                    Toast.makeText(activity,
                            message,
                            Toast.LENGTH_SHORT
                    ).show();
                } else {
                    Toast.makeText(activity,
                            AppConstants.msgGenericError,
                            Toast.LENGTH_SHORT
                    ).show();
                }

            }
        } else {
            // No parsed reply, so the generic error text is shown.
            Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        progressDialog.setMessage("Working...");
        // The progress dialog cannot be dismissed by the user and stays until onPostExecute closes
        // it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
