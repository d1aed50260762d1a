/*
 * Uploads event files left in the app's files directory by earlier runs, one at a time on a
 * dedicated handler thread. The constructor queues each file whose name matches the events prefix,
 * oldest first. scheduleUpload then posts uploadTask, which takes the queue head and passes it to
 * upload. A file under an anonymous token first starts a session, is renamed to the returned token
 * and goes back to the head. Other files resume their session once to learn an endpoint, which is
 * cached per token, and are then sent to it. Each successful step posts uploadTask again, so the
 * queue drains as a chain, and a failed step posts no further run.
 */
package com.lanviza.events;

import com.lanviza.SdkConstants;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.SessionConfig;
import com.lanviza.StringTable;
import com.lanviza.session.FeedbackTracker;
import com.lanviza.api.ApiClient;
import com.lanviza.api.NetworkUtil;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.util.FileUtils;
import com.lanviza.util.PrefixFilenameFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundUploader {

    /**
     * Must match the prefix EventManager uses when it writes batch files, because loadPendingFiles
     * lists files through a filter built from it.
     */
    private final static String EVENTS_PREFIX = "lanviza-events";

    /**
     * Files still to send, oldest first after loading. uploadTask takes index 0, and the callbacks
     * reinsert at index 0 so that a file is retried next. Removals and insertions in the upload
     * path hold queueLock.
     */
    private Vector pendingFiles = new Vector();
    private FeedbackTracker settings;
    private File persistentDir;
    private Handler uploadHandler;
    private JSONObject sessionMetadata;
    /**
     * Set to the bytes found on disk at load time; only deleteAnonymousFiles lowers it afterwards.
     */
    private long pendingBytes = 0;
    /**
     * Reset to 0 on load and raised by each successful file send.
     */
    private long sentBytes = 0;

    private final Object queueLock = new Object();
    /**
     * Set by the session callbacks when the server refuses a request, the request fails, or the
     * reply cannot be parsed; nothing in this class sets it back to false.
     */
    private boolean sendFailed = false;
    /**
     * Maps a session token to the endpoint address returned by a resume call, so later files with
     * that token skip the resume request.
     */
    private HashMap endpointsByToken = new HashMap();

    /**
     * Orders files by last-modified time, ascending, so the oldest file sorts first; equal times
     * compare as 0.
     */
    private Comparator fileAgeComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByAge((File) o1, (File) o2);
        }

        public int compareByAge(File f1, File f2) {
            long modified1 = f1.lastModified();
            long modified2 = f2.lastModified();
            return modified1 < modified2 ? -1 : (modified1 > modified2 ? 1 : 0);
        }
    };

    /**
     * Handles one file per run: the head is taken under queueLock and the upload runs outside it.
     * An empty queue ends the chain until something posts this task again.
     */
    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            File toSend = null;
            synchronized (queueLock) {
                if (pendingFiles.size() > 0) {
                    toSend = (File) pendingFiles.remove(0);
                }
            }
            if (toSend != null) {
                Log.v("TESTFAIRYSDK", "Uploading file " + toSend.getAbsolutePath());
                upload(toSend);
            }
        }
    };

    public int pendingCount() {
        return pendingFiles.size();
    }

    public long getSentBytes() {
        return sentBytes;
    }

    public long getPendingBytes() {
        return pendingBytes;
    }

    /**
     * Device data is read once, here, and reused for each anonymous session start. Without a files
     * directory, nothing is loaded and no handler thread is created.
     */
    public BackgroundUploader(Context context, FeedbackTracker settings) {
        this.sessionMetadata = settings.getDeviceData();
        this.settings = settings;
        this.persistentDir = context.getFilesDir();

        Log.d("TESTFAIRYSDK", "BackgroundUploader: persistentPath=" + persistentDir);

        if (persistentDir != null) {
            loadPendingFiles();

            HandlerThread writerThread = new HandlerThread("lanviza-background-uploader", 1);
            writerThread.start();
            this.uploadHandler = new Handler(writerThread.getLooper());
        }
    }

    /**
     * The first run starts after a 2000 ms delay; later runs are posted by the callbacks.
     */
    public void scheduleUpload() {
        uploadHandler.postDelayed(uploadTask, 2000);
    }

    /**
     * Sorts in place and returns the same array. If sorting throws, each file and its timestamp is
     * logged, and the array is returned in whatever order it had reached.
     */
    private File[] sortFilesByAge(File[] files) {

        try {
            Arrays.sort(files, fileAgeComparator);
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Exception while sorting these files:");
            for (File f : files) {
                Log.e("TESTFAIRYSDK", "     " + f.getAbsolutePath() + " @ " + f.lastModified());
            }
        }

        return files;
    }

    /**
     * Replaces the queue with the listed files, oldest first, and resets both byte counters. A
     * null listing, which listFiles gives when the directory cannot be read, leaves the queue and
     * the counters unchanged.
     */
    private void loadPendingFiles() {
        File[] files = persistentDir.listFiles(new PrefixFilenameFilter(EVENTS_PREFIX));

        if (files != null) {
            files = sortFilesByAge(files);
            pendingFiles = new Vector();
            long totalBytes = 0;
            for (File f : files) {
                Log.d("TESTFAIRYSDK", "Found file: " + f + ": " + f.length() + " bytes");
                totalBytes += f.length();
                pendingFiles.add(f);
            }
            Log.v("TESTFAIRYSDK", "Total of " + totalBytes + " bytes are waiting to be sent");

            sentBytes = 0;
            pendingBytes = totalBytes;
        }
    }

    public boolean isQueueEmpty() {
        return (pendingFiles.size() == 0);
    }

    public boolean hasFailed() {
        return sendFailed;
    }

    /**
     * Paths look like ".../lanviza-events.<token>.<counter>", and the token is the text between
     * the prefix and the next dot. For example, ".../lanviza-events.s42.000003" gives "s42".
     * Returns null when the prefix or the following dot is missing.
     */
    private String extractToken(File file) {
        String fileName = file.getAbsolutePath();
        int idx = fileName.lastIndexOf("/lanviza-events.");
        if (idx >= 0) {
            int start = idx + "/lanviza-events.".length();
            int end = fileName.indexOf('.', start);
            if (end > 0) {
                return fileName.substring(start, end);
            }
        }
        Log.e("TESTFAIRYSDK", "Could not parse token from " + fileName);
        return null;
    }

    /**
     * Starts a session for a file saved before any session existed. The anonymous token is
     * "anonymous-" followed by a start time in milliseconds, as EventManager builds it, so that
     * suffix is parsed back as the start time. A suffix that is not a number throws, and upload
     * catches it.
     */
    private void uploadAnonymousFile(File file) {
        String anonymousToken = extractToken(file);
        String startTimeStr = anonymousToken.substring("anonymous-".length());

        Log.v("TESTFAIRYSDK", "Found an anonymous disk event file to be uploaded: " + anonymousToken + ", with start time " + startTimeStr);

        long startTimeMillis = Long.valueOf(startTimeStr);

        long duration = computeDuration(startTimeMillis, file, anonymousToken);

        SessionConfig sessionConfig = settings.getSessionConfig();
        // The application token is the four parts of the session config joined with dashes.
        String applicationToken = sessionConfig.getFirstTokenPart() + "-" + sessionConfig.getSecondTokenPart() + "-" + sessionConfig.getThirdTokenPart() + "-" + sessionConfig.getLastTokenPart();

        RequestParams params = new RequestParams();
        params.put(StringTable.APP_TOKEN_KEY, applicationToken);
        params.put(StringTable.START_TIME_KEY, startTimeStr);
        params.put("duration", String.valueOf(duration));
        params.put(StringTable.DEVICE_INFO_KEY, sessionMetadata.toString());
        params.put(StringTable.PLATFORM_KEY, String.valueOf(ApiClient.CODE_VERSION));
        params.put("isOffline", "1");
        params.put("wifi", (NetworkUtil.isConnected() ? "on" : "off"));
        params.put(StringTable.SDK_VERSION_KEY, SdkConstants.SDK_BUILD);

        // make sure this goes back to the list, because startSession successfully
        // will get to renameFilesToToken
        synchronized (queueLock) {
            pendingFiles.add(0, file);
        }

        // The request goes out only after the file is back in the queue, so a quick reply still
        // finds the file to rename.
        ApiClient client = new ApiClient(sessionConfig.getServerEndpoint());
        client.sendWithTimeout(params, new StartSessionCallback(anonymousToken));
    }

    /**
     * Duration is the last-modified time of the newest queued file with the same token, minus the
     * start time. findFileByToken scans from the end of the queue, where the newest file sits
     * after loading; if no other file matches, the file itself is used. For example, a start of
     * 1000 and a last modification at 61000 give 60000, and a lastModified of 0, as for a missing
     * file, gives 0.
     */
    private long computeDuration(long startTimeMillis, File file, String anonymousToken) {
        // compute the duration of the session by looking at when the last
        // anonymous file for this session was modified
        File newer = findFileByToken(anonymousToken);
        if (newer == null) {
            newer = file;
        }

        long endTimeMillis = newer.lastModified();
        long duration = 0;

        if (endTimeMillis > 0) {
            duration = endTimeMillis - startTimeMillis;
        }
        return duration;
    }

    private File findFileByToken(String anonymousToken) {
        for (int i = pendingFiles.size() - 1; i >= 0; i--) {
            String t = extractToken((File) pendingFiles.get(i));
            if (t.equals(anonymousToken)) {
                return (File) pendingFiles.get(i);
            }
        }
        return null;
    }

    /**
     * Sends a file whose token already names a session. The first file for a token costs a resume
     * request. Its callback caches the endpoint and requeues the file, so the next pass takes the
     * direct branch. The whole file is read into memory before it is sent.
     */
    private void uploadFile(final File file) throws IOException {
        String token = extractToken(file);

        // If we already have an endpoint associated with this token, use it
        if (endpointsByToken.containsKey(token)) {
            String endpoint = (String) endpointsByToken.get(token);
            String data = FileUtils.readFile(file);

            Log.v("TESTFAIRYSDK", "Sending persistent file to endpoint " + endpoint);

            ApiClient client = new ApiClient(endpoint);
            client.sendCompressed(SdkConstants.SDK_BUILD, token , data, new SendFileCallback(file));
            return;
        }

        Log.d("TESTFAIRYSDK", "Resuming session for token " + token);
        RequestParams params = new RequestParams();
        params.put("sessionToken", token);

        SessionConfig config = settings.getSessionConfig();
        ApiClient client = new ApiClient(config.getServerEndpoint());
        client.sendUpload(params, new ResumeSessionCallback(token, file));
    }

    /**
     * Chooses the path by token prefix. The catch covers every Throwable, including a null token
     * from an unparsable name, a bad start time or a read failure, so the handler thread keeps
     * running.
     */
    private void upload(File file) {

        try {
            String token = extractToken(file);
            if (token.startsWith("anonymous-")) {
                uploadAnonymousFile(file);
            } else {
                uploadFile(file);
            }
        } catch (Throwable t) {
            Log.e("TESTFAIRYSDK", "Exception while reading " + file.getAbsolutePath(), t);
        }
    }

    /**
     * Handles the reply to a resume request, which must carry endpointAddress in JSON. A missing
     * key or bad JSON sets sendFailed, and the file is not put back in the queue.
     */
    private class ResumeSessionCallback extends ResponseHandler {
        private File file;
        private String token;

        public ResumeSessionCallback(String token, File file) {
            this.file = file;
            this.token = token;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.e("TESTFAIRYSDK", "Resumed session with token " + token + " => " + response);
            try {
                JSONObject resp = new JSONObject(response);
                String endpoint = resp.getString("endpointAddress");
                endpointsByToken.put(token, endpoint);

                // put the file back at the head of the queue, so it is sent to the endpoint just received
                synchronized (queueLock) {
                    pendingFiles.add(0, file);
                }

                // Posting with no delay sends the requeued file to the cached endpoint on the next
                // run.
                uploadHandler.post(uploadTask);

            } catch (Exception e) {
                Log.e("TESTFAIRYSDK", "Failed to process json response", e);
                sendFailed = true;
            }
        }

        @Override
        public void onFailure(Throwable t, String response) {
            super.onFailure(t, response);
            Log.e("TESTFAIRYSDK", "Failed to start session " + response);
            sendFailed = true;
        }
    }

    /**
     * Handles the reply to an anonymous session start. Status "ok" renames the anonymous files to
     * the returned sessionToken and continues the chain. Status "fail" stops the chain and, only
     * with code 101, also deletes the anonymous files. Any other status, a failed request or
     * unparsable JSON only sets sendFailed.
     */
    private class StartSessionCallback extends ResponseHandler {
        private String anonymousToken;

        public StartSessionCallback(String anonymousToken) {
            this.anonymousToken = anonymousToken;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.v("TESTFAIRYSDK", "Background uploader start session received: " + response);
            try {
                JSONObject json = new JSONObject(response);
                String status = json.getString("status");
                if (status != null && status.equals("ok")) {
                    String token = json.getString("sessionToken");
                    // Renaming must come before posting, so that the next run finds the head file
                    // under the server token and takes uploadFile instead of starting another
                    // session.
                    renameFilesToToken(token);
                    uploadHandler.post(uploadTask);
                } else if (status != null && status.equals("fail")) {
                    Log.i("TESTFAIRYSDK", "Background uploader will not start a session");
                    int code = json.getInt("code");
                    if (code == 101) {
                        deleteAnonymousFiles();
                    }
                    sendFailed = true;
                } else {
                    Log.e("TESTFAIRYSDK", "Background uploader could not connect to server to start a session");
                    sendFailed = true;
                }
            } catch (JSONException e) {
                Log.e("TESTFAIRYSDK", "Background uploader could not parse json" + e);
                sendFailed = true;
            }
        }

        @Override
        public void onFailure(Throwable t, String response) {
            super.onFailure(t, response);
            Log.e("TESTFAIRYSDK", "Could not start session: " + response, t);
            sendFailed = true;
        }

        /**
         * Deletes, under queueLock, each queued file whose name contains "anonymous", whatever its
         * start time, and subtracts their sizes from pendingBytes. For example, files of 300 and
         * 500 bytes lower pendingBytes by 800.
         */
        private void deleteAnonymousFiles() {
            int toDeleteAmount = 0;
            int totalDeletedBytes = 0;
            synchronized (queueLock) {
                Iterator iter = pendingFiles.iterator();
                while (iter.hasNext()) {
                    File f = (File) iter.next();
                    if (f.getName().contains("anonymous")) {
                        totalDeletedBytes += f.length();
                        ++toDeleteAmount;
                        f.delete();
                        iter.remove();
                    }
                }
            }
            Log.d("TESTFAIRYSDK", toDeleteAmount + " files was deleted (total size : " + totalDeletedBytes + ")");
            pendingBytes -= totalDeletedBytes;
        }

        /**
         * The trailing dot in matchTo keeps "anonymous-1000" from matching "anonymous-10001". The
         * counter suffix is kept: "lanviza-events.anonymous-1000.000002" becomes
         * "lanviza-events.s42.000002". The entry is replaced at the same index, so queue order
         * holds.
         */
        private void renameFilesToToken(String token) {
            Log.v("TESTFAIRYSDK", "Associating anonymous token " + anonymousToken + " with server token " + token);
            synchronized (queueLock) {
                String matchTo = "lanviza-events." + anonymousToken + ".";

                // iterate over files to find a matching file and rename it
                for (int i = 0; i < pendingFiles.size(); ++i) {
                    File file = (File) pendingFiles.elementAt(i);
                    if (file.getName().startsWith(matchTo)) {

                        String newFileName = file.getParent() + "/lanviza-events." + token + "." + file.getName().substring(matchTo.length());
                        Log.v("TESTFAIRYSDK", "Found matching event file, renaming to " + newFileName);

                        file.renameTo(new File(newFileName));
                        pendingFiles.remove(i);
                        pendingFiles.add(i, new File(newFileName));
                    }
                }
            }
        }
    }

    private class SendFileCallback extends ResponseHandler {
        private File file;

        public SendFileCallback(File file) {
            this.file = file;
        }

        @Override
        public void onSuccess(String response) {
            Log.d("TESTFAIRYSDK", "Success sending events to server, continuing to next file in queue");
            super.onSuccess(response);

            // all good, remove the completed file, and continue to next one
            sentBytes += file.length();
            // The length is read before the delete, because a deleted file reports a length of 0.
            file.delete();

            // A 1 ms delay runs the next file almost at once; only this success path continues the
            // chain.
            uploadHandler.postDelayed(uploadTask, 1);
        }

        @Override
        public void onFailure(Throwable t, String response) {
            super.onFailure(t, response);
            Log.e("TESTFAIRYSDK", "Could not send " + file.getAbsolutePath() + " to server endpoint");
        }
    }
}
