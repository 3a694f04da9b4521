/*
 * What the two series screens share: the side menu, the list of SerieAdapter cards and their load.
 * The cards come from the list that getSeries finds kept in StackManager; when it has none, the
 * online series are fetched by SerieTask, kept in StackManager, and getSeries is asked again.
 */
package com.lanrara.hyenareader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.lanrara.hyenareader.R;
import com.lanrara.hyenareader.adapters.SerieAdapter;
import com.lanrara.hyenareader.commons.RequestManager;
import com.lanrara.hyenareader.commons.StackManager;
import com.lanrara.hyenareader.model.Serie;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class GenericActivity extends ListActivity implements ISideNavigationCallback {
	private SideNavigationView mSideNavigationView;
	private SerieAdapter adapter;

	/**
	 * The screen that shows a series' volumes.
	 */
	protected abstract Class<? extends Activity> getVolumiActivity();

	/**
	 * The side menu's name for this screen.
	 */
	protected abstract String getNome();

	/**
	 * The series to show as kept in StackManager, or null when they must be loaded first.
	 */
	protected abstract List<Serie> getSeries();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serie);

		mSideNavigationView = findViewById(R.id.side_navigation_view);
		mSideNavigationView.setMenuItems(R.menu.side_navigation_menu);
		mSideNavigationView.setMenuClickCallback(this);
		mSideNavigationView.setMode(SideNavigationView.Mode.LEFT);
		mSideNavigationView.setName(getNome());

		getActionBar().setDisplayHomeAsUpEnabled(true);

		adapter = new SerieAdapter(this);
		adapter.setmActivity(this);
		List<Serie> series = getSeries();
		if (series != null) {
			mostra(series);
		} else {
			new SerieTask().execute();
		}
	}

	/**
	 * Opens the volumes screen of the series with this title.
	 */
	public void getVolumi(String titoloSerie) {
		Intent intent = new Intent(this, getVolumiActivity());
		intent.putExtra("titoloSerie", titoloSerie);
		startActivity(intent);
	}

	private void mostra(List<Serie> series) {
		adapter.setmSeries(series);
		setListAdapter(adapter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		adapter.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			mSideNavigationView.toggleMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public class SerieTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return RequestManager.getInstance().getStringSerie();
		}

		@Override
		protected void onPostExecute(String jArr) {
			List<Serie> online = null;
			try {
				online = Serie.getListFromJSONArray(new JSONArray(jArr));
			} catch (JSONException je) {
				je.printStackTrace();
			}
			if (online == null) {
				new AlertDialog.Builder(GenericActivity.this).setTitle("Errore").setMessage("Non sono riuscito a contattare il server. Riprova più tardi").setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
			} else {
				StackManager.getInstance().setActivitySerieOnlineSeries(online);
				mostra(getSeries());
			}
		}
	}
}
