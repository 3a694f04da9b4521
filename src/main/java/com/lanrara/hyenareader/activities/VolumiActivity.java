/*
 * Shows one series' volumes and chapters as a sectioned list. The list is first filled from a JSON
 * cache file named after the series, then refreshed from the server by VolumiTask, whose reply
 * replaces the rows and overwrites the cache. Tapping a chapter row starts CapitoloTask, which
 * fetches that chapter's image URLs and opens ImageBrowserActivity with them, or shows an error
 * dialog if none come back. StackManager keeps the series title and adapter rows across activity
 * switches, so reopening the same series rebuilds the list with no network call. While a task
 * shows its progress dialog the window is made untouchable, and the finish path, the dialog's
 * cancel button and a pause that drops the refresh clear that flag.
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

public class VolumiActivity extends ListActivity {	
	private SideNavigationView mSideNavigationView;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mCapitoloDialog;
	/**
	 * The series title also forms the cache file name: title "X" is stored as "X.json".
	 */
	private String titoloSerie = null;
	private CapitoloTask capitoloTask;
	private VolumiTask volumiTask;
	private CapitoliListAdapter adapter;
	/**
	 * Filled by CapitoloTask.onPostExecute and handed to ImageBrowserActivity; cleared before each
	 * chapter request so URLs from an earlier chapter never mix in.
	 */
	private ArrayList<String> urls = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_volumi);

		mSideNavigationView = findViewById(R.id.side_navigation_view);
		mSideNavigationView.setMenuItems(R.menu.side_navigation_menu);
		mSideNavigationView.setMenuClickCallback(new ISideNavigationCallback() {
			@Override
			public void onSideNavigationItemClick(int itemId) {
				switch (itemId) {
				case R.id.reader_menu_item:
					break;
				case R.id.preferiti_menu_item:
					// The title and current rows are saved before leaving, so onCreate can restore
					// them when this series is reopened.
					StackManager.getInstance().setActivityVolumiOnlineTitoloSerie(titoloSerie);
					StackManager.getInstance().setActivityVolumiOnlineAdapterData(adapter.getData());
					StackManager.getInstance().openPreferiti(VolumiActivity.this);
					break;
				case R.id.altro_menu_item:
					Intent intent = new Intent(VolumiActivity.this, AltroActivity.class);
					startActivity(intent);
					break;
				default:
					Toast.makeText(VolumiActivity.this, "Funzione al momento non disponibile", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
		mSideNavigationView.setMode(SideNavigationView.Mode.LEFT);
		mSideNavigationView.setName("Reader Online");

		getActionBar().setDisplayHomeAsUpEnabled(true);

		adapter = new CapitoliListAdapter(this, getResources());
		// There are three cases. With no saved title, the title comes from the intent, then the
		// cache is loaded and a refresh runs. A saved title that differs from the intent's is
		// handled the same way. Otherwise, including when the intent carries no title, the saved
		// rows are restored without any network request.
		titoloSerie = StackManager.getInstance().getActivityVolumiOnlineTitoloSerie();
		if (titoloSerie == null) {
			titoloSerie = getIntent().getStringExtra("titoloSerie");
			this.setTitle(titoloSerie);
			// The cache is read before the refresh so cached rows show at once. AsyncTask.execute
			// runs onPreExecute synchronously, and mProgressDialog is still null at this point, so
			// this first refresh shows no dialog and does not block touches.
			leggi();
			aggiorna();											
		} else {
			String titoloIntent = getIntent().getStringExtra("titoloSerie");
			if (titoloIntent != null && !titoloIntent.equals(titoloSerie)) {
				titoloSerie = titoloIntent;
				this.setTitle(titoloSerie);
				leggi();
				aggiorna();				
			} else {
				this.setTitle(titoloSerie);
				ArrayList<Object> data = StackManager.getInstance().getActivityVolumiOnlineAdapterData();
				// Saved rows are Volume headers and Capitolo items in display order; any other
				// object type would fail the cast.
				for (Object t : data) {
					if (t instanceof Volume) {
						adapter.addSectionHeaderItem((Volume) t);
					} else {
						adapter.addItem((Capitolo) t);
					}
				}
				resetAdapter();
			}
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setTitle("Attendere");
		mProgressDialog.setMessage("Aggiornamento in corso");
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Annulla", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// the task may already have been dropped in onPause
				if (volumiTask != null) {
					volumiTask.cancel(true);
				}
				mProgressDialog.dismiss();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		});

		mCapitoloDialog = new ProgressDialog(this);
		mCapitoloDialog.setMessage("Attendere");
		mCapitoloDialog.setCancelable(false);
		mCapitoloDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Annulla", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// This is never null here, because capitoloTask is assigned before execute shows
				// this dialog.
				capitoloTask.cancel(true);
				mCapitoloDialog.dismiss();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		StackManager.getInstance().setLastReaderActivity(this.getClass());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_volumi, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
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
		StackManager.getInstance().back(this, ReaderActivity.class);
	}

	/**
	 * Writes the raw server reply to a private file, replacing any earlier content. A failure is
	 * only logged, so the previous cache stays.
	 */
	private void scrivi(String jArr) {
		String filename = titoloSerie + ".json";
		FileOutputStream outputStream;

		try {
			outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				outputStream.write(jArr.getBytes());
			} finally {
				outputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lines are joined without newlines, which is harmless for JSON. A missing file or invalid
	 * JSON is caught and logged, leaving the adapter as it was.
	 */
	private void leggi() {
		String filename = titoloSerie + ".json";
		StringBuilder jsonStringBuilder = new StringBuilder();

		try {
			BufferedReader input = new BufferedReader(new InputStreamReader(openFileInput(filename)));
			String tmp = null;
			while ((tmp = input.readLine()) != null) {
				jsonStringBuilder.append(tmp);
			}
			input.close();

			JSONArray jArr = new JSONArray(jsonStringBuilder.toString());
			// The adapter is cleared only after parsing succeeds, so a corrupt cache never empties
			// the list.
			adapter.clear();
			ArrayList<Volume> volumi = Volume.getListFromJSONArray(jArr, titoloSerie);
			// Volumes are ordered by Volume's natural ordering; their chapters keep the order
			// getCapitoli returns.
			Collections.sort(volumi);
			for (Volume vol : volumi) {
				adapter.addSectionHeaderItem(vol);
				ArrayList<Capitolo> cap = vol.getCapitoli();
				for (Capitolo c : cap) {
					adapter.addItem(c);
				}
			}
			resetAdapter();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any running refresh is cancelled first; cancel stops its onPostExecute, so only the newest
	 * reply rebuilds the adapter and the cache.
	 */
	public void aggiorna() {
		if (volumiTask != null)
			volumiTask.cancel(true);
		volumiTask = new VolumiTask();
		volumiTask.execute();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The refresh is dropped when the activity leaves the foreground, so no reply is applied
		// in the background, and its dialog and touch block go with it. It is not restarted on
		// resume; only aggiorna starts another.
		if (volumiTask != null) {
			volumiTask.cancel(true);
			volumiTask = null;
			mProgressDialog.dismiss();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	private void resetAdapter() {
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The tag comes from the adapter. Only chapter rows carry a ViewHolderCapitolo, so taps on
		// volume headers do nothing.
		CapitoliListAdapter.ViewHolder holder = (CapitoliListAdapter.ViewHolder) v.getTag();

		if (holder instanceof CapitoliListAdapter.ViewHolderCapitolo) {
			CapitoliListAdapter.ViewHolderCapitolo capholder = (CapitoliListAdapter.ViewHolderCapitolo) holder;
			urls.clear();

			// At most one task of each kind runs. A pending refresh is cancelled here too, so its
			// reply is discarded.
			if (volumiTask != null) {
				volumiTask.cancel(true);
			}
			if (capitoloTask != null) {
				capitoloTask.cancel(true);
			}
			capitoloTask = new CapitoloTask();
			// The visible chapter title is the key sent to the server.
			capitoloTask.execute(capholder.textViewTitolo.getText().toString());
		}
	}

	public class CapitoloTask extends AsyncTask<String, Void, String> {
		private String titoloCap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mCapitoloDialog != null) {
				mCapitoloDialog.show();
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			titoloCap = params[0];
			// The title is kept so onPostExecute can pass it to the image browser as the screen
			// title.
			return RequestManager.getInstance().getStringCapitolo(params[0], titoloSerie);
		}

		@Override
		protected void onPostExecute(String jArr) {
			try {
				// Each element must be a string URL. A malformed reply throws JSONException and
				// ends up at the same error dialog as an empty list.
				JSONArray jArray = new JSONArray(jArr);
				for (int i = 0; i < jArray.length(); i++) {
					urls.add(jArray.getString(i));
				}

				// The flag is cleared before either outcome, so the error dialog or the next
				// screen is not left untouchable.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				mCapitoloDialog.dismiss();

				// An empty array is treated as a server failure, the same as unparsable data.
				if (urls.isEmpty()) {
					new AlertDialog.Builder(VolumiActivity.this).setTitle("Errore").setMessage("Non sono riuscito a contattare il server. Riprova più tardi").setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
				} else {
					Intent intent = new Intent(VolumiActivity.this, ImageBrowserActivity.class);
					intent.putStringArrayListExtra("urls", urls);
					intent.putExtra("titolo", titoloCap);
					startActivity(intent);
				}

			} catch (JSONException je) {
				je.printStackTrace();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				mCapitoloDialog.dismiss();
				new AlertDialog.Builder(VolumiActivity.this).setTitle("Errore").setMessage("Non sono riuscito a contattare il server. Riprova più tardi").setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
			}
		}
	}

	public class VolumiTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mProgressDialog != null) {
				mProgressDialog.show();
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			// Blocking network call on the worker thread; the result is only parsed in
			// onPostExecute on the UI thread.
			return RequestManager.getInstance().getStringVolumi(titoloSerie);
		}

		@Override
		protected void onPostExecute(String jArr) {
			try {
				// Parsing comes first, so a failed reply keeps both the current rows and the old
				// cache file.
				JSONArray jArray = new JSONArray(jArr);
				adapter.clear();
				ArrayList<Volume> volumi = Volume.getListFromJSONArray(jArray, titoloSerie);
				Collections.sort(volumi);
				for (Volume vol : volumi) {
					adapter.addSectionHeaderItem(vol);
					ArrayList<Capitolo> cap = vol.getCapitoli();
					for (Capitolo c : cap) {
						adapter.addItem(c);
					}
				}
				resetAdapter();
				if (mProgressDialog != null) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					mProgressDialog.dismiss();
				}

				// The cache is written only after a reply parsed and was shown, so the next leggi
				// always finds data that parses.
				scrivi(jArr);

			} catch (JSONException je) {
				je.printStackTrace();
				// mProgressDialog is null only during onCreate's first refresh, and it is always
				// set by the time onPostExecute runs, so the error dialog does appear.
				if (mProgressDialog != null) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					mProgressDialog.dismiss();
					new AlertDialog.Builder(VolumiActivity.this).setTitle("Errore").setMessage("Non sono riuscito a contattare il server. Riprova più tardi").setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
				}
			}
		}
	}
}
