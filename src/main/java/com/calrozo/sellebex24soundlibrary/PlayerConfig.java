/*
 * Holds a samples directory, a records directory and an internal-samples flag, set once by the
 * constructor in package-visible fields.
 */
package com.calrozo.sellebex24soundlibrary;

public class PlayerConfig {

    String samplesDir;
    String recordsDir;
    boolean useInternalSamples;

    public PlayerConfig(String samplesDir, String recordsDir, boolean useInternalSamples) {

        this.samplesDir = samplesDir;
        this.recordsDir = recordsDir;
        this.useInternalSamples = useInternalSamples;
    }
}
