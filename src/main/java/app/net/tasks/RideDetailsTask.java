/*
 * Fetches one ride's details from the get_ride endpoint and fills the static views of TripDetails
 * with them. The constructor builds a progress dialog, and AsyncTask then runs onPreExecute to
 * show it, doInBackground off the main thread to post the ride id with the session bearer token,
 * read the body and parse it into json and success, and onPostExecute back on the main thread.
 * onPostExecute ignores the value doInBackground returns and decides everything from json and
 * success. The body passes through the static stream field, which every instance shares, between
 * the request step and the read step.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.session.SessionStore;
import app.trips.ui.TripHistoryRenderer;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.TripDetails;
import com.squareup.picasso.Picasso;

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

/**
 * Raw AsyncTask, so params, progress and result are all Object; doInBackground returns "Error",
 * the status code as a string, or null.
 */
public class RideDetailsTask extends AsyncTask {

    public HttpParams params;
    public AppCompatActivity context;
    /**
     * HttpConnectionParams takes milliseconds, so 100000 allows 100 seconds to connect and 100
     * seconds of silence between reads.
     */
    public int connectTimeout = 100000;
    public int socketTimeout = 100000;
    /**
     * Static, so shared by every RideDetailsTask; doInBackground assigns it once the response
     * arrives and closes it after reading.
     */
    public static InputStream stream;
    public String responseBody = "";
    public String statusCode;
    /**
     * Stays null unless the body parses as a JSON object; onPostExecute treats null as a failed
     * request, read or parse.
     */
    public JSONObject json = null;
    /**
     * Mirrors the body's boolean "status"; false by default, so any failure before it is read
     * counts as unsuccessful.
     */
    public boolean success = false;
    public ProgressDialog progressDialog;
    public String rideId;


