/*
 * Sends the promo code typed into PromoCodeDialog's field to the promocode/apply endpoint as a
 * form POST and reports the outcome to the user. The constructor builds the progress dialog and
 * onPreExecute shows it. doInBackground runs the request on a worker thread and fills the json,
 * status and message fields. onPostExecute dismisses the dialog and acts on those fields, not on
 * the value returned. On success the static promoId takes the server's promo id; on a refusal or a
 * failed request it is cleared and a toast says why.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppConstants;
import app.dialogs.PromoCodeDialog;
import app.listeners.session.SessionStore;

import com.lorvalor.tiss_safaris.BradWill;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class PromoCodeTask extends AsyncTask {

    public AppCompatActivity activity;
    public ProgressDialog progressDialog;
    public HttpParams params;
    /**
     * Both timeouts are in milliseconds, so the connection may take up to 100 seconds to open and
     * each read may wait up to 100 seconds.
     */
    public int connectTimeout = 100000, socketTimeout = 100000;
    public String statusCode, responseBody = "";
    /**
     * Static, so it is shared by every instance; doInBackground stores the entity stream here and
     * reads it back in its next step.
     */
    public static InputStream responseStream;
    public String message = null;
    public JSONObject json = null;
    /**
     * Stays false unless the reply's "status" parses as true; onPostExecute uses it to choose
     * between the success and refusal branches.
     */
    public boolean status = false;
    /**
     * Static, so the outcome is kept on the class and outlives this task instance; null means no
     * accepted code.
     */
    public static String promoId = null;

    public PromoCodeTask(AppCompatActivity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity);
        params = new BasicHttpParams();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        this.progressDialog.setMessage("Working...");
        // Not cancelable, so the user cannot dismiss the dialog while the request runs; only
        // onPostExecute dismisses it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    @Override
    @SuppressLint("WrongThread")
    public Object doInBackground(Object[] objects) {
        // Making HTTP request
        if (isCancelled()) {
            // do nothing.
        } else {
            if (!isCancelled()) {
                // Log label only: "ERROR2" until the entity stream is obtained, then "ERROR5", so
                // a failure while reading the body logs which stage was reached.
                String code = "ERROR2";
                try {
                    // build the URL
                    HttpPost httpGet = new HttpPost(AppConstants.apiBaseUrl + "promocode/apply");

                    HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
                    HttpConnectionParams.setSoTimeout(params, socketTimeout);
                    HttpClient client = new DefaultHttpClient(params);

                    List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                    // Read from the dialog's static field on the worker thread, which is why the
                    // method carries the WrongThread suppression.
                    String promoCode = PromoCodeDialog.promoCodeField.getText().toString();

                    // Add some parameters.
                    nameValuePairs.add(new BasicNameValuePair("coupon", promoCode));

                    // Add to request
                    httpGet.addHeader("Cache-Control", "no-cache");
                    // The request is authenticated with the bearer token stored in
                    // BradWill.session under SessionStore.tokenKey.
                    httpGet.addHeader("Authorization", "Bearer " + BradWill.session.getValue(SessionStore.tokenKey));

                    // Add all params.
                    httpGet.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Get the response from URL
                    HttpResponse httpResponse = client.execute(httpGet);
                    StatusLine status = httpResponse.getStatusLine();
                    int httpCode = status.getStatusCode();
                    statusCode = String.valueOf(httpCode);
                    // Only a 504 ends the request here; any other non-200 code, such as 400 or
                    // 401, falls through, and its body is read and parsed like a success.
                    if (httpCode != HttpStatus.SC_OK) {
                        if (httpCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
                            client.getConnectionManager().shutdown();
                            Log.d("ERROR_NET", "ERROR0");
                            return "Error";
                        }
                    }

                    Log.d("CODE", statusCode);
                    InputStream content = httpResponse.getEntity().getContent();
                    code = "ERROR5";
                    responseStream = content;
                } catch (UnsupportedEncodingException uee) {
                    Log.d("ERROR_NET", "ERROR1");
                    return "Error";
                } catch (ClientProtocolException cpe) {
                    Log.d("ERROR_NET", code);
                    return "Error";
                } catch (IOException ioe) {
                    Log.d("ERROR_NET", String.valueOf(ioe.getMessage()));
                    return "Error";
                } catch (Exception ioe) {
                    Log.d("ERROR_NET", String.valueOf(ioe.getMessage()));
                    return "Error";
                }

                try {
                    // The body is decoded as ISO-8859-1 with an 8-character buffer, and each line
                    // gets "\n" appended, so a one-line reply "{...}" becomes "{...}\n", which
                    // JSONObject still accepts.
                    BufferedReader br = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    responseStream.close();

                    responseBody = sb.toString();
                } catch (Exception e) {
                    Log.d("ERROR_NET", code);
                    return "Error";
                }

                try {
                    // Response Body
                    json = new JSONObject(responseBody);
                    status = json.getBoolean("status");
                    message = json.getString("message");

                } catch (JSONException je) {
                    Log.d("ERROR_NET", je.getMessage());
                    return "Error";
                }

                if (isCancelled()) {
                    this.publishProgress(3);
                    return null;
                }
                // onPostExecute does not read this return value; only the fields set above decide
                // what it does.
                return statusCode;
            } else {
                this.publishProgress(3);
                return null;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Object objects) {
        super.onPostExecute(objects);
        this.progressDialog.dismiss();

        Context context;
        String message;
        // json is still null when the request, the read or the parse failed, and that case gives
        // the generic error toast.
        if (json != null) {
            Log.d("PROMO_CODE", responseBody);
            if (status) {
                try {
                    // An accepted code shows no toast. If "promoID" is missing or is not an int,
                    // the method returns here and promoId keeps whatever value it held before.
                    promoId = Integer.toString(json.getInt("promoID"));
                } catch (JSONException je) {
                    Log.d("ERROR_NET", je.getMessage());

                    return;
                }
            } else {
                promoId = null;

                // The server's own message is shown when the reply had one; otherwise a fixed
                // fallback text is shown.
                if (this.message != null) {
                    context = this.activity;
                    message = this.message;
                } else {
                    context = this.activity;
                    message = "PromoCode appears invalid";
                }

                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        } else {
            promoId = null;

            context = this.activity;
            message = AppConstants.msgGenericError;

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

}
