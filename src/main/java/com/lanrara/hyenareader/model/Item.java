/*
 * Marker interface with no methods, implemented by chapters and volumes.
 */
package com.lanrara.hyenareader.model;

public interface Item {
}