    public RideDetailsTask(AppCompatActivity context, String rideId) {
        this.context = context;
        progressDialog = new ProgressDialog(this.context);
        params = new BasicHttpParams();
        new TripHistoryRenderer(context);
        this.rideId = rideId;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Working...");
        // Not cancelable, so back does not close it; only the dismiss in onPostExecute hides it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @SuppressLint("WrongThread")
    @Override
    public Object doInBackground(Object[] args) {
        // A task cancelled before it starts fetches nothing and returns null; after a cancel
        // AsyncTask calls onCancelled instead of onPostExecute.
        if (!isCancelled()) {
            if (!this.isCancelled()) {
                // Label logged by the catch blocks that do not replace it; it changes once the
                // content stream is obtained.
                String result = "ERROR2";

                try {
                    HttpPost request = new HttpPost(AppConstants.apiBaseUrl + "get_ride");

                    HttpConnectionParams.setConnectionTimeout(this.params, this.connectTimeout);
                    HttpConnectionParams.setSoTimeout(this.params, this.socketTimeout);
                    DefaultHttpClient client = new DefaultHttpClient(this.params);

                    List<NameValuePair> requestParams = new ArrayList<>(2);
                    requestParams.add(new BasicNameValuePair("rideID", rideId));

                    request.addHeader("Cache-Control", "no-cache");
                    request.addHeader("Authorization", "Bearer " + BradWill.session.getValue(SessionStore.tokenKey));
                    // Sends rideID as a form-encoded body; the UrlEncodedFormEntity constructor is
                    // what can throw UnsupportedEncodingException.
                    request.setEntity(new UrlEncodedFormEntity(requestParams));
                    HttpResponse httpResponse = client.execute(request);
                    int code = httpResponse.getStatusLine().getStatusCode();
                    statusCode = String.valueOf(code);
                    // Only 504 ends the task here, after shutting down the client's connection
                    // manager; any other non-200 status falls through, so an error body with
                    // status false reaches onPostExecute as an unsuccessful result.
                    if (code != HttpStatus.SC_OK) {
                        if (code == HttpStatus.SC_GATEWAY_TIMEOUT) {
                            client.getConnectionManager().shutdown();
                            Log.d("ERROR_NET", "ERROR0");
                            return "Error";
                        }
                    }
                    Log.d("CODE", statusCode);
                    stream = httpResponse.getEntity().getContent();
                    result = "ERROR5";
                } catch (UnsupportedEncodingException e) {
                    result = "ERROR1";
                    Log.d("ERROR_NET", result);
                    return "Error";
                } catch (ClientProtocolException e) {
                    Log.d("ERROR_NET", result);
                    return "Error";
                } catch (IOException e) {
                    result = String.valueOf(e.getMessage());
                    Log.d("ERROR_NET", result);
                    return "Error";
                } catch (Exception e) {
                    result = String.valueOf(e.getMessage());
                    Log.d("ERROR_NET", result);
                    return "Error";
                }

                try {
                    // Decodes each byte as one ISO-8859-1 char; 8 is the reader's buffer size in
                    // chars, not a line limit.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "iso-8859-1"), 8);
                    StringBuilder strBuilder = new StringBuilder();

                    String readLn = null;

                    // readLine drops each line terminator and the loop adds "\n", so a body
                    // "a\r\nb" becomes "a\nb\n", which JSON parsing tolerates.
                    while ((readLn = reader.readLine()) != null) {
                        strBuilder.append(readLn + "\n");
                    }

                    stream.close();
                    responseBody = strBuilder.toString();
                } catch (Exception e) {
                    Log.d("ERROR_NET", result);
                    return "Error";
                }

                try {
                    // If the constructor throws, json stays null; if "status" is missing or not a
                    // boolean, json is already set and success stays false, so onPostExecute shows
                    // the retry toast, not the generic one.
                    this.json = new JSONObject(responseBody);
                    success = json.getBoolean("status");
                } catch (JSONException e) {
                    result = e.getMessage();
                    Log.d("ERROR_NET", result);
                    return "Error";
                }

                // Cancelled during the request: progress value 3 is published and null returned.
                if (!isCancelled()) {
                    return statusCode;
                } else {
                    publishProgress(new Integer[]{3});
                    return null;
                }

            } else {
                publishProgress(new Integer[]{3});
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Object args) {
        super.onPostExecute(args);

        progressDialog.dismiss();

        // Three outcomes: json null gives the generic message, status false gives the retry toast,
        // status true fills the views.
        if (json != null) {
            Log.d("JSON_HISTORY", responseBody);
            if (success) {
                try {

                    // Each lookup walks from the root again, and the first missing key jumps to
                    // the catch; for example with no "driver" object, pickup, destination and
                    // amount are set, then the driver layout and report view are hidden.
                    TripDetails.pickup.setText(json.getJSONObject("rideDetails").getString("pickup"));
                    TripDetails.destination.setText(json.getJSONObject("rideDetails").getString("destination"));
                    // The amount is final_total inside rideDetails.payments.
                    TripDetails.amount.setText(json.getJSONObject("rideDetails").getJSONObject("payments").getString("final_total"));
                    TripDetails.driverPhone.setText(json.getJSONObject("rideDetails").getJSONObject("driver").getString("driverPhone"));
                    TripDetails.driverName.setText(json.getJSONObject("rideDetails").getJSONObject("driver").getString("driverName"));
                    TripDetails.make.setText(json.getJSONObject("rideDetails").getJSONObject("driver").getString("make"));
                    TripDetails.numberPlate.setText(json.getJSONObject("rideDetails").getJSONObject("driver").getString("reg"));

                    //DISPLAY DRIVER AVATAR
                    Picasso.with(context).load(json.getJSONObject("rideDetails").getJSONObject("driver").getString("avatar"))
                            .into(TripDetails.driverImg, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("JSON_HISTORY_ERROR", e.getMessage());
                    TripDetails.driverLayout.setVisibility(View.GONE);
                    TripDetails.report.setVisibility(View.GONE);
                }


            } else {
                Toast.makeText(context, "An Error Occured, Please Retry", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }

}
