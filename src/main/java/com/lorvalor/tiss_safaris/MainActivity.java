/*
 * Runs the main map screen where the user picks a pickup and a destination and can then get a
 * fare, hail, cancel or retry a request, or call the driver. onCreate looks up the views, wires
 * the listeners and asks for permissions; onMapReady then sets up the map, and place-picker
 * results arrive in onActivityResult. Once both points are set, that method gets a route through
 * MapRouteHelper and sends a fare request as a JSON string to a background task. The map and many
 * views are held in static fields that other classes can reach, and each new instance overwrites
 * them. Location updates and a refresh runnable start in onResume and are removed in onPause and
 * onStop.
 */
package com.lorvalor.tiss_safaris;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.navigation.ActivityLauncher;
import app.listeners.CameraIdleGeocodeListener;
import app.listeners.DestinationSearchClickListener;
import app.listeners.FcmTokenCompleteListener;
import app.listeners.LocationUpdateCallback;
import app.listeners.MyLocationButtonListener;
import app.listeners.PeriodicCheckRunnable;
import app.listeners.PickupSearchClickListener;
import app.dialogs.PlatePairDialog;
import app.dialogs.PromoCodeDialog;
import app.listeners.session.SessionStore;
import app.net.tasks.CancelRideTask;
import app.net.tasks.FareEstimateTask;
import app.net.tasks.HailCabTask;
import app.net.tasks.RideStatusTask;
import app.util.AppConstants;
import app.util.MapRouteHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.maps.GeoApiContext;
import com.lorvalor.tiss_safaris.cpf.Register;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Acts as its own listener for drawer items, view clicks and map readiness, so
 * onNavigationItemSelected, onClick and onMapReady all run on the main thread with direct access
 * to these fields.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, OnMapReadyCallback {

    public FusedLocationProviderClient locationClient;
    public SupportMapFragment mapFragment;
    /**
     * Window attributes shared by the promo-code and plate-pairing dialogs. onCreate sets the
     * width to the screen width in pixels and the height to wrap content, and onClick merges each
     * dialog's own attributes into this object before applying it.
     */
    public WindowManager.LayoutParams dialogLayoutParams;
    public DisplayMetrics displayMetrics;
    /**
     * Set in onMapReady and cleared in onDestroy, so any code that draws on or moves the map needs
     * the map callback to have run and the activity not yet destroyed.
     */
    public static GoogleMap googleMap;
    /**
     * These view references are static, so code outside the activity reaches them through the
     * class, and every onCreate replaces them with the views of the newest instance.
     */
    public static ImageButton optionsMenuButton, backArrowButton;
    public static LinearLayout driverLayout, estimateLayout;

    public NavigationView navigationView;
    public ImageView locationMarker;

    public static TextView searchFromText, searchToText;


    public DrawerLayout drawerLayout;
    public static String originName;
    public static String destinationName;
    public LinearLayout pairLayout;
    public TextView userNameText, emailText;
    public static TextView priceText, timeText, errorText, driverNameText, numberPlateText, carMakeText;
    public static LinearLayout hailContainer ;
    public static LinearLayout promoCodeLayout;
    public static TextView driverPhoneText;
    public static Button hailButton, loadingButton, cancelLoadingButton;
    public static Button retryButton;
    public static Button cancelButton;
    public static Button inProgressButton;
    public static CircleImageView driverImage;


    /**
     * Starts true and is read and changed through getAutoFollowCamera and setAutoFollowCamera.
     */
    public boolean autoFollowCamera = true;
    /**
     * When true, the next onResume skips its ride-status request, then resets this to false, so
     * only one resume is skipped.
     */
    public boolean skipNextRefresh = false;
    /**
     * Decides how a place-picker result is used in onActivityResult: 3 treats it as a destination,
     * 2 as a pickup, and any other value drops it. The back arrow sets it to 4 and onDestroy
     * resets it to 0.
     */
    public int selectionStep = 0;
    public ImageButton callDriverButton;
    /**
     * Pickup and destination chosen so far, where null means not yet chosen; the back arrow resets
     * both to null.
     */
    public LatLng originLatLng = null;
    public LatLng destinationLatLng = null;
    /**
     * Destination used by the retry button to rebuild the fare request. It is set only when a
     * destination is picked, and the back arrow does not clear it.
     */
    public LatLng lastDestination = null;
    /**
     * Recreated and run once in every onResume, and removed from the handler in onPause and
     * onStop.
     */
    public static Runnable refreshRunnable;
    public GoogleMap.OnCameraIdleListener cameraIdleListener;
    public Bundle intentExtras = null;
    /**
     * Created at the end of onCreate on the main thread, so it is bound to the main looper.
     */
    public static Handler handler;
    public View mapView;
    public static MapRouteHelper directionsHelper;
    public static GeoApiContext geoApiContext;
    /**
     * Points from the most recent successful route lookup in onActivityResult.
     */
    public static List<LatLng> routePoints;
    public static String pendingText;

    /**
     * Handed to the fused client in startLocationUpdates and removed in onStop. Because it is a
     * single final object, the callback that is removed is the same one that was registered.
     */
    public final LocationCallback locationCallback = new LocationUpdateCallback(this);
    public Location lastLocation;
    /**
     * These static accessors take the activity as an argument and read or write its field. Each
     * setter returns the value it stored.
     */
    public static Location getLastLocation(MainActivity instance) {
        return instance.lastLocation;
    }

    public static Location setLastLocation(MainActivity instance, Location lastLocation) {
        instance.lastLocation = lastLocation;
        return lastLocation;
    }

    /**
     * Setting this to true makes the next onResume skip its ride-status request.
     */
    public static boolean setSkipNextRefresh(MainActivity instance, boolean skipNextRefresh) {
        instance.skipNextRefresh = skipNextRefresh;
        return skipNextRefresh;
    }

    /**
     * Delegates to moveCameraTo on the given instance; googleMap must already be set.
     */
    public static void centerCameraOn(MainActivity instance, Location location) {
        instance.moveCameraTo(location);
    }

    /**
     * Animates the camera, rather than jumping it, to the location at zoom 16. The builder's
     * bearing and tilt stay at zero, so any rotation or tilt is reset.
     */
    public final void moveCameraTo(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(16)
                .build();

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public static boolean getAutoFollowCamera(MainActivity instance) {
        return instance.autoFollowCamera;
    }

    public static boolean setAutoFollowCamera(MainActivity instance, boolean autoFollowCamera) {
        instance.autoFollowCamera = autoFollowCamera;
        return autoFollowCamera;
    }

    /**
     * Finds the views, wires the listeners and map setup, asks for any missing permissions and,
     * when online, starts a ride-status request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        userNameText = headerView.findViewById(R.id.user);
        emailText = headerView.findViewById(R.id.email);


        // Welcome is launched when no session is logged in, but there is no return, so the rest of
        // this setup still runs for this instance.
        if (!BradWill.session.isLoggedIn()) {
            ActivityLauncher.launch(this, Welcome.class);
        }

        hailButton = findViewById(R.id.hailButton);
        loadingButton = findViewById(R.id.loading);
        cancelLoadingButton = findViewById(R.id.loading2);
        retryButton = findViewById(R.id.retry);
        cancelButton = findViewById(R.id.cancel);
        inProgressButton = findViewById(R.id.inprogress);

        driverImage = findViewById(R.id.driverImg);
        callDriverButton = findViewById(R.id.callDriver);

        driverNameText = findViewById(R.id.driverName);
        numberPlateText = findViewById(R.id.numberPlate);
        carMakeText = findViewById(R.id.make);
        driverPhoneText = findViewById(R.id.driverPhone);

        // The header texts are filled from the session here and filled again in every onResume, so
        // changes made on other screens show when the user comes back.
        userNameText.setText(BradWill.session.getValue(SessionStore.userNameKey));
        emailText.setText(BradWill.session.getValue(SessionStore.emailKey));

        NavigationView navigationView = findViewById(R.id.nav_view);


        // No toolbar is passed, so the toggle works through the drawer listener and the manual
        // indicator sync below. The warning inside is logged at most once per toggle, because its
        // flag is set right after it.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Sync the drawer indicator with the current drawer state
        toggle.setPosition(toggle.mDrawerLayout.isDrawerOpen(Gravity.START) ? 1.0F : 0.0F);
        if (toggle.mDrawerIndicatorEnabled) {
            DrawerArrowDrawable slider = toggle.mSlider;
            int contentDescription = toggle.mDrawerLayout.isDrawerOpen(Gravity.START)
                    ? toggle.mCloseDrawerContentDescRes : toggle.mOpenDrawerContentDescRes;
            if (!toggle.mWarnedForDisplayHomeAsUp && !toggle.mActivityImpl.isNavigationVisible()) {
                Log.w("ActionBarDrawerToggle",
                        "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
                toggle.mWarnedForDisplayHomeAsUp = true;
            }
            toggle.mActivityImpl.setActionBarUpIndicator(slider, contentDescription);
        }
        navigationView.setNavigationItemSelectedListener(this);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later. Until then googleMap holds whatever the static field already
        // had, which is null after an onDestroy.
        mapFragment.getMapAsync(this);
        // The fragment's root view, kept for the button lookup in onMapReady; it can be null if
        // the fragment has no view yet.
        mapView = mapFragment.getView();
        directionsHelper = new MapRouteHelper(this);


        dialogLayoutParams = new WindowManager.LayoutParams();
        displayMetrics = getResources().getDisplayMetrics();

        // Dialog width equals the screen width in pixels, for example 1080 on a screen 1080 pixels
        // wide.
        dialogLayoutParams.width = displayMetrics.widthPixels;
        dialogLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        optionsMenuButton = findViewById(R.id.optionsMenu);
        backArrowButton = findViewById(R.id.backArrow);
        pairLayout = findViewById(R.id.pair);
        searchFromText = findViewById(R.id.searchFrom);
        searchToText = findViewById(R.id.searchTo);

        hailContainer = findViewById(R.id.hailContainer);

        driverLayout = findViewById(R.id.driverLayout);
        estimateLayout = findViewById(R.id.estimateLayout);
        priceText = findViewById(R.id.price);
        timeText = findViewById(R.id.time);
        errorText = findViewById(R.id.errorMessage);
        locationMarker = findViewById(R.id.locationMarker);

        promoCodeLayout = findViewById(R.id.promoCode);

        optionsMenuButton.setOnClickListener(this);
        backArrowButton.setOnClickListener(this);
        hailButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        callDriverButton.setOnClickListener(this);
        promoCodeLayout.setOnClickListener(this);
        pairLayout.setOnClickListener(this);

        // Built here, but attached to the map only in onMapReady.
        this.cameraIdleListener = new CameraIdleGeocodeListener(this);

        // Initialize the SDK
        if (!Places.isInitialized()) {
            // The guard means the Places SDK is initialized once per process, even when the
            // activity is created again.
            Places.initialize(getApplicationContext(), AppConstants.mapsApiKeyPrimary);
        }

        // Used by directionsHelper.getRoutePoints in onActivityResult. It is rebuilt on every
        // onCreate and stored statically.
        geoApiContext = new GeoApiContext.Builder()
                .apiKey(AppConstants.mapsApiKeySecondary)
                .baseUrlOverride(AppConstants.mapsBaseUrl)
                .build();
        BradWill.mapSetup.attach(this);
        searchFromText.setOnClickListener(new PickupSearchClickListener(this));
        searchToText.setOnClickListener(new DestinationSearchClickListener(this));

        // If any one of these six permissions is missing, all six are requested together, and the
        // answer arrives in onRequestPermissionsResult under code 250.
        String[] permissionsRequired = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE
        };

        boolean permissionsGranted = true;
        // Below API 23 permissions are granted at install time, so the check is skipped and
        // permissionsGranted stays true.
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : permissionsRequired) {
                // The loop stops at the first missing permission, because one missing permission
                // is enough to request them all.
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
        }

        if (!permissionsGranted) {
            ActivityCompat.requestPermissions(this, permissionsRequired, 250);
        }

        // The token is fetched only for sessions that are not yet registered, and
        // FcmTokenCompleteListener receives the result along with this activity.
        if (!BradWill.session.isRegistered()) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new FcmTokenCompleteListener(this));
            Log.d("FCM_START", "STARTING");
        }

        intentExtras = getIntent().getExtras();

        // Any exception from reading the extras or starting the status task is caught and ignored,
        // so the handler below is still created.
        try {

            if ((intentExtras != null) && (AppConstants.dfcmLabel.equalsIgnoreCase(intentExtras.getString(AppConstants.dfcmLabel)))) {
            }
            if (BradWill.connectionChecker.isConnected()) {
                new RideStatusTask(this).execute();
            }
        } catch (Exception ex) {
        }

        // Created on the main thread, so the refresh runnable from onResume and the removals in
        // onPause and onStop all use the main looper.
        this.handler = new Handler();


    }

    /**
     * Can run twice: first from getMapAsync, and again from onRequestPermissionsResult after the
     * code-250 request, which applies the location layer, the button placement and the style once
     * more.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        CameraPosition cameraPosition = googleMap.getCameraPosition();
        LatLng latLng = cameraPosition.target;

        // Attached before the permission check, so camera-idle handling works even when location
        // access is denied.
        googleMap.setOnCameraIdleListener(cameraIdleListener);

        // Either fine or coarse location is enough. With neither, the method stops before the
        // location layer, button placement, style and button listener are set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        // Access to the location has been granted to the app.
        googleMap.setMyLocationEnabled(true);
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        // Find the my-location button and move it to the bottom
        if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null) {
            // The view with the id parsed from "1" is found, and its parent is then searched for
            // the id parsed from "2", whose layout params are cast to RelativeLayout.LayoutParams.
            // ALIGN_PARENT_TOP is cleared before ALIGN_PARENT_BOTTOM is added so the two rules do
            // not both apply, and the margins of 100 pixels on the right and bottom keep it off
            // the edge.
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.setMargins(0, 0, 100, 100);
        }


        // A missing style resource is only logged, and the map keeps its default look.
        try {

            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            this, R.raw.uber_style));
        } catch (Resources.NotFoundException e) {
            Log.e("MapsActivity", "Cannot find style.", e);
        }

        googleMap.setOnMyLocationButtonClickListener(new MyLocationButtonListener(this));

    }




    /**
     * Checks for Play services, starts location updates, refreshes the header, may send a
     * ride-status request, and starts the refresh runnable.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean servicesReady = false;
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        int servOk = api.isGooglePlayServicesAvailable(this);

        // An error the user can resolve shows a toast, and an error that can't be resolved shows
        // nothing; in both cases location updates are not started.
        if (servOk != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(servOk)) {
                Toast.makeText(this, "Please Install google play services to use this application", Toast.LENGTH_LONG).show();
            }
        } else {
            servicesReady = true;
        }

        if (servicesReady) {
            // A new fused client is obtained on every resume, and startLocationUpdates needs it to
            // be set first.
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            startLocationUpdates();
        }

        try {

            emailText.setText(BradWill.session.getValue(SessionStore.emailKey));
            userNameText.setText(BradWill.session.getValue(SessionStore.userNameKey));

            // A status request is sent only when RideStatusTask.taskState is set, this resume is
            // not being skipped and the device is online.
            if ((RideStatusTask.taskState != null) && (!skipNextRefresh) && (BradWill.connectionChecker.isConnected())) {
                new RideStatusTask(this).execute();
            }

            skipNextRefresh = false;

        } catch (Exception ex) {
        }

        // A new runnable replaces the previous one, and its first run happens right away on this
        // thread.
        this.refreshRunnable = new PeriodicCheckRunnable(this);
        this.refreshRunnable.run();

    }

    /**
     * Asks for high-accuracy fixes every 3000 ms, delivered to locationCallback on the calling
     * thread's looper, which is the main looper when called from onResume or from a permission
     * result. On API 23 and above with neither location permission, it requests fine location
     * under code 5445 instead, and onRequestPermissionsResult calls this method again once that is
     * granted.
     */
    public final void startLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(3000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5445);
            } else {
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        } else
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

    }

    /**
     * Handles place-picker results. Every path that does not return early ends at the toast at the
     * bottom, showing the current message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Default toast text. An autocomplete error keeps it; the pickup path replaces it with the
        // same-location or no-internet text.
        String message = AppConstants.msgGenericError;

        // Only request code 1000 is handled, and its data is read as a Places Autocomplete result.
        // Any other code goes straight to the final toast with the generic message.
        if (requestCode == 1000) {

            if (resultCode == RESULT_OK) {

                // The ride panel is hidden for every successful pick, before the place is used.
                hailContainer.setVisibility(View.GONE);
                Place place = Autocomplete.getPlaceFromIntent(data);
                CameraUpdate cameraUpdate;

                // If the map is not ready or no place came back, a generic toast is shown and
                // processing still continues.
                if (googleMap != null && place != null) {

                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 16);
                    googleMap.animateCamera(cameraUpdate);

                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }

                // Destination path, which needs a pickup already chosen. With step 3 but no
                // pickup, the result falls to the step-2 check, fails it and returns without a
                // toast.
                if (selectionStep == 3 && originLatLng != null) {

                    lastDestination = place.getLatLng();
                    destinationLatLng = place.getLatLng();
                    // Here fromLatLong holds the destination and toLatLong the pickup, so the
                    // route is still requested pickup first. Each string is latitude and longitude
                    // joined by a comma: -1.2921 and 36.8219 give "-1.2921,36.8219".
                    String fromLatLong = Double.toString(lastDestination.latitude)+","+Double.toString(lastDestination.longitude);
                    destinationName = place.getName();

                    searchToText.setText(place.getName());

                    if (originLatLng != null) {
                        String toLatLong = Double.toString(originLatLng.latitude) + "," + Double.toString(originLatLng.longitude);

                        // The same-location test compares the two strings, so two points count as
                        // the same only when their coordinates print identically.
                        if (!toLatLong.equalsIgnoreCase(fromLatLong)) {
                            routePoints = directionsHelper.getRoutePoints(geoApiContext, toLatLong, fromLatLong );

                            // With no route, the map and marker are left as they are, no fare
                            // request is sent, and the method returns without a toast.
                            if(routePoints != null) {

                                googleMap.clear();

                                // destinationLatLng was just set, so the centre marker is hidden.
                                if (destinationLatLng == null) {
                                    locationMarker.setVisibility(View.VISIBLE);
                                } else {
                                    locationMarker.setVisibility(View.GONE);
                                }

                                String locationJson = directionsHelper.buildLocationJson(Double.toString(originLatLng.latitude), Double.toString(originLatLng.longitude),
                                        searchFromText.getText().toString(), Double.toString(lastDestination.latitude), Double.toString(lastDestination.longitude), searchToText.getText().toString());
                                // This path passes 1 as the last task argument, the same as the
                                // retry button; the pickup path passes 2.
                                new FareEstimateTask(this, locationJson, "0", 1).execute();
                            }
                        }else{
                            message = AppConstants.msgSameLocation;
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        }

                    }


                    return;


                }

                // Pickup path. The new origin always replaces the old one, but a route and fare
                // are requested only when a destination is already set; otherwise the method
                // returns without a toast.
                if (selectionStep == 2) {
                    originLatLng = place.getLatLng();
                    String fromLatLong = Double.toString(originLatLng.latitude)+","+Double.toString(originLatLng.longitude);
                    originName = place.getName();
                    searchFromText.setText(place.getName());

                    if (destinationLatLng != null) {
                        String toLatLong = Double.toString(destinationLatLng.latitude)+","+Double.toString(destinationLatLng.longitude);

                        if (!toLatLong.equalsIgnoreCase(fromLatLong)) {
                            routePoints = directionsHelper.getRoutePoints(geoApiContext,fromLatLong, toLatLong);

                            // A failed route lookup returns without a toast and without clearing
                            // the map.
                            if(routePoints == null){
                                return;
                            }

                            if (destinationLatLng == null) {
                                locationMarker.setVisibility(View.VISIBLE);
                            } else {
                                locationMarker.setVisibility(View.GONE);
                            }

                            googleMap.clear();

                            // When offline, the fare request is skipped and the final toast shows
                            // the no-internet text.
                            if (BradWill.connectionChecker.isConnected()) {
                                String locationJson = directionsHelper.buildLocationJson(Double.toString(originLatLng.latitude), Double.toString(originLatLng.longitude), searchFromText.getText().toString(),
                                        Double.toString(destinationLatLng.latitude),
                                        Double.toString(destinationLatLng.longitude),
                                        searchToText.getText().toString());
                                new FareEstimateTask(this, locationJson, "0", 2).execute();
                                return;
                            } else {
                                message = AppConstants.msgNoInternet;
                            }

                        } else {
                            message = AppConstants.msgSameLocation;

                        }

                    } else {
                        return;
                    }

                } else {
                    return;
                }

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // An autocomplete error is logged with its status message, then reaches the final
                // toast with the generic text.
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.d("LOCATION_ERROR", status.getStatusMessage());
            } else {
                // Cancelled or any other result shows no message
                return;
            }
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * An open drawer is closed first; the default back handling runs only while it is closed.
     */
    @Override
    public void onBackPressed() {


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Dispatches on the clicked view's id. Cases that succeed or need no message return early;
     * only the call, retry, cancel and hail failures break out to show message as a toast.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onClick(View v) {
        String message;
        Dialog dialog = null;
        ColorDrawable colorDrawable;

        LocationManager locationManager;
        Location myLocation;
        Criteria criteria;
        CameraUpdate cameraUpdate;
        CameraPosition cameraPosition;

        switch (v.getId()) {
            case R.id.promoCode:
                // Both dialogs reuse dialogLayoutParams: the dialog's own window attributes are
                // merged into it and applied back, then the background is dimmed by half and the
                // window background is made transparent.
                dialog = new PromoCodeDialog(this);
                dialogLayoutParams.copyFrom(dialog.getWindow().getAttributes());
                dialog.getWindow().setAttributes(dialogLayoutParams);
                dialog.getWindow().setDimAmount(0.5f);
                colorDrawable = new ColorDrawable(Color.TRANSPARENT);
                dialog.getWindow().setBackgroundDrawable(colorDrawable);
                dialog.setCancelable(true);
                dialog.show();
                return;
            case R.id.pair:
                dialog = new PlatePairDialog(this);
                dialogLayoutParams.copyFrom(dialog.getWindow().getAttributes());
                dialog.getWindow().setAttributes(dialogLayoutParams);
                dialog.getWindow().setDimAmount(0.5f);
                colorDrawable = new ColorDrawable(Color.TRANSPARENT);
                dialog.getWindow().setBackgroundDrawable(colorDrawable);
                dialog.setCancelable(true);
                dialog.show();
                return;
            case R.id.callDriver:
                try {
                    // A null, empty or whitespace-only phone text gives the call-start error.
                    // ACTION_CALL dials at once and needs CALL_PHONE, and an exception such as
                    // SecurityException gives the same message.
                    if ((driverPhoneText != null) && (driverPhoneText.getText().toString().trim().length() > 0)) {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + driverPhoneText.getText().toString())));
                        return;
                    }

                    message = AppConstants.errorCallStart;
                } catch (Exception ex) {
                    message = AppConstants.errorCallStart;
                }
                break;
            case R.id.retry:
                // Retry needs originLatLng and lastDestination to be set. While the new fare
                // request runs, the hail, retry and cancel buttons are hidden and the loading
                // button is shown.
                if (BradWill.connectionChecker.isConnected()) {
                    googleMap.clear();
                    hailButton.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    loadingButton.setVisibility(View.VISIBLE);

                    String locationJson = directionsHelper.buildLocationJson(Double.toString(originLatLng.latitude),
                            Double.toString(originLatLng.longitude), searchFromText.getText().toString(), Double.toString(lastDestination.latitude), Double.toString(lastDestination.longitude), searchToText.getText().toString());
                    new FareEstimateTask(this, locationJson, "0", 1).execute();
                    return;
                } else {
                    message = AppConstants.msgNoInternet;
                }
                break;
            case R.id.cancel:
                if (BradWill.connectionChecker.isConnected()) {
                    new CancelRideTask(this).execute();
                    return;
                } else {
                    message = AppConstants.msgNoInternet;
                }
                break;
            case R.id.hailButton:
                // Hailing builds its JSON from the current originLatLng and destinationLatLng, so
                // both must be set.
                if (BradWill.connectionChecker.isConnected()) {

                    String locationJson = directionsHelper.buildLocationJson(Double.toString(originLatLng.latitude), Double.toString(originLatLng.longitude), searchFromText.getText().toString(), Double.toString(destinationLatLng.latitude),
                            Double.toString(destinationLatLng.longitude), searchToText.getText().toString());
                    new HailCabTask(this, locationJson, "0").execute();
                    return;
                } else {
                    message = AppConstants.msgNoInternet;
                }
                break;

            case R.id.optionsMenu:
                if (drawerLayout != null) {
                    if (drawerLayout.isDrawerOpen(Gravity.START)){
                        drawerLayout.closeDrawer(Gravity.START, true);
                    }
                    else{
                        drawerLayout.openDrawer(Gravity.START);
                    }

                }

                return;

            case R.id.backArrow:

                // Resets the screen to an empty trip: step 4, the menu button shown again, the
                // panel slid down, both points and names cleared, and the search fields set back
                // to their labels.
                selectionStep = 4;

                optionsMenuButton.setVisibility(View.VISIBLE);
                backArrowButton.setVisibility(View.GONE);
                Animation animSlideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
                hailContainer.startAnimation(animSlideDown);
                hailContainer.setVisibility(View.GONE);
                destinationLatLng  = null;
                destinationName = null;
                searchToText.setText(AppConstants.destinationLabel);

                originLatLng  = null;
                originName = null;

                searchFromText.setText(AppConstants.pickupLabel);
                googleMap.clear();

                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                criteria = new Criteria();
                // With enabledOnly false, the best provider may be a disabled one. The last fix
                // can be null, and then the camera is left where it is; so it is without location
                // permission or any provider.
                try {
                    myLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
                } catch (SecurityException | IllegalArgumentException e) {
                    myLocation = null;
                }


                // The two animations start one after the other; the second stops the first, so the
                // camera ends on the last fix at zoom 17, bearing 90 and tilt 40.
                if (myLocation != null) {

                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng
                            (myLocation.getLatitude(), myLocation.getLongitude()), 13);
                    googleMap.animateCamera(cameraUpdate);
                    cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))
                            .zoom(17)
                            .bearing(90)
                            .tilt(40)
                            .build();

                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }

                return;

            default:
                return;
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Drops the fused client and the static map, so googleMap stays null until the next
     * onMapReady, and resets the selection step.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        locationClient = null;
        googleMap = null;
        selectionStep = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent key) {
        // Consuming BACK here and returning true sends the user to the home screen while this
        // activity stays in the back stack. With the drawer open, BACK goes on to onBackPressed,
        // which closes it.
        if (keyCode == KeyEvent.KEYCODE_BACK && !drawerLayout.isDrawerOpen(Gravity.START)) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMain);

            return true;
        }

        return super.onKeyDown(keyCode, key);
    }

    /**
     * Each known item opens its screen, and logout ends the session before showing Welcome. The
     * drawer is closed for every item, matched or not, and returning true marks the selection as
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        DrawerLayout drawer;
        Intent intent = null;


        if (id == R.id.trips) {
            intent = new Intent(this, TripsHistory.class);
            startActivity(intent);
        } else if (id == R.id.about) {
            intent = new Intent(this, About.class);
            startActivity(intent);
        } else if (id == R.id.wallet) {
            intent = new Intent(this, Wallet.class);
            startActivity(intent);
        } else if (id == R.id.nhif) {
            intent = new Intent(this, NHIF.class);
            startActivity(intent);
        } else if (id == R.id.cpf) {
            intent = new Intent(this, Register.class);
            startActivity(intent);
        }else if (id == R.id.logout) {

            BradWill.session.logout();
            intent = new Intent(this, Welcome.class);
            startActivity(intent);
        }

        drawer = findViewById(R.id.drawer_layout);

        drawer.closeDrawer(Gravity.START);

        return true;
    }

    /**
     * Stops pending runs of the refresh runnable; location updates keep running until onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.refreshRunnable != null)
            this.handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 5445 reads only its first result, matching the single fine-location permission
        // requested there. A result for code 250 from onCreate sets up the map's location layer
        // again, since the map may have been ready before the permission was granted.
        if (requestCode == 250 && googleMap != null) {
            onMapReady(googleMap);
        }
        if (requestCode == 5445 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Permission denied by uses", Toast.LENGTH_SHORT).show();
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            }
        }
    }

    /**
     * Stops location updates and the refresh runnable. onResume starts both again with a new
     * client and a new runnable.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (locationClient != null)
            locationClient.removeLocationUpdates(locationCallback);

        if (this.refreshRunnable != null)
            this.handler.removeCallbacks(refreshRunnable);
    }
}
