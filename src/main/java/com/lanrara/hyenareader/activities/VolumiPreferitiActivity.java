/*
 * Shows the volumes and chapters of one series as a sectioned list, filled first from a JSON copy
 * kept in private storage and then from the server. onCreate either rebuilds the list from data
 * held by StackManager or calls leggi for the stored copy and aggiorna for a fresh download.
 * VolumiTask fetches the series JSON in the background, rebuilds the adapter and saves the
 * response through scrivi. Tapping a chapter row runs CapitoloTask, which collects image URLs into
 * the shared urls list and opens ImageBrowserActivity. While either task runs, a progress dialog
 * is shown and the window is made non-touchable, and every way out of a task clears that flag
 * again.
 */
package com.lanrara.hyenareader.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.lanrara.hyenareader.R;
import com.lanrara.hyenareader.adapters.CapitoliListAdapter;
import com.lanrara.hyenareader.commons.RequestManager;
import com.lanrara.hyenareader.commons.StackManager;
import com.lanrara.hyenareader.model.Capitolo;
import com.lanrara.hyenareader.model.Volume;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class VolumiPreferitiActivity extends ListActivity {

	/**
	 * The adapter holds each volume as a section header followed by its chapters; the same
	 * instance is cleared and refilled on every rebuild.
	 */
	private CapitoliListAdapter adapter;
	/**
	 * The series title is both the request parameter and the base name of the stored JSON file.
	 */
	private String titoloSerie = null;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mCapitoloDialog;

	/**
	 * Only one task of each kind is referenced; a new one cancels the previous one before
	 * replacing it.
	 */
	private VolumiTask volumiTask;
	private CapitoloTask capitoloTask;

	/**
	 * Filled by CapitoloTask and passed to ImageBrowserActivity; cleared on every chapter tap.
	 */
	private ArrayList<String> urls = new ArrayList<String>();

	private SideNavigationView mSideNavigationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_volumi_preferiti);

		// configure the side navigation menu
		mSideNavigationView = findViewById(R.id.side_navigation_view);
		mSideNavigationView.setMenuItems(R.menu.side_navigation_menu);
		mSideNavigationView.setMenuClickCallback(new ISideNavigationCallback() {
			@Override
			public void onSideNavigationItemClick(int itemId) {
				switch (itemId) {
				case R.id.preferiti_menu_item:
					break;
				case R.id.altro_menu_item:
					Intent intent = new Intent(VolumiPreferitiActivity.this,
							AltroActivity.class);
					startActivity(intent);
					break;
				case R.id.reader_menu_item:
					// The title and flat adapter data are parked in StackManager so that onCreate
					// can rebuild the list on return without reading or fetching.
					StackManager.getInstance()
							.setActivityVolumiPreferitiTitoloSerie(titoloSerie);
					StackManager.getInstance()
							.setActivityVolumiPreferitiAdapterData(
									adapter.getData());
					StackManager.getInstance().openReader(
							VolumiPreferitiActivity.this);
				 	break;
				default:
					Toast.makeText(VolumiPreferitiActivity.this,
							"Funzione al momento non disponibile",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		mSideNavigationView.setMode(SideNavigationView.Mode.LEFT);
		mSideNavigationView.setName("Preferite");

		getActionBar().setDisplayHomeAsUpEnabled(true);
		adapter = new CapitoliListAdapter(this, getResources());

		// Three cases: no saved title loads from the intent; a saved title different from the
		// intent extra loads the new series; otherwise the saved items are restored. Example:
		// saved "A" and extra "B" gives title "B", then leggi and aggiorna. A null extra with a
		// saved title restores.
		titoloSerie = StackManager.getInstance()
				.getActivityVolumiPreferitiTitoloSerie();

		if (titoloSerie == null) {
			titoloSerie = getIntent().getStringExtra("titoloSerie");
			setTitle(titoloSerie);
			// leggi shows the stored copy at once, and aggiorna replaces it when the server
			// answers.
			leggi();
			aggiorna();
		} else {
			String titoloIntent = getIntent().getStringExtra("titoloSerie");
			if (titoloIntent != null && !titoloIntent.equals(titoloSerie)) {
				titoloSerie = titoloIntent;
				setTitle(titoloSerie);
				leggi();
				aggiorna();
			} else {
				setTitle(titoloSerie);
				ArrayList<Object> data = StackManager.getInstance()
						.getActivityVolumiPreferitiAdapterData();
				// The saved data is the flat header/item sequence, so its order is kept: Volume
				// entries become headers and everything else is cast to Capitolo.
				for (Object o : data) {
					if (o instanceof Volume)
						adapter.addSectionHeaderItem((Volume) o);
					else
						adapter.addItem((Capitolo) o);
				}
				resetAdapter();
			}
		}

		// execute runs onPreExecute immediately on this thread, so for the aggiorna calls above
		// mProgressDialog is still null. That load therefore runs with no dialog and no touch
		// block, which is why the tasks check for null.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setTitle("Attendere");
		mProgressDialog.setMessage("Aggiornamento in corso");
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Annulla",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the task may already have been dropped in onPause
						if (volumiTask != null)
							volumiTask.cancel(true);
						mProgressDialog.dismiss();
						getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					}
				});

		mCapitoloDialog = new ProgressDialog(this);
		mCapitoloDialog.setMessage("Attendere");
		mCapitoloDialog.setCancelable(false);
		mCapitoloDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Annulla",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Besides cancelling the task, the window flag must be cleared here,
						// because a cancelled task never reaches onPostExecute, which would
						// otherwise clear it.
						capitoloTask.cancel(true);
						mCapitoloDialog.dismiss();
						getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records this class so that StackManager can return to this screen.
		StackManager.getInstance().setLastPreferitiActivity(getClass());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_volumi_preferiti, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button opens or closes the side menu instead of navigating up.
			mSideNavigationView.toggleMenu();
			break;
		case R.id.action_refresh:
			aggiorna();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back navigation is delegated to StackManager with PreferitiActivity as the target.
		StackManager.getInstance().back(this, PreferitiActivity.class);
	}

	/**
	 * Overwrites the series file with the raw server response; failures are only printed, so the
	 * stored copy may stay older.
	 */
	private void scrivi(String json) {
		String filename = titoloSerie + ".json";
		FileOutputStream outputStream;

		try {
			outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				outputStream.write(json.getBytes());
			} finally {
				outputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void leggi() {

		// Uses the same name as scrivi, so it reads whatever the last successful refresh saved.
		String filename = titoloSerie + ".json";
		StringBuilder json = new StringBuilder();

		try {
			// Creo l'Input Stream (l'analogo dell'Output Stream che è servito
			// per la scrittura)

			BufferedReader inputStream = new BufferedReader(
					new InputStreamReader(openFileInput(filename)));

			String s;
			// Lines are joined without separators before parsing.
			while ((s = inputStream.readLine()) != null)
				json.append(s);

			inputStream.close();

			JSONArray jsonArray = new JSONArray(json.toString());
			// Clearing happens only after the file was read and parsed, so a missing or malformed
			// file leaves the current list untouched.
			adapter.clear();

			ArrayList<Volume> volumi = Volume.getListFromJSONArray(jsonArray, titoloSerie);
			// Volumes are sorted by their natural ordering before flattening, so each header is
			// followed directly by its own chapters.
			Collections.sort(volumi);

			for (Volume vol : volumi) {
				adapter.addSectionHeaderItem(vol);

				for (Capitolo cap : vol.getCapitoli())
					adapter.addItem(cap);
			}
			resetAdapter();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void aggiorna() {
		// Cancelling the running task keeps two refreshes from rebuilding the same adapter.
		if (volumiTask != null)
			volumiTask.cancel(true);

		volumiTask = new VolumiTask();
		volumiTask.execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (volumiTask != null) {
			// Cancelled AsyncTasks call onCancelled instead of onPostExecute, so a result that
			// arrives after a pause never touches the list, and its dialog and touch block are
			// cleared here.
			volumiTask.cancel(true);
			volumiTask = null;
			mProgressDialog.dismiss();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	private void resetAdapter() {
		setListAdapter(adapter);
	}

	public class VolumiTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mProgressDialog != null) {
				mProgressDialog.show();
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// The raw response goes straight to onPostExecute; anything that is not a JSON array
			// ends in the JSONException branch.
			return RequestManager.getInstance().getStringVolumi(titoloSerie);
		}

		@Override
		protected void onPostExecute(String json) {
			try {
				JSONArray jsonArray = new JSONArray(json);

				// Same rebuild as in leggi, run on the UI thread.
				adapter.clear();

				ArrayList<Volume> volumi = Volume.getListFromJSONArray(jsonArray, titoloSerie);
				Collections.sort(volumi);

				for (Volume vol : volumi) {
					adapter.addSectionHeaderItem(vol);

					for (Capitolo cap : vol.getCapitoli())
						adapter.addItem(cap);
				}

				resetAdapter();

				if (mProgressDialog != null) {
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					mProgressDialog.dismiss();
				}
				// Saving only after a successful parse means the file only ever holds text that
				// parsed as an array.
				scrivi(json);
			} catch (JSONException je) {
				je.printStackTrace();

				// The dialog exists by the time a reply arrives, also for the load started from
				// onCreate, so the error alert appears.
				if (mProgressDialog != null) {
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					mProgressDialog.dismiss();

					new AlertDialog.Builder(VolumiPreferitiActivity.this)
							.setTitle("Errore")
							.setMessage(
									"Non sono riuscito a contattare il server. Riprova più tardi")
							.setNeutralButton("Ok",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}
			}

		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The holder type tells chapter rows from section headers; taps on headers do nothing.
		CapitoliListAdapter.ViewHolder holder = (CapitoliListAdapter.ViewHolder) v
				.getTag();

		if (holder instanceof CapitoliListAdapter.ViewHolderCapitolo) {
			CapitoliListAdapter.ViewHolderCapitolo capholder = (CapitoliListAdapter.ViewHolderCapitolo) holder;

			urls.clear();

			// Cancelling the refresh keeps the list from being rebuilt while a chapter loads.
			if (volumiTask != null)
				volumiTask.cancel(true);

			if (capitoloTask != null)
				capitoloTask.cancel(true);

			capitoloTask = new CapitoloTask();
			// The chapter is identified to the server by the title text shown in its row.
			capitoloTask.execute(capholder.textViewTitolo.getText().toString());
		}
	}

	public class CapitoloTask extends AsyncTask<String, Void, String> {

		/**
		 * Saved in doInBackground so that onPostExecute can pass it as the "titolo" extra.
		 */
		private String titoloCap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mCapitoloDialog != null) {
				mCapitoloDialog.show();
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			titoloCap = params[0];
			return RequestManager.getInstance().getStringCapitolo(params[0],
					titoloSerie);
		}

		@Override
		protected void onPostExecute(String json) {
			try {
				JSONArray jsonArray = new JSONArray(json);

				// Each array element is read as a string and appended in order, so page order
				// follows the response.
				for (int i = 0; i < jsonArray.length(); i++)
					urls.add(jsonArray.getString(i));

				getWindow()
						.clearFlags(
								WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				mCapitoloDialog.dismiss();

				// An empty URL array is treated like a failed request.
				if (urls.isEmpty())
					new AlertDialog.Builder(VolumiPreferitiActivity.this)
							.setTitle("Errore")
							.setMessage(
									"Non sono riuscito a contattare il server. Riprova più tardi")
							.setNeutralButton("Ok",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}

									}).show();
				else {
					Intent intent = new Intent(VolumiPreferitiActivity.this,
							ImageBrowserActivity.class);
					intent.putStringArrayListExtra("urls", urls);
					intent.putExtra("titolo", titoloCap);
					startActivity(intent);
				}

			} catch (JSONException je) {
				je.printStackTrace();

				// The touch block is lifted and the dialog closed before the alert appears, so the
				// alert can be dismissed.
				getWindow()
						.clearFlags(
								WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				mCapitoloDialog.dismiss();

				new AlertDialog.Builder(VolumiPreferitiActivity.this)
						.setTitle("Errore")
						.setMessage(
								"Non sono riuscito a contattare il server. Riprova più tardi")
						.setNeutralButton("Ok",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}

								}).show();
			}
		}

	}
}
