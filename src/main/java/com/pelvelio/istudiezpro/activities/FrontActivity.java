/*
 * Finishes itself as soon as it is created, so starting it displays nothing of its own.
 */
package com.pelvelio.istudiezpro.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class FrontActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        finish();

    }

}
