/*
 * The favourite series as cards, under the side menu's "Preferite": the online series whose titles
 * are in MyPrefs "preferite". SerieAdapter drops a card from this list when its favourite is
 * removed, and clears the kept list whenever the favourites change.
 */
package com.lanrara.hyenareader.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanrara.hyenareader.R;
import com.lanrara.hyenareader.commons.StackManager;
import com.lanrara.hyenareader.model.Serie;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PreferitiActivity extends GenericActivity {

	@Override
	protected Class<? extends Activity> getVolumiActivity() {
		return VolumiPreferitiActivity.class;
	}

	@Override
	protected String getNome() {
		return "Preferite";
	}

	@Override
	protected List<Serie> getSeries() {
		StackManager stack = StackManager.getInstance();
		List<Serie> online = stack.getActivitySerieOnlineSeries();
		if (stack.getActivityPreferitiSeries() == null && online != null) {
			Set<String> titoli = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getStringSet("preferite", new HashSet<String>());
			List<Serie> preferite = new ArrayList<>();
			for (Serie serie : online) {
				if (titoli.contains(serie.getTitolo())) {
					preferite.add(serie);
				}
			}
			stack.setActivityPreferitiSeries(preferite);
		}
		return stack.getActivityPreferitiSeries();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StackManager.getInstance().setLastPreferitiActivity(getClass());
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		switch (itemId) {
		case R.id.reader_menu_item:
			StackManager.getInstance().openReader(this);
			break;
		case R.id.preferiti_menu_item:
			break;
		case R.id.altro_menu_item:
			startActivity(new Intent(this, AltroActivity.class));
			break;
		}
	}
}
