/*
 * Loads the signed-in user's ride history from user/ride_history and shows it in TripsHistory's
 * static layouts. The constructor builds a progress dialog and a TripHistoryRenderer; onPreExecute
 * shows the dialog, doInBackground sends a GET with the session bearer token, reads the body and
 * parses it into json and success, and onPostExecute dismisses the dialog and passes a successful
 * result to the renderer. onPostExecute ignores doInBackground's return value and chooses between
 * the trip list, a first-ride prompt and an error prompt from json and success alone. The body
 * passes through the static stream field shared by every instance.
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
import com.lorvalor.tiss_safaris.TripsHistory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class RideHistoryTask extends AsyncTask {

    public HttpParams params;
    public AppCompatActivity context;
    /**
     * Milliseconds, so 100 seconds to connect and 100 seconds allowed between reads.
     */
    public int connectTimeout = 100000;
    public int socketTimeout = 100000;
    /**
     * Static, so shared by every RideHistoryTask; set once the response arrives and closed after
     * it is read.
     */
    public static InputStream stream;
    public String responseBody = "";
    public String statusCode;
    public JSONObject json = null;
    public boolean success = false;
    public ProgressDialog progressDialog;
    /**
     * Built in the constructor from the same activity so onPostExecute can render rows with it.
     */
    public TripHistoryRenderer helper;


    public RideHistoryTask(AppCompatActivity context) {
        this.context = context;
        progressDialog = new ProgressDialog(this.context);
        params = new BasicHttpParams();
        helper = new TripHistoryRenderer(context);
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
    public Object doInBackground(Object[] args) {
        // A task cancelled before it starts returns null without a request; AsyncTask then calls
        // onCancelled, not onPostExecute.
        if (!isCancelled()) {
            if (!this.isCancelled()) {
                String result = "ERROR2";

                try {
                    // GET with no body; the user is identified only by the bearer token added
                    // below.
                    HttpGet request = new HttpGet(AppConstants.apiBaseUrl + "user/ride_history");

                    HttpConnectionParams.setConnectionTimeout(this.params, this.connectTimeout);
                    HttpConnectionParams.setSoTimeout(this.params, this.socketTimeout);
                    DefaultHttpClient client = new DefaultHttpClient(this.params);

                    request.addHeader("Cache-Control", "no-cache");
                    request.addHeader("Authorization", "Bearer " + BradWill.session.getValue(SessionStore.tokenKey));

                    HttpResponse httpResponse = client.execute(request);
                    int code = httpResponse.getStatusLine().getStatusCode();
                    statusCode = String.valueOf(code);
                    // Only 504 aborts, shutting down the connection manager; other non-200
                    // statuses still have their body read, so a JSON body with status false takes
                    // the first-ride branch.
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
                    // Each byte becomes one ISO-8859-1 char; lines are joined with "\n" after
                    // each, and 8 is the buffer size in chars.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "iso-8859-1"), 8);
                    StringBuilder strBuilder = new StringBuilder();

                    String readLn = null;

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
                    // A parse failure leaves json null, shown as an error; a missing or
                    // non-boolean "status" leaves json set and success false, shown as an empty
                    // history.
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

        // Logged before any check; it is "" when the task failed before reading a body.
        Log.d("TRIPS_JSON", responseBody);

        if (json != null) {
            if (success) {

                // The container must be visible and the empty-state layout hidden before the
                // renderer fills it from the whole json object.
                TripsHistory.containerLayout.setVisibility(View.VISIBLE);
                TripsHistory.noTripsLayout.setVisibility(View.GONE);

                helper.renderTrips(json, TripsHistory.containerLayout, TripsHistory.inflater);

            } else {

                // Status false is shown as an empty history, not an error.
                TripsHistory.containerLayout.setVisibility(View.GONE);
                TripsHistory.noTripsLayout.setVisibility(View.VISIBLE);
                TripsHistory.message.setText("Make your first ride with QuickRide.");
            }
        } else {
            // json null covers a network error, a 504, an unreadable body or a non-JSON body; the
            // message offers a retry and a generic toast also appears.
            TripsHistory.containerLayout.setVisibility(View.GONE);
            TripsHistory.noTripsLayout.setVisibility(View.VISIBLE);
            TripsHistory.message.setText("An error occured. Click to retry.");
            Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }

}
