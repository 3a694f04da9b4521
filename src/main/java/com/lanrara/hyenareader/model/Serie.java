/*
 * Models a series with a title, a description, a preview and an adult flag, read from JSON objects
 * and written back as JSON text. toJSONString uses the same keys the JSONObject constructor reads.
 * Because of that, the output of getJSONStringFromList can be parsed again by
 * getListFromJSONArray. Two series are equal when their titles match.
 */
package com.lanrara.hyenareader.model;

import com.lanrara.hyenareader.commons.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Serie {
    private String titolo;
    private String descrizione;
    private String preview;
    private boolean adult;

    public Serie(String titolo, String descrizione, String preview, boolean adult) {
        this.titolo = titolo;
        this.descrizione = descrizione;
        this.preview = preview;
        this.adult = adult;
    }

    /**
     * All four keys are required; getString and getBoolean throw JSONException when one is
     * missing.
     */
    public Serie(JSONObject jObj) throws JSONException {
        this(jObj.getString(Constants.TITOLO),
                jObj.getString(Constants.DESCRIZIONE),
                jObj.getString("preview"),
                jObj.getBoolean("adult"));
    }

    public String getTitolo() {
        return this.titolo;
    }

    public String getDescrizione() {
        return this.descrizione;
    }

    public String getPreview() {
        return this.preview;
    }

    public boolean isAdult() {
        return this.adult;
    }

    @Override
    public String toString() {
        // Returning the title means anything that shows the object through toString shows the
        // series name.
        return titolo;
    }

    /**
     * One malformed element makes the whole result null rather than a partial list, so callers
     * must check for null.
     */
    public static List<Serie> getListFromJSONArray(JSONArray jArr){
        List<Serie> series = new ArrayList<Serie>();
        try {
            for (int i = 0; i < jArr.length(); i++){
                series.add(new Serie(jArr.getJSONObject(i)));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        return series;

    }

    /**
     * An empty list gives "[]"; two series give "[{...},{...}]" once the trailing comma is dropped
     * below.
     */
    public static String getJSONStringFromList(List<Serie> series){
        StringBuilder outputBuilder = new StringBuilder();
        outputBuilder.append("[");
        for (Serie serie : series) {
            outputBuilder.append(serie.toJSONString());
            outputBuilder.append(",");
        }
        // drop the trailing comma, if any element was written
        if (!series.isEmpty()) {
            outputBuilder.deleteCharAt(outputBuilder.length()-1);
        }
        outputBuilder.append("]");
        return outputBuilder.toString();
    }

    public String toJSONString(){
        // Each string is quoted and escaped so that any text reads back.
        String jTitolo = JSONObject.quote(titolo);
        String jDescrizione = JSONObject.quote(descrizione);
        String jPreview = JSONObject.quote(preview);
        // The boolean is written as bare true or false, which JSON reads back as a boolean, not a
        // string.
        String jAdult = adult + "";
        return "{"
        + "\"" + Constants.TITOLO + "\""
        + ":"
        + jTitolo
        + ","
        + "\"" + Constants.DESCRIZIONE + "\""
        + ":"
        + jDescrizione
        + ","
        + "\"" + "preview" + "\""
        + ":"
        + jPreview
        + ","
        + "\"" + "adult" + "\""
        + ":"
        + jAdult
        + "}";
    }

    @Override
    public boolean equals(Object o) {
        // Compares titles only; description, preview and adult flag play no part.
        Serie s = (Serie)o;
        return this.titolo.equals(s.getTitolo());
    }
}
