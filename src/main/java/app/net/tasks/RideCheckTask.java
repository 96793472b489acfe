/*
 * Polls the check/ride endpoint with the session's bearer token and moves the main screen to match
 * the current ride. doInBackground fetches and parses the reply into the static rootJson, driver
 * and rideDetails objects. onPostExecute runs on the UI thread and branches on ride_status. A
 * cancelled ride may reset the screen. An ended ride opens the payment choice or the rating screen
 * and stops MainActivity's periodic refresh. Any other status fills in the driver card. No
 * progress dialog is shown.
 */
package app.net.tasks;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppConstants;
import app.listeners.session.SessionStore;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.ChoosePaymentMethod;
import com.lorvalor.tiss_safaris.MainActivity;
import com.lorvalor.tiss_safaris.R;
import com.lorvalor.tiss_safaris.RateTrip;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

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

public class RideCheckTask extends AsyncTask {

    public AppCompatActivity activity;
    public HttpParams params;
    /**
     * In milliseconds: 10 seconds to connect and 10 seconds for each read.
     */
    public int connectTimeout = 10000, socketTimeout = 10000;
    /**
     * Static, so each run overwrites the code and body left by the previous one.
     */
    public static String statusCode, responseBody;
    public static InputStream responseStream;
    /**
     * Per instance and false by default; it stays true only when "status" parses as true and both
     * "driver" and "rideDetails" are present.
     */
    public boolean status = false;
    public static String rideId;
    public static String amount;
    public static String avatar;
    /**
     * These statics are never cleared here. A later run that stops after reading "status" clears
     * its status, so onPostExecute does not use the previous run's driver and rideDetails.
     */
    public static JSONObject rootJson;
    public static JSONObject driver;
    public static JSONObject rideDetails;
    public static JSONObject payments;

    /**
     * Only stores the activity and creates fresh HTTP params; onPreExecute adds nothing to the
     * base behaviour.
     */
    public RideCheckTask(AppCompatActivity activity) {
        this.activity = activity;
        params = new BasicHttpParams();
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
                    // Only a 504 returns early; other non-200 replies are read and parsed, and
                    // their JSON decides the outcome.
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
                    // Decoded as ISO-8859-1, with every line followed by "\n" in the collected
                    // body.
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
                    status = rootJson.getBoolean("status");
                    // A response without "driver" or "rideDetails" ends here with "Error", and
                    // the status already read is dropped.
                    driver = rootJson.getJSONObject("driver");
                    rideDetails = rootJson.getJSONObject("rideDetails");
                } catch (JSONException je) {
                    status = false;
                    Log.d("ERROR_NET", je.getMessage());
                    return "Error";
                }

                if (isCancelled()) {
                    this.publishProgress(3);
                    return null;
                }
                // onPostExecute ignores this value and reads the static objects and the status
                // field instead.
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

