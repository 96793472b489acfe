/*
 * Asks the server to start payment for the ride and payment mode held in ChoosePaymentMethod, then
 * reacts on the main thread. A non-cancelable progress dialog is shown in onPreExecute and
 * dismissed in onPostExecute. doInBackground posts rideID and payment_mode with the session bearer
 * token and keeps the parsed reply in paymentJson, with its "status" in paymentSuccess.
 * onPostExecute opens RateTrip only when both status and payment_status are true. Otherwise it
 * opens an MpesaDialog with the manual_pay PayBill, Account and Amount, and toasts the server
 * message or a generic error.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.MpesaDialog;
import app.listeners.session.SessionStore;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.ChoosePaymentMethod;
import com.lorvalor.tiss_safaris.RateTrip;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A raw AsyncTask whose result is the status code text, "Error" on failure, or null when
 * cancelled.
 */
public class InitiatePaymentTask extends AsyncTask{

    public AppCompatActivity activity;

    /**
     * Both timeouts are in milliseconds, that is 100 seconds each.
     */
    public int connectionTimeout = 100000;
    public int socketTimeout = 100000;

    public HttpParams httpParams;
    /**
     * Static, so it is shared by every instance and replaced on each run.
     */
    public static InputStream responseStream;

    public String responseBody = null;
    public String statusCode = null;
    public String message = null;



    /**
     * These hold the manual_pay values passed to MpesaDialog. They stay null if that object is
     * missing.
     */
    public String payBill= null;
    public String account= null;
    public String amount = null;

    public JSONObject paymentJson = null;
    /**
     * paymentSuccess is the reply's "status". paymentStatus is "payment_status"; it is read only
     * when paymentSuccess is true and stays false when the key is absent.
     */
    public boolean paymentSuccess = false;
    public boolean paymentStatus = false;
    public ProgressDialog progressDialog;


    /**
     * activity is the context for the progress dialog, the toasts, MpesaDialog and the RateTrip
     * launch.
     */
    public InitiatePaymentTask(AppCompatActivity activity)
    {
        this.activity = activity;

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
                    HttpPost httpPost = new HttpPost(AppConstants.apiBaseUrl + "user/initiate_payment");

                    HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
                    HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);

                    HttpClient httpClient = new DefaultHttpClient(httpParams);

                    List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
                    // Both values come from static fields on ChoosePaymentMethod, so they must be
                    // set before execute.
                    pairs.add(new BasicNameValuePair("rideID", ChoosePaymentMethod.rideId));
                    pairs.add(new BasicNameValuePair("payment_mode",ChoosePaymentMethod.paymentMethod));

                    //Required headers
                    httpPost.addHeader("Cache-Control", "no-cache");
                    httpPost.addHeader("Authorization","Bearer " + BradWill.session.getValue(SessionStore.tokenKey));

                    httpPost.setEntity(new UrlEncodedFormEntity(pairs));

                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    int status_Code = httpResponse.getStatusLine().getStatusCode();
                    statusCode = String.valueOf(status_Code);

                    // Only a 504 stops here. Other non-200 replies are still read and parsed, and
                    // their status and message drive onPostExecute.
                    if (status_Code != 200) {
                        if (status_Code == 504) {
                            httpClient.getConnectionManager().shutdown();
                            Log.d("ERROR_NET", "ERROR0");
                            return "Error";

                        }
                    }
                    Log.d("CODE_HTTP", statusCode);

                    responseStream = httpResponse.getEntity().getContent();
                    logMessage = "ERROR5";

                    try
                    {
                        // Decodes as ISO-8859-1 and ends every line with "\n"; JSONObject ignores
                        // the trailing newline.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                        StringBuilder stringBuilder = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null)
                        {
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
                        // paymentJson is set before status is read. A body without a boolean
                        // status thus leaves paymentSuccess false and takes the manual pay branch.
                        paymentJson = new JSONObject(responseBody);
                        paymentSuccess = paymentJson.getBoolean("status");

                    }
                    catch (JSONException e)
                    {
                        logMessage = e.getMessage();
                        Log.d("ERROR_NET", logMessage);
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
        if (responseBody != null)
        {
            Log.d("INITIATE_PAYMENT", responseBody);
        }
        // Dismissed before any branch runs, so every outcome below appears with the dialog already
        // gone.
        progressDialog.dismiss();

        if (paymentJson != null)
        {
            if (paymentSuccess)
            {
                try
                {
                    paymentStatus = paymentJson.getBoolean("payment_status");

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // A true payment_status opens RateTrip through ActivityLauncher, then shows the
                // success toast.
                if (paymentStatus)
                {
                    app.navigation.ActivityLauncher.launch(activity, RateTrip.class);
                    Toast.makeText(activity, AppConstants.msgSuccess,Toast.LENGTH_LONG).show();
                }
                else
                {
                    try
                    {
                        // Keys are read in order. Here message comes last, so a missing manual_pay
                        // object skips both the dialog and the message, and the generic toast is
                        // shown.
                        payBill = paymentJson.getJSONObject("manual_pay").getString("PayBill");
                        account = paymentJson.getJSONObject("manual_pay").getString("Account");
                        amount = paymentJson.getJSONObject("manual_pay").getString("Amount");
                        message = paymentJson.getString("message");

                        Dialog manualDialog = new MpesaDialog(activity,payBill,account,amount);

                        //Set Parameters for Dialog
                        ChoosePaymentMethod.dialogParams.copyFrom(manualDialog.getWindow().getAttributes());
                        manualDialog.getWindow().setAttributes (ChoosePaymentMethod.dialogParams);
                        manualDialog.getWindow().setDimAmount(0.5f);
                        manualDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        manualDialog.setCancelable(true);
                        manualDialog.show();


                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // message is null only if it was never read above, because getString throws
                    // rather than returning null.
                    if (message != null)
                    {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(activity, AppConstants.msgGenericError,Toast.LENGTH_LONG).show();
                    }
                }


            }
            else
            {
                // This is the same manual pay path as an accepted but unpaid payment. The server's
                // message is read first and shown when present, with or without manual pay.
                try
                {
                    message = paymentJson.getString("message");
                    payBill = paymentJson.getJSONObject("manual_pay").getString("PayBill");
                    account = paymentJson.getJSONObject("manual_pay").getString("Account");
                    amount = paymentJson.getJSONObject("manual_pay").getString("Amount");

                    Dialog manualDialog = new MpesaDialog(activity,payBill,account,amount);

                    //Set Parameters for Dialog
                    ChoosePaymentMethod.dialogParams.copyFrom(manualDialog.getWindow().getAttributes());
                    manualDialog.getWindow().setAttributes (ChoosePaymentMethod.dialogParams);
                    manualDialog.getWindow().setDimAmount(0.5f);
                    manualDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    manualDialog.setCancelable(true);
                    manualDialog.show();


                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }


               if (message != null)
               {
                   Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
               }
               else
               {
                   Toast.makeText(activity, AppConstants.msgGenericError,Toast.LENGTH_LONG).show();
               }
            }
        }
        else
        {
            // A null paymentJson means the request failed or the body was not JSON. Nothing else
            // happens beyond the toast.
            Toast.makeText(activity, AppConstants.msgGenericError,Toast.LENGTH_LONG).show();
        }


    }
}
