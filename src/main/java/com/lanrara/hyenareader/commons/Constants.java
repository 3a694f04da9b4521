/*
 * JSON keys shared by the model classes when they parse and when they serialise, so that reading
 * and writing use the same field names.
 */
package com.lanrara.hyenareader.commons;

public class Constants {

    public static final String TITOLO = "titolo";
    public static final String URL = "url";

    public static final String CAPITOLI = "capitoli";
    public static final String READ_URL = "readUrl";
    public static final String DOWNLOAD_URL = "downloadUrl";
    public static final String DATA = "data";
    public static final String DOWNLOADED = "downloaded";

    public static final String DESCRIZIONE = "descrizione";



}
