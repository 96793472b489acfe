/*
 * Loads the user's wallet statement, asking for up to 10 entries through the limit query
 * parameter, and renders it with the balance into Wallet's static views. onPreExecute shows
 * Wallet.progressLayout, doInBackground sends a GET with the session bearer token and parses the
 * body into json and success, and onPostExecute hides the progress view and rebuilds
 * Wallet.creditContainer. Each statement entry becomes an inflated transaction_entry_layout row
 * followed by a spacer, with its name and sign chosen by trans_type, and every row gets an
 * IdleClickListener built on one TripScreenState. The balance goes to Wallet.credits, as "0" when
 * absent or null and "N/A" when the request failed. The static stream field is shared by every
 * instance.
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

import app.listeners.session.SessionStore;
import app.trips.ui.IdleClickListener;
import app.trips.ui.TripScreenState;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;
import com.lorvalor.tiss_safaris.Wallet;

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

public class WalletStatementTask extends AsyncTask {

    public HttpParams params;
    public AppCompatActivity context;
    /**
     * Milliseconds, so 100 seconds to connect and 100 seconds allowed between reads.
     */
    public int connectTimeout = 100000;
    public int socketTimeout = 100000;
    /**
     * Static, so shared by every WalletStatementTask; set when the response arrives and closed
     * after reading.
     */
    public static InputStream stream;
    public String responseBody = "";
    public String statusCode;
    public JSONObject json = null;
    /**
     * Mirrors the body's boolean "status"; false until it is read successfully.
     */
    public boolean success = false;

    public WalletStatementTask(AppCompatActivity context) {
        this.context = context;
        params = new BasicHttpParams();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Progress is a view inside the Wallet screen; onPostExecute hides it again.
        Wallet.progressLayout.setVisibility(View.VISIBLE);
    }

    @SuppressLint("WrongThread")
    @Override
    public Object doInBackground(Object[] args) {
        // A task cancelled before it starts returns null without a request; AsyncTask then calls
        // onCancelled instead of onPostExecute.
        if (!isCancelled()) {
            if (!this.isCancelled()) {
                String result = "ERROR2";

                try {
                    // limit=10 travels in the URL query of this GET.
                    HttpGet request = new HttpGet(AppConstants.apiBaseUrl + "user/wallet/statement?limit=10");

                    HttpConnectionParams.setConnectionTimeout(this.params, this.connectTimeout);
                    HttpConnectionParams.setSoTimeout(this.params, this.socketTimeout);
                    DefaultHttpClient client = new DefaultHttpClient(this.params);

                    request.addHeader("Cache-Control", "no-cache");
                    request.addHeader("Authorization", "Bearer " + BradWill.session.getValue(SessionStore.tokenKey));
                    HttpResponse httpResponse = client.execute(request);
                    int code = httpResponse.getStatusLine().getStatusCode();
                    statusCode = String.valueOf(code);
                    // Only 504 aborts after shutting down the connection manager; other non-200
                    // bodies are still read and parsed.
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
                    // Each byte becomes one ISO-8859-1 char and every line gets "\n" re-added; 8
                    // is the buffer size in chars.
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
                    // A parse failure leaves json null and shows N/A; a missing "status" leaves
                    // json set and success false, so only the generic toast appears.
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

        // Hidden before any check, so every completed run clears it whatever the outcome.
        Wallet.progressLayout.setVisibility(View.GONE);

        if (json != null) {
            if (success) {

                // One TripScreenState per run: its tripRides holds the statement, its activity is
                // used for spacers and toasts, and every row's listener shares it.
                TripScreenState helper = new TripScreenState(context);


                JSONObject response = json;
                LinearLayout listLayout = Wallet.creditContainer;
                LayoutInflater inf = Wallet.inflater;
                // Clearing first makes a rerun replace the previous rows instead of appending to
                // them.
                listLayout.removeAllViews();

                if(response != null) {

                    listLayout.removeAllViews();
                    // Stays hidden unless the statement has at least one entry.
                    listLayout.setVisibility(View.GONE);
                    try {

                        helper.tripRides = response.getJSONArray("statement");

                        if(helper.tripRides.length() > 0){

                            listLayout.setVisibility(View.VISIBLE);

                            for (int i = 0; i < helper.tripRides.length(); i++) {

                                // Inflating with a null parent leaves the root's layout_
                                // attributes unapplied; addView then gives the row LinearLayout's
                                // default params.
                                final View trip = inf.inflate(R.layout.transaction_entry_layout, null);

                                //DEFINE VIEWS FOR THE LAYOUT
                                final TextView name = trip.findViewById(R.id.name);
                                final TextView type = trip.findViewById(R.id.type);
                                final TextView amount = trip.findViewById(R.id.amount);


                                // The view named type shows the entry's date.
                                type.setText(helper.tripRides.getJSONObject(i).getString("date"));


                                // trans_type picks the row, ignoring case: Deposit shows trans_id
                                // with "+", Share Fare shows trans_from with "+", any other type
                                // shows trans_to with "-". For example
                                // {"trans_type":"deposit","trans_id":"T1","amount":"200"} shows T1
                                // and "+ 200".
                                if(helper.tripRides.getJSONObject(i).getString("trans_type").equalsIgnoreCase("Deposit")){
                                    name.setText(helper.tripRides.getJSONObject(i).getString("trans_id"));
                                    amount.setText("+ "+helper.tripRides.getJSONObject(i).getString("amount"));
                                }
                                else if(helper.tripRides.getJSONObject(i).getString("trans_type").equalsIgnoreCase("Share Fare")){
                                    name.setText(helper.tripRides.getJSONObject(i).getString("trans_from"));
                                    amount.setText("+ "+helper.tripRides.getJSONObject(i).getString("amount"));
                                }
                                else{
                                    name.setText(helper.tripRides.getJSONObject(i).getString("trans_to"));
                                    amount.setText("- "+helper.tripRides.getJSONObject(i).getString("amount"));
                                }



                                //ADD TRIP TO LAYOUT WHICH IS DISPLAYED IN VIEW
                                listLayout.addView(trip);

                                //ADD A VIEW TO HELP WITH SPACING
                                View space = new View(helper.activity);
                                // setMinimumHeight takes pixels, so the gap is 15 px whatever the
                                // screen density.
                                space.setMinimumHeight(15);
                                listLayout.addView(space);

                                // Every row's listener is built from the same helper.
                                trip.setOnClickListener(new IdleClickListener(helper));
                            }
                        }
                        else{

                            // An empty statement leaves the container cleared and hidden.
                            listLayout.removeAllViews();
                        }
                    } catch (JSONException e) {
                        // A bad entry stops the loop with a toast of the exception message; rows
                        // added before it stay on screen.
                        Toast.makeText(helper.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
                else{
                    Toast.makeText(helper.activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
                }


                //ADD A VIEW TO HELP WITH SPACING
                View space = new View(helper.activity);
                // This 5 px spacer is appended on every successful run, even after an empty or
                // unparsable statement.
                space.setMinimumHeight(5);
                listLayout.addView(space);



                // isNull is true when "balance" is missing or JSON null, showing "0"; a number
                // such as 150 comes back from getString as "150".
                try {

                    /*
                     *ADD ZERO CREDITS TO ENHANCE UI
                     */
                    Wallet.credits.setText(!json.isNull("balance") ? json.getString("balance") : "0");
                    Wallet.credits.setVisibility(View.VISIBLE);
                    Wallet.zero.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                // Status false shows only the toast; the list and balance keep their previous
                // contents.
                Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
            }
        } else {
            // json null means the request, read or parse failed, so the balance shows N/A.
            Wallet.credits.setText("N/A");
            Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }

}
