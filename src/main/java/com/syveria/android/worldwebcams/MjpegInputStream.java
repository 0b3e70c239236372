/*
 * Extracts single JPEG frames from a multipart MJPEG byte stream. open connects to a URL and wraps
 * the response in a buffer big enough for mark/reset to rewind over one frame. readBitmap marks
 * the stream and scans for the JPEG start marker to measure the part header. It then gets the
 * frame size from Content-Length, or else by scanning for the end marker, rewinds, skips the
 * header and copies exactly that many bytes. Each call consumes one frame and leaves the stream at
 * the byte after it, so calls must be made one after another.
 */
package com.syveria.android.worldwebcams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream {

    public interface ProgressListener {
        void onProgress(int progressStatus);
    }

    /**
     * Standard JPEG start-of-image and end-of-image markers.
     */
    private final byte[] startMarker = {(byte) 0xFF, (byte) 0xD8};
    private final byte[] endMarker = {(byte) 0xFF, (byte) 0xD9};
    private final static int HEADER_MAX_LENGTH = 100;
    /**
     * Caps every marker scan; it is also the buffer size and the mark limit that reset depends on.
     */
    private final static int FRAME_MAX_LENGTH = 40000 + HEADER_MAX_LENGTH;
    private int frameLength = -1;

    public MjpegInputStream(InputStream inputStream) {
        super(new BufferedInputStream(inputStream, FRAME_MAX_LENGTH));
    }

    /**
     * Returns the number of bytes consumed up to and including the marker's last byte, or -1 after
     * FRAME_MAX_LENGTH bytes without a match. For example, bytes 41 FF D8 searched for FF D8
     * return 3. Matched bytes are consumed, which is why callers wrap the scan in mark/reset.
     */
    private int findMarkerEnd(DataInputStream in, byte[] marker) throws IOException {
        int seqIndex = 0;
        byte c;
        for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
            c = (byte) in.readUnsignedByte();
            if (c == marker[seqIndex]) {
                seqIndex++;
                if (seqIndex == marker.length) {
                    return i + 1;
                }
            } else {
                seqIndex = 0;
            }
        }
        return -1;
    }

    /**
     * Gives the number of bytes before the marker: in the example above, 3 - 2 = 1 header byte.
     */
    private int findMarkerStart(DataInputStream in, byte[] marker) throws IOException {
        int end = findMarkerEnd(in, marker);
        if (end < 0) return -1;
        return end - marker.length;
    }

    /**
     * Gets the size of the JPEG frame from the MJPEG headers
     */
    private int parseContentLength(byte[] headerBytes) throws IOException {
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        props.load(headerIn);
        return Integer.parseInt(props.getProperty("Content-Length"));
    }

    /**
     * Copies count bytes in pieces no larger than buffer; readFully throws EOFException if the
     * stream ends early.
     */
    private void readFrameBytes(ByteArrayOutputStream out, byte[] buffer, int count) throws IOException {
        while (count > 0) {
            int n = Math.min(count, buffer.length);
            readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            count -= n;
        }
    }

    /**
     * Returns null on any IOException, including a malformed URL or the 10-second connect timeout.
     * No read timeout is set.
     */
    public static MjpegInputStream open(String serverUrl) {
        try {
            URL url = new URL(serverUrl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            return new MjpegInputStream(inputStream);
        } catch (IOException ex) {
        }
        return null;
    }

    /**
     * Read and return a single JPEG Bitmap.
     *
     * Will load the frame size from the frame's headers, if present. If not, will attempt
     * to determine the frame size by looking for the JPEG end marker in the stream.
     */
    public Bitmap readBitmap(ProgressListener progressListener, String saveToFile) throws IOException {
        int headerLen;
        // Marks the stream so the start-marker scan can be undone and the header read again.
        mark(FRAME_MAX_LENGTH);
        headerLen = findMarkerStart(this, startMarker);
        reset();
        if (headerLen < 0) {
            throw new IOException("JPEG start marker not found");
        }
        byte[] header = new byte[headerLen];
        // The stream now sits on the start marker, where the fallback end-marker scan begins.
        readFully(header);
        try {
            // Try to read the Content-Length.
            frameLength = parseContentLength(header);
        } catch (NumberFormatException nfe) {
            frameLength = -1;
        }
        if (frameLength < 0) {
            // Cant read the Content-Length, attempt to find the end marker of the frame.
            frameLength = findMarkerEnd(this, endMarker);
        }
        // Rewinds to before the header in either case, because the fallback scan has consumed the
        // frame.
        reset();
        if (frameLength < 0) {
            throw new IOException("JPEG end marker not found");
        }
        skipBytes(headerLen);
        byte[] buffer = new byte[Math.min(frameLength, FRAME_MAX_LENGTH)];
        ByteArrayOutputStream frameOut = new ByteArrayOutputStream(buffer.length);
        if (progressListener == null) {
            readFrameBytes(frameOut, buffer, frameLength);
        } else {
            // Splits the copy into eight reads for progress. With frameLength 1000, chunkSize is
            // 126: seven reads take 882 bytes and report 12, 25, 37, 50, 62, 75 and 87, then the
            // last read takes 118 bytes and reports 100. On tiny frames the later chunks are
            // zero-length and read nothing.
            int chunkSize = frameLength / 8 + 1;
            int offset = 0;
            for (int i = 1; i < 8; i++) {
                int count = Math.min(chunkSize, frameLength - offset);
                readFrameBytes(frameOut, buffer, count);
                offset += count;
                progressListener.onProgress((int)(12.5 * i));
            }
            readFrameBytes(frameOut, buffer, frameLength - offset);
            progressListener.onProgress(100);
        }
        byte[] frame = frameOut.toByteArray();
        // A failed write is logged to Analytics and the frame is still decoded and returned.
        if (saveToFile != null) {
            File file = new File(saveToFile);
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                outputStream.write(frame);
            } catch (Exception ex) {
                Analytics.logCurrentThreadError(ex);
                Analytics.logErrorDescription("MjpegInputStream_" + ex.getClass().getName());
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        // BitmapFactory returns null rather than throwing when the bytes cannot be decoded.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(frame));
    }
}
