/*
 * Performs over-the-air firmware updates through a RequestResponseDevice and manages firmware
 * metadata and cached files. updateFirmware sends the first 256 bytes of the image with the start
 * command. It then hands the rest to uploadChunks, which cuts it into 2048-byte chunks, and
 * uploadPacket, which cuts each chunk into writes of at most 20 bytes. Every step is chained on
 * the previous future, so writes go out strictly in order and the finish command follows the last
 * one. A shared FirmwareProgress counts bytes sent and reports a fraction to the caller, while
 * initFirmwareGroups and sendFirmwareGroups read and save the firmware list over blocking HTTP
 * calls.
 */
package com.quarirex.bledevicelib.requestresponse;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.ble.core.TaskExecutors;
import app.ble.DeviceRecord;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.quarirex.toolbox.Firmware;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class OtaUtil {

    /**
     * Size of the head packet sent with the start command; updateFirmware's read uses the literal
     * 256, so the two must stay equal.
     */
    private static final int MAX_BYTES_PER_HEAD_PACKET = 256;
    /**
     * Every chunk is sent as this many bytes: a short final read leaves the rest of the array
     * zero-filled, and those zeros are still transmitted.
     */
    private static final int MAX_BYTES_PER_CHUNK = 2048;
    /**
     * Largest single write; the first write of each chunk carries 6 header bytes and so only 14
     * data bytes.
     */
    private static final int MAX_BYTES_PER_PACKET = 20;
    /**
     * Passed as the operation id together with the head packet to begin an update.
     */
    private static final byte[] CMD_START_FIRMWARE_UPDATE = {(byte) 0x11, (byte) 0x00, (byte) 0x00};
    /**
     * Copied into the header of each chunk's first write and used as the operation id of each
     * chunk's last write.
     */
    private static final byte[] CMD_SEND_FIRMWARE_UPDATE = {(byte) 0x12, (byte) 0x00, (byte) 0x00};
    /**
     * Sent as a command with an empty payload once every chunk has been written.
     */
    private static final byte[] CMD_FINISH_FIRMWARE_UPDATE = {(byte) 0x13, (byte) 0x00, (byte) 0x00};

    private static final byte[] CMD_RECOVER_FIRMWARE_UPDATE = {(byte) 0x14, (byte) 0x00, (byte) 0x00};


    private static final String TAG = "OtaUtil";

    /**
     * Receives the fraction of the file sent, from 0 up to 1.
     */
    public interface ProgressCallback {
        void onProgress(double progress);
    }

    /**
     * Filled by Jackson from the firmware-support JSON; the public field names, including the
     * upper-case ones, are the JSON keys it matches.
     */
    public static class FirmwareGroup {
        public List<String> PTI_CODES;
        public String PRIMARY_SERVICE;
        public List<Firmware> versions;
    }

    /**
     * Deletes only regular files directly in the firmware folder, so subfolders and their contents
     * stay; listFiles returns null when the folder does not exist or cannot be read, and then
     * nothing is deleted.
     */
    public static void cleanUpFirmwares(Context context) {
        File folder = getFirmwarePath(context);
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Only builds the path of the firmwares folder under the external cache dir; the folder is not
     * created here.
     */
    public static File getFirmwarePath(Context context) {
        File folder = context.getExternalCacheDir();
        return new File(folder.getPath() + "/firmwares");
    }

    /**
     * Returns the first group in list order whose PTI_CODES contains the device's code, or null
     * when none does, so a code listed in two groups resolves to the earlier one.
     */
    public static FirmwareGroup getFirmwares(DeviceRecord deviceRecord, List<FirmwareGroup> firmwareGroups) {
        for (FirmwareGroup firmwareGroup : firmwareGroups) {
            if (firmwareGroup.PTI_CODES.contains(deviceRecord.getPtiCode())) {
                return firmwareGroup;
            }
        }
        return null;
    }

    /**
     * Blocking GET of the firmware list, parsed straight from the response stream into
     * FirmwareGroup objects, so on Android it must run off the main thread; any IOException,
     * including one raised by getInputStream for an HTTP error status, is rethrown unchecked.
     */
    public static List<FirmwareGroup> initFirmwareGroups() {
        ObjectMapper mapper = new ObjectMapper();
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL("https://api.example/dev/firmware-support-info");
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("qa-key", "QA_KEY_PLACEHOLDER");

            try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                return mapper.readValue(in, new TypeReference<List<FirmwareGroup>>() {});
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on every path, including the rethrow, so the connection is always released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Serializes the groups to JSON and POSTs them to the same endpoint initFirmwareGroups reads;
     * the call blocks, and every failure, including a status outside 200-299, ends as a
     * RuntimeException.
     */
    public static void sendFirmwareGroups(List<FirmwareGroup> firmwareGroups) {
        ObjectMapper mapper = new ObjectMapper();
        HttpURLConnection urlConnection = null;

        if (firmwareGroups == null) {
            throw new RuntimeException("Uh oh");
        }

        try {
            // Serializing before opening the connection gives the exact byte count needed for the
            // Content-Length header.
            byte[] data = mapper.writeValueAsBytes(firmwareGroups);

            URL url = new URL("https://api.example/dev/firmware-support-info");
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(data.length));
            urlConnection.setRequestProperty("qa-key", "QA_KEY_PLACEHOLDER");
            urlConnection.setUseCaches(false);

            try(OutputStream stream = new BufferedOutputStream(urlConnection.getOutputStream())) {
                stream.write(data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // getResponseCode waits for the server's reply, so the body must already be fully
            // written and its stream closed, which the try-with-resources above ensures.
            if (urlConnection.getResponseCode() < 200 || urlConnection.getResponseCode() >= 300) {
                throw new RuntimeException("Couldn't save");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    /**
     * fileSize is the total image length with the head packet included and only scales progress;
     * the stream alone decides how much is sent. The returned future completes with null after the
     * finish command's future succeeds, and it fails as soon as any stage fails, because each
     * later stage runs only on success.
     */
    public static FluentFuture<Void> updateFirmware(RequestResponseDevice device, InputStream in, ProgressCallback progressCallback, long fileSize) throws IOException {
        final byte[] headPacket = new byte[MAX_BYTES_PER_HEAD_PACKET];
        BufferedInputStream buffered = new BufferedInputStream(in);

        // A single read call: if it yields fewer than 256 bytes the update fails at once, before
        // anything is sent to the device.
        if (buffered.read(headPacket, 0, 256) < 256) {
            return (FluentFuture) Futures.immediateFailedFuture(new RuntimeException("Couldn't read full head packet"));
        }
        FirmwareProgress progress = new FirmwareProgress();

        progress.bytesSent = 0;
        progress.fileSize = fileSize;
        progress.progressCallback = progressCallback;

        // progressCallback must not be null because callCallback invokes it unconditionally; this
        // first call reports 0.
        progress.callCallback();

        // The head packet travels as the payload of the start operation with transfer bytes {0x00,
        // 0x01}, and the chunk upload begins only after that operation's future succeeds.
        return device.sendOperation(OtaUtil.CMD_START_FIRMWARE_UPDATE, true, headPacket, new byte[] {0x00, 0x01}, false)
                .transformAsync(unused -> {
                    // Counts all 256 head bytes, so with a fileSize of 5000 progress reads 256 /
                    // 5000 = 0.0512 at this point.
                    progress.bytesSent += headPacket.length;
                    progress.callCallback();
                    // uploadChunks reads the whole rest of the stream while it builds the chain,
                    // so the remaining image is held in memory as 2048-byte arrays while the sends
                    // proceed.
                    return uploadChunks(device, buffered, progress);
                }, AsyncTask.THREAD_POOL_EXECUTOR)
                .transformAsync(Void -> device.sendCommand(
                        OtaUtil.CMD_FINISH_FIRMWARE_UPDATE, new byte[]{}, false),
                        TaskExecutors.executor)
                .transform((byte[] result) -> null, AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Returns one future chained across all chunks, where each chunk starts after the previous
     * chunk's last packet completes. Example: 4744 bytes after the head give chunks 0, 1 and 2,
     * the last holding 648 real bytes followed by 1400 zeros.
     */
    private static FluentFuture<Void> uploadChunks(final RequestResponseDevice device, final BufferedInputStream in, final FirmwareProgress progress) throws IOException {
        FluentFuture<Void> future = (FluentFuture) Futures.immediateFuture(null);
        int chunkNum = 0;

        while (true) {
            final byte[] chunk = new byte[MAX_BYTES_PER_CHUNK];
            int bytesRead = in.read(chunk, 0, MAX_BYTES_PER_CHUNK);

            // A read of zero or -1 bytes means the stream is exhausted, and no further chunk is
            // queued.
            if (bytesRead < 1) {
                break;
            }
            // One read may return less than asked, so this loop keeps filling until the chunk is
            // full or the stream ends.
            while (bytesRead < MAX_BYTES_PER_CHUNK) {
                int n = in.read(chunk, bytesRead, MAX_BYTES_PER_CHUNK - bytesRead);
                if (n < 1) {
                    break;
                }
                bytesRead += n;
            }

            // Effectively final copy so the lambda captures this chunk's index; cast to a byte it
            // keeps only the low 8 bits, so index 256 goes out as 0.
            int finalChunkNum = chunkNum;

            future = future.transformAsync((Void) -> uploadPacket(device, chunk, (byte) finalChunkNum, progress), TaskExecutors.executor);
            chunkNum++;
        }
        return future;
    }

    /**
     * Splits a 2048-byte chunk into 103 writes: a first one with 14 data bytes behind a 6-byte
     * header, 101 writes of 20 bytes, and a last one of 14 bytes starting at offset 2034. The
     * writes are chained, so each starts after the previous one completes, and each then adds its
     * data length to progress.
     */
    private static FluentFuture<Void> uploadPacket(final RequestResponseDevice device, final byte[] fullChunk, final byte writeId, final FirmwareProgress progress) {
        FluentFuture future = (FluentFuture) Futures.immediateFuture(null);
        int start = 0;
        int chunkNum = 0;

        while (start < fullChunk.length) {
            final byte[] packet;
            // The first packet leaves room for the 6-byte header
            if (chunkNum == 0) {
                packet = new byte[Math.min(MAX_BYTES_PER_PACKET - 6, fullChunk.length - start)];
            } else {
                packet = new byte[Math.min(MAX_BYTES_PER_PACKET, fullChunk.length - start)];
            }
            System.arraycopy(fullChunk, start, packet, 0, packet.length);

            int finalStart = start;
            future = future.transformAsync(Void -> {
                // Header of the first write: bytes 0-2 are the send command with 0x40 set in byte
                // 2, byte 3 is 1, byte 4 is 8, byte 5 is the chunk's writeId, and the data
                // follows.
                if (finalStart == 0) {
                    byte[] opcode = new byte[packet.length + 6];
                    System.arraycopy(CMD_SEND_FIRMWARE_UPDATE, 0, opcode, 0, CMD_SEND_FIRMWARE_UPDATE.length);
                    System.arraycopy(packet, 0, opcode, 6, packet.length);

                    opcode[2] |= 0x40;
                    opcode[3] = 1;
                    opcode[4] = 8;
                    opcode[5] = writeId;

                    // First and middle writes go straight to the characteristic, outside the
                    // device's operation queue.
                    return device.writeCharacteristicByUuid("primary", "requestresponse", opcode);
                } else if (finalStart + MAX_BYTES_PER_PACKET >= fullChunk.length) {
                    Log.i(TAG, "\tEND PACKET - " + writeId);
                    return device.<byte[]>sendOperation(CMD_SEND_FIRMWARE_UPDATE, false, packet, new byte[]{}, false).transform(bytes -> null, TaskExecutors.executor);
                } else {
                    return device.writeCharacteristicByUuid("primary", "requestresponse", packet);
                }
            }, TaskExecutors.executor).transform((Void) -> {progress.bytesSent += packet.length;progress.callCallback(); return null;}, TaskExecutors.executor);

            start += packet.length;
            chunkNum++;
        }
        return future;
    }

    /**
     * Mutable progress shared by every stage of one update; each change happens in a chained stage
     * that starts after the previous one has finished, so updates happen one at a time.
     */
    private static class FirmwareProgress {
        long bytesSent;
        long fileSize;
        OtaUtil.ProgressCallback progressCallback;

        void callCallback() {
            // Floating division, so a zero fileSize yields NaN instead of throwing. Padding of the last
            // chunk is not counted past the file size.
            progressCallback.onProgress(Math.min(this.bytesSent, this.fileSize) / (this.fileSize + 0.0));
        }
    }

}
