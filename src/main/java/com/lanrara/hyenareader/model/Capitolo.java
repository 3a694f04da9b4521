/*
 * Models one chapter: its title, its read and download URLs, its date and its download progress.
 * It is built either from plain values or from a JSON object, and toJSON writes the same keys back
 * so a chapter can be stored and reloaded. setStatus keeps the status and the downloaded flag in
 * step. Progress and status changes are pushed to an optional handler so a view can update.
 * Chapters sort by date and are equal when their title and date match.
 */
package com.lanrara.hyenareader.model;

import com.lanrara.hyenareader.commons.Constants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Capitolo implements Comparable<Capitolo> ,Item {

    private String titolo;
    private String readUrl;
    private String downloadUrl;
    private Date data;
    private boolean downloaded;

    private double currentPercent;
    private Status status;

    /**
     * Optional listener; while it is null, changes are stored without any notification.
     */
    private CapitoloHandler handler;

    /**
     * Callbacks fire after the new value is stored, on whatever thread called the setter.
     */
    public interface CapitoloHandler {
        void changeCurrentStatus(Capitolo capitolo, Status newStatus);
        void changeCurrentPercent(Capitolo capitolo, double currentPercent);
    }

    public Capitolo(String titolo, String readUrl, String downloadUrl, Date data, boolean downloaded){
        this.titolo = titolo;
        this.readUrl = readUrl;
        this.downloadUrl = downloadUrl;
        this.data = data;
        this.downloaded = downloaded;

        // The initial status follows the flag: true gives DOWNLOADED, false gives TO_DOWNLOAD.
        this.status = downloaded ? Status.DOWNLOADED : Status.TO_DOWNLOAD;

        this.currentPercent = 0;
    }

    public Capitolo(JSONObject capitoloJson) throws JSONException{
        this.titolo = capitoloJson.getString(Constants.TITOLO);
        // Keeps the text from the first "Capitolo" on, e.g. "Vol. 3 Capitolo 12" becomes "Capitolo
        // 12"; titles without the word stay whole.
        if (titolo.contains("Capitolo")) {
            titolo = titolo.substring(titolo.indexOf("Capitolo"));
        }
        // getString throws JSONException when a key is missing, so the title, both URLs and the
        // date are all required.
        this.readUrl = capitoloJson.getString(Constants.READ_URL);
        this.downloadUrl = capitoloJson.getString(Constants.DOWNLOAD_URL);

        String rawData = capitoloJson.getString(Constants.DATA);
        data = null;
        // The relative words are matched ignoring case; "oggi" gives the current moment, "ieri"
        // the same time one day earlier.
        if (rawData.equalsIgnoreCase("oggi")) {
            data = new Date();
        } else if (rawData.equalsIgnoreCase("ieri")) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            data = cal.getTime();
        } else {
            // Drops everything up to the first comma, e.g. "xyz, 2015.06.20" gives "2015.06.20";
            // with no comma indexOf is -1, so the whole trimmed string is kept.
            rawData = rawData.substring(rawData.indexOf(",") + 1).trim();
            DateFormat format = new SimpleDateFormat("yyyy.MM.dd");
            try {
                // Text that does not parse leaves data null instead of failing the constructor.
                data = format.parse(rawData);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A missing key counts as not downloaded, so JSON without the flag still loads.
        this.downloaded = capitoloJson.has(Constants.DOWNLOADED) ? capitoloJson.getBoolean(Constants.DOWNLOADED) : false ;

        this.status = downloaded ? Status.DOWNLOADED : Status.TO_DOWNLOAD;

        this.currentPercent = 0;
    }

    public JSONObject toJSON() throws JSONException{
        JSONObject capitoloJson = new JSONObject();

        capitoloJson.put(Constants.TITOLO, titolo);
        capitoloJson.put(Constants.READ_URL, readUrl);
        capitoloJson.put(Constants.DOWNLOAD_URL, downloadUrl);
        // Written in the "yyyy.MM.dd" form the JSON constructor reads; no date reads back as none.
        capitoloJson.put(Constants.DATA, data != null ? new SimpleDateFormat("yyyy.MM.dd").format(data) : "");
        capitoloJson.put(Constants.DOWNLOADED, downloaded);

        return capitoloJson;
    }

    public String getTitolo() {
        return titolo;
    }

    public String getReadUrl() {
        return readUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public Date getData() {
        return data;
    }


    public boolean isDownloaded() {
        return downloaded;
    }

    public Status getStatus() {
        return status;
    }

    public double getCurrentPercent() {
        return currentPercent;
    }

    /**
     * Changes only the flag; unlike setStatus, it leaves status at its old value.
     */
    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * Only DOWNLOADED and TO_DOWNLOAD change the flag; IN_ATTESA, DOWNLOADING and LOCKED leave it
     * as it was, and the handler is called in every case.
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

    /**
     * There is no range check; the value is stored and forwarded as given.
     */
    public void setCurrentPercent(double currentPercent) {
        this.currentPercent = currentPercent;
        if (handler != null) {
            handler.changeCurrentPercent(this, currentPercent);
        }
    }

    public void setHandler(CapitoloHandler handler) {
        this.handler = handler;
    }

    //from earliest to newest
    @Override
    public int compareTo(Capitolo another) {
        // A chapter with no date goes after every dated one; two chapters with no date go by title.
        if (this.data != null && another.data != null) {
            return this.data.compareTo(another.data);
        }
        if (this.data != null || another.data != null) {
            // For example, when this chapter has a date and the other has none, the result is -1
            // and this chapter sorts first.
            return this.data == null ? 1 : -1;
        }

        return this.titolo.compareTo(another.titolo);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the title and date only; URLs, flag, status and progress are ignored,
        // which matches hashCode below.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Capitolo capitolo = (Capitolo) o;

        if (data != null ? !data.equals(capitolo.data) : capitolo.data != null) return false;
        return titolo.equals(capitolo.titolo);

    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal chapters get equal hashes.
        int result = titolo.hashCode();
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }
}
