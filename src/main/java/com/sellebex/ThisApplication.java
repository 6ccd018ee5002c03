/*
 * Holds app-wide state for the life of the process: preset ids, names and per-preset sample
 * resource lists, a financial byte array, and a flag for a coins report in progress. The preset
 * tables are built lazily. Each getter, and createPreset, calls initPresets while its field is
 * still null, and initPresets fills all three together only once. getTime is a standalone helper
 * that asks a network time server for the current time and falls back to the device clock.
 */
package com.sellebex;

import android.app.Application;
import android.util.Log;

import com.calrozo.sellebex24.R;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.net.time.TimeTCPClient;

public class ThisApplication extends Application {
	
	private String[] presetsIds;
    private String newPresetId;
	private byte[] financialData;
    
	/**
	 * Maps a preset id to the raw resource ids of its samples, one per pad. It is null until
	 * initPresets runs, and its non-null state is what stops initPresets from running again.
	 */
	private HashMap<String, int[]> samplesLists;

	public static final int FIN_INFO_COINS_START = 0;
	public static final int FIN_INFO_COINS_END = 1;
    public static final int FIN_INFO_PRESETS_UNLOCK_STATE_START = 10;
    public static final int FIN_INFO_PRESETS_UNLOCK_STATE_END = 99;

	private boolean sendingManyCoinsReport;

	public ThisApplication()
	{
		presetsNames = null;
		presetsIds = null;
		newPresetId = null;
       	samplesLists = null;
		sendingManyCoinsReport = false;
	}

	public boolean manyCoinsReportIsSending()
	{
		return sendingManyCoinsReport;
	}

	public void setSendingManyCoinsIsReport(boolean isSending)
	{
		sendingManyCoinsReport = isSending;
	}
	
	public void setFinancialData(byte[] fData)
	{
		financialData = fData;
	}
	
	public byte[] getFinancialData()
	{	
		return financialData;
	}
	
    private String[] presetsNames;
    public String[] getPresetNames()
    {
    	if (presetsNames == null)
    		initPresets();
    	
    	return presetsNames;
    }
	
	public String[] getPresetIds()
	{
		if (presetsIds == null)
			initPresets();
		
		return presetsIds;
	}
	
    public void setNewPresetId(String id)
    {
        newPresetId = id;
    }
    
    public String getNewPresetId()
    {
        return newPresetId;
    }

	public int[] getSamplesIds(String id)
	{
		if (samplesLists == null)
			initPresets();
        
		// Returns null for an id with no entry; initPresets fills only "1".
		return samplesLists.get(id);
	}

	public static Calendar getTime(String timeZone) {
        // Starts from the device clock in the requested zone, so the returned calendar still holds
        // local time if the network request fails.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        try {
            TimeTCPClient client = new TimeTCPClient();
            // The timeout is 30 000 ms, so an unreachable server can hold the calling thread for
            // up to half a minute.
            client.setDefaultTimeout(30 * 1000); //30 sec
            client.connect("nist.time.nosc.us");

            Date date = client.getDate();
            cal.setTime(date);
        } catch (IOException ex) {
            // Only IOException is caught; the caller gets the local-clock calendar with no error
            // signal.
            Log.e("drum pads 24", "IOException while retrieving internet time");
        }
        return cal;
    }
    
    public Preset createPreset(String id)
    {
    	// Pad color codes use the scale of Tools.getColorCode: 0 is the default, 1 purple, 2 green
    	// and 3 orange.
    	byte[] padsColors = new byte[24];
    	boolean[] el = new boolean[24];
    	
    	if (samplesLists == null)
    		initPresets();
    		
    	padsColors[0] = 0;
        padsColors[1] = 0;
        padsColors[2] = 1;
        padsColors[3] = 2;
        padsColors[4] = 2;
        padsColors[5] = 2;
        padsColors[6] = 3;
        padsColors[7] = 3;
        padsColors[8] = 3;
        padsColors[9] = 1;
        padsColors[10] = 0;
        padsColors[11] = 2;
        padsColors[12] = 0;
        padsColors[13] = 0;
        padsColors[14] = 0;
        padsColors[15] = 2;
        padsColors[16] = 2;
        padsColors[17] = 2;
        padsColors[18] = 3;
        padsColors[19] = 3;
        padsColors[20] = 3;
        padsColors[21] = 1;
        padsColors[22] = 1;
        padsColors[23] = 1;
    	
    	// el is true for pads 3–5 and 15–17 and false for the other 18 pads.
    	el[0] = false;
    	el[1] = false;
    	el[2] = false;
    	el[3] = true;
    	el[4] = true;
    	el[5] = true;
    	el[6] = false;
    	el[7] = false;
    	el[8] = false;
    	el[9] = false;
    	el[10] = false;
    	el[11] = false;
    	el[12] = false;
    	el[13] = false;
    	el[14] = false;
    	el[15] = true;
    	el[16] = true;
    	el[17] = true;
    	el[18] = false;
    	el[19] = false;
    	el[20] = false;
    	el[21] = false;
    	el[22] = false;
    	el[23] = false;

    	
    	// Name slot 0 and samples key "1" hold the built-in preset that initPresets fills.
    	return new Preset(presetsNames[0], samplesLists.get("1"), padsColors, el);
    }
    
    public void initPresets()
	{        
    	// The guard is on samplesLists alone, and names and ids are assigned in the same pass, so
    	// all three become non-null together.
    	if (samplesLists == null)
    		samplesLists = new HashMap<String, int[]>();
    	else
    		return;
    
	    // internal preset
	    int[] ids = {
    		R.raw.preset04_1, R.raw.preset04_2, R.raw.preset04_3, R.raw.preset04_4, R.raw.preset04_5, R.raw.preset04_6,
	        R.raw.preset04_7, R.raw.preset04_8, R.raw.preset04_9, R.raw.preset04_10, R.raw.preset04_11, R.raw.preset04_12,
	        R.raw.preset04_13, R.raw.preset04_14, R.raw.preset04_15, R.raw.preset04_16, R.raw.preset04_17, R.raw.preset04_18,
	        R.raw.preset04_19, R.raw.preset04_20, R.raw.preset04_21, R.raw.preset04_22, R.raw.preset04_23, R.raw.preset04_24
	    };
	    // Stores a copy, so the array in the map is separate from the local literal.
	    samplesLists.put("1", ids.clone());
    	presetsNames = new String[4];
    	presetsNames[0] = getResources().getString(R.string.preset_exp_hip_hop);
    	
    	// ids
    	presetsIds = new String[4];
    	presetsIds[0] = "1";
    
	}
}
