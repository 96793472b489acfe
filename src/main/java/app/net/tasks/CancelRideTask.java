/*
 * Sends the current ride id to the ride-cancel endpoint, then either resets MainActivity's map
 * screen or puts the cancel button back. The constructor at once shows the loading button in place
 * of the cancel button. doInBackground posts the form with the session bearer token, reads the
 * whole body and parses it into rideJson and success. onPostExecute branches on those two fields.
 * The ride id comes from static fields of HailCabTask, RideStatusTask and RideCheckTask, and the
 * results are stored in static fields here, so they outlive the task instance.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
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
 * This class should be called when a new request to cancel an ongoing ride is made.
 */
public class CancelRideTask extends AsyncTask {

    // Fields
    public Context context;
    public HttpParams httpParams;
    /**
     * HttpConnectionParams takes these in milliseconds, so 100000 allows up to 100 seconds to
     * connect and another 100 seconds between reads.
     */
    public int connectTimeout = 100000;
    public int readTimeout = 100000;
    public static InputStream responseStream;
    public static String responseBody;
    /**
     * Static, so it keeps the last parsed response across instances. onPostExecute tests it for
     * null, while success is an instance field that starts false on each new task.
     */
    public static JSONObject rideJson;
    public static String statusCode;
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

            // This label is logged by failures that don't set their own message. It stays "ERROR2"
            // until the response stream is obtained, then becomes "ERROR5" for failures while
            // reading the body.
            String error = "ERROR2";

            try {

                HttpPost httppost = new HttpPost(AppConstants.apiBaseUrl + "user/ride/cancel");
                // The timeouts are written into httpParams before the client is built from it, so
                // the client picks them up.
                HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
                HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
                HttpClient client = new DefaultHttpClient(httpParams);
                List<NameValuePair> postData = new ArrayList<>(2);
                // The first non-null id wins, in the order HailCabTask, RideStatusTask,
                // RideCheckTask. If all three are null, the form is posted with no fields.
                if (HailCabTask.rideId != null) {
                    postData.add(new BasicNameValuePair("rideID", HailCabTask.rideId));
                    Log.d("RIDE_ID_", HailCabTask.rideId);
                } else if (RideStatusTask.rideId != null) {
                    postData.add(new BasicNameValuePair("rideID", RideStatusTask.rideId));
                    Log.d("RIDE_ID_", RideStatusTask.rideId);
                } else if (RideCheckTask.rideId != null) {
                    postData.add(new BasicNameValuePair("rideID", RideCheckTask.rideId));
                    Log.d("RIDE_ID_", RideCheckTask.rideId);
                }
                //Add headers
                httppost.addHeader("Cache-Control", "no-cache");
                // The session token is read here on the background thread, and the header carries
                // "Bearer " followed by whatever value it returns.
                String token = BradWill.session.getValue(SessionStore.tokenKey);
                httppost.addHeader("Authorization", "Bearer " + token);
                httppost.setEntity(new UrlEncodedFormEntity(postData));
                HttpResponse httpResponse = client.execute(httppost);
                int response = httpResponse.getStatusLine().getStatusCode();
                // Kept as text because it is what doInBackground returns on success; for example,
                // 200 becomes "200".
                statusCode = String.valueOf(response);


                //Disconnect if the gateway timed out
                if (response == HttpStatus.SC_OK) {
                    // do nothing
                } else if (response == HttpStatus.SC_GATEWAY_TIMEOUT) {
                    // Only a 504 ends the task here, after the client's connections are shut down.
                    // Every other status, 4xx and 5xx included, falls through, and its body is
                    // read and parsed like a 200.
                    client.getConnectionManager().shutdown();
                    Log.d("ERROR_NET", "ERROR0");
                    return "Error";
                }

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
                // String.valueOf turns a null exception message into "null", so Log.d always gets
                // a string.
                error = String.valueOf(e.getMessage());
                Log.d("ERROR_NET", error);
                return "Error";
            } catch (Exception e){
                error = String.valueOf(e.getMessage());
                Log.d("ERROR_NET", error);
                return "Error";
            }

