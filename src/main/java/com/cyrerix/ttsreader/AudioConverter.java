/*
 * Converts a file of raw audio bytes into an AAC track inside an MPEG-4 file on external storage.
 * MediaExtractor is used only to read the sample rate of the input's first track. The bytes
 * themselves are read with a plain stream and fed to a MediaCodec AAC encoder as two-byte mono
 * samples. A loop alternates between filling the encoder's input buffers and draining its output
 * into a MediaMuxer. createOutputPath names the output file, and discard frees resources and
 * removes the partial file when an IO error occurs.
 */
package com.cyrerix.ttsreader;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AudioConverter {

    /**
     * Returns null if the extractor cannot open the input, and also below API 18. Otherwise it
     * returns the output file and deletes the input; on an IO error it deletes the partial output,
     * keeps the input and returns null.
     */
    public static File convertToM4a(File in) {

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(in.getAbsolutePath());
        } catch (IOException e) {
            Log.e("MediaExtractor", e.getMessage());
            extractor.release();
            return null;
        }
        // The sample rate comes from track 0, so the input must expose at least one track with
        // KEY_SAMPLE_RATE. The extractor is released at once because no other value from it is
        // used.
        int sampleRate = extractor.getTrackFormat(0).
                getInteger(MediaFormat.KEY_SAMPLE_RATE);
        extractor.release();
        // Sixteen bits per sample on one channel; for example, 22050 Hz gives 352800 bit/s.
        int bitRate = (sampleRate * 16);

        File outFile = null;

        // MediaMuxer needs API 18. On older devices outFile stays null, so the method returns null
        // and the input is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // These are declared outside the try so the catch blocks can hand them to discard; any
            // that were never created are still null there.
            File inputFile = null;
            FileInputStream tempInStream = null;
            MediaMuxer mux = null;
            MediaCodec codec = null;
            try {
                // Input file.
                String fileToConvert = in.getAbsolutePath();
                Log.d("filePath", fileToConvert);
                inputFile = new File(fileToConvert);
                tempInStream = new FileInputStream(inputFile);

                // Output file.
                outFile = new File(createOutputPath());

                // Delete the existing file (if it exists).
                if (outFile.exists()) {
                    outFile.delete();
                }

                // Encoding.
                mux = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // Mono AAC-LC at the input's own sample rate. KEY_MAX_INPUT_SIZE asks the codec
                // for input buffers of 16384 bytes.
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                        sampleRate, 1);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE,
                        bitRate);
                format.setInteger(
                        MediaFormat.KEY_MAX_INPUT_SIZE,
                        16384);
                // The value is in microseconds (5000 µs is 5 ms) and is used as the wait for both
                // input and output dequeues.
                int inputBufferTimeOut = 5000;
                codec = MediaCodec.createEncoderByType( MediaFormat.MIMETYPE_AUDIO_AAC );
                // The encoder must be configured, then started, before its buffer arrays can be
                // fetched; the indices returned by dequeue calls point into those arrays.
                codec.configure( format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE );
                codec.start();
                ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
                ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
                MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
                byte[] tempBuffer = new byte[48000];
                boolean hasMoreData = true;
                // Presentation time, in microseconds, to stamp on the next input buffer queued.
                double presentationTimeUs = 0;
                // The real track index is set only when the encoder reports its output format.
                int audioTrackIdx = 0;
                int totalBytesRead = 0;
                do {
                    int inputBufIndex = 0;
                    // Fills as many input buffers as the encoder offers. It stops when none frees
                    // up within 5 ms (index -1) or after the end-of-stream buffer is queued. Once
                    // hasMoreData is false, later passes skip feeding altogether.
                    while (inputBufIndex != -1 && hasMoreData) {
                        inputBufIndex = codec.dequeueInputBuffer( inputBufferTimeOut );
                        if (inputBufIndex >= 0) {
                            ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

                            // Clearing resets position to 0 and limit to capacity, so put writes
                            // from the start and limit() gives the read size.
                            dstBuf.clear();

                            // Reads no more than the buffer's limit, so the chunk always fits into
                            // dstBuf.
                            int bytesRead = tempInStream.read(tempBuffer, 0, dstBuf.limit() );
                            Log.e("bytesRead", "Readed " + bytesRead);
                            // At end of file, an empty buffer flagged END_OF_STREAM makes the
                            // encoder flush and flag its last output buffer.
                            if (bytesRead == -1) { // -1 implies EOS
                                hasMoreData = false;
                                codec.queueInputBuffer( inputBufIndex, 0, 0,
                                        (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM );
                            } else {
                                totalBytesRead += bytesRead;
                                dstBuf.put( tempBuffer, 0, bytesRead );
                                codec.queueInputBuffer( inputBufIndex, 0, bytesRead,
                                        (long) presentationTimeUs, 0 );
                                // Computed after queueing, so it stamps the next buffer. Two bytes
                                // count as one sample; for example, 44100 bytes at 22050 Hz gives
                                // 22050 samples, which is 1000000 µs. The halving is integer
                                // division, and the rest is long arithmetic.
                                presentationTimeUs = 1000000L * ( totalBytesRead / 2 ) / sampleRate;
                            }
                        }
                    }
                    // Drain audio
                    int outputBufIndex = 0;
                    // Drains until the encoder has nothing ready within 5 ms.
                    while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        outputBufIndex = codec.dequeueOutputBuffer( outBuffInfo, inputBufferTimeOut );
                        if (outputBufIndex >= 0) {
                            ByteBuffer encodedData = codecOutputBuffers[outputBufIndex];
                            // Position and limit narrow the buffer to the valid bytes that
                            // BufferInfo describes.
                            encodedData.position(outBuffInfo.offset);
                            encodedData.limit(outBuffInfo.offset + outBuffInfo.size);
                            // Codec-config buffers are dropped because the muxer gets that data
                            // from the output format passed to addTrack.
                            if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0) {
                                codec.releaseOutputBuffer(outputBufIndex, false);
                            } else {
                                // This relies on mux.start() having run in the format-changed
                                // branch, which the encoder reports before any encoded frame.
                                mux.writeSampleData(audioTrackIdx, codecOutputBuffers[outputBufIndex], outBuffInfo);
                                codec.releaseOutputBuffer(outputBufIndex, false);
                            }
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat outFormat = codec.getOutputFormat();
                            Log.v("CONVERT_AUDIO", "Output format changed - " + outFormat);
                            // The track must be added before start; after start, the muxer accepts
                            // no more tracks.
                            audioTrackIdx = mux.addTrack(outFormat);
                            mux.start();
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            Log.e("CONVERT_AUDIO", "Output buffers changed during encode!");
                        } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // NO OP
                        } else {
                            Log.e("CONVERT_AUDIO", "Unknown return code from dequeueOutputBuffer - " + outputBufIndex);
                        }
                    }
                    // Example: 50000 of 200000 bytes read gives 25.
                    double progress = (totalBytesRead / (float) inputFile.length()) * 100.0;
                    Log.v("CONVERT_AUDIO", "Conversion % - " + (int) Math.round(progress));
                } while (outBuffInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                tempInStream.close();
                // Stopping the muxer finalizes the MPEG-4 file; this must happen before release.
                mux.stop();
                mux.release();
                codec.stop();
                codec.release();
                Log.v("CONVERT_AUDIO", "Compression done ...");
            } catch (FileNotFoundException e) {
                Log.e("CONVERT_AUDIO", "File not found!", e);
                // On failure, the input file is left in place and the caller receives null.
                return discard(outFile, tempInStream, mux, codec);
            } catch (IOException e) {
                Log.e("CONVERT_AUDIO", "IO exception!", e);
                return discard(outFile, tempInStream, mux, codec);
            }
            // Delete the input file.
            inputFile.delete();
        }

        return outFile;
    }

    /** Closes what a failed conversion left open and deletes its partial output. Returns null. */
    private static File discard(File outFile, FileInputStream in, MediaMuxer mux, MediaCodec codec) {
        // A failure to close is only logged, so the codec, the muxer and the partial file are
        // still cleaned up.
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            Log.e("CONVERT_AUDIO", "IO exception!", e);
        }
        if (codec != null) {
            codec.release();
        }
        if (mux != null) {
            mux.release();
        }
        if (outFile != null) {
            outFile.delete();
        }
        return null;
    }

    /**
     * Builds the path ttsreader/<timestamp>.m4a on external storage, creating the folder if
     * needed. Colons and dots become underscores; two calls within one millisecond give the same
     * name.
     */
    public static String createOutputPath() {
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath, "ttsreader");

        if (!file.exists()) {
            file.mkdirs();
        }

        // Generate a filename based on the current time plus a file format
        // extension.
        Calendar cal = Calendar.getInstance();
        // Z appends the zone offset. After the replace below, only the space and the offset sign
        // remain as separators.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String date = sdf.format(cal.getTime());
        // Replace any colons or dots with underscores.
        date = date.replace(":", "_").replace(".", "_");
        String outFileName = file.getAbsolutePath() + "/" + date + ".m4a";

        return outFileName;
    }

}
