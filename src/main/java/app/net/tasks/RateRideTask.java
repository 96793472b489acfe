/*
 * Posts a trip rating to the rate_ride endpoint, then either returns to MainActivity or offers
 * manual payment. The ride id is taken from the static rideId of RideStatusTask and RideCheckTask,
 * the rating from RateTrip.ratingValue, and an optional comment from RateTrip.commentField.
 * doInBackground keeps the status code, raw body and parsed JSON in instance fields and returns
 * the status code or "Error". onPostExecute ignores that return value and branches on riderJson
 * and success. When the server reports failure together with a manual_pay object, its PayBill,
 * Account and Amount are shown in an MpesaDialog that is sized from RateTrip.layoutParams.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.MpesaDialog;
import app.util.AppConstants;
import app.listeners.session.SessionStore;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.MainActivity;
import com.lorvalor.tiss_safaris.RateTrip;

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

public class RateRideTask extends AsyncTask {

    public AppCompatActivity activity;
    public ProgressDialog progressDialog;
    /**
     * Millisecond timeouts, 100 seconds each, copied into params on every run.
     */
    public int connectTimeout = 100000;
    public int socketTimeout = 100000;
    public static InputStream responseStream;
    /**
     * Unlike in PlatePairTask, the body, status and JSON are per-instance, so two tasks do not
     * overwrite each other's reply.
     */
    public String responseBody = null;
    public String statusCode = null;
    /**
     * Filled from manual_pay in field order. If a key is missing, that field and any after it stay
     * null, and the dialog still opens with those nulls.
     */
    public String payBill = null;
    public String account = null;
    public String amount = null;
    public JSONObject riderJson = null;
    public boolean success = false;
    /**
     * Set from whether the failed reply contains a manual_pay key at all, whatever its content.
     */
    public boolean hasManualPay = false;
    /**
     * Created once in the constructor; the timeouts are written into it when doInBackground runs.
     */
    public HttpParams params;

    public RateRideTask(AppCompatActivity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity);
        params = new BasicHttpParams();
    }

    @SuppressLint("WrongThread")
    @Override
    public Object doInBackground(Object[] arg0) {
        // Returns at once if the task was cancelled before starting.
        if (isCancelled()) {
            return null;
        }

        // Covers a cancellation that lands between the two checks; null is then returned by the
        // last line.
        if (isCancelled()) {
            publishProgress(3);
        } else {
            String apiUrl = AppConstants.apiBaseUrl + "rate_ride";
            // ret only labels the debug log entry; ERROR2 survives to the log when a
            // ClientProtocolException is caught.
            String ret = "ERROR2";

            try {
                HttpPost httpPost = new HttpPost(apiUrl);
                HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
                HttpConnectionParams.setSoTimeout(params, socketTimeout);

                DefaultHttpClient httpClient = new DefaultHttpClient(params);
                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);
                // The two sources are checked independently. If only RideStatusTask.rideId is
                // "17", the body carries rideID=17. If both are set, two rideID fields are sent in
                // this order, and if neither is set, none is sent.
                if (RideStatusTask.rideId != null) {
                    nameValuePairList.add(new BasicNameValuePair("rideID", RideStatusTask.rideId));
                }
                if (RideCheckTask.rideId != null) {
                    nameValuePairList.add(new BasicNameValuePair("rideID", RideCheckTask.rideId));
                }
                // The rating is always sent, as whatever string RateTrip.ratingValue holds.
                nameValuePairList.add(new BasicNameValuePair("rate", RateTrip.ratingValue));
                // A comment is added only when the field exists and is not blank after trimming.
                // It is then sent untrimmed, so " good " keeps its spaces.
                if (RateTrip.commentField != null) {
                    if (RateTrip.commentField.getText().toString().trim().length() > 0) {
                        nameValuePairList.add(
                                new BasicNameValuePair(
                                        "comment",
                                        RateTrip.commentField.getText().toString()
                                ));
                    }
                }

                httpPost.addHeader(
                        "Cache-Control", "no-cache"
                );
                // Bearer token read from the session store at the moment the request is built.
                httpPost.addHeader(
                        "Authorization", "Bearer "
                                + BradWill.session.getValue(SessionStore.tokenKey));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairList);

                httpPost.setEntity(formEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                this.statusCode = String.valueOf(statusCode);

                // Only 504 stops early. Other non-200 replies are still read and parsed, so a JSON
                // error body can reach the manual_pay branch.
                if (statusCode == HttpStatus.SC_OK) {
                    // success: the body is read below
                } else if (statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
                    // Releases the client's connections before giving up on a gateway timeout.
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
                    // Reads the body as ISO-8859-1, line by line, appending "\n" after each line.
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
                    // riderJson is set before getBoolean. A reply that parses but lacks a boolean
                    // "status" still reaches onPostExecute with success false and goes down the
                    // manual_pay or retry path.
                    riderJson = new JSONObject(responseBody);
                    success = riderJson.getBoolean("status");
                } catch (JSONException e1) {
                    ret = e1.getMessage();
                    Log.d("ERROR_NET", ret);
                    return "Error";
                }

                // After a cancellation, onCancelled runs instead of onPostExecute, so the parsed
                // reply is never acted on.
                if (isCancelled()) {
                    publishProgress(3);
                    return null;
                }

                return this.statusCode;
            } catch (UnsupportedEncodingException excp) {
                // Encoding failures log ERROR1. Other exceptions log their message, which is
                // "null" when none is given.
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

        // Reached only when cancellation happened between the two opening checks.
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);

        // Logs the raw body whenever one was read, even if it failed to parse.
        if (responseBody != null) {
            Log.d("RATE_RIDE", responseBody);
        }
        progressDialog.dismiss();

        // Null means no reply was parsed at all, so the generic error toast is shown.
        if (riderJson != null) {
            if (success) {
                // A true status opens MainActivity.
                activity.startActivity(new Intent(activity, MainActivity.class));
            } else {
                hasManualPay = riderJson.has("manual_pay");
                if (hasManualPay) {
                    try {
                        // manual_pay is looked up again for each field. The first missing or
                        // non-string value throws, which stops the remaining lookups.
                        payBill = riderJson.getJSONObject("manual_pay").getString("PayBill");
                        account = riderJson.getJSONObject("manual_pay").getString("Account");
                        amount = riderJson.getJSONObject("manual_pay").getString("Amount");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    // The dialog is built even when the lookups above failed; it receives whatever
                    // values were set.
                    Dialog myDialog = new MpesaDialog(
                            activity, payBill, account, amount
                    );
                    // The shared RateTrip.layoutParams is overwritten with this dialog window's
                    // current attributes and then applied back to that window.
                    RateTrip.layoutParams.copyFrom(myDialog.getWindow().getAttributes());
                    myDialog.getWindow().setAttributes(RateTrip.layoutParams);
                    // Dims the screen behind the dialog to half strength.
                    myDialog.getWindow().setDimAmount(0.5f);
                    // A transparent window background, so only the dialog's own layout is drawn.
                    myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    myDialog.setCancelable(true);
                    myDialog.show();
                } else {
                    // Failure without manual_pay gets a fixed retry message instead of any text
                    // from the server.
                    Toast.makeText(activity,
                            "An Error Occured, Please Retry",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        } else {
            Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        progressDialog.setMessage("Working...");
        // The user cannot dismiss the progress dialog; onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
