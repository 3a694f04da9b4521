/*
 * The launcher: the server's series as cards, under the side menu's "Reader Online".
 */
package com.lanrara.hyenareader.activities;

import android.app.Activity;
import android.content.Intent;

import com.lanrara.hyenareader.R;
import com.lanrara.hyenareader.commons.StackManager;
import com.lanrara.hyenareader.model.Serie;

import java.util.List;

public class ReaderActivity extends GenericActivity {

	@Override
	protected Class<? extends Activity> getVolumiActivity() {
		return VolumiActivity.class;
	}

	@Override
	protected String getNome() {
		return "Reader Online";
	}

	@Override
	protected List<Serie> getSeries() {
		// On the first start nothing is kept yet and this returns null, so GenericActivity runs
		// SerieTask. Once SerieTask keeps the list, later screens and rotations reuse it with no
		// new request.
		return StackManager.getInstance().getActivitySerieOnlineSeries();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records this screen as the Reader section's last one, so the side menu in Preferiti can
		// reopen it.
		StackManager.getInstance().setLastReaderActivity(getClass());
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		switch (itemId) {
		case R.id.reader_menu_item:
			// Already in this section, so the item does nothing.
			break;
		case R.id.preferiti_menu_item:
			StackManager.getInstance().openPreferiti(this);
			break;
		case R.id.altro_menu_item:
			startActivity(new Intent(this, AltroActivity.class));
			break;
		}
	}
}
