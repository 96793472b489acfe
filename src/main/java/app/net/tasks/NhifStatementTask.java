/*
 * Fetches the user's NHIF statement with the session token and fills the NHIF screen with monthly
 * entries, the active amount and the national ID. onPreExecute shows NHIF.progressBar, and
 * doInBackground sends a GET and parses the reply into json and success. onPostExecute hides the
 * bar and rebuilds NHIF.statementContainer from the "statement" array. Every view it touches is a
 * static field of NHIF, so that screen's views have to be assigned before the task runs.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.NHIF;
import com.lorvalor.tiss_safaris.R;
import app.listeners.session.SessionStore;
import app.trips.ui.PassiveClickListener;
import app.trips.ui.TripScreenState;
import app.util.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the user's NHIF statement and current balance.
 */
public class NhifStatementTask extends AsyncTask {

    // Fields
    public AppCompatActivity activity;
    public HttpParams httpParams;
    public int connectTimeout = 100000;
    public int readTimeout = 100000;
    public static InputStream responseStream;
    /**
     * Starts as "", so the log call in onPostExecute gets a string even when no body was read.
     */
    public String responseBody = "";
    /**
     * Unlike the ride tasks, this is per instance. It stays null after any network, read or parse
     * failure.
     */
    public JSONObject json = null;
    public boolean success = false;
    public String statusCode;


    @Override
    @SuppressLint("WrongThread")
    public String doInBackground(Object[] params) {

        // A task cancelled before it started returns without reporting progress.
        if (isCancelled()) {
            return null;
        }

        // Cancel all requests if 'cancelled' flag is set to true.
        if (!isCancelled()){

            String error = "ERROR2";

            try {

                // Requests the statement with limit=10 in the query string. There is no request
                // body, unlike the POST tasks.
                HttpGet httpget = new HttpGet(AppConstants.apiBaseUrl + "user/nhif/statement?limit=10");
                HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
                HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
                HttpClient client = new DefaultHttpClient(httpParams);
                httpget.addHeader("Cache-Control", "no-cache");
                String token = BradWill.session.getValue(SessionStore.tokenKey);
                httpget.addHeader("Authorization", "Bearer " + token);
                HttpResponse httpResponse = client.execute(httpget);
                int response = httpResponse.getStatusLine().getStatusCode();
                statusCode = String.valueOf(response);


                //Disconnect if the gateway timed out
                if (response == HttpStatus.SC_OK) {
                    // do nothing
                } else if (response == HttpStatus.SC_GATEWAY_TIMEOUT) {
                    // Only a 504 fails here; other statuses are still read and parsed.
                    client.getConnectionManager().shutdown();
                    Log.d("ERROR_NET", "ERROR0");
                    return "Error";
                }
                Log.d("CODE", statusCode);

                // Read content
                responseStream = httpResponse.getEntity().getContent();
                error = "ERROR5";

            } catch (UnsupportedEncodingException e){
                error = "ERROR1";
                Log.d("ERROR_NET", error);
                return "Error";
            } catch (ClientProtocolException e){
                Log.d("ERROR_NET", error);
                return "Error";
            } catch (IOException e){
                error = String.valueOf(e.getMessage());
                Log.d("ERROR_NET", error);
                return "Error";
            } catch (Exception e){
                error = String.valueOf(e.getMessage());
                Log.d("ERROR_NET", error);
                return "Error";
            }

            try {

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(responseStream, "iso-8859-1"), 8);
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null){
                    builder.append(line + "\n");
                }
                responseStream.close();
                responseBody = builder.toString();

            } catch (Exception e){
                Log.d("ERROR_NET", error);
                return "Error";
            }

            //Parse the response
            try {
                json = new JSONObject(responseBody);
                // json is set before "status" is read, so a body without a usable "status" leaves
                // json set and success false, which leads to the generic toast.
                success = json.getBoolean("status");
            } catch (JSONException e) {
                error = e.getMessage();
                Log.d("ERROR_NET", error);
                return "Error";
            }

