/*
 * Background service that posts the saved FCM token to the register_device endpoint with the saved
 * bearer token, and records success in the session. onStartCommand hands the work to a new thread,
 * because Android forbids network calls on the main thread. That thread calls sendToken, marks the
 * session registered only on a true result, logs any exception, and stops the service for that
 * start id. A missing token ends the attempt without any request.
 */
package com.lorvalor.tiss_safaris.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.listeners.session.SessionStore;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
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
 * Sends the saved FCM token to the server ("register_device") on a worker thread. When the server
 * accepts it, the session records the device as registered, so MainActivity stops fetching the
 * token. The service stops itself either way. (The lower-case name is the one the code starts.)
 */
public class registerDevice extends Service {

    /**
     * Both values are in milliseconds and are passed to HttpConnectionParams. 100000 allows 100
     * seconds to connect and 100 seconds of waiting between received data.
     */
    public int connectTimeout = 100000;
    public int socketTimeout = 100000;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Each start runs on its own thread, and the service neither queues nor merges starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sendToken()) {
                        BradWill.session.markRegistered();
                    }
                } catch (Exception e) {
                    Log.d("ERROR_NET", String.valueOf(e.getMessage()));
                }
                // This runs after success, refusal or exception alike. stopSelf(startId) stops the
                // service only if no newer start has arrived since.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed, the system does not restart the service for this start, so the
        // token is sent again only on a later start.
        return START_NOT_STICKY;
    }

    /**
     * Posts the token and reads the reply.
     * @return true when the server answered status true
     */
    public boolean sendToken() throws Exception {
        String fcmToken = BradWill.session.getValue(SessionStore.fcmTokenKey);
        // With no saved token there is nothing to send, so this returns false without a request
        // and the session stays unregistered.
        if (fcmToken == null) {
            return false;
        }

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);
        DefaultHttpClient httpClient = new DefaultHttpClient(params);

        HttpPost httpPost = new HttpPost(AppConstants.apiBaseUrl + "register_device");
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
        pairs.add(new BasicNameValuePair("fcm_token", fcmToken));
        httpPost.addHeader("Cache-Control", "no-cache");
        httpPost.addHeader("Authorization", "Bearer " + BradWill.session.getValue(SessionStore.tokenKey));
        httpPost.setEntity(new UrlEncodedFormEntity(pairs));

        HttpResponse httpResponse = httpClient.execute(httpPost);
        // The reply is decoded as ISO-8859-1 and read line by line through an 8-character buffer.
        // Each line gets a trailing newline, which JSONObject skips as whitespace.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(httpResponse.getEntity().getContent(), "iso-8859-1"), 8);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        Log.d("REGISTER_DEVICE", sb.toString());

        // optBoolean yields false when status is missing. A reply that is not JSON throws instead,
        // and the worker thread logs that before stopping the service.
        return new JSONObject(sb.toString()).optBoolean("status", false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
