/*
 * Launch step that starts Main and finishes itself at once, so pressing back from Main does not
 * return to it.
 */
package com.raldadex.ScanIt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/*
Starts the main activity and closes itself
 */
public class SplashScreen extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Main.class));
        finish();
    }
}
