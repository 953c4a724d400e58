/*
 * Fills the about screen once in onCreate: the app name from resources, and
 * BuildConfig.VERSION_NAME passed as the format argument of sobre_versao, so the text around the
 * version comes from that string resource.
 */
package com.privodex.principal;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About screen: the app name and its version.
 */
public class SobreActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sobre);
        setTitle(R.string.sobre_titulo);

        ((TextView) findViewById(R.id.txtSobreNome)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.txtSobreVersao)).setText(getString(R.string.sobre_versao, BuildConfig.VERSION_NAME));
    }
}
