/*
 * Starts a wallet share by posting the amount and phone number from the first share dialog to the
 * share-initiate endpoint with the session's bearer token. When the reply's status is true, it
 * opens the second share dialog, whose OTP and password fields ShareCompleteTask later sends.
 * onPreExecute shows a blocking progress dialog, and doInBackground sends the form and parses the
 * JSON reply into json and status. onPostExecute dismisses the dialog, then either opens the
 * step-two dialog or toasts the reply's message. The body, status code and message are instance
 * fields that start at null; only the response stream is static.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.Wallet;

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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialogs.ShareFareStepOneDialog;
import app.dialogs.ShareFareStepTwoDialog;
import app.listeners.session.SessionStore;
import app.util.AppConstants;

public class ShareInitiateTask extends AsyncTask<String, Integer, Object> {
    public AppCompatActivity activity;
    public static InputStream responseStream;
    public String responseBody = null;
    public String statusCode = null, message = null;
    public ProgressDialog progressDialog;
    public HttpParams params;
    /**
     * Milliseconds, so the connect and read timeouts are 100 seconds each.
     */
    public int hRequestTimeOut = 100000, hSocketTimeOut = 100000;
    public JSONObject json = null;
    public boolean status = false;


    /**
     * Silences lint's thread check, raised because this background method reads the step-one
     * dialog's EditText fields.
     */
    @SuppressLint("WrongThread")
    @Override
    public Object doInBackground(String... strings) {
        // On cancellation AsyncTask calls onCancelled instead of onPostExecute, so the null
        // returned below never opens a dialog.
        if(isCancelled() == false) {
            if(isCancelled() == false) {
                try{
                    HttpPost request = new HttpPost(AppConstants.apiBaseUrl+"user/wallet/share/initiate");

                    HttpConnectionParams.setConnectionTimeout(params, hRequestTimeOut);
                    HttpConnectionParams.setSoTimeout(params, hSocketTimeOut);

                    DefaultHttpClient httpClient = new DefaultHttpClient(params);

                    //add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    // Amount and phone are sent as typed, with no numeric or format check here; an
                    // empty field posts an empty value. A null field throws and is reported
                    // through the last catch.
                    nameValuePairs.add(new BasicNameValuePair("amount", ShareFareStepOneDialog.amountField.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("phoneNumber", ShareFareStepOneDialog.phoneField.getText().toString()));

                    request.addHeader("Cache-Control", "no-cache");
                    // The bearer token is read from the session at the moment the task runs.
                    request.addHeader("Authorization", "Bearer " + BradWill.session.getValue(SessionStore.tokenKey));

                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));


                    HttpResponse response = httpClient.execute(request);
                    int code =  response.getStatusLine().getStatusCode();
                    statusCode = String.valueOf(code);

                    // Only a 504 aborts early. Other non-200 replies are still read, so a JSON
                    // refusal reaches the toast branch with status false.
                    if (code != 200) {
                        if (code == 504) {
                            httpClient.getConnectionManager().shutdown();
                            Log.d("ERROR_NET", "ERROR0");
                            return "Error";
                        }
                    }
                    Log.d("CODE",statusCode);
                    responseStream = response.getEntity().getContent();
                }catch (UnsupportedEncodingException e) {
                    Log.d("ERROR_NET", "ERROR1");
                    return "Error";
                } catch (ClientProtocolException e) {
                    Log.d("ERROR_NET", "ERROR2");
                    return "Error";
                } catch (IOException e) {
                    Log.d("ERROR_NET", String.valueOf(e.getMessage()));
                    return "Error";
                } catch (Exception e) {
                    Log.d("ERROR_NET", String.valueOf(e.getMessage()));
                    return "Error";
                }

                try {
                    //get the response
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                    StringBuilder strBuilder = new StringBuilder();
                    String line;
                    while((line = buffReader.readLine()) != null) {
                        // Adds back the newline that readLine strips; JSONObject treats the
                        // trailing one as whitespace.
                        strBuilder.append(line + "\n");
                    }
                    //close the object here
                    responseStream.close();

                    responseBody = strBuilder.toString();

                }catch (Exception e){
                    Log.d("ERROR_NET", "ERROR5");
                    return "Error";
                }

                try {
                    // A non-object body throws and leaves json null. A missing status throws after
                    // json is set, so status stays false and the toast branch runs.
                    json = new JSONObject(responseBody);
                    status = json.getBoolean("status");
                } catch (JSONException e) {
                    Log.d("ERROR_NET",e.getMessage());
                    return "Error";
                }

                if (isCancelled() == false)
                    return statusCode;
            }
            // Reached only when cancellation came after the first check, since every other path
            // above returns.
            publishProgress(3);
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        // the body stays null when the request failed
        Log.d("SHARE_ONE",String.valueOf(responseBody));
        progressDialog.dismiss();

        Toast toast;
        // json is null after every failure before parsing, such as a timeout, a 504 or a non-JSON
        // body.
        if(json != null) {

            // Only status true opens step two; the reply's message is not shown in that case.
            if(status) {

                Dialog d = new ShareFareStepTwoDialog(activity);
                // Wallet.layoutParams is a shared object, not a copy. copyFrom overwrites it with
                // this dialog window's attributes before they are applied back to the window.
                WindowManager.LayoutParams layoutParams = Wallet.layoutParams;
                layoutParams.copyFrom(d.getWindow().getAttributes());
                d.getWindow().setAttributes(layoutParams);
                // 0.5 dims the screen behind the dialog to half strength.
                d.getWindow().setDimAmount(0.5F);
                // A transparent background removes the window's default backdrop, so only the
                // dialog's own layout is drawn.
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // Cancelable, so back can close step two without sending anything.
                d.setCancelable(true);
                d.show();


            }else{
                // A reply with no message key throws here and leaves message null, which selects
                // msgGenericError.
                try{message = json.getString("message");   }catch (JSONException e){e.printStackTrace();}
                if(message != null)
                    toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                else
                    toast = Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_LONG);

                toast.show();
            }

        }else{
            // Every request, read or parse failure gets the same generic text.
            toast = Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The activity hosts the progress dialog and the step-two dialog, and is the context for every
     * toast.
     */
    public ShareInitiateTask(AppCompatActivity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity);
        params = new BasicHttpParams();
    }


    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Working...");
        // Not cancelable, so the user waits until onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

}
