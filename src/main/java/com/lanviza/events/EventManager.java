/*
 * Runs one background thread that wakes every retryDelayMs. Unless a send is still pending, each
 * pass either writes a memory batch to disk when offline, or runs uploadCycle. uploadCycle sends
 * the oldest queued file first, stalls while that file still carries the anonymous token, and
 * sends a memory batch only when no file is queued. The sending flag is set before each
 * asynchronous send and cleared in the callbacks' onFinish, so the loop starts no new work while a
 * request is pending. Failures double the sleep up to a cap, and successes reset it.
 */
package com.lanviza.events;

import com.lanviza.SdkConstants;
import android.util.Log;

import com.lanviza.Event;
import com.lanviza.FeedbackPayload;
import com.lanviza.api.ApiClient;
import com.lanviza.api.NetworkUtil;
import com.lanviza.http.ResponseHandler;
import com.lanviza.options.RecordingOptions;
import com.lanviza.util.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers events in memory and sends them from a background thread in batches of up to BATCH_SIZE.
 * A batch that fails to send, or has no session yet, is written to a file named
 * "lanviza-events.<token>.<counter>". While such files are queued, they are sent before memory
 * batches.
 */
public class EventManager {

    private final static String EVENTS_PREFIX = "lanviza-events";
    /**
     * A batch drains at most this many events, and the loop waits for this many before draining
     * unless a flush was requested.
     */
    private final static int BATCH_SIZE = 50;
    /**
     * addEvent drops new events once memory holds this many, so memory stays bounded while sending
     * lags.
     */
    private final static int MAX_MEMORY_EVENTS = 256;
    private final static int MAX_BATCH_BYTES = 10000;
    private final static String EVENTS_KEY = "events";
    /**
     * The loop sleeps retryDelayMs between passes. Each failed send doubles it, capped at
     * MAX_RETRY_DELAY, and each success resets it. Starting from 1000 ms, repeated failures give
     * 2000, 4000, 8000 and then 15000 instead of 16000.
     */
    private final static int INITIAL_RETRY_DELAY = 1000; // ms
    private final static int MAX_RETRY_DELAY = 15000; // ms
    /**
     * Static, so it is fixed when the class loads and shared by every instance. The millisecond
     * suffix is what BackgroundUploader later parses back as the session start time.
     */
    private final static String ANONYMOUS_TOKEN = "anonymous-" + System.currentTimeMillis();

    /**
     * Adds, drains and clears hold lock.
     */
    private List memoryEvents = new Vector();
    private final Object lock = new Object();
    private UploadThread uploadThread = new UploadThread();
    /**
     * Full paths of batch files waiting to be uploaded, oldest first. A failed send reinserts a
     * path at index 0, so that file is retried before newer ones.
     */
    private List persistedFiles = new Vector();
    private File eventsDir;
    /**
     * Only grows within an instance, so file names under one token stay distinct. The six-digit
     * padding keeps name order equal to creation order up to 999999.
     */
    private int fileCounter = 0;
    private RecordingOptions settings;
    private FeedbackPayload session;
    /**
     * True while a request is pending. The loop only sleeps until a callback's onFinish, or an
     * exception while sending, clears it.
     */
    private boolean sending = false;
    private boolean offlineMode = false;
    private int retryDelayMs = INITIAL_RETRY_DELAY;
    /**
     * Only marks that persisted files were being sent, so the switch back to memory batches is
     * logged once.
     */
    private boolean sendingPersisted = false;
    private boolean forceOffline =false;
    private int pendingRetries = 0;
    private ApiClient client;

    /**
     * The thread starts here, before any setter runs. Until a client is set, uploadCycle skips
     * persisted files, and until a session is set, sendBatch writes batches to disk.
     */
    public EventManager() {
        uploadThread.start();
    }

    /**
     * Asks for one batch to be drained on the next pass, even below BATCH_SIZE. The request is
     * cleared after a single drain. With 120 events, a flush sends 50, the next pass sends 50 more
     * because 70 still meet the threshold, and the last 20 wait for another flush.
     */
    public void flush() {
        if(uploadThread != null){
            uploadThread.forceFlush();
        }
    }

    public void clearMemoryEvents() {
        synchronized (lock) {
            memoryEvents.clear();
        }
    }

