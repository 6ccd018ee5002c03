/*
 * Contract for a component that starts user-initiated sign-in and reports whether the last login
 * failed.
 */
package com.calrozo.sellebex24baseapp.selleBexAppStructure;

public interface SelleBexLoginWorker {
    public void beginUserInitiatedSignIn();
    public boolean didLastLoginOperationFailed();
}
