/*
 * Shows series as cards and reacts to touches on them. For each card, getView splits the
 * description into author, artist and synopsis at their markers and colours the title gold when it
 * is in the "preferite" set of shared preferences. It then loads the preview image with Picasso,
 * first from a saved PNG if there is one and then from the web; each successful load is written
 * back to that file. SerieView is both the row holder and the touch listener: a short tap opens
 * the series, and a long press opens PreferitaFragment, which adds the title to the favourites or
 * removes it, saves the set, redraws the list and starts a join request on a new thread.
 * setmActivity must be called before the first getView, because binding reads preferences through
 * that activity.
 */
package com.lanrara.hyenareader.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrara.hyenareader.R;
import com.lanrara.hyenareader.activities.GenericActivity;
import com.lanrara.hyenareader.activities.PreferitiActivity;
import com.lanrara.hyenareader.activities.ReaderActivity;
import com.lanrara.hyenareader.commons.RequestManager;
import com.lanrara.hyenareader.commons.StackManager;
import com.lanrara.hyenareader.model.Serie;
import com.lanrara.hyenareader.views.ConfirmAdultFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SerieAdapter extends BaseAdapter {
	
	/**
	 * This activity is handed to every bound row, which uses it to read preferences and to show
	 * dialogs.
	 */
	public void setmActivity(GenericActivity mActivity) {
		this.mActivity = mActivity;
	}

	private GenericActivity mActivity;
	
	private List<Serie> mSeries=new ArrayList<>();
	
	private Picasso picasso;			

	private Context mContext;
	
	/**
	 * Holds one ImageView for each row this adapter has inflated. A recycled row keeps its view,
	 * so each view appears once.
	 */
	private List<ImageView> imageViews; 
	
	private static LayoutInflater inflater = null;
	
	
	public SerieAdapter(Context pContext)
	{
		this.mContext=pContext;
		picasso= Picasso.with(mContext);
		imageViews=new ArrayList<>();
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mSeries.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void stop() {
		// Cancels any pending Picasso load for each inflated row, so no callback touches the cards
		// after the list stops.
		for(ImageView i:imageViews)
			picasso.cancelRequest(i);		
	}

	
	/**
	 * Hides the row's spinner whatever the outcome. On success it saves the shown bitmap as
	 * "<title>.png" in private app storage, which is the file getView looks for before going to
	 * the web.
	 */
	private class PreviewCallback implements Callback {

		ProgressBar mProgress;
		Context mContext;
		ImageView mImage;
		Serie mSerie;
		
		private PreviewCallback(ProgressBar progress, Context pContext, ImageView pImage, Serie pSerie) {
			this.mProgress=progress;
			this.mContext=pContext;
			this.mImage=pImage;
			this.mSerie=pSerie;
		}
		@Override
		public void onSuccess() {
			mProgress.setVisibility(View.GONE);
			// This relies on the drawable the load has just set being a BitmapDrawable.
			Bitmap bmp = ((BitmapDrawable)mImage.getDrawable()).getBitmap();
			//salvo l'immagine
			FileOutputStream out = null;
			try {
			    out = mContext.openFileOutput(mSerie.getTitolo() + ".png", Context.MODE_PRIVATE);
			    // PNG is lossless, so the quality value of 100 has no effect here.
			    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

			} catch (Exception e) {
			    // A failed save is only printed; the image stays on screen, and the web load is
			    // tried again on the next bind.
			    e.printStackTrace();
			} finally {
			    try {
			        if (out != null) {
			            out.close();
			        }
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			} 
		
		}
		
		@Override
		public void onError() {
			mProgress.setVisibility(View.GONE);			
		}
		
	}
	
	public void setmSeries(List<Serie> pSeries) {
		// Only the reference is replaced; callers must call notifyDataSetChanged for the cards to
		// be drawn again.
		this.mSeries=pSeries;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SerieView holder;
		
		if (convertView == null) 
		{
			holder = new SerieView();
			convertView = inflater.inflate(R.layout.view_serie, null);
			
			holder.tvDescrizione = convertView.findViewById(R.id.descrizione);
			// Lets a long synopsis scroll inside its card; the holder's touch handler keeps the
			// list from taking over that scroll.
			holder.tvDescrizione.setMovementMethod(new ScrollingMovementMethod());
			holder.tvDescrizione.setOnTouchListener(holder);
			convertView.setOnTouchListener(holder);
			
			holder.tvTitolo = convertView.findViewById(R.id.titolo);
			holder.tvAutore = convertView.findViewById(R.id.author);
			holder.tvArtista = convertView.findViewById(R.id.artist);
			holder.mImage = convertView.findViewById(R.id.image);
			holder.mProgress=convertView.findViewById(R.id.progressBar); 
			holder.mProgress.setVisibility(View.VISIBLE);
			imageViews.add(holder.mImage);
			
			convertView.setTag(holder);
		}
		else
		{
			holder=(SerieView) convertView.getTag();
		}
		
		// These are set again on every bind because a recycled row now shows a different series.
		holder.adapter=this;
		holder.mActivity=this.mActivity;
		
		Serie serie=mSeries.get(position);
		holder.mSerie=serie;
		holder.tvTitolo.setText(serie.getTitolo());
		
		String longdesc = serie.getDescrizione();
		
		String author=null;
		String artist=null;
		String synopsis=null;
		// Markers are matched case-insensitively but offsets are taken from the original string;
		// +7 and +9 are the lengths of "author:"/"artist:" and "synopsis:". Each part ends at the
		// next marker after it, in whatever order they come, or at the end.
		int authorIndex=longdesc.toLowerCase().indexOf("author:");
		int artistIndex=longdesc.toLowerCase().indexOf("artist:");
		int synopsisIndex=longdesc.toLowerCase().indexOf("synopsis:");
		
		// Example: "Author: A Artist: B Synopsis: C" gives the indices 0, 10 and 20, so author =
		// substring(7, 10).trim() = "A", artist = substring(17, 20) = "B" and synopsis =
		// substring(29) = "C". A missing marker is -1, which is below every found index, so it
		// never ends another part.
		if(authorIndex!=-1)
			if(artistIndex>authorIndex&&(synopsisIndex<authorIndex||artistIndex<synopsisIndex))
				author=longdesc.substring(authorIndex+7, artistIndex).trim();
			else
				if(synopsisIndex>authorIndex)
					author=longdesc.substring(authorIndex+7, synopsisIndex).trim();
					else
						author=longdesc.substring(authorIndex+7).trim();
		
		if(artistIndex!=-1)
			if(synopsisIndex>artistIndex&&(authorIndex<artistIndex||synopsisIndex<authorIndex))
				artist=longdesc.substring(artistIndex+7, synopsisIndex).trim();
			else if(authorIndex>artistIndex)
				artist=longdesc.substring(artistIndex+7, authorIndex).trim();
			else
				artist=longdesc.substring(artistIndex+7).trim();
		
		if(synopsisIndex!=-1)
			if(authorIndex>synopsisIndex&&(artistIndex<synopsisIndex||authorIndex<artistIndex))
				synopsis=longdesc.substring(synopsisIndex+9, authorIndex).trim();
			else if(artistIndex>synopsisIndex)
				synopsis=longdesc.substring(synopsisIndex+9, artistIndex).trim();
			else
				synopsis=longdesc.substring(synopsisIndex+9).trim();
		
		// Visibility is set on both branches so that a recycled card does not keep a part left
		// over from its last series.
		if(author!=null&&author.length()>0)
		{
			holder.tvAutore.setVisibility(View.VISIBLE);
			holder.tvAutore.setText("Author: "+author);
		}
		else
			holder.tvAutore.setVisibility(View.GONE);
		
		if(artist!=null&&artist.length()>0)
		{
			holder.tvArtista.setVisibility(View.VISIBLE);
			holder.tvArtista.setText("Artist: "+artist);
		}
		else
			holder.tvArtista.setVisibility(View.GONE);
		
		if(synopsis!=null&&synopsis.length()>0)
		{
			holder.tvDescrizione.setVisibility(View.VISIBLE);
			holder.tvDescrizione.setText(synopsis);
		}
		else
			holder.tvDescrizione.setVisibility(View.GONE);
		
		

		SharedPreferences settings = holder.mActivity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// The set is null until a favourite has been saved for the first time.
		Set<String> series = settings.getStringSet("preferite",null);
		if(series!=null&&series.contains(holder.mSerie.getTitolo()))
			holder.tvTitolo.setTextColor(mActivity.getResources().getColor(R.color.gold));
		else
			holder.tvTitolo.setTextColor(Color.WHITE);
		
		//provo caricare l'immagine a mano prima che da web
		File file= new File(mContext.getFilesDir(),serie.getTitolo()+".png");
		// A saved copy, if there is one, is requested first; the preview address is then requested
		// for the same view in every case.
		if(file.exists())
		{
				Picasso.with(mContext).load(file.getPath())
				  	.into(holder.mImage,new PreviewCallback( holder.mProgress, mContext, holder.mImage, holder.mSerie));
		}

		
		Picasso.with(mContext).load(serie.getPreview())
	  	.into(holder.mImage,new PreviewCallback( holder.mProgress, mContext, holder.mImage, holder.mSerie));

		return convertView;
	}
	
	public List<Serie> getSeries() {
		return mSeries;
	}

	/**
	 * Holds the views for one card and the series it shows. It also tells a tap from a long press
	 * by timing the interval from touch-down to release.
	 */
	public static class SerieView implements View.OnTouchListener
	{
	    Serie mSerie;
	    
	    TextView tvTitolo;
	    TextView tvDescrizione;
	    TextView tvAutore;
	    TextView tvArtista;
	    ProgressBar mProgress;
	    ImageView mImage;
	    GenericActivity mActivity;
	    SerieAdapter adapter;
	    
	    /**
	     * Set on ACTION_DOWN and read on ACTION_UP.
	     */
	    long startTime;
	    
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret=false;
			// While the description is touched, the parent list may not intercept the events, so
			// the text scrolls instead of the list; ACTION_UP lifts that block. Returning false
			// leaves the event to the TextView's own scrolling.
			if(v.getId()==R.id.descrizione)
			{			 
		        v.getParent().requestDisallowInterceptTouchEvent(true);
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_UP:
		        	v.getParent().requestDisallowInterceptTouchEvent(false);		        	
		            break;
		        }
			}
			else
			{
			switch (event.getAction()) {
			
				case MotionEvent.ACTION_DOWN:
					startTime = System.currentTimeMillis();
					break;
					
				case MotionEvent.ACTION_UP:
					// A release within 800 ms counts as a tap: after 500 ms the series opens, and
					// after 1200 ms the favourites dialog appears.
					if (System.currentTimeMillis() - startTime < 800)
					{
						/*è un click normale*/
						if(this.mSerie.isAdult())
						{
							// Adult series first ask for confirmation through a fragment that
							// carries the title; the others go straight to their volumes.
							ConfirmAdultFragment cd=new ConfirmAdultFragment();
							cd.setmTitoloSerie(this.mSerie.getTitolo());
				            cd.show(mActivity.getFragmentManager(), "Attenzione");
				            
						}
						else
						{
							mActivity.getVolumi(this.mSerie.getTitolo());
						}
		
					}
					else
					{
						/*è un click lungo*/
						PreferitaFragment cd = new PreferitaFragment();
						Bundle args = new Bundle();
						args.putString("titolo", this.mSerie.getTitolo());
						cd.setArguments(args);
			            cd.show(mActivity.getFragmentManager(), "Attenzione");

					}
					break;
			default:
				break;
			}
			// Card events are consumed, ACTION_DOWN included, which is what lets this listener
			// receive the matching ACTION_UP.
			ret=true;
			}

		return ret;
		}

		/**
		 * Offers to add the series to the favourites or to remove it. Android shows and recreates a
		 * fragment by its class, so this one is public and static: it keeps the series title in its
		 * arguments and works on the screen that shows it.
		 */
		public static class PreferitaFragment extends DialogFragment {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// The hosting activity must be a GenericActivity, since it provides the list
				// adapter and preferences used below.
				final GenericActivity mActivity = (GenericActivity) getActivity();
				final String titolo = getArguments().getString("titolo");
				// Use the Builder class for convenient dialog construction
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final SharedPreferences settings = mActivity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
				Set<String> stored = settings.getStringSet("preferite",null);
				// copia: il set restituito dalle preferenze non va modificato
				final Set<String> series = stored!=null ? new HashSet<String>(stored) : null;

				// The dialog offers removal when the title is already a favourite, and offers
				// adding it otherwise.
				if(series!=null&&series.contains(titolo))
					builder.setMessage("Questa serie è tra le tue preferite. Vuoi rimuoverla?")
						.setPositiveButton("Si", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								series.remove(titolo);
								SharedPreferences.Editor editor = settings.edit();
								editor.putStringSet("preferite",series);
								editor.commit();

								//cleman stack preferiti
								StackManager.getInstance().setActivityPreferitiSeries(null);

								/*tolgo la serie dalla lista dei preferiti */
								SerieAdapter adapter = (SerieAdapter) mActivity.getListAdapter();
								// The card disappears only on the favourites screen; elsewhere
								// only its title colour changes.
								if(mActivity.getClass()==PreferitiActivity.class)
								{
									// a Serie equals any other with its title
									adapter.mSeries.remove(new Serie(titolo, "", "", false));
								}

								// the cards are drawn again, this title in white
								adapter.notifyDataSetChanged();

								//mando la richiesta al server
								SharedPreferences mySettings = mActivity.getSharedPreferences(ReaderActivity.class.getSimpleName(), Context.MODE_PRIVATE);
								final String registrationId = mySettings.getString("registration_id", "");
								// The request runs on its own thread, so the click handler returns
								// at once.
								new Thread () {
									@Override
									public void run () {
										RequestManager.getInstance().sendJoinRequest(registrationId,mActivity);
									}
								}.start();
							}
						})
						.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
							}
						})
						.setTitle("Attenzione");
				else
				{
					// When nothing has been saved yet, a new set starts the favourites with this
					// title.
					final Set<String> set = series!=null ? series : new HashSet<String>();
					builder.setMessage("Vuoi aggiungere questa serie alle tue preferite?")
						.setPositiveButton("Si", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								set.add(titolo);
								SharedPreferences.Editor editor = settings.edit();
								editor.putStringSet("preferite",set);
								editor.commit();
								//cleman stack preferiti
								StackManager.getInstance().setActivityPreferitiSeries(null);
								// the cards are drawn again, this title in gold
								((SerieAdapter) mActivity.getListAdapter()).notifyDataSetChanged();

								//mando la richiesta al server
								SharedPreferences mySettings = mActivity.getSharedPreferences(ReaderActivity.class.getSimpleName(), Context.MODE_PRIVATE);
								final String registrationId = mySettings.getString("registration_id", "");
								new Thread () {
									@Override
									public void run () {
										RequestManager.getInstance().sendJoinRequest(registrationId,mActivity);
									}
								}.start();
							}
						})
						.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
							}
						})
						.setTitle("Attenzione");
				}

				// Create the AlertDialog object and return it
				return builder.create();
			}
		}
	}
	
	

}
