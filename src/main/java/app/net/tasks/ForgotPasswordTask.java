/*
 * Posts the phone number typed on the Recover screen to the forgot-password endpoint while a
 * non-cancelable progress dialog is shown. On success it opens Login with that number; otherwise
 * it toasts the server's message or a generic error. onPreExecute shows the dialog, and
 * doInBackground sends the request and parses the reply into responseJson, success and the static
 * errorMessage. onPostExecute dismisses the dialog and branches on those fields. Unlike the ride
 * tasks, the request carries no Authorization or Cache-Control header.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvalor.tiss_safaris.auth.Login;
import com.lorvalor.tiss_safaris.auth.Recover;
import app.util.AppConstants;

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

/**
 * Requests a password reset for the phone number entered on the recovery screen.
 */
public class ForgotPasswordTask extends AsyncTask{

    // Fields
    public ProgressDialog progressDialog;
    public AppCompatActivity activity;
    public HttpParams httpParams;
    public int connectTimeout = 100000;
    public int readTimeout = 100000;
    public static InputStream responseStream;
    /**
     * Static and starts as "", so it holds the last body read by any instance. onPostExecute logs
     * it only when responseJson is set, which happens after this field is assigned.
     */
    public static String responseBody = "";
    public static String statusCode;
    /**
     * Static, so it is shared across instances. Only the server's "message" for a rejected request
     * is stored here.
     */
    public static String errorMessage;
    /**
     * Stays null unless the body parses as JSON, and null sends onPostExecute to the generic-error
     * branch.
     */
    public JSONObject responseJson = null;
    public boolean success = false;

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

                HttpPost httppost = new HttpPost(AppConstants.apiBaseUrl + "forgot_password");
                HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
                HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
                HttpClient client = new DefaultHttpClient(httpParams);
                List<NameValuePair> postData = new ArrayList<>(2);
                // The phone text is read from Recover.phoneInput when the request is built on the
                // background thread, so it is whatever the field holds at that moment.
                postData.add(new BasicNameValuePair("phone", Recover.phoneInput.getText().toString()));
                httppost.setEntity(new UrlEncodedFormEntity(postData));
                HttpResponse httpResponse = client.execute(httppost);
                int response = httpResponse.getStatusLine().getStatusCode();
                statusCode = String.valueOf(response);


                //Disconnect if the gateway timed out
                if (response == HttpStatus.SC_OK) {
                    // do nothing
                } else if (response == HttpStatus.SC_GATEWAY_TIMEOUT) {
                    // Only a 504 shuts the client down and fails here. Any other status, 4xx
                    // included, is read and parsed, so a JSON rejection body can still supply its
                    // "message".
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

                // Reads the body as ISO-8859-1, appending "\n" after each line, and closes the
                // stream after the last line.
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
                responseJson = new JSONObject(responseBody);
                success = responseJson.getBoolean("status");
                // If "message" is missing, the JSONException returns "Error". responseJson is
                // already set, so onPostExecute takes the failure branch and shows errorMessage,
                // cleared here first, or else the generic error.
                errorMessage = null;
                if (!success){
                    errorMessage = responseJson.getString("message");
                }
            } catch (JSONException e) {
                error = e.getMessage();
                Log.d("ERROR_NET", error);
                return "Error";
            }

            //return response codes to AsyncTask
            if (isCancelled()){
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

        // Dismissed first on every path, because onPreExecute made the dialog non-cancelable and
        // the user cannot close it.
        progressDialog.dismiss();

        if (responseJson != null){
            Log.d("JSON_REG", responseBody);
            if (success) {
                // Login is started without finishing the current activity. The phone number goes
                // along under AppConstants.phoneLabel whenever the Recover field exists.
                Intent homeIntent = new Intent(activity, Login.class);

                if (Recover.phoneInput != null){
                    homeIntent.putExtra(AppConstants.phoneLabel,Recover.phoneInput.getText().toString());
                }

                activity.startActivity(homeIntent);
            } else {
                // The server's text takes priority, and the generic message covers a null
                // errorMessage.
                if (errorMessage != null) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Network, read and parse failures leave responseJson null and end up here.
            Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Class constructor
     */
    public ForgotPasswordTask(AppCompatActivity activity) {
        this.activity = activity;
        // The dialog is built here but shown only when execute triggers onPreExecute.
        progressDialog = new ProgressDialog(this.activity);
        httpParams = new BasicHttpParams();
    }

    @Override
    public void onPreExecute() {

        super.onPreExecute();

        progressDialog.setMessage("Working...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
