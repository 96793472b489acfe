/*
 * Entry screen with register and login buttons. A logged-in user is launched straight to
 * MainActivity. Otherwise, on Android 6.0 and later, the six listed permissions are checked, and
 * all of them are requested together if any one is missing. Both buttons get their listeners in
 * either case, and the Back key sends the user to the home screen.
 */
package com.lorvalor.tiss_safaris;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.listeners.WelcomeLoginClickListener;
import app.listeners.WelcomeRegisterClickListener;

public class Welcome extends AppCompatActivity
{
    public Button register, login;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.welcome);
        register =  findViewById(R.id.register);
        login =  findViewById(R.id.login);

        String[] permissions = {Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE
        };

        if(BradWill.session.isLoggedIn()){
            //the user is already logged in so we navigate to our main activity
            app.navigation.ActivityLauncher.launch(this, MainActivity.class);
        }else{
            boolean granted = true;
            // Below API 23, granted stays true and nothing is requested, because permissions are
            // granted at install time there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                for(String permission: permissions){
                    if(ContextCompat.checkSelfPermission(Welcome.this, permission) != PackageManager.PERMISSION_GRANTED){
                        granted = false;
                        // One missing permission is enough to trigger the request, so the loop
                        // stops at the first.
                        break;
                    }
                }
            }
            if(!granted){
                // The whole array is requested with code 1, and the system prompts only for
                // permissions not yet granted.
                ActivityCompat.requestPermissions(Welcome.this, permissions, 1);
            }
        }
        // The listeners are set even after MainActivity is launched, because that branch does not
        // return.
        register.setOnClickListener(new WelcomeRegisterClickListener(Welcome.this));
        login.setOnClickListener(new WelcomeLoginClickListener(Welcome.this));
    }


    @Override
    public boolean onKeyDown(int key, KeyEvent keyEvent) {
        // Going home and returning true keeps Back from finishing this screen; the app is moved
        // behind the home screen instead.
        if (key == KeyEvent.KEYCODE_BACK)
        {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        }
        return super.onKeyDown(key, keyEvent);
    }

}
