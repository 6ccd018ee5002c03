package com.sellebex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.calrozo.sellebex24.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Collects pad start and stop events with wall-clock timestamps, then renders them into a 16-bit
 * stereo 44100 Hz WAV by mixing the samples.
 */
public class Recorder {

	public final static String RECORDS_FOLDER = "Sellebex records";
	private final static int OUTPUT_NUM_CHANNELS = 2;
	private final static int OUTPUT_BITS_PER_SAMPLE = 16;
	private final static int OUTPUT_SAMPLE_RATE = 44100;
	private ArrayList<PlayEvent> eventList;
	private long recordStartedAt;
	private long recordStoppedAt;
	private boolean isRecording;
	public static int EVENT_START = 0;
	public static int EVENT_STOP = 1;
	private static final int MSG_DONE = 1;
	private static final int MSG_ERROR = 2;
	private static AlertDialog progressDialog;
	private int peakValue;

	private final Context context;

	private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if ((msg.what == MSG_DONE || msg.what == MSG_ERROR) && progressDialog != null) {
				progressDialog.dismiss();
				if (msg.what == MSG_ERROR) {
					Toast.makeText(progressDialog.getContext(), R.string.save_file_error, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	public class PlayEvent {

		private String samplePath;
		private int sampleId;
		private boolean isUsingInternalSample;
		private float pitch;
		private long startedAt;
		private long stoppedAt;
		private int startedAtSamples;
		private int offsetSamples;

		public PlayEvent(int sampleId, long startedAt, float pitch) {
			isUsingInternalSample = true;
			offsetSamples = 0;
			stoppedAt = -1;
			startedAtSamples = -1;
			this.sampleId = sampleId;
			this.startedAt = startedAt;
			this.pitch = pitch;
			this.isUsingInternalSample = true;
		}

		public PlayEvent(String path, long startedAt, float pitch) {
			isUsingInternalSample = true;
			offsetSamples = 0;
			stoppedAt = -1;
			startedAtSamples = -1;
			this.samplePath = path;
			this.startedAt = startedAt;
			this.pitch = pitch;
			this.isUsingInternalSample = false;
		}

		public boolean isUsingInternalSample() {
			return isUsingInternalSample;
		}

		public int getSampleId() {
			return sampleId;
		}

		public String getSamplePath() {
			return samplePath;
		}

		public long getStartTime() {
			return startedAt;
		}

		public long getStopTime() {
			return stoppedAt;
		}

		public void setStopTime(long stopTime) {
			stoppedAt = stopTime;
		}

		public void setStartTimeInSamples(int time) {
			startedAtSamples = time;
		}

		public int getStartTimeInSamples() {
			return startedAtSamples;
		}

		public void setOffsetSamples(int offset) {
			offsetSamples = offset;
		}

		public int getOffsetSamples() {
			return offsetSamples;
		}

		public float getPitch() {
			return pitch;
		}
	}

	public Recorder(Context context) {

		this.context = context;

		eventList = new ArrayList<PlayEvent>();
		isRecording = false;
	}

	/**
	 * Start recording. Equal to clear current Record
	 */
	public void startRecording() {
		recordStartedAt = System.currentTimeMillis();
		isRecording = true;
		eventList.clear();
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void stopRecording() {
		recordStoppedAt = System.currentTimeMillis();
		isRecording = false;
	}

	public boolean isRecordEmpty() {
		if (eventList.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Method for saving current Record into Wav file
	 * 
	 * @param fName
	 *            Name for output file. If null or empty - generates name from
	 *            current time
	 */
	public void saveRecord(String fName, AlertDialog progressDialog) {

		// The dialog is kept in a static field so the static handler can dismiss it when rendering
		// ends. Each call replaces the previous dialog.
		this.progressDialog = progressDialog;

		if (eventList.size() == 0) {
			handler.sendEmptyMessage(MSG_DONE);
			return;
		}

		final String fileName;
		if (fName == null || fName.equals("")) {
			fileName = Long.toString(System.currentTimeMillis());
		} else {
			fileName = fName;
		}

		Thread recordingThread = new Thread(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				FileOutputStream outputFile;

				peakValue = 0;

				// The mix is built in chunks of at most 10 s, i.e. 882000 ints, so memory stays
				// bounded for long recordings.
				final int LIMIT_SAMPLES = convertMilisToSamples(10000);
				int samplesOffset = 0;
				long recordDuration = recordStoppedAt - recordStartedAt;
				int recordDurationInSamples = convertMilisToSamples(recordDuration);

				try {
					File wavFile;
					if (android.os.Build.VERSION.SDK_INT >= 8)
						wavFile = new File(Environment
								.getExternalStoragePublicDirectory(RECORDS_FOLDER)
								.getPath());
					else {
						wavFile = new File(Environment
								.getExternalStorageDirectory().getPath());
					}
					wavFile.mkdirs();
					wavFile.createNewFile();
					outputFile = new FileOutputStream(wavFile.getPath() + "/"
							+ fileName + ".wav");

					// Mixed ints go to tmpCache first, because the scaling factor is known only
					// after every chunk's peak has been seen.
					File cacheFile = new File(wavFile.getPath() + "/tmpCache");
					cacheFile.delete();
					FileOutputStream outputCacheFile = new FileOutputStream(
							cacheFile.getPath());

					/* WAVE header begin */
					byte[] wavHeader = new byte[44];
					ByteBuffer intToBytes4 = ByteBuffer.allocate(4);
					// "RIFF"
					wavHeader[0] = 82;
					wavHeader[1] = 73;
					wavHeader[2] = 70;
					wavHeader[3] = 70;
					// size of chanks
					intToBytes4
							.putInt(36 + recordDurationInSamples
									* OUTPUT_BITS_PER_SAMPLE / 8);
					// ByteBuffer is big-endian by default, so the bytes are copied in reverse to
					// get the little-endian order WAV needs.
					wavHeader[4] = intToBytes4.get(3);
					wavHeader[5] = intToBytes4.get(2);
					wavHeader[6] = intToBytes4.get(1);
					wavHeader[7] = intToBytes4.get(0);
					// "WAVE"
					wavHeader[8] = 87;
					wavHeader[9] = 65;
					wavHeader[10] = 86;
					wavHeader[11] = 69;
					// "fmt"
					wavHeader[12] = 102;
					wavHeader[13] = 109;
					wavHeader[14] = 116;
					wavHeader[15] = 32;
					wavHeader[16] = 0x10;
					wavHeader[17] = 0x00;
					wavHeader[18] = 0x00;
					wavHeader[19] = 0x00;
					// audio format: PCM=1
					wavHeader[20] = 1;
					wavHeader[21] = 0;
					// numChannels=2
					wavHeader[22] = 0x02;
					wavHeader[23] = 0;
					// sample rate
					intToBytes4.clear();
					intToBytes4.putInt(OUTPUT_SAMPLE_RATE);
					wavHeader[24] = intToBytes4.get(3);
					wavHeader[25] = intToBytes4.get(2);
					wavHeader[26] = intToBytes4.get(1);
					wavHeader[27] = intToBytes4.get(0);
					// bytesPerSec = sampleRate*bps*numChannels/8
					intToBytes4.clear();
					intToBytes4.putInt(OUTPUT_SAMPLE_RATE
							* OUTPUT_BITS_PER_SAMPLE * OUTPUT_NUM_CHANNELS / 8);
					wavHeader[28] = intToBytes4.get(3);
					wavHeader[29] = intToBytes4.get(2);
					wavHeader[30] = intToBytes4.get(1);
					wavHeader[31] = intToBytes4.get(0);
					// bytesPerBlock = bps*numChannels/8
					wavHeader[32] = OUTPUT_BITS_PER_SAMPLE
							* OUTPUT_NUM_CHANNELS / 8;
					wavHeader[33] = 0;
					// bitsPerSample
					wavHeader[34] = OUTPUT_BITS_PER_SAMPLE;
					wavHeader[35] = 0;
					// "data"
					wavHeader[36] = 100;
					wavHeader[37] = 97;
					wavHeader[38] = 116;
					wavHeader[39] = 97;
					// data section volume
					intToBytes4.clear();
					intToBytes4.putInt(recordDurationInSamples
							* OUTPUT_BITS_PER_SAMPLE / 8);
					wavHeader[40] = intToBytes4.get(3);
					wavHeader[41] = intToBytes4.get(2);
					wavHeader[42] = intToBytes4.get(1);
					wavHeader[43] = intToBytes4.get(0);
					/* Wave header end */
					outputFile.write(wavHeader);

					short[] sample;

					// Loading samples of play events and mixing them
					// (overlap-add) chunk by chunk into the output wave
					int[] outputWave = new int[Math.min(recordDurationInSamples
							- samplesOffset, LIMIT_SAMPLES)];
					// The list is used as a queue ordered by start time. Events are appended in
					// press order, and a re-queued event is reinserted by start time, so the head
					// is always the earliest pending event.
					while (eventList.size() > 0) {
						PlayEvent event = eventList.get(0);
						// loading sample to event
						int startTimeInSamples;
						sample = loadSample(event);
						if (sample.length == 0) {
							eventList.remove(0);
							continue;
						} else {
							startTimeInSamples = getEventStartTimeInSamples(event);
						}
						// an event starting at or after the end of record is
						// not heard
						if (startTimeInSamples >= recordDurationInSamples) {
							eventList.remove(0);
							continue;
						}
						// writing finished chunks to cache file until the
						// chunk containing the event start is reached
						while (startTimeInSamples >= outputWave.length
								+ samplesOffset) {
							if (!writeCacheIntoFile(outputWave, outputCacheFile)) {
								throw new IOException("Cannot write cache file");
							}
							samplesOffset += outputWave.length;
							outputWave = new int[Math.min(
									recordDurationInSamples - samplesOffset,
									LIMIT_SAMPLES)];
						}
						int i = 0;
						while (i < sample.length
								&& startTimeInSamples - samplesOffset + i < outputWave.length) {
							try {
								outputWave[startTimeInSamples - samplesOffset
										+ i] += sample[i];
							} catch (ArrayIndexOutOfBoundsException e) {
								Log.e("sellebex", "ArrayIndexOutOfBoundsException");
							}
							i++;

							// if sample playing was ended by short or long
							// click
							if (i == sample.length) {
								eventList.remove(0);
							}
							// if sample didn't end and we need to load new
							// chunk of memory
							else if (startTimeInSamples - samplesOffset + i == outputWave.length) {
								// sample continues past the end of record
								if (samplesOffset + outputWave.length >= recordDurationInSamples) {
									eventList.remove(0);
									break;
								}
								// setting new start event offset
								event.setOffsetSamples(i);
								event.setStartTimeInSamples(startTimeInSamples
										+ i);

								// moving the event to its place among the
								// events ordered by start time
								if (eventList.size() > 0) {

									// j starts at 1 because index 0 is the event itself. The event
									// goes before the first event starting at or after it, or at
									// the end. When it is the only event, it stays at the head.
									int j = 1;
									while (j < eventList.size()) {
										PlayEvent event_j = eventList.get(j);
										int eventTime_j = getEventStartTimeInSamples(event_j);
										if (getEventStartTimeInSamples(event) <= eventTime_j) {
											eventList.add(j, event);
											eventList.remove(0);
											break;
										} else if (j == eventList.size() - 1) {
											eventList.add(j + 1, event);
											eventList.remove(0);
											break;
										}
										j++;
									}

								}

								break; // break from while
							}
						}
					}
					if (!writeCacheIntoFile(outputWave, outputCacheFile)) {
						throw new IOException("Cannot write cache file");
					}
					// writing the silent chunks left after the last event
					while (samplesOffset + outputWave.length < recordDurationInSamples) {
						samplesOffset += outputWave.length;
						outputWave = new int[Math.min(
								recordDurationInSamples - samplesOffset,
								LIMIT_SAMPLES)];
						if (!writeCacheIntoFile(outputWave, outputCacheFile)) {
							throw new IOException("Cannot write cache file");
						}
					}
					outputCacheFile.close();

					// preparing cache file with output wave
					InputStream inputStream = new BufferedInputStream(
							new FileInputStream(cacheFile));

					int bufferSize = 100 * 1024;
					byte[] readBuffer = new byte[bufferSize];
					int len;

					/*
					 * nulifing must be divided in two parts. The first check
					 * is:
					 * Is it needed to reduce loudness at all? The second check
					 * is:
					 * How much loudness need to be reduced to keep dynamic
					 * range of recorded sound. We'll keep at least 45%
					 */
					float reduceCoef;
					try {
						// With peakValue 0 the float division yields infinity, which the clamp
						// turns into 1.
						reduceCoef = (float) Short.MAX_VALUE / peakValue;
					} catch (ArithmeticException e) {
						reduceCoef = 1;
					}
					// The mix is only ever attenuated, never amplified, and never below 0.45. A
					// peak of 65534 gives 0.5, and a peak of 100000 gives 0.45.
					reduceCoef = Math.min(1, reduceCoef);
					reduceCoef = Math.max(0.45f, reduceCoef);

					while ((len = inputStream.read(readBuffer)) != -1) {
						ByteBuffer bufferBytes = ByteBuffer.wrap(readBuffer, 0,
								len);
						bufferBytes.order(ByteOrder.LITTLE_ENDIAN);
						IntBuffer bufferInts = bufferBytes.asIntBuffer();
						int[] samplesInt = new int[bufferInts.capacity()];
						bufferInts.get(samplesInt);

						short[] samplesShort = new short[samplesInt.length];
						for (int i = 0; i < samplesInt.length; i++) {
							samplesShort[i] = (short) Math.max(Short.MIN_VALUE,
									Math.min(Short.MAX_VALUE, Math.round(samplesInt[i]
											* reduceCoef)));
						}
						if (!writeWaveIntoFile(samplesShort, outputFile)) {
							throw new IOException("Cannot write wave file");
						}
					}
					inputStream.close();
					outputFile.close();
					cacheFile.delete();

				} catch (IOException e) {
					handler.sendEmptyMessage(MSG_ERROR);
					return;
				}
				handler.sendEmptyMessage(MSG_DONE);
			}
		});

		recordingThread.start();

	}

	// writes Wave array of Integers into file. Gets total value of track as
	// well
	private boolean writeCacheIntoFile(int[] wave, FileOutputStream outputFile) {
		ByteBuffer outputBuffer = ByteBuffer.allocate(wave.length * 4);
		outputBuffer.order(ByteOrder.LITTLE_ENDIAN);

		for (int j = 0; j < wave.length; j++) {
			// The peak tracks the largest magnitude of mixed values across all chunks for the
			// final scaling.
			if (Math.abs(wave[j]) > peakValue) {
				peakValue = Math.abs(wave[j]);
			}
			outputBuffer.putInt(wave[j]);
		}
		boolean written = false;
		try {
			outputFile.write(outputBuffer.array());
			written = true;
		} catch (IOException e) {

		}
		return written;
	}

	// writes Wave array of Shorts into file
	private boolean writeWaveIntoFile(short[] wave, FileOutputStream outputFile) {
		ByteBuffer outputBuffer = ByteBuffer.allocate(wave.length * 2);
		outputBuffer.order(ByteOrder.LITTLE_ENDIAN);

		for (int j = 0; j < wave.length; j++) {
			outputBuffer.putShort(wave[j]);
		}
		boolean written = false;
		try {
			outputFile.write(outputBuffer.array());
			written = true;
		} catch (IOException e) {

		}
		return written;
	}

	private int getEventStartTimeInSamples(PlayEvent event) {
		int startTimeInSamples = event.getStartTimeInSamples();
		if (startTimeInSamples == -1) {
			long soundStartTime = event.getStartTime();
			startTimeInSamples = convertMilisToSamples(soundStartTime
					- recordStartedAt);
		}
		return startTimeInSamples;
	}

	// doubled because of 2 channels
	private int convertMilisToSamples(long timeMilis) {
		return (int) (2 * Math
				.round(((double) timeMilis / 1000d) * OUTPUT_SAMPLE_RATE));
	}

	/**
	 * Method to load wav file into short array
	 * 
	 * @param event
	 *            play event whose sample is loaded
	 * @return loaded pitched array. Array of two empty samples if file doesn't
	 *         exist, empty array on read error
	 */
	private short[] loadSample(PlayEvent event) {
		InputStream inputStream;
		short[] pitchedArray;
		if (event.isUsingInternalSample) {
			int sampleId = event.getSampleId();
			inputStream = context.getResources().openRawResource(sampleId);
		} else {
			try {
				inputStream = new FileInputStream(event.getSamplePath());
			} catch (FileNotFoundException e) {
				// could not found file
				pitchedArray = new short[2];
				return pitchedArray;
			}
		}

		float pitch = event.getPitch();

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		int bufferSize = 100 * 1024;
		byte[] readBuffer = new byte[bufferSize];
		int len;
		try {
			// skip header
			inputStream.skip(44);
			// The offset counts pitched shorts. This converts it to source bytes: offset 1000 at
			// pitch 1.5 skips 3000 bytes.
			int skip = Math.round(event.getOffsetSamples() * pitch / 2) * 4;
			inputStream.skip(skip);
			while ((len = inputStream.read(readBuffer)) != -1) {
				outputStream.write(readBuffer, 0, len);
			}

			// calculating EOF to prevent pitch refresh at the end of sample
			int samplesPlayed;
			// A stopped event is cut to its held duration in source shorts, less the part already
			// skipped: 500 ms at pitch 2 with no offset keeps 88200 shorts.
			if (event.getStopTime() != -1) {
				samplesPlayed = Math.max(0, Math.round(convertMilisToSamples(event
						.getStopTime() - event.getStartTime()) * pitch) - skip / 2);
			} else {
				samplesPlayed = outputStream.size() / 2;
			}

			ByteBuffer bufferBytes = ByteBuffer.wrap(outputStream.toByteArray(),
					0, Math.min(samplesPlayed * 2, outputStream.size()));
			bufferBytes.order(ByteOrder.LITTLE_ENDIAN);
			ShortBuffer bufferShorts = bufferBytes.asShortBuffer();
			int capacity = bufferShorts.capacity();
			// if odd, cutting out last short (it must never happen)
			if (capacity % 2 == 1)
				capacity--;
			short[] sampleArray = new short[capacity];
			bufferShorts.get(sampleArray, 0, capacity);

			// A higher pitch shortens the result: 88200 shorts at pitch 2 become 44100.
			pitchedArray = new short[Math.round(sampleArray.length / pitch)];

			for (int i = 0; i < pitchedArray.length - 2; i = i + 2) {
				// resampling by pitch, taking the nearest stereo frame
				int origSample = Math.min(sampleArray.length - 2,
				                          Math.round(i * pitch));
				// An odd index would swap left and right, so it is moved to the next frame start.
				if (origSample % 2 == 1) {
					origSample++;
				}
				pitchedArray[i] = sampleArray[origSample];
				pitchedArray[i + 1] = sampleArray[origSample + 1];
			}

			return pitchedArray;
		} catch (IOException e) {
			return new short[0];
		}
	}

	public void addEvent(int sampleId, int action, long timeStamp, float pitch) {
		if (action == EVENT_START) {
			eventList.add(new PlayEvent(sampleId, timeStamp, pitch));
		} else {
			// A stop applies only to the latest event of this sample. If that event is already
			// stopped, earlier ones are left alone.
			for (int i = eventList.size() - 1; i >= 0; i--) {
				PlayEvent event = eventList.get(i);
				if (event.getSampleId() == sampleId) {
					if (event.getStopTime() == -1) {
						event.setStopTime(timeStamp); // stopping current sample
					}
					break;
				}
			}
		}
	}

	public void addEvent(String path, int action, long timeStamp, float pitch) {
		if (action == EVENT_START) {
			eventList.add(new PlayEvent(path, timeStamp, pitch));
		} else {
			for (int i = eventList.size() - 1; i >= 0; i--) {
				PlayEvent event = eventList.get(i);
				if (!event.isUsingInternalSample() && event.getSamplePath().equals(path)) {
					if (event.getStopTime() == -1) {
						event.setStopTime(timeStamp); // stopping current sample
					}
					break;
				}
			}
		}
	}

	public void addEvent(int sampleId, int action, long timeStamp) {
		addEvent(sampleId, action, timeStamp, 1f);
	}

	public void addEvent(String path, int action, long timeStamp) {
		addEvent(path, action, timeStamp, 1f);
	}
}
