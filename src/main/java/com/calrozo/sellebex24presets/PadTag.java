/*
 * Pairs a tag id with a sample number; both are set in the constructor and read back through
 * getters, with no setters.
 */
package com.calrozo.sellebex24presets;

public class PadTag {

    int mTagId;
    int mSampleNumber;

    public PadTag(int tagId, int sampleNumber) {
        mTagId = tagId;
        mSampleNumber = sampleNumber;
    }

    public int getTagId() {
        return mTagId;
    }

    public int getSampleNumber() {
        return mSampleNumber;
    }
}
