/*
 * Models a volume of a series together with its chapters, using the same status, progress and
 * handler scheme as a chapter. It loads from a JSON object plus a series title passed separately,
 * because toJSON writes the title, URL, flag and chapters but not the series. getListFromJSONArray
 * builds all the volumes of one series that way. Volumes sort newest first by the latest date
 * among their chapters.
 */
package com.lanrara.hyenareader.model;

import com.lanrara.hyenareader.commons.Constants;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Volume implements Comparable<Volume>, Item{
    /**
     * The series title is not part of the JSON form; it comes from the caller and can be changed
     * through setSerie.
     */
    private String serie;
    private String titolo;
    private String url;
    private boolean downloaded;
    private ArrayList<Capitolo> capitoli;

    private double currentPercent;
    private Status status;

    private VolumeHandler handler;

    public interface VolumeHandler {
        void changeCurrentStatus(Volume volume, Status newStatus);
        void changeCurrentPercent(Volume volume, double currentPercent);
    }

    public Volume(String serie, String titolo, String url, boolean downloaded, ArrayList<Capitolo> capitoli) {
        this.serie = serie;
        this.titolo = titolo;
        this.url = url;
        this.downloaded = downloaded;
        // A null list becomes an empty one, so getCapitoli and the date scan never meet null.
        if (capitoli == null){
            this.capitoli = new ArrayList<>();
        }else{
            this.capitoli = capitoli;
        }

        this.status = downloaded ? Status.DOWNLOADED : Status.TO_DOWNLOAD;

        this.currentPercent = 0;
    }

    /**
     * The volume flag defaults to false when its key is missing, while the title, url and capitoli
     * keys are required and throw JSONException when absent.
     */
    public Volume(JSONObject volumeJson, String serie) throws JSONException{
        this.serie = serie;
        this.titolo = volumeJson.getString(Constants.TITOLO);
        this.url = volumeJson.getString(Constants.URL);

        this.downloaded = volumeJson.has(Constants.DOWNLOADED) ? volumeJson.getBoolean(Constants.DOWNLOADED) : false;

        this.status = downloaded ? Status.DOWNLOADED : Status.TO_DOWNLOAD;

        this.currentPercent = 0;

        //Append Chapters
        JSONArray capitoliJson = volumeJson.getJSONArray(Constants.CAPITOLI);
        // Chapters are kept in JSON order, unsorted.
        capitoli = new ArrayList<>();
        for (int k=0; k<capitoliJson.length(); k++) {
            capitoli.add(new Capitolo(capitoliJson.getJSONObject(k)));
        }
    }

    public JSONObject toJSON() throws JSONException{
        JSONObject volumeJson = new JSONObject();

        volumeJson.put(Constants.TITOLO, titolo);
        volumeJson.put(Constants.URL, url);
        volumeJson.put(Constants.DOWNLOADED, downloaded);
        JSONArray capitoliJson = new JSONArray();
        // Each chapter writes its own object, so the nested array has the shape the constructor
        // reads back.
        for (Capitolo capitolo : capitoli) {
            capitoliJson.put(capitolo.toJSON());
        }
        volumeJson.put(Constants.CAPITOLI, capitoliJson);

        return volumeJson;
    }

    public String getSerie() {
        return serie;
    }

    public String getTitolo() {
        return titolo;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this volume.
     */
    public ArrayList<Capitolo> getCapitoli() {
        return capitoli;
    }

    public Status getStatus() {
        return status;
    }

    public double getCurrentPercent() {
        return currentPercent;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * Follows the same status-to-flag rule as a chapter; the volume's chapters are not touched.
     */
    public void setStatus(Status status) {
        this.status = status;

        if (this.status == Status.DOWNLOADED) {
            downloaded = true;
        }else if (this.status == Status.TO_DOWNLOAD) {
            downloaded = false;
        }

        if (handler != null) {
            handler.changeCurrentStatus(this, status);
        }
    }

    public void setCurrentPercent(double currentPercent) {
        this.currentPercent = currentPercent;
        if (handler != null) {
            handler.changeCurrentPercent(this, currentPercent);
        }
    }

    public void setHandler(VolumeHandler handler) {
        this.handler = handler;
    }

    //sorts the volume holding the most recent chapter first
    @Override
    public int compareTo(Volume another) {
        // 0 on a tie; a volume with no dated chapter goes last.
        Date currentDate = getUltimaData();
        // For example, with a latest date of 2015.06.20 here and 2015.05.01 there, the reversed
        // comparison below returns a negative number, so this volume comes first.
        Date anotherDate = another.getUltimaData();
        if (currentDate == null || anotherDate == null) {
            return currentDate == anotherDate ? 0 : (currentDate == null ? 1 : -1);
        }
        return anotherDate.compareTo(currentDate);
    }

    /**
     * A linear scan for the latest chapter date that skips undated chapters; it returns null when
     * no chapter has a date, including for an empty list.
     */
    private Date getUltimaData() {
        Date currentDate = null;
        for (Capitolo capitolo : capitoli) {
            if (capitolo.getData() != null && (currentDate == null || capitolo.getData().after(currentDate))) {
                currentDate = capitolo.getData();
            }
        }
        return currentDate;
    }

    /**
     * Unlike the series list helper, a bad element throws JSONException instead of returning null,
     * and every volume gets the same series title.
     */
    public static ArrayList<Volume> getListFromJSONArray(JSONArray volumesJson, String serie) throws JSONException {
        ArrayList<Volume> volumes = new ArrayList<>();
        for (int j=0; j<volumesJson.length(); j++) {
            JSONObject volumeJson = volumesJson.getJSONObject(j);
            volumes.add(new Volume(volumeJson, serie));
        }

        return volumes;
    }


}
