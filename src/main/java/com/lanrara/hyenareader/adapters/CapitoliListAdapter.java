/*
 * Shows chapters grouped under their volume headers in one scrolling list, with chapters and
 * volumes held together in a single list in display order. addSectionHeaderItem records the index
 * of each volume it appends, and getItemViewType uses those indices to choose between the two row
 * layouts. getView inflates each kind of row once and keeps its text views in a holder stored as
 * the view tag, then fills that holder from the element at the row's position. Items must be
 * appended in the order they are to appear.
 */
package com.lanrara.hyenareader.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrara.hyenareader.R;
import com.lanrara.hyenareader.model.Capitolo;
import com.lanrara.hyenareader.model.Volume;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TreeSet;

public class CapitoliListAdapter extends BaseAdapter {
	
	public Resources res;
	Capitolo capitolo=null;
	Volume volume=null;
	private static LayoutInflater inflater=null;
	private Activity activity;
	private ArrayList data;

	/**
	 * These values are also the view type ids reported to the list, so they must stay within 0 to
	 * getViewTypeCount() - 1.
	 */
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_SEPARATOR = 1;

	
	/**
	 * Indices into data of the Volume entries, kept in step with data as items are appended;
	 * clear() empties both.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>(); 

	public CapitoliListAdapter(Activity pActivity, Resources resLocal) {
		activity = pActivity;
		data=new ArrayList<Object>();
		res = resLocal;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public void addItem(final Capitolo item) {
		this.data.add(item);
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(final Volume item) {
		this.data.add(item);
		// The new header is the last element, so its index is size - 1: after two chapters, a
		// volume is stored at index 2.
		sectionHeader.add(this.data.size() - 1);
		notifyDataSetChanged();
	}

	public int getItemViewType(int position) {
		// The cast in getView depends on this check: an index in the set must hold a Volume, and
		// any other index must hold a Capitolo.
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	public ArrayList getData() {
		return data;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		data.clear();
		// Both are emptied together, so no recorded header index can later match a chapter
		// appended at that same position.
		sectionHeader.clear();
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		ViewHolder holder = null;
		int rowType = getItemViewType(position);
		// The list recycles rows by view type, so a convertView that is not null already holds the
		// holder for this rowType.
		if (convertView == null)
		{
			switch (rowType) {
				case TYPE_ITEM :
					holder = new ViewHolderCapitolo();
					vi = inflater.inflate(R.layout.view_capitolo_item, null);
					((ViewHolderCapitolo)holder).textViewTitolo = vi.findViewById(R.id.textViewTitolo);
					((ViewHolderCapitolo)holder).textViewData = vi.findViewById(R.id.textViewData);					
					break;
				case TYPE_SEPARATOR :
					holder = new ViewHolderVolume();
					vi = inflater.inflate(R.layout.view_volume_item, null);
					((ViewHolderVolume)holder).textViewVolume = vi.findViewById(R.id.textViewTitoloVolume);
					break;
			}
			vi.setTag(holder);
		}
		else
			holder = (ViewHolder)vi.getTag();
		
		switch (rowType) {
		case TYPE_ITEM :
			capitolo = ( Capitolo ) data.get( position );
			((ViewHolderCapitolo)holder).textViewTitolo.setText(capitolo.getTitolo());
			// A chapter without a date shows none, also on a recycled row.
			if(capitolo.getData()!=null)
			{
				// The date is shown as a two-digit day, a two-digit month and a four-digit year,
				// separated by slashes.
				DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
				((ViewHolderCapitolo)holder).textViewData.setText(dateFormat.format(capitolo.getData()));
			}
			else
				((ViewHolderCapitolo)holder).textViewData.setText("");
			
			break;
		case TYPE_SEPARATOR :
			volume = ( Volume ) data.get( position );
			((ViewHolderVolume)holder).textViewVolume.setText(volume.getTitolo());
			break;
		}
		return vi;
	}
	
	public interface ViewHolder 
	{
	}

	public static class ViewHolderCapitolo implements ViewHolder
	{
	    public TextView textViewTitolo;
	    public TextView textViewData;
	}
	
	public static class ViewHolderVolume implements ViewHolder
	{
	    public TextView textViewVolume;
	}
}
