/*
 * Holds one preset's name and its per-sample settings: sample sources, colour indexes and
 * stop-on-release flags, each read by index. Samples come either from resource ids or from file
 * paths, chosen by the constructor and reported by isUsingInternalSamples, and only the matching
 * getter has data. Each constructor copies the arrays it is given.
 */
package com.sellebex;

public class Preset {
	private String name;
	private int samples[];						// id in resources
	private String[] samplePaths;
	private boolean useInternalSamples;
	private byte[] colors;						// number in array of colors
	private boolean[] stopOnRelease;
	
	public Preset(String name, int sampleRes[], byte colorNum[], boolean stopOnReleaseVal[]){
		this.name = name;
		samples = new int[sampleRes.length];
		System.arraycopy(sampleRes, 0, samples, 0, sampleRes.length);
		colors = new byte[sampleRes.length];
		// colorNum must hold at least as many entries as there are samples, while stopOnRelease
		// keeps its own length.
		System.arraycopy(colorNum, 0, colors, 0, sampleRes.length);
		stopOnRelease = new boolean[stopOnReleaseVal.length];
		System.arraycopy(stopOnReleaseVal, 0, stopOnRelease, 0, stopOnReleaseVal.length);
		useInternalSamples = true;
	}
	
	public Preset(String name, String[] samplePaths, byte colorNum[], boolean stopOnReleaseVal[]){
		this.name = name;
		this.samplePaths = new String[samplePaths.length];
		System.arraycopy(samplePaths, 0, this.samplePaths, 0, samplePaths.length);
		colors = new byte[samplePaths.length];
		System.arraycopy(colorNum, 0, colors, 0, samplePaths.length);
		stopOnRelease = new boolean[stopOnReleaseVal.length];
		System.arraycopy(stopOnReleaseVal, 0, stopOnRelease, 0, stopOnReleaseVal.length);
		useInternalSamples = false;
	}
	
	public boolean isUsingInternalSamples(){
		return useInternalSamples;
	}
	
	/**
	 * Valid only for presets built from resource ids; getSamplePath is valid only for path-based
	 * presets.
	 */
	public int getSample(int num){
		return samples[num];
	}
	
	public String getSamplePath(int num){
		return samplePaths[num];
	}
	
	public String getName(){
		return name;
	}
	
	public byte getColor(int num){
		return colors[num];
	}

	public boolean getStopOnRelease(int num){
		return stopOnRelease[num];
	}
}
