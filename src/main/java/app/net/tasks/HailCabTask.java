/*
 * Books a cab by posting the caller's trip JSON, the driver chosen by FareEstimateTask and any
 * promo from PromoCodeTask to the hail endpoint, then switches MainActivity from the estimate view
 * to the driver view. The constructor shows a loading button in place of the hail button.
 * doInBackground sends the request and parses the reply into responseJson and success.
 * onPostExecute restores the buttons and, on success, stores the new ride id in the static rideId,
 * which CancelRideTask reads first.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.MainActivity;
import com.lorvalor.tiss_safaris.R;
import app.listeners.session.SessionStore;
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
 * Sends a hail-cab request to the API.
 */
public class HailCabTask extends AsyncTask {

    // Fields
    public Context context;
    public HttpParams httpParams;
    public int connectTimeout = 100000;
    public int readTimeout = 100000;
    public static InputStream responseStream;
    public static String responseBody;
    /**
     * Static, so a reply parsed by an earlier instance stays visible here. A new task whose own
     * request fails still has success false and shows the generic error.
     */
    public static JSONObject responseJson;
    public static String statusCode;
    /**
     * Set from "ride_id" after a successful hail. CancelRideTask reads it ahead of the
     * RideStatusTask and RideCheckTask ids.
     */
    public static String rideId;
    /**
     * The trip JSON given to the constructor, posted as is in the "json" form field.
     */
    public String requestJson = null;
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

                HttpPost httppost = new HttpPost(AppConstants.apiBaseUrl + "hail_cab");
                HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
                HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
                HttpClient client = new DefaultHttpClient(httpParams);
                List<NameValuePair> postData = new ArrayList<>(2);
                postData.add(new BasicNameValuePair("json", requestJson));
                // FareEstimateTask.driverId is read when the request is built, not when the task is
                // created.
                postData.add(new BasicNameValuePair("driverID", FareEstimateTask.driverId));
                // promoID is added only when a promo was applied; otherwise the field is absent
                // rather than empty.
                if (PromoCodeTask.promoId != null) {
                    postData.add(new BasicNameValuePair("promoID", PromoCodeTask.promoId));
                }
                //Add headers
                httppost.addHeader("Cache-Control", "no-cache");
                String token = BradWill.session.getValue(SessionStore.tokenKey);
                httppost.addHeader("Authorization", "Bearer " + token);
                httppost.setEntity(new UrlEncodedFormEntity(postData));
                HttpResponse httpResponse = client.execute(httppost);
                int response = httpResponse.getStatusLine().getStatusCode();
                statusCode = String.valueOf(response);


                //Disconnect if the gateway timed out
                if (response == HttpStatus.SC_OK) {
                    // do nothing
                } else if (response == HttpStatus.SC_GATEWAY_TIMEOUT) {
                    // Only a 504 is treated as a failure here. Other non-200 statuses are parsed,
                    // and a body without "status": true ends in the generic toast.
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
                responseJson = new JSONObject(responseBody);
                success = responseJson.getBoolean("status");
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
    @SuppressLint("MissingPermission")
    public void onPostExecute(Object result) {

        super.onPostExecute(result);

        // The hail button comes back in place of the loading one, so a failed hail can be sent
        // again; a booked ride hides it below.
        MainActivity.loadingButton.setVisibility(View.GONE);
        MainActivity.hailButton.setVisibility(View.VISIBLE);

        if (responseJson != null) {
            Log.d("HAIL_CAB_2", responseBody);
            // The promo is cleared whenever a reply parsed, successful or not, so after a failed
            // hail the promo has to be applied again. Failures before any JSON is parsed leave it
            // set.
            if (PromoCodeTask.promoId != null) {
                PromoCodeTask.promoId = null;
            }
            if (success) {
                try {
                    // "ride_id" is read as an int and stored as text; for example, 42 becomes
                    // "42". Clearing RideStatusTask.rideId stops CancelRideTask from falling back
                    // to an id from an earlier status check.
                    rideId = Integer.toString(responseJson.getInt("ride_id"));
                    RideStatusTask.rideId = null;
                } catch (JSONException e) {
                    // A missing or non-numeric "ride_id" only prints the stack trace, and the
                    // layout below still switches to the driver view.
                    e.printStackTrace();
                }
                Animation slide_down = AnimationUtils.loadAnimation(context, R.anim.slide_down);
                MainActivity.hailContainer.startAnimation(slide_down);
                MainActivity.hailContainer.setVisibility(View.GONE);
                Animation slide_up = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                // slide_up starts straight after slide_down on the same container and replaces it,
                // so the panel is seen sliding up with the driver layout.
                MainActivity.hailContainer.startAnimation(slide_up);
                MainActivity.hailContainer.setVisibility(View.VISIBLE);
                MainActivity.estimateLayout.setVisibility(View.GONE);
                MainActivity.driverLayout.setVisibility(View.VISIBLE);
                MainActivity.loadingButton.setVisibility(View.GONE);
                MainActivity.hailButton.setVisibility(View.GONE);
                // The cancel button is shown for the booked ride. CancelRideTask shows
                // cancelLoadingButton in its place while it runs.
                MainActivity.cancelButton.setVisibility(View.VISIBLE);
                MainActivity.retryButton.setVisibility(View.GONE);
                MainActivity.estimateLayout.setVisibility(View.GONE);
                MainActivity.promoCodeLayout.setVisibility(View.GONE);
                MainActivity.driverLayout.setVisibility(View.VISIBLE);
                MainActivity.backArrowButton.setVisibility(View.GONE);

            } else {
                // The hail button was already restored above, so the user can send the hail again
                // after this toast.
                Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Class constructor
     */
    public HailCabTask(Context context, String json, String id) {
        this.context = context;
        httpParams = new BasicHttpParams();
        requestJson = json;
        // This runs where the task is built, before execute, and changes MainActivity's views, so
        // it has to run on the main thread.
        MainActivity.loadingButton.setVisibility(View.VISIBLE);
        MainActivity.hailButton.setVisibility(View.GONE);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }



}
