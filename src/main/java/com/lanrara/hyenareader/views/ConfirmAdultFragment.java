package com.lanrara.hyenareader.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanrara.hyenareader.activities.GenericActivity;

/**
 * Asks to confirm that an adult series may be opened: "Si" opens its volumes, "Annulla" closes.
 * The title is kept in the arguments and the volumes open from the screen that shows the dialog,
 * so both still hold when Android recreates it, as after a rotation.
 */
public class ConfirmAdultFragment extends DialogFragment {

	public void setmTitoloSerie(String mTitoloSerie) {
		Bundle args = new Bundle();
		args.putString("titoloSerie", mTitoloSerie);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Attenzione")
				.setMessage("Questa serie è per un pubblico adulto. Vuoi continuare?")
				.setPositiveButton("Si", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						((GenericActivity) getActivity()).getVolumi(getArguments().getString("titoloSerie"));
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
