/*
 * Signs a user in by posting the username and password typed into Login's fields to user_login. On
 * success it saves the first user record and the access token to BradWill.session, then opens
 * MainActivity. A non-cancelable progress dialog covers the request from onPreExecute to
 * onPostExecute. doInBackground parses the reply into userJson, loginSucceeded, token and
 * userDetails. onPostExecute then saves and navigates, shows the server's message, or shows a
 * generic error when userJson is null.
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

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.MainActivity;
import com.lorvalor.tiss_safaris.auth.Login;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A raw AsyncTask whose result is the status code text, "Error" on failure, or null when
 * cancelled.
 */
public class LoginTask extends AsyncTask{

    public AppCompatActivity activity;
    public ProgressDialog progressDialog;
    /**
     * Both timeouts are in milliseconds, 100 seconds each.
     */
    public int connectionTimeout = 100000;
    public int socketTimeout = 100000;

    public HttpParams httpParams;
    /**
     * The static fields are shared by all instances. token keeps the latest access_token, and
     * message is reset in onPostExecute before it is read.
     */
    public static InputStream responseStream;
    public static String  responseBody = "";
    public static String statusCode;
    public static String token, message;
    /**
     * userJson doubles as the success marker for onPostExecute: it is non-null only when the body
     * parsed and was not dropped for a true status with missing keys.
     */
    public JSONObject userJson = null;
    public JSONObject tokenJson = null;
    public JSONArray userDetails = null;
    public boolean loginSucceeded = false;

    public LoginTask(AppCompatActivity activity)
    {
        this.activity=activity;

        progressDialog = new ProgressDialog(activity);
        httpParams = new BasicHttpParams();

    }


    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
        progressDialog.setMessage("Working...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @SuppressLint("WrongThread")
    @Override
    public Object doInBackground(Object[] params)
    {
        // A task cancelled before the request returns null. The inner else publishes progress 3
        // for a cancel that lands between the two checks.
        if (!isCancelled())
        {
            if (!isCancelled())
            {
                try
                {
                    String logMessage = "ERROR2";
                    HttpPost httpPost = new HttpPost(AppConstants.apiBaseUrl + "user_login");

                    HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
                    HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);

                    HttpClient httpClient = new DefaultHttpClient(httpParams);

                    List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
                    // Only the two credentials are sent, as a URL-encoded form, with no
                    // Authorization header.
                    pairs.add(new BasicNameValuePair("username", Login.usernameField.getText().toString()));
                    pairs.add(new BasicNameValuePair("password", Login.passwordField.getText().toString()));


                    httpPost.setEntity(new UrlEncodedFormEntity(pairs));

                    HttpResponse response = httpClient.execute(httpPost);

                    int response_Code = response.getStatusLine().getStatusCode();
                    statusCode = String.valueOf(response_Code);

                    // Only a 504 ends the run here. A rejected login with another code is still
                    // parsed, so its message can be shown.
                    if (response_Code != 200) {
                        if (response_Code == 504) {
                            httpClient.getConnectionManager().shutdown();
                            Log.d("ERROR_NET", "ERROR0");
                            return "Error";

                        }
                    }
                    Log.d("CODE", statusCode);

                    responseStream = response.getEntity().getContent();
                    logMessage = "ERROR5";

                    try
                    {
                        // Decodes as ISO-8859-1 and appends "\n" to every line; the result
                        // replaces the static responseBody.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                        StringBuilder stringBuilder = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line).append("\n");
                        }

                        responseStream.close();
                        responseBody = stringBuilder.toString();

                    }
                    catch (Exception e) {
                        Log.d("ERROR_NET", logMessage);
                        return "Error";
                    }

                    try
                    {
                        // userJson is set first. A reply with status false but no token or
                        // userdetails therefore still reaches onPostExecute with loginSucceeded
                        // false, and its message is shown. The keys are read in order, and the
                        // first missing one ends parsing; with status true that drops userJson,
                        // so the generic error is shown.
                        userJson = new JSONObject(responseBody);
                        loginSucceeded = userJson.getBoolean("status");

                        tokenJson = userJson.getJSONObject("token");
                        token = tokenJson.getString("access_token");

                        userDetails = userJson.getJSONArray("userdetails");


                    }
                    catch (JSONException e)
                    {
                        logMessage = e.getMessage();
                        Log.d("ERROR_NET", logMessage);
                        if (loginSucceeded) {
                            userJson = null;
                        }
                        return "Error";
                    }

                }
                catch (UnsupportedEncodingException e)
                {
                    Log.d("ERROR_NET", "ERROR1");
                    return "Error";
                }
                catch (ClientProtocolException ce)
                {
                    Log.d("ERROR_NET", "ERROR2");
                    return "Error";
                }
                catch (IOException ie)
                {
                    Log.d("ERROR_NET", String.valueOf(ie.getMessage()));
                    return  "Error";
                }
                catch (Exception e)
                {
                    Log.d("ERROR_NET", String.valueOf(e.getMessage()));
                    return "Error";
                }
            }
            else
            {
                //Code For Progress Status: 3-Cancelled
                publishProgress(3);
                return null;
            }

        }
        else
        {
            return null;
        }

        // A cancel during the request publishes progress 3 and returns null. onPostExecute does
        // not run for a cancelled task.
        if (isCancelled())
        {
            //Code For Progress Status: 3-Cancelled
            publishProgress(3);
            return null;
        }

        return statusCode;
    }

    @Override
    public void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        // Dismissed before any branch, so the dialog closes on every outcome that reaches here.
        progressDialog.dismiss();

        // A reply lacking a boolean status keeps userJson with loginSucceeded false. It therefore
        // shows its message, or the retry text when there is none.
        if (userJson != null)
        {
            if (loginSucceeded)
            {

                try
                {
                    // Only the first userdetails entry is used; an empty array throws, the
                    // generic error is shown and MainActivity is not opened. user_id arrives as a
                    // number and is stored as text, for example 42 becomes "42". The fifth value
                    // is always empty.
                    BradWill.session.saveUser(Integer.toString(userDetails.getJSONObject(0).getInt("user_id")),
                            userDetails.getJSONObject(0).getString("username"),
                            userDetails.getJSONObject(0).getString("email"),
                            userDetails.getJSONObject(0).getString("phone"),
                            "",
                            userDetails.getJSONObject(0).getString("api_token"), token);


                    // Opens MainActivity on top of the current activity; the login screen is not
                    // finished here.
                    activity.startActivity(new Intent(activity, MainActivity.class));


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("JSON_LOGIN_EX", e.getMessage());
                    Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();


                }

            }
            else
            {
                // Cleared first, so a reply without a message does not show an earlier one.
                message = null;
                try
                {
                    message = userJson.getString("message");

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (message != null)
                {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // This fallback text differs from AppConstants.msgGenericError. It is shown
                    // when a failed login reply has no message key.
                    Toast.makeText(activity, "An Error Occured, Please Retry", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else
        {
            // Reached when the request failed, the body was not JSON, or a true status lacked
            // token, access_token or userdetails.
            Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }


    }
}
