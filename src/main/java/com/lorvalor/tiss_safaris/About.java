package com.lorvalor.tiss_safaris;

import a.a.a.o;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * Static information screen with the app's name (drawer item "about"). The up arrow closes it.
 */
public class About extends o {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        getSupportActionBar().c(true);
        getSupportActionBar().a("About");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            About.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
