/*
 * Registers a new user by posting the phone, email, full name and ID number held in Register's
 * static fields to the register_user endpoint, then opens TwoFactor when the server accepts. The
 * request carries no Authorization or Cache-Control header. doInBackground stores the body and
 * status code in static fields, parses the reply into json and success, and saves the returned
 * numeric id as the static userId, which ResendOtpTask later sends as user_id. onPostExecute
 * branches only on json and success, and shows the server's message when registration is refused.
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

import com.lorvalor.tiss_safaris.auth.Register;
import com.lorvalor.tiss_safaris.auth.TwoFactor;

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

public class RegisterTask extends AsyncTask {

    public AppCompatActivity activity;
    public ProgressDialog progressDialog;
    /**
     * Millisecond timeouts, 100 seconds each, applied to params on every run.
     */
    public int connectTimeout = 100000;
    public int socketTimeout = 100000;
    public static InputStream responseStream;
    /**
     * Static, like statusCode, message and userId. Every RegisterTask instance shares them, and
     * they keep their last values after the task ends.
     */
    public static String responseBody = "";
    public static String statusCode;
    public static String message;
    /**
     * Per-instance parsed reply. It is null when nothing usable was parsed, which selects the
     * generic error toast.
     */
    public JSONObject json = null;
    /**
     * Set only when a reply carries an integer "id". Otherwise it keeps whatever an earlier
     * registration left.
     */
    public static String userId;
    public boolean success = false;
    public HttpParams params;

    public RegisterTask(AppCompatActivity activity) {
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

        if (isCancelled()) {
            publishProgress(3);
        } else {
            String apiUrl = AppConstants.apiBaseUrl + "register_user";
            // ret has no starting value, because every path that logs it assigns it first.
            String ret;

            try {
                HttpPost httpPost = new HttpPost(apiUrl);
                HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
                HttpConnectionParams.setSoTimeout(params, socketTimeout);

                DefaultHttpClient httpClient = new DefaultHttpClient(params);
                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);
                // Fields are sent as typed, without trimming.
                nameValuePairList.add(new BasicNameValuePair(
                        "phone",
                        Register.phoneField.getText().toString()
                ));
                nameValuePairList.add(new BasicNameValuePair(
                        "email",
                        Register.emailField.getText().toString()
                ));
                // First and last name joined by a single space. "Ann" and "Lee" give "Ann Lee",
                // and an empty last name gives "Ann " with a trailing space.
                nameValuePairList.add(new BasicNameValuePair(
                        "name",
                        Register.firstNameField.getText().toString() + " " + Register.lastNameField.getText().toString()
                ));
                nameValuePairList.add(new BasicNameValuePair(
                        "idnumber",
                        Register.idNumberField.getText().toString()
                ));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairList);

                httpPost.setEntity(formEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                RegisterTask.statusCode = String.valueOf(statusCode);

                // Only 504 ends the request early. Other statuses still have their body read and
                // parsed, so an error reply in JSON is handled like a refusal.
                if (statusCode == HttpStatus.SC_OK) {
                    // success: the body is read below
                } else if (statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
                    // Shuts down the client's connection manager before returning on a gateway
                    // timeout.
                    httpClient.getConnectionManager().shutdown();
                    ret = "ERROR0";
                    Log.d("ERROR_NET", ret);
                    return "Error";
                }

                Log.d("CODE", RegisterTask.statusCode);

                HttpEntity httpEntity = httpResponse.getEntity();
                responseStream = httpEntity.getContent();

                // The body is read without an inner try, so a read failure goes to the IOException
                // handler below and its message is logged.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        responseStream, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                responseStream.close();
                responseBody = sb.toString();

                try {
                    // json and success are set before "id" is read. A refusal lacking a numeric
                    // id therefore still reaches onPostExecute with both set, even though this
                    // method returns "Error"; a success without one drops json instead.
                    json = new JSONObject(responseBody);
                    success = json.getBoolean("status");
                    // For example, an id of 305 is stored as "305".
                    userId = Integer.toString(json.getInt("id"));
                } catch (JSONException e1) {
                    if (success) {
                        json = null;
                    }
                    ret = e1.getMessage();
                    Log.d("ERROR_NET", ret);
                    return "Error";
                }

                // If cancelled now, onCancelled runs instead of onPostExecute, so TwoFactor is not
                // opened, though userId is already stored.
                if (isCancelled()) {
                    publishProgress(3);
                    return null;
                }

                // The status code as text, for example "200".
                return RegisterTask.statusCode;
            } catch (UnsupportedEncodingException excp) {
                // Each handler logs the exception's message, or "null" when it has none, and then
                // "Error" is returned.
                ret = String.valueOf(excp.getMessage());
            } catch (ClientProtocolException excp) {
                ret = String.valueOf(excp.getMessage());
            } catch (IOException excp) {
                ret = String.valueOf(excp.getMessage());
            } catch (Exception excp) {
                ret = String.valueOf(excp.getMessage());
            }

            Log.d("ERROR_NET", ret);
            return "Error";
        }

        // Reached only when cancellation happened between the two opening checks.
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);

        progressDialog.dismiss();

        if (json != null) {
            // Logs the static body, which holds this run's reply whenever json was set.
            Log.d("JSON_REG", responseBody);
            if (success == true) {
                // Acceptance moves on to TwoFactor, where the stored userId becomes available to
                // ResendOtpTask.
                activity.startActivity(new Intent(activity, TwoFactor.class));
            } else {
                // message is static, so it is cleared first: a response without "message"
                // falls back to the retry text.
                message = null;
                try {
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
                            "An Error Occured, Please Retry",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        } else {
            // json is null after a network error, a 504, a body that is not JSON, or an accepted
            // reply with no integer id.
            Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        progressDialog.setMessage("Working...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
