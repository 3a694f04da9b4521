/*
 * Shows the side menu's "Altro" screen: a fixed title over one padded line of text about the app,
 * built in code with no layout file.
 */
package com.lanrara.hyenareader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The side menu's "Altro": a short text about the app.
 */
public class AltroActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Altro");
		TextView testo = new TextView(this);
		testo.setPadding(32, 32, 32, 32);
		testo.setText("Hyena Reader: i fumetti del server, i loro volumi e capitoli, e le tue serie preferite.");
		setContentView(testo);
	}
}
