/*
 * Works in three AsyncTask phases. onPreExecute shows a non-cancelable progress dialog.
 * doInBackground posts the amount and parses the reply into fields. onPostExecute, on the UI
 * thread, dismisses the progress dialog and reacts to the reply. The fields carry the results
 * between these phases, and onPostExecute decides by json rather than by the returned value. The
 * amount is read from the static AmountDialog.amountField, so that dialog must exist before
 * execute().
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.AmountDialog;
import app.dialogs.MpesaDialog;
import app.listeners.session.SessionStore;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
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
 * Wallet top-up: posts the amount typed into AmountDialog to "user/wallet/topup". The reply's
 * manual_pay details (PayBill, Account, Amount) are shown in an MpesaDialog, with the server's
 * message as a toast.
 */
public class AmountTask extends AsyncTask {

    public AppCompatActivity activity;
    public ProgressDialog progressDialog;
    /**
     * Both are in milliseconds: 100000 allows 100 seconds to connect and 100 seconds of silence
     * while reading.
     */
    public int connectTimeout = 100000;
    public int socketTimeout = 100000;
    /**
     * Static, so every instance shares it; each run reassigns it before reading.
     */
    public static InputStream responseStream;
    public String responseBody = "";
    public String statusCode;
    public String message = null;
    public String payBill = null, account = null, amount = null;
    public JSONObject json = null;
    public boolean success = false;
    public HttpParams params;

    public AmountTask(AppCompatActivity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity);
        params = new BasicHttpParams();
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
    public Object doInBackground(Object[] arg0) {
        // A null return on cancellation means AsyncTask calls onCancelled instead of
        // onPostExecute, so the progress dialog is not dismissed here.
        if (isCancelled()) {
            return null;
        }

        try {
            HttpPost httpPost = new HttpPost(AppConstants.apiBaseUrl + "user/wallet/topup");
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            HttpConnectionParams.setSoTimeout(params, socketTimeout);
            DefaultHttpClient httpClient = new DefaultHttpClient(params);

            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(1);
            nameValuePairList.add(new BasicNameValuePair("amount", AmountDialog.amountField.getText().toString()));
            httpPost.addHeader("Cache-Control", "no-cache");
            httpPost.addHeader("Authorization", "Bearer " + BradWill.session.getValue(SessionStore.tokenKey));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            int code = httpResponse.getStatusLine().getStatusCode();
            statusCode = String.valueOf(code);
            // Only 504 stops early. Other error codes still have their body read and parsed, so a
            // JSON error reply can reach the toast.
            if (code == HttpStatus.SC_GATEWAY_TIMEOUT) {
                httpClient.getConnectionManager().shutdown();
                Log.d("ERROR_NET", "ERROR0");
                return "Error";
            }
            Log.d("CODE", statusCode);

            responseStream = httpResponse.getEntity().getContent();
            // ISO-8859-1 maps each byte to one char, so decoding cannot fail on any byte sequence.
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            responseStream.close();
            responseBody = sb.toString();

            // json is set before "status" is read. A reply without a boolean status therefore
            // leaves json non-null with success false, and its message is still shown.
            json = new JSONObject(responseBody);
            success = json.getBoolean("status");
        } catch (Exception e) {
            Log.d("ERROR_NET", String.valueOf(e.getMessage()));
            return "Error";
        }

        if (isCancelled()) {
            publishProgress(3);
            return null;
        }
        return statusCode;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        Log.d("WALLET_TOPUP", responseBody);

        // json is null only when the request or the JSON parse failed.
        if (json == null) {
            Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
            return;
        }

        // A missing message gives null, which falls back to the generic error text in the final
        // toast.
        message = json.optString("message", null);
        if (success) {
            try {
                JSONObject manualPay = json.getJSONObject("manual_pay");
                // getString throws if any of the three keys is missing, so no dialog opens.
                payBill = manualPay.getString("PayBill");
                account = manualPay.getString("Account");
                amount = manualPay.getString("Amount");

                Dialog manualDialog = new MpesaDialog(activity, payBill, account, amount);

                // Full screen width, as Wallet sizes its dialogs.
                WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
                dialogParams.copyFrom(manualDialog.getWindow().getAttributes());
                // For example, a display 1080 pixels wide gives a dialog width of 1080.
                dialogParams.width = activity.getResources().getDisplayMetrics().widthPixels;
                dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                manualDialog.getWindow().setAttributes(dialogParams);
                manualDialog.getWindow().setDimAmount(0.5f);
                // Color 0 is fully transparent, so only the dialog's own layout is visible.
                manualDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                // Unlike the top-up and share-fare dialogs, this one closes on back or an outside
                // tap.
                manualDialog.setCancelable(true);
                manualDialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
                // Cleared so the toast shows the generic error, not the server's message, when the
                // details could not be read.
                message = null;
            }
        }

        Toast.makeText(activity, message != null ? message : AppConstants.msgGenericError,
                Toast.LENGTH_LONG).show();
    }
}
