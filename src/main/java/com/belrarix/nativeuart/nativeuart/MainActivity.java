/*
 * Shows the activity_main layout when created and holds no other logic; the serial and Wi-Fi code
 * does not use it.
 */
package com.belrarix.nativeuart.nativeuart;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
