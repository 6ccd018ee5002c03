/*
 * Empty marker type; parsers cast it to the concrete error-data class.
 */
package com.calrozo.serverlogic;

public interface ServerErrorData {}
