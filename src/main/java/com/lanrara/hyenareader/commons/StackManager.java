/*
 * Process-wide singleton that remembers which activity class each section should reopen and holds
 * list data that activities hand to each other across screen changes. The three navigation methods
 * build an explicit intent for a class and start it with flags that clear the current task. They
 * then finish the calling activity, so only the new activity remains. Setters are plain
 * assignments with no copying, so a stored list is the same object the caller holds. Getters
 * return null for any slot not yet set.
 */
package com.lanrara.hyenareader.commons;

import android.app.Activity;
import android.content.Intent;

import com.lanrara.hyenareader.activities.PreferitiActivity;
import com.lanrara.hyenareader.activities.ReaderActivity;
import com.lanrara.hyenareader.model.Serie;

import java.util.ArrayList;
import java.util.List;

public class StackManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static StackManager ourInstance = new StackManager();

    public static StackManager getInstance() {
        return ourInstance;
    }

    private StackManager() {

    }

    /**
     * These defaults hold until a setter replaces them; lastLibreriaActivity has no default and
     * stays null until it is set.
     */
    private Class lastReaderActivity = ReaderActivity.class;
    private Class lastPreferitiActivity = PreferitiActivity.class;
    private Class lastLibreriaActivity;

    public void setLastReaderActivity(Class lastReaderActivity) {
        this.lastReaderActivity = lastReaderActivity;
    }

    public void setLastPreferitiActivity(Class lastPreferitiActivity) {
        this.lastPreferitiActivity = lastPreferitiActivity;
    }

    public void setLastLibreriaActivity(Class lastLibreriaActivity) {
        this.lastLibreriaActivity = lastLibreriaActivity;
    }

    /**
     * Reopens whichever reader screen was last recorded, which is ReaderActivity until
     * setLastReaderActivity changes it.
     */
    public void openReader(Activity curActivity){
        Intent intent = new Intent(curActivity, lastReaderActivity);
        // CLEAR_TASK only takes effect together with NEW_TASK, hence both flags; together they
        // empty the back stack before the target starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        curActivity.startActivity(intent);
        curActivity.finish();
    }

    public void openPreferiti(Activity curActivity){
        Intent intent = new Intent(curActivity, lastPreferitiActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        curActivity.startActivity(intent);
        curActivity.finish();
    }

    /**
     * Same navigation as openReader, but to any class the caller names, and nothing is recorded in
     * this singleton.
     */
    public void back(Activity curActivity, Class classToOpen){
        Intent intent = new Intent(curActivity, classToOpen);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        curActivity.startActivity(intent);
        curActivity.finish();
    }


    //==============================================================================================
    //                                  LISTA SERIE ONLINE
    //==============================================================================================
    private List<Serie> activitySerieOnlineSeries;

    /**
     * Holds the online series list between instances of the screen that shows it; it is null until
     * first set.
     */
    public List<Serie> getActivitySerieOnlineSeries(){
        return this.activitySerieOnlineSeries;
    }

    public void setActivitySerieOnlineSeries(List<Serie> series){
        this.activitySerieOnlineSeries = series;
    }

    //==============================================================================================
    //                                  LISTA VOLUMI ONLINE
    //==============================================================================================
    private String activityVolumiOnlineTitoloSerie;
    /**
     * Raw ArrayList, so the element type is not checked and readers must cast items themselves; it
     * is stored alongside the series title above.
     */
    private ArrayList activityVolumiOnlineAdapterData;

    public String getActivityVolumiOnlineTitoloSerie(){
        return this.activityVolumiOnlineTitoloSerie;
    }

    public void setActivityVolumiOnlineTitoloSerie(String titoloSerie){
        this.activityVolumiOnlineTitoloSerie = titoloSerie;
    }

    public ArrayList getActivityVolumiOnlineAdapterData(){
        return this.activityVolumiOnlineAdapterData;
    }

    public void setActivityVolumiOnlineAdapterData(ArrayList adapterData){
        this.activityVolumiOnlineAdapterData = adapterData;
    }


    //==============================================================================================
    //                                  LISTA SERIE PREFERITI
    //==============================================================================================
    private List<Serie> activityPreferitiSeries;

    /**
     * Same hand-over slot as the online list, kept separately for the favourites screen so the two
     * never overwrite each other.
     */
    public List<Serie> getActivityPreferitiSeries(){
        return this.activityPreferitiSeries;
    }

    public void setActivityPreferitiSeries(List<Serie> series){
        this.activityPreferitiSeries = series;
    }

    //==============================================================================================
    //                                  LISTA VOLUMI PREFERITI
    //==============================================================================================
    private String activityVolumiPreferitiTitoloSerie;
    /**
     * Raw list with the same casting rule as the online volumes data, paired with the favourites
     * series title above.
     */
    private ArrayList activityVolumiPreferitiAdapterData;

    public String getActivityVolumiPreferitiTitoloSerie(){
        return this.activityVolumiPreferitiTitoloSerie;
    }

    public void setActivityVolumiPreferitiTitoloSerie(String titoloSerie){
        this.activityVolumiPreferitiTitoloSerie = titoloSerie;
    }

    public ArrayList getActivityVolumiPreferitiAdapterData(){
        return this.activityVolumiPreferitiAdapterData;
    }

    public void setActivityVolumiPreferitiAdapterData(ArrayList adapterData){
        this.activityVolumiPreferitiAdapterData = adapterData;
    }

}
