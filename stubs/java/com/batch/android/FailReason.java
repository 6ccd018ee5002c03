// Stand-in for the Batch SDK: why a request to the Batch server failed.
package com.batch.android;

public enum FailReason {
    NETWORK_ERROR,
    INVALID_API_KEY,
    DEACTIVATED_API_KEY,
    UNEXPECTED_ERROR
}