            //return response codes to AsyncTask
            if (isCancelled()){
                // A cancellation seen after parsing publishes progress 3 and returns null.
                publishProgress(new Integer[]{3});
                return null;
            } else {
                return statusCode;
            }

        } else {
            publishProgress(new Integer[]{3});
            return null;
        }
    }

    /**
     * This method is invoked after the background activity has completed. It then proceeds to
     * check the status of the operation.
     * @param result
     */
    @Override
    public void onPostExecute(Object result) {

        super.onPostExecute(result);
        // Hidden before any branch, so the bar goes away on success and failure alike.
        NHIF.progressBar.setVisibility(View.GONE);

        Log.d("NHIF_STATEMENT", responseBody);
        if (json != null) {
            if (success) {

                TripScreenState state = new TripScreenState(activity);
                JSONObject requestJson = json;

                LinearLayout tripsContainer = NHIF.statementContainer;
                LayoutInflater layoutInflater = NHIF.layoutInflater;

                // WARNING: Destructive operation
                tripsContainer.removeAllViews();

                if (requestJson != null){

                    // Reset container to its default state & reload content.
                    tripsContainer.removeAllViews();

                    // Set initial container visibility to 'GONE'. It will be turned back to visible if
                    // there is content present for viewing.
                    tripsContainer.setVisibility(View.GONE);

                    // Proceed to load content.
                    try {
                        // The rows are kept in state.tripRides. Each element needs "month",
                        // "status" and "amount". A missing key throws, which stops the loop, keeps
                        // the rows already added and toasts the exception message.
                        state.tripRides = requestJson.getJSONArray("statement");

                        // An empty array leaves the container GONE and empty.
                        if (state.tripRides.length() > 0){

                            tripsContainer.setVisibility(View.VISIBLE);

                            for (int i = 0; i < state.tripRides.length(); i++){

                                View transactionEntry = layoutInflater.inflate(R.layout.transaction_entry_layout, null);

                                TextView nameTxtView = transactionEntry.findViewById(R.id.name);
                                TextView typeTxtView = transactionEntry.findViewById(R.id.type);
                                TextView amountTxtView = transactionEntry.findViewById(R.id.amount);

                                // "month" goes to the type view and "status" to the name view. For
                                // example, {"month":"Jan","status":"Paid","amount":"500"} shows
                                // Paid as the name, Jan as the type and 500 as the amount.
                                typeTxtView.setText(state.tripRides.getJSONObject(i).getString("month"));
                                nameTxtView.setText(state.tripRides.getJSONObject(i).getString("status"));
                                amountTxtView.setText(state.tripRides.getJSONObject(i).getString("amount"));

                                tripsContainer.addView(transactionEntry);
                                // A blank View with a minimum height of 15 pixels follows each
                                // entry as spacing.
                                View dummyView = new View(state.activity);
                                dummyView.setMinimumHeight(15);
                                tripsContainer.addView(dummyView);

                                // Each entry gets a PassiveClickListener built on the shared
                                // state.
                                transactionEntry.setOnClickListener(new PassiveClickListener(state));
                            }

                        } else {
                            // Make sure the container is empty
                            tripsContainer.removeAllViews();
                        }
                    } catch (JSONException ex){
                        Toast.makeText(state.activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    // A 5-pixel spacer is added after the list on every path, including an empty
                    // array or a JSON error.
                    View dummyView = new View(state.activity);
                    dummyView.setMinimumHeight(5);
                    tripsContainer.addView(dummyView);
                } else {
                    Toast.makeText(state.activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
                }

                try {
                    // A missing "active_amount" or "nationalID" throws and skips the rest of this
                    // block, so the amount text and label keep their earlier visibility.
                    NHIF.activeAmountText.setText(json.getString("active_amount"));
                    if (json.getString("nationalID") != null) {
                        NHIF.nationalIdText.setText("National ID: " + json.getString("nationalID"));
                    } else {
                        NHIF.nationalIdText.setText("National ID: N/A");
                    }
                    NHIF.activeAmountText.setVisibility(View.VISIBLE);
                    NHIF.activeAmountLabel.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Without a parsed body, the amount shows "N/A". A parsed body with success false only
            // toasts and leaves the amount as it was.
            NHIF.activeAmountText.setText("N/A");
            Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Class constructor
     */
    public NhifStatementTask(AppCompatActivity activity) {
        this.activity = activity;
        httpParams = new BasicHttpParams();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Shown before doInBackground runs and hidden again as the first step of onPostExecute.
        NHIF.progressBar.setVisibility(View.VISIBLE);
    }
}
