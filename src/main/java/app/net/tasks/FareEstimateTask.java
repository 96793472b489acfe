/*
 * Sends a ride request to the hail_cab endpoint in the background, then fills MainActivity's
 * estimate panel from the reply on the main thread. doInBackground posts the caller's JSON and
 * status string, plus any pending promo id from PromoCodeTask and paired driver id from
 * PlatePairTask. It keeps the raw body and the parsed object in static fields. onPostExecute reads
 * those fields: a successful reply naming a driver with both a location and details shows the
 * price, time and driver card, and any other successful reply shows a no-vehicles prompt. In route
 * mode 1 or 2 it then draws MainActivity.routePoints on the map.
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.maps.android.PolyUtil;
import com.gsanthosh91.decoderoutekey.DecodeAddress;
import com.gsanthosh91.decoderoutekey.DecodeRoute;
import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.MainActivity;
import com.lorvalor.tiss_safaris.R;
import com.squareup.picasso.Picasso;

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
 * A raw AsyncTask, so params, progress and result are all Object. The result is the HTTP status
 * code as text, "Error" on any failure, or null when cancelled.
 */
public class FareEstimateTask extends AsyncTask{

    public Context context;

    /**
     * Both timeouts are in milliseconds, so 100000 is 100 seconds. They are applied to httpParams
     * just before the client is built.
     */
    public int connectionTimeout = 100000;
    public int socketTimeout = 100000;

    public HttpParams httpParams;
    /**
     * Static, so it is shared by every instance and overwritten by each run.
     */
    public static InputStream responseStream;

    public boolean succeeded = false;
    public String requestJson = null;
    /**
     * Static like the fields below, so they are shared by all instances and hold the latest run's
     * values. onPostExecute reads hailResponse rather than its result argument.
     */
    public static String responseBody, responseCode;
    public static String driverId;
    public static JSONObject hailResponse, pricing, driverLocation, driverInfo;
    /**
     * status is sent as the "status" form field. Only routeMode 1 or 2 draws a route after a
     * successful estimate; any other value skips drawing.
     */
    public String status = null;
    public String estimateTime = null;
    public int routeMode = 0;