    /**
     * From the next pass on, the loop writes memory batches to disk instead of sending them; the
     * flush makes the first of those batches go out even if it is small.
     */
    public void enableOfflineMode() {
        Log.v("TESTFAIRYSDK", "Enabling offline-mode for this session");
        forceOffline = true;
        flush();
    }

    public void setSession(FeedbackPayload session) {
        this.session = session;
    }

    public void setSettings(RecordingOptions settings) {
        this.settings = settings;
    }

    /**
     * Renaming the anonymous files to the session label lets uploadCycle send them; until then, an
     * anonymous head file blocks all sending.
     */
    public void notifySessionStarted() {
        if (session != null) {
            uploadThread.renameSavedFiles(session.getLabel());
        }
    }

    public void setClient(ApiClient client) {
        this.client = client;
    }

    public void setOfflineMode(boolean offline) {
        this.offlineMode = offline;
    }

    public void setEventsDir(File eventsDir) {
        this.eventsDir = eventsDir;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * In offline mode, or once memory is full, events are dropped, not queued.
     */
    public void addEvent(Event event) {
        if (!isOfflineMode()) {
            synchronized (lock) {
                if (memoryEvents.size() < MAX_MEMORY_EVENTS) {
                    memoryEvents.add(event);
                }
            }
        }
    }

    private static JSONArray toJsonArray(List events) throws JSONException {
        JSONArray jsonEvents = new JSONArray();
        for (Iterator it = events.iterator(); it.hasNext(); ) {
            Event event = (Event) it.next();
            jsonEvents.put(event.toJson());
        }
        return jsonEvents;
    }

    /**
     * Takes events from the front, so their order is kept. Its callers in the thread already hold
     * lock, and taking it again is allowed because Java monitors are reentrant.
     */
    private List drainEvents(int count) {
        List l = new Vector(count);
        synchronized (lock) {
            while (count > 0 && memoryEvents.size() > 0) {
                l.add(memoryEvents.remove(0));
                --count;
            }
            return l;
        }
    }

    /**
     * Writes a batch as UTF-8 to "lanviza-events.<token>.<counter>", for example
     * "lanviza-events.anonymous-1000.000001", and queues the path only after the write succeeds.
     * Without a directory, or when the write throws, the batch is only logged. The counter is
     * raised before the write, so a failed write leaves a gap in the numbering.
     */
    private void saveToDisk(String token, String eventsString) {
        if (eventsDir == null) {
            Log.v("TESTFAIRYSDK", "Cannot save events to disk, path is not defined");
        } else {
            ++fileCounter;
            String fileName = eventsDir.getAbsolutePath() + "/" + EVENTS_PREFIX + "." + token + "." + String.format("%06d", fileCounter);
            Log.v("TESTFAIRYSDK", "Writing " + eventsString.length() + " bytes to disk at " + fileName);
            try {
                FileUtils.writeFile(fileName, eventsString.getBytes("UTF-8"));
                Log.v("TESTFAIRYSDK", "Saved to disk " + eventsString.getBytes().length + " bytes");
                synchronized (lock) {
                    persistedFiles.add(fileName);
                }
            } catch (Exception e) {
                Log.e("TESTFAIRYSDK", "Could not save persistent data for token " + token, e);
            }
        }
    }

    private class UploadThread extends Thread {
        private boolean stopped = false;
        private boolean forceFlushRequested = false;

        public UploadThread() {
            super("lanviza-event-manager");
        }


        /**
         * Reads the whole file and sends it under the token in its name. An exception clears
         * sending so that the next pass continues.
         */
        private void uploadPersistedFile(String fileName) {
            try {
                String data = FileUtils.readFile(fileName);
                String token = extractToken(fileName);

                sending = true;

                client.sendCompressed(SdkConstants.SDK_BUILD, token , data, new PersistedSendCallback(fileName));
            } catch (Exception e) {
                sending = false;
                Log.e("TESTFAIRYSDK", "Exception while reading persistent file " + fileName, e);
            }
        }

        /**
         * With no session, the batch is stored on disk under the anonymous token instead of being
         * sent, and sending stays false. With a session, the batch is sent under the session
         * label, and BatchSendCallback keeps the JSON so it can be written to disk if the send
         * fails.
         */
        private void sendBatch(List events) {
            try {
                if (events.size() == 0) { return; }

                JSONArray jsonEvents = toJsonArray(events);
                JSONObject json = new JSONObject();
                json.put(EVENTS_KEY, jsonEvents);

                String eventsString = json.toString();

                if (session == null) {
                    Log.v("TESTFAIRYSDK", "Session has not been started, saving this batch to disk under token " + ANONYMOUS_TOKEN);
                    saveToDisk(ANONYMOUS_TOKEN, eventsString);
                } else {
                    sending = true;

                    BatchSendCallback responseHandler = new BatchSendCallback(eventsString);

                    client.sendCompressed(SdkConstants.SDK_BUILD, session.getLabel(), eventsString, responseHandler);
                }

            } catch (Exception e) {
                Log.e("TESTFAIRYSDK", "Failed to send events over the wire", e);
                sending = false;
            }
        }

        /**
         * Used on the offline path: drains under the same threshold as uploadCycle but always
         * writes to disk, under the session label when one exists.
         */
        private void persistMemoryBatch() {
            try {
                List events = null;

                synchronized (lock) {
                    if (forceFlushRequested || memoryEvents.size() >= BATCH_SIZE) {
                        forceFlushRequested = false;
                        events = drainEvents(BATCH_SIZE);
                    }
                }
                if (events != null) {
                    JSONArray jsonEvents = toJsonArray(events);
                    JSONObject json = new JSONObject();

                    json.put(EVENTS_KEY, jsonEvents);

                    String eventsString = json.toString();

                    String token = session != null ? session.getLabel() : ANONYMOUS_TOKEN;
                    saveToDisk(token, eventsString);
                }
            } catch (Exception e) {
                Log.e("TESTFAIRYSDK", "Failed to save events to disk", e);
            }
        }

        /**
         * Runs at most one send per pass: queued files take precedence over memory events.
         */
        private void uploadCycle() {
            // While files are still waiting on disk, move a full batch of memory events to disk as well
            synchronized (lock) {
                // Spilling to disk keeps memory events behind the older files in send order and
                // makes room below MAX_MEMORY_EVENTS.
                if (persistedFiles.size() > 0 && memoryEvents.size() >= BATCH_SIZE) {
                    Log.v("TESTFAIRYSDK", "There are some events in memory, but there are still unflushed persistent files");
                    try {
                        List events = drainEvents(BATCH_SIZE);
                        JSONArray jsonEvents = toJsonArray(events);
                        JSONObject json = new JSONObject();
                        json.put(EVENTS_KEY, jsonEvents);
                        String eventsString = json.toString();
                        String token = session != null ? session.getLabel() : ANONYMOUS_TOKEN;
                        saveToDisk(token, eventsString);
                    } catch (JSONException e) {
                        Log.v("TESTFAIRYSDK", "JSON Exception while storing events on disk", e);
                    }
                }
            }

            if (client != null) {
                String fileName = null;
                // If any are left in persistent storage, send them in order
                synchronized (lock) {
                    if (persistedFiles.size() > 0) {
                        Log.d("TESTFAIRYSDK", "There are " + persistedFiles.size() + " files on disk, waiting to be sent");
                        fileName = (String) persistedFiles.get(0);

                        if(fileName.contains("anonymous")) {
                            // Don't send anonymous files to the server, we have to wait until the
                            // session has started, at which point these files will be renamed.
                            Log.d("TESTFAIRYSDK", "Can't send anonymous file to the server, waiting to be renamed");
                            // Returning here also holds back memory events, so nothing is sent
                            // until notifySessionStarted renames the file.
                            return;
                        }

                        // Removed before the send; PersistedSendCallback puts it back at the head
                        // if the send fails.
                        persistedFiles.remove(0);
                    }
                }
                if (fileName != null) {
                    sendingPersisted = true;
                    uploadPersistedFile(fileName);
                    return;
                }
            }

            List events = null;

            // If no persisted files to be sent, send memory events, if any
            synchronized (lock) {
                if (forceFlushRequested || memoryEvents.size() >= BATCH_SIZE) {
                    forceFlushRequested = false;
                    events = drainEvents(BATCH_SIZE);
                }
            }

            if(events != null){

                if(sendingPersisted) {
                    sendingPersisted = false;
                    Log.d("TESTFAIRYSDK", "All persistent events from disk have been sent to server");
                }

                sendBatch(events);
            }
        }

        /**
         * The flag is set outside lock; the lock only guards reading the size for the log.
         */
        public void forceFlush() {
            forceFlushRequested = true;

            synchronized (lock) {
                Log.d("TESTFAIRYSDK", "Forcing a flush of all " + memoryEvents.size() + " events that are in memory");
            }
        }

        /**
         * An interrupt only cuts the sleep short; it is not passed on and does not stop the loop.
         */
        private void pause(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void run() {
            Log.d("TESTFAIRYSDK", "Starting event uploader background thread");

            // Each pass sleeps retryDelayMs, including passes skipped because a send is pending,
            // so the backoff also spaces retries.
            while (!stopped) {
                if (!sending) {
                    final RecordingOptions r = EventManager.this.settings;
                    // Save to disk when offline mode is forced, or when the options defer uploads and there is no network
                    if (forceOffline || ((r != null && r.getDataOnlyWifiEnabled()) && !NetworkUtil.isConnected())) {
                        persistMemoryBatch();
                    } else {
                        uploadCycle();
                    }
                }
                pause(retryDelayMs);
            }
        }

        /**
         * The loop ends at its next check, after the current pause.
         */
        public void stopThread() {
            this.stopped = true;
        }

        /**
         * Renames every queued name containing "anonymous", whatever its token, and keeps the last
         * dot-separated part as the counter. For example,
         * ".../lanviza-events.anonymous-1000.000003" becomes ".../lanviza-events.s42.000003".
         * Entries are replaced in place, so send order holds.
         */
        public void renameSavedFiles(String token) {
            Log.v("TESTFAIRYSDK", "Update saved file names with new token (" + token + ")");
            synchronized (lock) {
                for (int i = 0; i < persistedFiles.size(); ++i) {
                    String fileName = (String) persistedFiles.get(i);
                    if (fileName.contains("anonymous")) {
                        File file = new File(fileName);
                        String[] fnArray = fileName.split("\\.");
                        String newFileName = file.getParent() + "/" + EVENTS_PREFIX + "." + token + "." + fnArray[fnArray.length-1];
                        Log.v("TESTFAIRYSDK", "Found matching event file, renaming to " + newFileName);
                        file.renameTo(new File(newFileName));
                        persistedFiles.remove(i);
                        persistedFiles.add(i, newFileName);
                    }
                }
            }
        }
    }

    /**
     * Returns the text between the last "/lanviza-events." and the next dot, as BackgroundUploader
     * does, or null when either marker is missing.
     */
    private static String extractToken(String fileName) {
        int idx = fileName.lastIndexOf("/" + EVENTS_PREFIX + ".");
        if (idx >= 0) {
            int start = idx + ("/" + EVENTS_PREFIX + ".").length();
            int end = fileName.indexOf('.', start);
            if (end > 0) {
                return fileName.substring(start, end);
            }
        }
        Log.e("TESTFAIRYSDK", "Could not parse token from " + fileName);
        return null;
    }

    /**
     * Keeps the batch JSON so that a failed send can be saved to disk and retried from the file
     * queue.
     */
    private class BatchSendCallback extends ResponseHandler {
        private String eventsString;

        public BatchSendCallback(String eventsString) {
            this.eventsString = eventsString;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            retryDelayMs = INITIAL_RETRY_DELAY;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            sending = false;
        }

        @Override
        public void onFailure(Throwable e, String responseBody) {
            super.onFailure(e, responseBody);
            Log.v("TESTFAIRYSDK", "Failed to send some events over the wire, saving to disk");
            // Saved under the session label if one exists by now, otherwise under the anonymous
            // token, which renameSavedFiles later replaces.
            String token = session != null ? session.getLabel() : ANONYMOUS_TOKEN;
            saveToDisk(token, eventsString);
            retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_DELAY);
        }
    }

    /**
     * Sends one batch file: success deletes it, and failure requeues its path at the head so the
     * same file goes first next time.
     */
    private class PersistedSendCallback extends ResponseHandler {
        private String fileName;

        private PersistedSendCallback(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.v("TESTFAIRYSDK", "Successfully sent " + fileName + " over the wire");
            File file = new File(fileName);
            file.delete();
            retryDelayMs = INITIAL_RETRY_DELAY;
        }

        @Override
        public void onFailure(Throwable e, String responseBody) {
            Log.v("TESTFAIRYSDK", "Failed to send " + fileName + " over the wire, adding back to queue");
            super.onFailure(e, responseBody);
            synchronized (lock) {
                persistedFiles.add(0, fileName);
            }
            retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_DELAY);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            sending = false;
        }
    }
}
