/*
 * Fetches the same check/ride reply as RideCheckTask and rebuilds the main screen from it,
 * including the route on the map. doInBackground stores the parsed reply in static fields and
 * records on the instance whether this run parsed a body. onPostExecute redraws the driver card,
 * pickup, destination and route for an active ride, and stores payment values for an ended ride.
 * It resets the screen for a cancelled ride or a refused request, and logs out and opens Login
 * when the server answers "Unauthenticated.". The static finished and taskState fields show other
 * code that a run has completed.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppConstants;
import app.listeners.session.SessionStore;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.gsanthosh91.decoderoutekey.DecodeAddress;
import com.gsanthosh91.decoderoutekey.DecodeRoute;
import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.MainActivity;
import com.lorvalor.tiss_safaris.R;
import com.lorvalor.tiss_safaris.auth.Login;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class RideStatusTask extends AsyncTask {

    public AppCompatActivity activity;
    public HttpParams params;
    public int connectTimeout = 10000, socketTimeout = 10000;
    /**
     * Static; message holds the server's "message" text from a refused request.
     */
    public static String statusCode, responseBody, message;
    public static InputStream responseStream;
    /**
     * Per instance and false by default; true only when this run's "status" parses as true.
     */
    public boolean status = false;
    /**
     * Set once this run's body parses; rootJson is static and may still hold an earlier run's.
     */
    public boolean parsed = false;
    public static String rideId;
    public static String taskState;
    public static String amount;
    public static String avatar;
    /**
     * Class-wide: false from construction until an instance's onPostExecute sets it true.
     */
    public static boolean finished;
    public static JSONObject rootJson;
    public static JSONObject driver;
    public static JSONObject rideDetails;
    public static JSONObject payments;

    public RideStatusTask(AppCompatActivity activity) {
        this.activity = activity;
        params = new BasicHttpParams();
        // Creating any instance resets the shared flag, even while an earlier instance is still
        // running.
        finished = false;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    @SuppressLint("WrongThread")
    public Object doInBackground(Object[] objects) {
        // Making HTTP request
        if (isCancelled()) {
            // do nothing.
        } else {
            if (!isCancelled()) {
                // Log label: "ERROR2" before the entity stream is obtained, "ERROR5" after.
                String code = "ERROR2";
                try {
                    // build the URL
                    HttpGet httpGet = new HttpGet(AppConstants.apiBaseUrl + "check/ride");

                    HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
                    HttpConnectionParams.setSoTimeout(params, socketTimeout);
                    HttpClient client = new DefaultHttpClient(params);

                    // Add to request
                    httpGet.addHeader("Cache-Control", "no-cache");
                    httpGet.addHeader("Authorization", "Bearer " + BradWill.session.getValue(SessionStore.tokenKey));

                    // Get the response from URL
                    HttpResponse httpResponse = client.execute(httpGet);
                    StatusLine status = httpResponse.getStatusLine();
                    int httpCode = status.getStatusCode();
                    statusCode = String.valueOf(httpCode);
                    // Only a 504 returns early; other non-200 replies go on to be read and parsed.
                    if (httpCode != HttpStatus.SC_OK) {
                        if (httpCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
                            client.getConnectionManager().shutdown();
                            Log.d("ERROR_NET", "ERROR0");
                            return "Error";
                        }
                    }

                    Log.d("CODE", statusCode);
                    InputStream content = httpResponse.getEntity().getContent();
                    code = "ERROR5";
                    responseStream = content;
                } catch (UnsupportedEncodingException uee) {
                    Log.d("ERROR_NET", "ERROR1");
                    return "Error";
                } catch (ClientProtocolException cpe) {
                    Log.d("ERROR_NET", code);
                    return "Error";
                } catch (IOException ioe) {
                    Log.d("ERROR_NET", String.valueOf(ioe.getMessage()));
                    return "Error";
                } catch (Exception ioe) {
                    Log.d("ERROR_NET", String.valueOf(ioe.getMessage()));
                    return "Error";
                }

                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    responseStream.close();

                    responseBody = sb.toString();
                } catch (Exception e) {
                    Log.d("ERROR_NET", code);
                    return "Error";
                }

                try {
                    rootJson = new JSONObject(responseBody);
                    // Set as soon as the body is valid JSON, before any key is read, so a reply
                    // that parses but lacks "status", "driver" or "rideDetails" still counts as
                    // parsed.
                    parsed = true;
                    status = rootJson.getBoolean("status");
                    driver = rootJson.getJSONObject("driver");
                    rideDetails = rootJson.getJSONObject("rideDetails");
                } catch (JSONException je) {
                    Log.d("ERROR_NET", je.getMessage());
                    return "Error";
                }

                if (isCancelled()) {
                    this.publishProgress(3);
                    return null;
                }
                return statusCode;
            } else {
                this.publishProgress(3);
                return null;
            }
        }
        return null;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onPostExecute(Object objects) {
        super.onPostExecute(objects);

        // Set before any early return, so both mark completion whatever the reply held.
        finished = true;

        taskState = "done";

        // A run that got no reply leaves the views as an earlier reply set them.
        if (rootJson != null && !parsed) return;

        // rootJson is null only while no run has parsed a reply; the last branch then shows the
        // empty screen.
        if (rootJson != null) {
            if (status) {
                // if the map is already initialized.
                if (MainActivity.googleMap != null) {
                    MainActivity.googleMap.clear();
                }
                try {
                    rideId = Integer.toString(rideDetails.getInt("rideID"));

                    HailCabTask.rideId = null;

                    // Trimmed, case-insensitive checks; a status that is neither cancelled nor
                    // ended is treated as an active ride.
                    if (!rideDetails.getString("ride_status").trim().equalsIgnoreCase(AppConstants.statusCancelled)) {
                        if (!rideDetails.getString("ride_status").trim().equalsIgnoreCase(AppConstants.statusEnded)) {
                            MainActivity.driverNameText.setText(driver.getString("driverName"));
                            MainActivity.numberPlateText.setText(driver.getString("reg"));
                            MainActivity.carMakeText.setText(driver.getString("make") + " " + driver.getString("model"));
                            MainActivity.driverPhoneText.setText(driver.getString("driverPhone"));

                            Picasso.with(activity).load(driver.getString("avatar")).into(MainActivity.driverImage, null);

                            MainActivity.hailContainer.setVisibility(View.VISIBLE);
                            MainActivity.estimateLayout.setVisibility(View.GONE);
                            MainActivity.driverLayout.setVisibility(View.VISIBLE);

                            MainActivity.loadingButton.setVisibility(View.GONE);

                            MainActivity.hailButton.setVisibility(View.GONE);

                            if (rideDetails.getString("ride_status").trim().equalsIgnoreCase(AppConstants.statusPending)
                                    || rideDetails.getString("ride_status").trim().equalsIgnoreCase(AppConstants.statusAccepted)) {
                                MainActivity.cancelButton.setVisibility(View.VISIBLE);
                                MainActivity.inProgressButton.setVisibility(View.GONE);

                            } else if (rideDetails.getString("ride_status").trim().equalsIgnoreCase(AppConstants.statusStarted)) {
                                MainActivity.inProgressButton.setVisibility(View.VISIBLE);
                                MainActivity.cancelButton.setVisibility(View.GONE);
                            }

                            MainActivity.retryButton.setVisibility(View.GONE);

                            MainActivity.estimateLayout.setVisibility(View.GONE);
                            MainActivity.driverLayout.setVisibility(View.VISIBLE);

                            MainActivity.backArrowButton.setVisibility(View.GONE);
                            MainActivity.optionsMenuButton.setVisibility(View.GONE);

                            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_up);

                            MainActivity.hailContainer.startAnimation(animation);

                            // pickup and destination of the ride.
                            MainActivity.searchFromText.setText(rideDetails.getString("pickup"));
                            MainActivity.searchToText.setText(rideDetails.getString("destination"));

                            // Each point is joined as "lat,long" text; for example a pickup_lat of
                            // "1.5" and a pickup_long of "2.5" give "1.5,2.5".
                            final String source = rideDetails.getString("pickup_lat") + "," + rideDetails.getString("pickup_long");
                            final String destination = rideDetails.getString("dest_lat") + "," + rideDetails.getString("dest_long");

                            // Route points are requested between the two coordinate strings
                            // through MainActivity's directionsHelper and geoApiContext.
                            List<LatLng> path = MainActivity.directionsHelper.getRoutePoints(MainActivity.geoApiContext, source, destination);
                            // Nothing is drawn without a route, or once the map is gone.
                            if (path == null || MainActivity.googleMap == null) return;
                            // PolyUtil.encode turns the point list back into an encoded polyline
                            // string, which DecodeRoute takes together with the activity and the
                            // map.
                            DecodeRoute decodeRoute = new DecodeRoute(activity, MainActivity.googleMap, PolyUtil.encode(path));
                            decodeRoute.setDestinationAddress(new DecodeAddress(rideDetails.getString("destination"), null));
                            // The pickup label carries "time_estimate" as its second value, while
                            // the destination label has null there.
                            decodeRoute.setSourceAddress(new DecodeAddress(rideDetails.getString("pickup"), rideDetails.getString("time_estimate")));
                            decodeRoute.start();

                            // Zoom level 21 is applied after the route drawing has started.
                            MainActivity.googleMap.animateCamera(CameraUpdateFactory.zoomTo(21));
                        } else {
                            // For an ended ride only values are stored; this class opens no other
                            // screen.
                            payments = rootJson.getJSONObject("rideDetails").getJSONObject("payments");
                            amount = payments.getString("amount");
                            rideId = Integer.toString(rideDetails.getInt("rideID"));

                            // Paid with a driver rating of 0 or less: amount switches to
                            // "final_total" and avatar is recorded; otherwise amount keeps the
                            // payments "amount".
                            if (payments.getBoolean("payment_status")
                                    && driver.getJSONObject("rating").getInt("rating") <= 0) {

                                amount = rideDetails.getJSONObject("payments").getString("final_total");
                                avatar = driver.getString("avatar");
                            }
                        }
                    } else {
                        // A cancelled ride resets the screen to destination entry; the map was
                        // already cleared above.
                        MainActivity.hailContainer.setVisibility(View.GONE);
                        MainActivity.optionsMenuButton.setVisibility(View.GONE);
                        MainActivity.backArrowButton.setVisibility(View.VISIBLE);
                        MainActivity.searchToText.setText("Set destination");
                        MainActivity.inProgressButton.setVisibility(View.GONE);
                        MainActivity.driverLayout.setVisibility(View.GONE);
                    }

                } catch (JSONException je) {
                    // Only logged; any views updated before the failing key keep their new state.
                    Log.d("JSON_EXCEPTION", je.getMessage());
                }

            } else {
                try {
                    // If "message" is missing, the exception is printed and the reset below still
                    // runs.
                    message = rootJson.getString("message");

                    // Matches the exact text, period included, ignoring case. It logs out of
                    // the session the token is read from before opening Login.
                    if (message != null && message.equalsIgnoreCase("Unauthenticated.")) {
                        BradWill.session.logout();
                        Toast.makeText(activity, AppConstants.msgSessionEnded, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(activity, Login.class);
                        activity.startActivity(intent);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                // Runs for every refused reply, whether or not the session was ended above.
                MainActivity.hailContainer.setVisibility(View.GONE);
                MainActivity.optionsMenuButton.setVisibility(View.GONE);
                MainActivity.backArrowButton.setVisibility(View.VISIBLE);
                MainActivity.searchToText.setText("Set destination");
                MainActivity.inProgressButton.setVisibility(View.GONE);
                MainActivity.driverLayout.setVisibility(View.GONE);
            }
        } else {
            // The same six-view reset as above, reached only while no reply has ever been parsed.
            MainActivity.hailContainer.setVisibility(View.GONE);
            MainActivity.searchToText.setText("Set destination");
            MainActivity.inProgressButton.setVisibility(View.GONE);
            MainActivity.optionsMenuButton.setVisibility(View.GONE);
            MainActivity.backArrowButton.setVisibility(View.VISIBLE);
            MainActivity.driverLayout.setVisibility(View.GONE);
        }

        System.gc();
    }
}
