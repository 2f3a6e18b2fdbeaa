package com.brarilia.common;

/**
 * Marker for the models that are sent to or read from the backend with Gson.
 */
public interface GSONModel {
}
