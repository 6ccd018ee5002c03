/*
 * Contract for starting a user-initiated sign-in and reporting whether the last login attempt
 * failed.
 */
package com.calrozo.sellebex24configs;

public interface SelleBexLoginWorker {
    void beginUserInitiatedSignIn();
    boolean didLastLoginOperationFailed();
}
