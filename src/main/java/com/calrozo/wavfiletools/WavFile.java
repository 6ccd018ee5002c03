package com.calrozo.wavfiletools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Reads and writes integer PCM WAV files (RIFF/WAVE). Samples are handled as ints, one row per
 * channel; written files get the canonical 44-byte header, whose sizes close() sets to the frames
 * actually written.
 */
public class WavFile {

    private static final int HEADER_SIZE = 44;
    private static final int FORMAT_PCM = 1;
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;

    private final File mFile;
    private final boolean mIsWriting;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private boolean mIsClosed = false;

    private int mNumChannels;
    private long mSampleRate;
    private int mValidBits;
    private int mBytesPerSample;
    private int mBlockAlign;
    private long mNumFrames;
    private long mFrameCounter = 0;

    private WavFile(File file, boolean isWriting) {
        mFile = file;
        mIsWriting = isWriting;
    }

    /**
     * Creates (or overwrites) the file and writes the header for numFrames frames; the frames are
     * then added with writeFrames.
     */
    public static WavFile newWavFile(File file, int numChannels, long numFrames, int validBits, long sampleRate)
            throws IOException, WavFileException {
        if (numChannels < 1 || numChannels > 65535) {
            throw new WavFileException("Illegal number of channels: " + numChannels);
        }
        if (validBits < 8 || validBits > 32) {
            throw new WavFileException("Illegal number of valid bits: " + validBits);
        }
        if (sampleRate < 1 || sampleRate > 0xFFFFFFFFL) {
            throw new WavFileException("Illegal sample rate: " + sampleRate);
        }

        WavFile wav = new WavFile(file, true);
        wav.mNumChannels = numChannels;
        wav.mSampleRate = sampleRate;
        wav.mValidBits = validBits;
        wav.mBytesPerSample = (validBits + 7) / 8;
        wav.mBlockAlign = wav.mBytesPerSample * numChannels;
        wav.mNumFrames = numFrames;

        long dataSize = numFrames * wav.mBlockAlign;
        if (numFrames < 0 || 36 + dataSize > 0xFFFFFFFFL) {
            throw new WavFileException("Illegal number of frames: " + numFrames);
        }

        byte[] header = new byte[HEADER_SIZE];
        putAscii("RIFF", header, 0);
        putLE(36 + dataSize, header, 4, 4);
        putAscii("WAVE", header, 8);
        putAscii("fmt ", header, 12);
        putLE(16, header, 16, 4);
        putLE(FORMAT_PCM, header, 20, 2);
        putLE(numChannels, header, 22, 2);
        putLE(sampleRate, header, 24, 4);
        putLE(sampleRate * wav.mBlockAlign, header, 28, 4);
        putLE(wav.mBlockAlign, header, 32, 2);
        putLE(validBits, header, 34, 2);
        putAscii("data", header, 36);
        putLE(dataSize, header, 40, 4);

        wav.mOutputStream = new BufferedOutputStream(new FileOutputStream(file));
        try {
            wav.mOutputStream.write(header);
        } catch (IOException e) {
            wav.mOutputStream.close();
            throw e;
        }
        return wav;
    }

    /**
     * Opens a WAV file for reading.
     *
     * @param allowProtected also accept the protected format field WavFileUtils.protectWavFile
     *                       writes (the samples themselves are plain PCM)
     * @param readData       false reads only the header: the file is closed at once and
     *                       readFrames is not available
     */
    public static WavFile openWavFile(File file, boolean allowProtected, boolean readData)
            throws IOException, WavFileException {
        WavFile wav = new WavFile(file, false);
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        wav.mInputStream = in;
        try {
            wav.readHeader(file.length(), allowProtected);
        } catch (IOException | WavFileException e) {
            in.close();
            throw e;
        }
        if (!readData) {
            in.close();
            wav.mInputStream = null;
        }
        return wav;
    }

