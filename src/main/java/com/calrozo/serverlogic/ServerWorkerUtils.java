/*
 * Empty class with no members, state or behaviour.
 */
package com.calrozo.serverlogic;

public class ServerWorkerUtils {
}
