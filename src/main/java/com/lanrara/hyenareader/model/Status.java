/*
 * Download states shared by chapters and volumes; two set the flag.
 */
package com.lanrara.hyenareader.model;

public enum Status {
    TO_DOWNLOAD,
    DOWNLOADED,
    IN_ATTESA,
    DOWNLOADING,
    LOCKED
}