    private void readHeader(long fileLength, boolean allowProtected) throws IOException, WavFileException {
        byte[] riff = new byte[12];
        if (!readFully(riff, riff.length)) {
            throw new WavFileException("File is too short to be a WAV file: " + mFile);
        }
        if (!"RIFF".equals(getAscii(riff, 0)) || !"WAVE".equals(getAscii(riff, 8))) {
            throw new WavFileException("Not a RIFF/WAVE file: " + mFile);
        }
        long position = 12;
        boolean hasFormat = false;
        byte[] chunkHeader = new byte[8];

        while (true) {
            if (!readFully(chunkHeader, 8)) {
                throw new WavFileException(hasFormat ? "No data chunk in " + mFile : "No format chunk in " + mFile);
            }
            position += 8;
            String chunkId = getAscii(chunkHeader, 0);
            long chunkSize = getLE(chunkHeader, 4, 4);

            if (chunkId.equals("fmt ")) {
                if (chunkSize < 16 || chunkSize > 1024) {
                    throw new WavFileException("Bad format chunk size: " + chunkSize);
                }
                byte[] fmt = new byte[(int) chunkSize];
                if (!readFully(fmt, fmt.length)) {
                    throw new WavFileException("Format chunk is cut off in " + mFile);
                }
                position += chunkSize;
                int formatCode = (int) getLE(fmt, 0, 2);
                if (formatCode == FORMAT_EXTENSIBLE && chunkSize >= 40) {
                    formatCode = (int) getLE(fmt, 24, 2);
                }
                boolean isProtected = formatCode >= 256 && formatCode <= 511;
                if (formatCode != FORMAT_PCM && !(allowProtected && isProtected)) {
                    throw new WavFileException("Only PCM WAV files are supported, format code: " + formatCode);
                }
                mNumChannels = (int) getLE(fmt, 2, 2);
                mSampleRate = getLE(fmt, 4, 4);
                mBlockAlign = (int) getLE(fmt, 12, 2);
                mValidBits = (int) getLE(fmt, 14, 2);
                mBytesPerSample = (mValidBits + 7) / 8;
                if (mNumChannels < 1 || mValidBits < 8 || mValidBits > 32 || mSampleRate < 1
                        || mBlockAlign < mBytesPerSample * mNumChannels) {
                    throw new WavFileException("Unsupported WAV format: channels " + mNumChannels
                            + ", bits " + mValidBits + ", block align " + mBlockAlign);
                }
                hasFormat = true;
                position += skipPad(chunkSize);
            } else if (chunkId.equals("data")) {
                if (!hasFormat) {
                    throw new WavFileException("Data chunk before format chunk in " + mFile);
                }
                // A header written for more frames than the file holds (an unfinished recording)
                // gives the frames that are really there.
                long available = Math.max(0, fileLength - position);
                mNumFrames = Math.min(chunkSize, available) / mBlockAlign;
                return;
            } else {
                skipFully(chunkSize);
                position += chunkSize;
                position += skipPad(chunkSize);
            }
        }
    }

    public int getNumChannels() {
        return mNumChannels;
    }

    public long getNumFrames() {
        return mNumFrames;
    }

    public long getSampleRate() {
        return mSampleRate;
    }

    public int getValidBits() {
        return mValidBits;
    }

    /**
     * Reads up to numFramesToRead frames into sampleBuffer[channel][frame] from index 0. Channels
     * beyond the buffer's rows are skipped; a mono file fills every row with its one channel.
     *
     * @return the number of frames read, less than asked at the end of the data
     */
    public int readFrames(int[][] sampleBuffer, int numFramesToRead) throws IOException, WavFileException {
        if (mIsWriting || mInputStream == null) {
            throw new WavFileException("File is not open for reading: " + mFile);
        }
        long framesLeft = mNumFrames - mFrameCounter;
        int framesToRead = (int) Math.min(numFramesToRead, framesLeft);
        if (framesToRead <= 0) {
            return 0;
        }

        byte[] bytes = new byte[framesToRead * mBlockAlign];
        int bytesRead = 0;
        while (bytesRead < bytes.length) {
            int n = mInputStream.read(bytes, bytesRead, bytes.length - bytesRead);
            if (n < 0) {
                break;
            }
            bytesRead += n;
        }
        int framesRead = bytesRead / mBlockAlign;
        if (framesRead < framesToRead) {
            // the file ends before the data chunk says
            mNumFrames = mFrameCounter + framesRead;
        }

        for (int f = 0; f < framesRead; f++) {
            int frameOffset = f * mBlockAlign;
            for (int c = 0; c < mNumChannels && c < sampleBuffer.length; c++) {
                sampleBuffer[c][f] = decodeSample(bytes, frameOffset + c * mBytesPerSample);
            }
            // a mono file read into a stereo buffer plays the same on both sides
            if (mNumChannels == 1) {
                for (int c = 1; c < sampleBuffer.length; c++) {
                    sampleBuffer[c][f] = sampleBuffer[0][f];
                }
            }
        }
        mFrameCounter += framesRead;
        return framesRead;
    }

    /**
     * Writes numFramesToWrite frames from sampleBuffer[channel][frame]. Values outside the sample
     * range are clipped.
     */
    public int writeFrames(int[][] sampleBuffer, int numFramesToWrite) throws IOException, WavFileException {
        checkWritable();
        byte[] bytes = new byte[numFramesToWrite * mBlockAlign];
        for (int f = 0; f < numFramesToWrite; f++) {
            int frameOffset = f * mBlockAlign;
            for (int c = 0; c < mNumChannels; c++) {
                encodeSample(sampleBuffer[c][f], bytes, frameOffset + c * mBytesPerSample);
            }
        }
        mOutputStream.write(bytes);
        mFrameCounter += numFramesToWrite;
        return numFramesToWrite;
    }

