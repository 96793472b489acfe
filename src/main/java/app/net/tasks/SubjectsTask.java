/*
 * Fetches the complaint subjects from complaints/subjects and, on success, opens a ComplaintDialog
 * whose spinner lists them. A LoadingDialog stays up from onPreExecute to onPostExecute, while
 * doInBackground sends a GET with the session bearer token, reads the body and parses it into json
 * and success. onPostExecute turns the subjectDetails array into the parallel arrays subjectIds
 * and subjectNames, applies window attributes through TripDetails.layoutParams and binds
 * subjectNames to ComplaintDialog.subjectSpinner. Because those arrays, responseBody, statusCode
 * and stream are static, every instance and any other reader sees the values of the latest run.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.ComplaintDialog;
import app.dialogs.LoadingDialog;
import app.listeners.session.SessionStore;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.TripDetails;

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

public class SubjectsTask extends AsyncTask {

    public HttpParams params;
    public AppCompatActivity context;
    public int connectTimeout = 100000;
    /**
     * Milliseconds, so 100 seconds each for connecting and for waiting between reads.
     */
    public int socketTimeout = 100000;
    public static InputStream stream;
    /**
     * Static and starting null, so it holds the most recent body across all instances.
     */
    public static String responseBody;
    /**
     * Static, so the last response code of any SubjectsTask is visible here.
     */
    public static String statusCode;
    public JSONObject json = null;
    public boolean success = false;
    public LoadingDialog loadingDialog = null;

    /**
     * Parallel arrays: the name at index i of subjectNames, which is also its spinner position,
     * has its id at index i of subjectIds.
     */
    public static String[] subjectIds;
    public static String[] subjectNames;


    public SubjectsTask(AppCompatActivity context) {
        this.context = context;
        params = new BasicHttpParams();

        //LOAD PROGRESS DIALOG
        // initialize dialog and set title and message
        loadingDialog = new LoadingDialog(context);
        // These are static, so the title and message apply to every LoadingDialog, not only this
        // one.
        LoadingDialog.title = "Working...";
        LoadingDialog.message = "Retrieving content";

    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // Title and message were set on LoadingDialog's static fields in the constructor, before
        // this show.
        loadingDialog.show();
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
                    // GET with no parameters; only the bearer token identifies the user.
                    HttpGet request = new HttpGet(AppConstants.apiBaseUrl + "complaints/subjects");

                    HttpConnectionParams.setConnectionTimeout(this.params, this.connectTimeout);
                    HttpConnectionParams.setSoTimeout(this.params, this.socketTimeout);
                    DefaultHttpClient client = new DefaultHttpClient(this.params);

                    request.addHeader("Cache-Control", "no-cache");
                    request.addHeader("Authorization", "Bearer " + BradWill.session.getValue(SessionStore.tokenKey));

                    HttpResponse httpResponse = client.execute(request);
                    int code = httpResponse.getStatusLine().getStatusCode();
                    statusCode = String.valueOf(code);
                    // Only 504 stops here after shutting down the connection manager; other
                    // non-200 responses are still read and parsed.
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
                    // A parse failure leaves json null; a missing or non-boolean "status" leaves
                    // json set and success false, and both end in the generic toast.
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

    @SuppressLint("MissingPermission")
    @Override
    public void onPostExecute(Object args) {
        super.onPostExecute(args);



        //DISMISS LOADING_DIALOG
        loadingDialog.dismiss();


        // json null means the request, read or parse failed; like status false, it gives the
        // generic toast and no dialog.
        if (json != null) {

            Log.d("GET_SUBJECTS", responseBody);

            if (success) {

                try {
                    // Both arrays take subjectDetails' length, so they always match; each loop
                    // step looks the array up again in json.
                    subjectIds = new String[json.getJSONArray("subjectDetails").length()];
                    subjectNames = new String[json.getJSONArray("subjectDetails").length()];


                    for (int i = 0; i < json.getJSONArray("subjectDetails").length(); i++) {

                        // subject_id is read as an int and stored as its decimal string, the name
                        // trimmed; for example {"subject_id":4,"subject":" Late "} gives "4" and
                        // "Late".
                        subjectIds[i] = Integer.toString(json.getJSONArray("subjectDetails").getJSONObject(i).getInt("subject_id")).trim();
                        subjectNames[i] = json.getJSONArray("subjectDetails").getJSONObject(i).getString("subject").trim();
                    }
                } catch (Exception e) {
                    // An entry missing a key stops the loop, leaving later slots null; if
                    // subjectDetails itself is missing, the arrays keep the previous run's
                    // contents. The dialog opens in every case.
                    Log.d("GET_SUBJECTS", String.valueOf(e.getMessage()));
                }


                ComplaintDialog editNameDialog = new ComplaintDialog(context);

                // copyFrom loads the dialog window's current attributes into the shared
                // TripDetails.layoutParams, which setAttributes then applies back to the window.
                TripDetails.layoutParams.copyFrom(editNameDialog.getWindow().getAttributes());
                editNameDialog.getWindow().setAttributes(TripDetails.layoutParams);
                // Dims the screen behind to half strength; the transparent background leaves only
                // the dialog's own layout drawn.
                editNameDialog.getWindow().setDimAmount(0.5f);
                editNameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                //BEHAVIOR
                editNameDialog.setCancelable(true);
                // Dialog.onCreate runs inside the first show(), and ComplaintDialog.subjectSpinner
                // is read only after this call.
                editNameDialog.show();


                // Raw ArrayAdapter over subjectNames; the spinner's selected position indexes
                // subjectIds for the matching id.
                ArrayAdapter<String> subjectSpinnerAdapter = new ArrayAdapter(context,
                        android.R.layout.simple_spinner_item, subjectNames);

                // Closed spinner rows use simple_spinner_item and the open list uses the dropdown
                // layout.
                subjectSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                ComplaintDialog.subjectSpinner.setAdapter(subjectSpinnerAdapter);

            } else {
                Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }
}