        // Null only until some run has parsed a reply; from then on the status check below decides
        // whether the objects are used.
        if (rootJson != null) {
            Log.d("GET_REQUESTS_", responseBody);
            if (status) {
                try {
                    // Any missing or mistyped key in this block throws a JSONException and skips
                    // the rest, so views changed before that key stay changed.
                    rideId = Integer.toString(rideDetails.getInt("rideID"));
                    avatar = driver.getString("avatar");

                    // Clears HailCabTask's static rideId once this reply reports a ride.
                    HailCabTask.rideId = null;

                    // ride_status is trimmed and compared ignoring case, so a value with
                    // surrounding spaces or other letter case still matches
                    // AppConstants.statusCancelled.
                    if (rideDetails.getString("ride_status").trim().equalsIgnoreCase(AppConstants.statusCancelled)) {
                        if (rideDetails.getString("ride_status").trim().equalsIgnoreCase(AppConstants.statusCancelled)) {
                            // The screen is reset only when the nested is_cancelled object's own
                            // "status" is false; when it is true nothing on screen changes.
                            JSONObject cancelledJo = rideDetails.getJSONObject("is_cancelled");
                            if (!cancelledJo.getBoolean("status")) {
                                MainActivity.hailContainer.setVisibility(View.GONE);
                                MainActivity.optionsMenuButton.setVisibility(View.GONE);
                                MainActivity.backArrowButton.setVisibility(View.VISIBLE);
                                MainActivity.searchToText.setText("Set destination");
                                MainActivity.inProgressButton.setVisibility(View.GONE);
                                MainActivity.driverLayout.setVisibility(View.GONE);
                                // Also clears every marker and line drawn on the map.
                                MainActivity.googleMap.clear();
                            }
                        }

                    } else if (rideDetails.getString("ride_status").trim().equalsIgnoreCase(AppConstants.statusEnded)) {
                        // The same payments object as rideDetails.getJSONObject("payments"),
                        // reached again from the root.
                        payments = rootJson.getJSONObject("rideDetails").getJSONObject("payments");
                        amount = payments.getString("amount");
                        rideId = Integer.toString(rideDetails.getInt("rideID"));

                        // An unpaid ended ride opens the payment choice screen, with amount
                        // holding the payments "amount" value.
                        if (payments.getBoolean("payment_status") == false) {
                            Intent intent = new Intent(activity, ChoosePaymentMethod.class);
                            activity.startActivity(intent);

                            // stop the periodic refresh running in the background.
                            if (MainActivity.refreshRunnable != null) {
                                // removeCallbacks drops the pending posts of refreshRunnable from
                                // the handler, so the periodic poll stops once another screen
                                // opens.
                                MainActivity.handler.removeCallbacks(MainActivity.refreshRunnable);
                            }
                        } else {
                            JSONObject ratingJo = driver.getJSONObject("rating");
                            // A paid ride whose rating status is false gets amount replaced by
                            // "final_total" before RateTrip opens; a paid ride whose rating status
                            // is true changes nothing.
                            if (!ratingJo.getBoolean("status")) {
                                amount = rideDetails.getJSONObject("payments").getString("final_total");
                                avatar = driver.getString("avatar");

                                Intent intent = new Intent(activity, RateTrip.class);
                                activity.startActivity(intent);

                                // stop the periodic refresh running in the background.
                                if (MainActivity.refreshRunnable != null) {
                                    MainActivity.handler.removeCallbacks(MainActivity.refreshRunnable);
                                }
                            }
                        }

                    } else {
                        // Any other ride_status, whether pending, accepted, started or an unlisted
                        // value, fills in the driver details.
                        MainActivity.driverNameText.setText(driver.getString("driverName"));
                        MainActivity.numberPlateText.setText(driver.getString("reg"));
                        MainActivity.carMakeText.setText(driver.getString("make") + " " + driver.getString("model"));
                        MainActivity.driverPhoneText.setText(driver.getString("driverPhone"));

                        // Picasso loads the avatar URL into driverImage asynchronously; the null
                        // argument means no load callback.
                        Picasso.with(activity).load(driver.getString("avatar")).into(MainActivity.driverImage, null);

                        MainActivity.hailContainer.setVisibility(View.VISIBLE);
                        MainActivity.estimateLayout.setVisibility(View.GONE);
                        MainActivity.driverLayout.setVisibility(View.VISIBLE);

                        MainActivity.loadingButton.setVisibility(View.GONE);

                        MainActivity.hailButton.setVisibility(View.GONE);

                        // Pending or accepted shows the cancel button and started shows the
                        // in-progress button; any other value leaves both buttons as they were.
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

                        AnimationUtils.loadAnimation(activity, R.anim.slide_up);
                    }

                } catch (JSONException je) {
                    // Only logged; UI changes made before the failing key are not undone.
                    Log.d("JSON_EXCEPTION", je.getMessage());
                }

            }
        }

        System.gc();
    }
}
