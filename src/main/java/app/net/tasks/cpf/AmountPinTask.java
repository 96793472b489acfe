/*
 * Shows a blocking progress dialog, then on a background thread posts the amount and PIN with the
 * session's bearer token, reads the whole reply and parses it as JSON. Back on the UI thread it
 * dismisses the dialog and shows a toast. The parsed reply travels between threads in the instance
 * field json. The form values are read from AmountPinDialog's static fields, so that dialog must
 * have been built before execute. No "status" is read, so the toast works the same way for success
 * and failure.
 */
package app.net.tasks.cpf;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.AmountPinDialog;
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
import org.json.JSONObject;

/**
 * CPF contribution: posts the amount and PIN typed into AmountPinDialog to "user/cpf/contribute"
 * and shows the server's message.
 */
public class AmountPinTask extends AsyncTask {

    public AppCompatActivity activity;
    public ProgressDialog progressDialog;
    public int connectTimeout = 100000;
    public int socketTimeout = 100000;
    /**
     * Static: shared by every instance and overwritten by each run.
     */
    public static InputStream responseStream;
    /**
     * Empty rather than null, so the log in onPostExecute never receives a null message.
     */
    public String responseBody = "";
    public String statusCode;
    public String message = null;
    public JSONObject json = null;
    public HttpParams params;

    public AmountPinTask(AppCompatActivity activity) {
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
        if (isCancelled()) {
            return null;
        }

        try {
            HttpPost httpPost = new HttpPost(AppConstants.apiBaseUrl + "user/cpf/contribute");
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            HttpConnectionParams.setSoTimeout(params, socketTimeout);
            DefaultHttpClient httpClient = new DefaultHttpClient(params);

            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);
            // Amount and PIN go out as typed; nothing here trims them or checks that they are
            // numbers.
            nameValuePairList.add(new BasicNameValuePair("amount", AmountPinDialog.amountField.getText().toString()));
            nameValuePairList.add(new BasicNameValuePair("pin", AmountPinDialog.pinField.getText().toString()));
            httpPost.addHeader("Cache-Control", "no-cache");
            httpPost.addHeader("Authorization", "Bearer " + BradWill.session.getValue(SessionStore.tokenKey));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            int code = httpResponse.getStatusLine().getStatusCode();
            statusCode = String.valueOf(code);
            // A 504 returns before json is set, so the generic error is shown. Other statuses
            // still have their body parsed.
            if (code == HttpStatus.SC_GATEWAY_TIMEOUT) {
                httpClient.getConnectionManager().shutdown();
                Log.d("ERROR_NET", "ERROR0");
                return "Error";
            }
            Log.d("CODE", statusCode);

            responseStream = httpResponse.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            responseStream.close();
            responseBody = sb.toString();

            // Any JSON object body counts as a reply. A body that is not a JSON object throws and
            // ends in the generic error.
            json = new JSONObject(responseBody);
        } catch (Exception e) {
            Log.d("ERROR_NET", String.valueOf(e.getMessage()));
            return "Error";
        }

        // When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so this return
        // value never reaches onPostExecute.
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
        Log.d("CPF_CONTRIBUTE", responseBody);

        // The server's message is shown on success and failure alike.
        if (json != null) {
            // An AsyncTask executes only once, so message is still null when nothing was parsed. A
            // reply without "message" also falls back to the generic error.
            message = json.optString("message", null);
        }
        Toast.makeText(activity, message != null ? message : AppConstants.msgGenericError,
                Toast.LENGTH_LONG).show();
    }
}