    /**
     * context serves the slide animation, Picasso, DecodeRoute and the toasts in onPostExecute.
     */
    public FareEstimateTask(Context context, String json, String status, int mode)
    {
        this.context= context;
        httpParams = new BasicHttpParams();

        this.requestJson = json;
        this.status = status;
        this.routeMode = mode;
    }

    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
    }

    @SuppressLint("WrongThread")
    @Override
    public Object doInBackground(Object[] params)
    {
        // A task cancelled before this point returns null without any request. The inner else
        // publishes progress 3 first, for a cancel that lands between the two checks.
        if (!isCancelled())
        {
            if (!isCancelled())
            {

                try {

                    String logMessage = "ERROR2";
                    HttpPost httpPost = new HttpPost(AppConstants.apiBaseUrl + "hail_cab");

                    HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
                    HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);

                    HttpClient httpClient = new DefaultHttpClient(httpParams);

                    // The json and status fields are always sent; promoID and driverID are added
                    // only when their static sources are non-null. The list therefore holds two to
                    // four pairs; 2 is only its starting capacity.
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
                    pairs.add(new BasicNameValuePair("json",requestJson));
                    if (PromoCodeTask.promoId != null)
                        pairs.add(new BasicNameValuePair("promoID",PromoCodeTask.promoId));
                    pairs.add(new BasicNameValuePair("status",status));

                    try
                    {
                        if (PlatePairTask.driverId != null)
                            pairs.add(new BasicNameValuePair("driverID", PlatePairTask.driverId));
                    }
                    catch (Exception e) {}

                    //Required headers
                    httpPost.addHeader("Cache-Control", "no-cache");
                    // Sends the token stored under SessionStore.tokenKey in BradWill.session as a
                    // bearer credential.
                    httpPost.addHeader("Authorization","Bearer " + BradWill.session.getValue(SessionStore.tokenKey));

                    Log.d("HAIL_CAB_JSON", requestJson);

                    httpPost.setEntity(new UrlEncodedFormEntity(pairs));

                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    int responce_Code = httpResponse.getStatusLine().getStatusCode();
                    responseCode = String.valueOf(responce_Code);

                    // Only a 504 ends the run here, after shutting down the client. Any other
                    // non-200 code still has its body read and parsed below, so an error body
                    // carrying status false reaches onPostExecute as a failed estimate.
                    if (responce_Code != 200) {
                        if (responce_Code == 504) {
                            httpClient.getConnectionManager().shutdown();
                            Log.d("ERROR_NET", "ERROR0");
                            return "Error";

                        }
                    }
                    Log.d("CODE", responseCode);

                    responseStream = httpResponse.getEntity().getContent();
                    // From here, a failure while reading the body is logged as ERROR5.
                    logMessage = "ERROR5";

                    try
                    {
                        // Decodes the body as ISO-8859-1 and appends "\n" after every line, so the
                        // stored body ends with a newline, which JSONObject ignores.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                        StringBuilder stringBuilder = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line).append("\n");
                        }

                        responseStream.close();
                        responseBody = stringBuilder.toString();

                    } catch (Exception e) {
                        Log.d("ERROR_NET", logMessage);
                        return "Error";
                    }

                    try
                    {
                        // hailResponse is assigned before status is read. A body that parses but
                        // lacks a boolean status therefore leaves hailResponse set and succeeded
                        // false, and onPostExecute shows the generic toast.
                        hailResponse = new JSONObject(responseBody);
                        succeeded = hailResponse.getBoolean("status");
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

        // Checked again after the request, so a cancel during it publishes progress 3 and returns
        // null. A cancelled AsyncTask gets onCancelled instead of onPostExecute.
        if (isCancelled())
        {
            //Code For Progress Status: 3-Cancelled
            publishProgress(3);
            return null;
        }

        // Returns the status code text, for example "200". onPostExecute does not use this value.
        return responseCode;

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        try
        {
            // Clears the paired driver id on every result, so a pairing is sent with at most one
            // estimate request.
            PlatePairTask.driverId = null;
        }
        catch (Exception e) {}

        // A null hailResponse or a status of false only shows the generic toast. In both cases the
        // panel and loading button are left unchanged.
        if (hailResponse != null) {

            Log.d("HAIL_CAB", responseBody);

            if (succeeded)
            {
                MainActivity.loadingButton.setVisibility(View.GONE);
                //Check if car available
                try
                {
                    // Keys are read in order, and the first missing one throws into the catch
                    // below. That leaves the panel only partly updated, for example with no promo
                    // layout when "pricing" is absent.
                    pricing = hailResponse.getJSONObject("pricing");
                    estimateTime = hailResponse.getString("estimate_time");
                    MainActivity.promoCodeLayout.setVisibility(View.VISIBLE);

                    // A driver is offered only when the "driver" object has both "location" and
                    // "driver". If "driver" itself is missing, this throws and neither branch
                    // runs.
                    if (hailResponse.getJSONObject("driver").has("location") && hailResponse.getJSONObject("driver").has("driver")) {
                        driverLocation = hailResponse.getJSONObject("driver").getJSONObject("location");
                        driverInfo = hailResponse.getJSONObject("driver").getJSONObject("driver");
                        // Keeps the matched driver's id in the static driverId, where other
                        // classes can read it.
                        driverId = driverLocation.getString("driverID");

                        MainActivity.priceText.setText(pricing.getString("estimate"));
                        MainActivity.timeText.setText(hailResponse.getString("estimate_time"));

                        MainActivity.priceText.setVisibility(View.VISIBLE);
                        MainActivity.timeText.setVisibility(View.VISIBLE);
                        MainActivity.errorText.setVisibility(View.GONE);

                        MainActivity.hailButton.setVisibility(View.VISIBLE);
                        MainActivity.retryButton.setVisibility(View.GONE);


                        MainActivity.driverNameText.setText(driverInfo.getString("driverName"));
                        MainActivity.numberPlateText.setText(driverInfo.getString("reg"));
                        MainActivity.carMakeText.setText(driverInfo.getString("make") + " " + driverInfo.getString("model"));
                        MainActivity.driverPhoneText.setText(driverInfo.getString("driverPhone"));
                        // Picasso loads the avatar URL into driverImage in the background, with no
                        // callback.
                        Picasso.with(context).load(driverInfo.getString("avatar")).into(MainActivity.driverImage, null);
                    }
                    else
                    {
                        //No Cars Available
                        MainActivity.priceText.setVisibility(View.GONE);
                        MainActivity.timeText.setVisibility(View.GONE);
                        MainActivity.errorText.setVisibility(View.VISIBLE);
                        MainActivity.errorText.setText("It appears there are no Vehicles. Retry");
                        MainActivity.retryButton.setVisibility(View.VISIBLE);

                        // Hail and cancel are hidden, leaving retry as the only action offered.
                        MainActivity.hailButton.setVisibility(View.GONE);
                        MainActivity.cancelButton.setVisibility(View.GONE);
                        MainActivity.retryButton.setVisibility(View.VISIBLE);
                    }

                }
                catch (JSONException e)
                {
                    Log.d("HAIL_CAB_ERROR", e.getMessage());
                }

                // Runs for every successful reply, even after a JSONException above, so the panel
                // still slides up with whatever was filled in.
                MainActivity.optionsMenuButton.setVisibility(View.GONE);
                MainActivity.backArrowButton.setVisibility(View.VISIBLE);
                MainActivity.estimateLayout.setVisibility(View.VISIBLE);
                MainActivity.hailContainer.setVisibility(View.VISIBLE);

                Animation slide_in_animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                MainActivity.hailContainer.startAnimation(slide_in_animation);

                // Modes 1 and 2 both re-encode MainActivity.routePoints as a polyline string and
                // label the origin with estimateTime. estimateTime is null if estimate_time was
                // never read. Mode 1 ignores any failure silently.
                if (routeMode == 1)
                {
                    try
                    {
                        //Draw the route
                        DecodeRoute decodeRoute = new DecodeRoute(context,MainActivity.googleMap, PolyUtil.encode(MainActivity.routePoints));

                        decodeRoute.setSourceAddress(new DecodeAddress(MainActivity.originName,estimateTime));
                        decodeRoute.setDestinationAddress(new DecodeAddress(MainActivity.destinationName,null));

                        decodeRoute.start();

                        // Zooms to level 21 around the current camera center.
                        MainActivity.googleMap.animateCamera(CameraUpdateFactory.zoomTo (21));

                    }
                    catch (Exception e) {}

                }
                else if (routeMode == 2)
                {
                    // Same drawing as mode 1, with the two addresses set in the other order, but a
                    // failure here shows the generic error toast.
                    try
                    {
                        DecodeRoute decodeRoute = new DecodeRoute(context,MainActivity.googleMap, PolyUtil.encode(MainActivity.routePoints));

                        decodeRoute.setDestinationAddress(new DecodeAddress(MainActivity.destinationName,null));
                        decodeRoute.setSourceAddress(new DecodeAddress(MainActivity.originName,estimateTime));

                        decodeRoute.start();

                        MainActivity.googleMap.animateCamera(CameraUpdateFactory.zoomTo (21));

                    }
                    catch (Exception e)
                    {
                        Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
                    }

                }


            }
            else
            {
                Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(context, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }


    }
}