    /**
     * Writes numFramesToWrite frames from an interleaved buffer (L, R, L, R ... for stereo).
     */
    public int writeFrames(int[] sampleBuffer, int numFramesToWrite) throws IOException, WavFileException {
        checkWritable();
        byte[] bytes = new byte[numFramesToWrite * mBlockAlign];
        for (int f = 0; f < numFramesToWrite; f++) {
            int frameOffset = f * mBlockAlign;
            for (int c = 0; c < mNumChannels; c++) {
                encodeSample(sampleBuffer[f * mNumChannels + c], bytes, frameOffset + c * mBytesPerSample);
            }
        }
        mOutputStream.write(bytes);
        mFrameCounter += numFramesToWrite;
        return numFramesToWrite;
    }

    /**
     * Closes the file. A written file gets the sizes of the frames actually written in its header
     * (and a pad byte after an odd-sized data chunk).
     */
    public void close() throws IOException {
        if (mIsClosed) {
            return;
        }
        mIsClosed = true;

        if (mInputStream != null) {
            mInputStream.close();
            mInputStream = null;
        }

        if (mOutputStream != null) {
            long dataSize = mFrameCounter * mBlockAlign;
            int pad = (int) (dataSize % 2);
            if (pad != 0) {
                mOutputStream.write(0);
            }
            mOutputStream.close();
            mOutputStream = null;

            byte[] size = new byte[4];
            RandomAccessFile raf = new RandomAccessFile(mFile, "rw");
            try {
                putLE(36 + dataSize + pad, size, 0, 4);
                raf.seek(4);
                raf.write(size);
                putLE(dataSize, size, 0, 4);
                raf.seek(40);
                raf.write(size);
            } finally {
                raf.close();
            }
            mNumFrames = mFrameCounter;
        }
    }

    /**
     * Puts the numBytes low bytes of val into buffer at pos, little-endian (the WAV byte order).
     */
    public static void putLE(long val, byte[] buffer, int pos, int numBytes) {
        for (int b = 0; b < numBytes; b++) {
            buffer[pos + b] = (byte) (val & 0xFF);
            val >>= 8;
        }
    }

    private static long getLE(byte[] buffer, int pos, int numBytes) {
        long val = 0;
        for (int b = numBytes - 1; b >= 0; b--) {
            val = (val << 8) | (buffer[pos + b] & 0xFF);
        }
        return val;
    }

    private static void putAscii(String s, byte[] buffer, int pos) {
        for (int i = 0; i < s.length(); i++) {
            buffer[pos + i] = (byte) s.charAt(i);
        }
    }

    private static String getAscii(byte[] buffer, int pos) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            chars[i] = (char) (buffer[pos + i] & 0xFF);
        }
        return new String(chars);
    }

    private int decodeSample(byte[] bytes, int pos) {
        if (mBytesPerSample == 1) {
            // 8-bit WAV samples are unsigned
            return (bytes[pos] & 0xFF) - 128;
        }
        long raw = getLE(bytes, pos, mBytesPerSample);
        int shift = 64 - mBytesPerSample * 8;
        return (int) ((raw << shift) >> shift);
    }

    private void encodeSample(int value, byte[] bytes, int pos) {
        long max = (1L << (mBytesPerSample * 8 - 1)) - 1;
        long min = -max - 1;
        long v = Math.max(min, Math.min(max, value));
        if (mBytesPerSample == 1) {
            bytes[pos] = (byte) (v + 128);
        } else {
            putLE(v, bytes, pos, mBytesPerSample);
        }
    }

    private void checkWritable() throws WavFileException {
        if (!mIsWriting || mOutputStream == null) {
            throw new WavFileException("File is not open for writing: " + mFile);
        }
    }

    private boolean readFully(byte[] buffer, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int n = mInputStream.read(buffer, read, length - read);
            if (n < 0) {
                return false;
            }
            read += n;
        }
        return true;
    }

    private void skipFully(long count) throws IOException {
        while (count > 0) {
            long skipped = mInputStream.skip(count);
            if (skipped <= 0) {
                if (mInputStream.read() < 0) {
                    throw new EOFException("WAV file ends inside a chunk: " + mFile);
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    // chunks start on even offsets: an odd-sized chunk is followed by a pad byte
    private int skipPad(long chunkSize) throws IOException {
        if (chunkSize % 2 != 0) {
            skipFully(1);
            return 1;
        }
        return 0;
    }
}
