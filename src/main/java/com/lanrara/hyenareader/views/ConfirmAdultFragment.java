package com.lanrara.hyenareader.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanrara.hyenareader.activities.GenericActivity;

/**
 * Asks to confirm that an adult series may be opened: "Si" opens its volumes, "Annulla" closes.
 */
public class ConfirmAdultFragment extends DialogFragment {

	private GenericActivity mActivity;
	private String mTitoloSerie;

	public void setmActivity(GenericActivity mActivity) {
		this.mActivity = mActivity;
	}

	public void setmTitoloSerie(String mTitoloSerie) {
		this.mTitoloSerie = mTitoloSerie;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Attenzione")
				.setMessage("Questa serie è per un pubblico adulto. Vuoi continuare?")
				.setPositiveButton("Si", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mActivity.getVolumi(mTitoloSerie);
					}
				})
				.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				})
				.create();
	}
}
