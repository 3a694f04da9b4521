package com.lanrara.hyenareader.commons;

import android.content.Context;

import com.lanrara.hyenareader.activities.GenericActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton that talks HTTP to the one server the app reads from. Every request
 * returns the reply's text, or an empty string on any failure: callers parse it as a JSON array
 * and show their error dialog when it doesn't parse.
 */
public class RequestManager {

    /**
     * Base address of the server: the stand-in server in stubs/, on this machine.
     */
    public static final String SERVER_URL = "http://localhost:8080/";

    private static RequestManager ourInstance = new RequestManager();

    public static RequestManager getInstance() {
        return ourInstance;
    }

    private RequestManager() {

    }

    public String getStringSerie() {
        return richiesta("serie", null);
    }

    public String getStringVolumi(String titoloSerie) {
        return richiesta("volumi?serie=" + codifica(titoloSerie), null);
    }

    public String getStringCapitolo(String titoloCapitolo, String titoloSerie) {
        return richiesta("capitolo?serie=" + codifica(titoloSerie) + "&capitolo=" + codifica(titoloCapitolo), null);
    }

    /**
     * Sends the registration id with the activity's favourite titles; blocks, so callers run it off
     * the UI thread.
     */
    public void sendJoinRequest(String registrationId, GenericActivity activity) {
        Set<String> preferite = activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getStringSet("preferite", new HashSet<String>());
        try {
            JSONObject join = new JSONObject();
            join.put("registrationId", registrationId);
            join.put("preferite", new JSONArray(preferite));
            richiesta("join", join.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String codifica(String testo) {
        try {
            return URLEncoder.encode(testo, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A GET, or a POST of corpo when it is not null.
     */
    private String richiesta(String percorso, String corpo) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SERVER_URL + percorso).openConnection();
            if (corpo != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(corpo.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream risposta = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int letti;
            while ((letti = in.read(buffer)) != -1) {
                risposta.write(buffer, 0, letti);
            }
            in.close();
            return risposta.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
