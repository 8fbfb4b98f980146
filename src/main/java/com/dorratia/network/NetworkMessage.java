/*
 * Carries the outcome of one HTTP call back to callers, who check getErrorCode before reading
 * getResponse, which may be null.
 */
package com.dorratia.network;

/**
 * The outcome of one HTTP call: the body, or an error code (0 when none).
 */
public class NetworkMessage {

	int errorCode = 0;
	String response = null;

	public int getErrorCode() {
		return errorCode;
	}

	public String getResponse() {
		return response;
	}
}