            // Every catch above returns, so responseStream has been set by the time this block
            // runs.
            try {

                // Decodes the body as ISO-8859-1 through an 8-character buffer and appends "\n"
                // after each line; for example, a one-line body "{...}" is stored as "{...}\n".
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
                rideJson = new JSONObject(responseBody);
                // getBoolean throws when "status" is missing or not boolean. That returns "Error"
                // with rideJson already replaced and success still false.
                success = rideJson.getBoolean("status");
            } catch (JSONException e) {
                error = e.getMessage();
                Log.d("ERROR_NET", error);
                return "Error";
            }

            //return response codes to AsyncTask
            if (isCancelled()){
                // A cancel that arrives while the request runs is seen only here, after parsing.
                // Progress 3 is published and null is returned instead of the status code.
                publishProgress(new Integer[]{3});
                return null;
            } else {
                return statusCode;
            }

        } else {
            // Reached only if cancellation lands between the two isCancelled checks.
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
        // Reset views to their initial state once the ride has been cancelled
        if (rideJson != null) {
            // When this task failed before parsing, rideJson holds a previous task's response, or
            // null if there was none. Because this task's success is still false, it takes the
            // failure branch either way.
            if (success) {
                Animation slide_down = AnimationUtils.loadAnimation(context, R.anim.slide_down);
                MainActivity.hailContainer.startAnimation(slide_down);
                MainActivity.hailContainer.setVisibility(View.GONE);
                MainActivity.hailContainer.setVisibility(View.GONE);
                MainActivity.estimateLayout.setVisibility(View.GONE);
                MainActivity.driverLayout.setVisibility(View.GONE);
                MainActivity.cancelLoadingButton.setVisibility(View.GONE);
                MainActivity.hailButton.setVisibility(View.GONE);
                MainActivity.cancelButton.setVisibility(View.GONE);
                MainActivity.retryButton.setVisibility(View.GONE);
                MainActivity.estimateLayout.setVisibility(View.GONE);
                MainActivity.promoCodeLayout.setVisibility(View.GONE);
                MainActivity.driverLayout.setVisibility(View.GONE);
                MainActivity.backArrowButton.setVisibility(View.GONE);
                MainActivity.optionsMenuButton.setVisibility(View.VISIBLE);
                // Removes every marker, polyline and overlay from the map before the camera moves.
                MainActivity.googleMap.clear();

                // Step 4, as the back arrow sets it, so the camera idle refills the pickup.
                ((MainActivity) context).selectionStep = 4;
                // Move the camera to the last known location
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                // With enabledOnly set to false, the chosen provider may be disabled. Its last
                // known location can then be null, and the camera is left where it is.
                String bestProvider = locationManager.getBestProvider(criteria, false);
                Location location = locationManager.getLastKnownLocation(bestProvider);

                if(location != null){
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();

                    LatLng cameraLatLng = new LatLng(latitude,longitude);
                    // Animates to the fix at zoom 13. The second animateCamera below starts right
                    // after on the same point, with zoom 17, bearing 90 and tilt 40.
                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(cameraLatLng,13);
                    MainActivity.googleMap.animateCamera(center);

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(location.getLatitude(), location.getLongitude()))
                            .zoom(17)
                            .bearing(90)
                            .tilt(40)
                            .build();

                    MainActivity.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }

                // Resets both search fields to their placeholder texts for the next booking.
                MainActivity.searchFromText.setText("Pickup location");
                MainActivity.searchToText.setText("Set destination");

            } else {
                // On failure, the cancel button returns in place of the loading one so the cancel
                // can be retried, and the generic error is shown.
                MainActivity.cancelLoadingButton.setVisibility(View.GONE);
                MainActivity.cancelButton.setVisibility(View.VISIBLE);
                MainActivity.optionsMenuButton.setVisibility(View.VISIBLE);
                Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
            }
        } else {
            MainActivity.cancelLoadingButton.setVisibility(View.GONE);
            MainActivity.cancelButton.setVisibility(View.VISIBLE);
            MainActivity.optionsMenuButton.setVisibility(View.VISIBLE);
            Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Class constructor
     */
    public CancelRideTask(Context context) {
        this.context = context;
        httpParams = new BasicHttpParams();
        // This runs where the task is built, before execute, and changes MainActivity's views, so
        // it has to run on the main thread.
        MainActivity.cancelLoadingButton.setVisibility(View.VISIBLE);
        MainActivity.cancelButton.setVisibility(View.GONE);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }



}
