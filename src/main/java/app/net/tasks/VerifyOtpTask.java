/*
 * Runs in AsyncTask order: onPreExecute shows a blocking progress dialog on the UI thread,
 * doInBackground posts user_id and otp and parses the reply, and onPostExecute dismisses the
 * dialog and acts on what the background step left. The instance fields json, success and
 * responseBody carry the result between the two threads. The user id comes from the static
 * RegisterTask.userId, so RegisterTask must have stored it before this task runs. No bearer token
 * is sent.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppConstants;

import com.lorvalor.tiss_safaris.auth.SetPassword;
import com.lorvalor.tiss_safaris.auth.TwoFactor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the OTP typed into TwoFactor with "verify_otp" for the user registered by RegisterTask.
 * On success it keeps the verified user id in UserPrefs.userId (SetPasswordTask sends it) and
 * opens SetPassword; otherwise it shows the server's message.
 */
public class VerifyOtpTask extends AsyncTask {

    public AppCompatActivity activity;
    public ProgressDialog progressDialog;
    public int connectTimeout = 100000;
    public int socketTimeout = 100000;
    /**
     * Static, so every instance of this task shares it and each run overwrites it.
     */
    public static InputStream responseStream;
    /**
     * Starts empty rather than null because onPostExecute logs it even when no body was read, and
     * Log.d refuses a null message.
     */
    public String responseBody = "";
    public String statusCode;
    public String message = null;
    public JSONObject json = null;
    public boolean success = false;
    public HttpParams params;

    public VerifyOtpTask(AppCompatActivity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity);
        params = new BasicHttpParams();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Working...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @SuppressLint("WrongThread")
    @Override
    public Object doInBackground(Object[] arg0) {
        if (isCancelled()) {
            return null;
        }

        try {
            HttpPost httpPost = new HttpPost(AppConstants.apiBaseUrl + "verify_otp");
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            HttpConnectionParams.setSoTimeout(params, socketTimeout);
            DefaultHttpClient httpClient = new DefaultHttpClient(params);

            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);
            nameValuePairList.add(new BasicNameValuePair("user_id", RegisterTask.userId));
            // The OTP is sent exactly as typed, without trimming.
            nameValuePairList.add(new BasicNameValuePair("otp", TwoFactor.otpField.getText().toString()));
            httpPost.addHeader("Cache-Control", "no-cache");
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            int code = httpResponse.getStatusLine().getStatusCode();
            statusCode = String.valueOf(code);
            // Only 504 stops here, and json stays null, so onPostExecute shows the generic error.
            // Any other status, 200 or not, has its body read and parsed.
            if (code == HttpStatus.SC_GATEWAY_TIMEOUT) {
                httpClient.getConnectionManager().shutdown();
                Log.d("ERROR_NET", "ERROR0");
                return "Error";
            }
            Log.d("CODE", statusCode);

            responseStream = httpResponse.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            responseStream.close();
            responseBody = sb.toString();

            // json is set before "status" is read. A body without a boolean "status" therefore
            // leaves json set and success false, and the failure branch shows the body's message.
            json = new JSONObject(responseBody);
            success = json.getBoolean("status");
        } catch (Exception e) {
            // String.valueOf turns a null exception message into "null", which Log.d accepts.
            Log.d("ERROR_NET", String.valueOf(e.getMessage()));
            return "Error";
        }

        // A cancelled AsyncTask goes to onCancelled instead of onPostExecute, so this null is
        // never shown.
        if (isCancelled()) {
            publishProgress(3);
            return null;
        }
        return statusCode;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        Log.d("VERIFY_OTP", responseBody);

        // A parsed reply with status true opens SetPassword. A parsed reply with any other status
        // shows its "message", or the generic error if it has none. No parsed reply shows the
        // generic error.
        if (json != null) {
            if (success) {
                try {
                    // getString turns the numeric "userID" into text.
                    UserPrefs.userId = json.getString("userID");
                    activity.startActivity(new Intent(activity, SetPassword.class));
                    // Returning skips the toast below, which is reached only when the reply has no
                    // "userID".
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
            } else {
                message = json.optString("message", null);
                Toast.makeText(activity, message != null ? message : AppConstants.msgGenericError,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }
}
