package com.lanrara.hyenareader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.squareup.picasso.Picasso;

/**
 * Shows a chapter's pages, from the extra "urls" in their order, one under the other to scroll
 * through; the extra "titolo" is the screen's title.
 */
public class ImageBrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("titolo"));

		LinearLayout pagine = new LinearLayout(this);
		pagine.setOrientation(LinearLayout.VERTICAL);
		for (String url : getIntent().getStringArrayListExtra("urls")) {
			ImageView pagina = new ImageView(this);
			pagina.setAdjustViewBounds(true);
			pagine.addView(pagina, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			Picasso.with(this).load(url).into(pagina);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(pagine);
		setContentView(scroll);
	}
}
