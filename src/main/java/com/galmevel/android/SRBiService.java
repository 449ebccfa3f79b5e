/*
 * Queues JSON strings and posts each one over HTTP to a configured URL, with the developer token
 * sent as a request header. startBiService passes the URL and token as intent extras, and
 * onStartCommand copies them into the ServiceHandler. After that, the static sendBiLog and setUrl
 * reach the live instance through g_instance. While the app is not paused, addJson only queues
 * strings, and the looper thread's handleMessage drains the queue by submitting each string as a
 * BiJob to an eight-thread pool and re-queuing any send that did not get HTTP 200. Pausing pushes
 * the queue into the pool at once, and later strings go straight to the pool.
 */
package com.galmevel.android;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Background service that posts JSON log strings to a BI URL. g_instance is set in onCreate and
 * cleared in onDestroy, so the static helpers do nothing while no service exists.
 */
public class SRBiService extends Service {
    private static SRBiService g_instance = null;

    public static SRBiService Instance()
    {
        return g_instance;
    }

    /**
     * Needs UnityPlayer.currentActivity to be non-null. Each call is a new start request, so
     * onStartCommand runs again, posts another message to the handler and replaces the URL and
     * token.
     */
    public static void startBiService(String url, String devToken)
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, SRBiService.class);
        intent.putExtra("bi_url", url);
        intent.putExtra("dev_token", devToken);
        UnityPlayer.currentActivity.startService(intent);
    }

    /**
     * True means the string was handed to the handler, not that it was delivered. False means no
     * service instance exists, and the string is dropped.
     */
    public static boolean sendBiLog(String json)
    {
        boolean retVal = false;

        SRBiService inst = Instance();

        if (inst != null)
        {
            retVal = inst.sendLog(json);
        }

        return retVal;
    }

    /**
     * Does nothing while the service is not running, so a URL set before startBiService takes
     * effect is lost.
     */
    public static void setUrl(String url, String devToken)
    {
        SRBiService inst = Instance();

        if (inst != null)
        {
            inst.setHandlerUrl(url, devToken);
        }
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        private int MAX_THREADS = 8;
        private ExecutorService m_threadPool = Executors.newFixedThreadPool(MAX_THREADS);
        /**
         * Strings waiting to be sent. addJson adds from the caller's thread while the looper
         * thread polls, hence the concurrent queue.
         */
        private Queue<String> m_queuedJobs = new ConcurrentLinkedQueue<String>();
        /**
         * In-flight sends keyed by their JSON text. Two identical strings in flight share one
         * entry, and the later future replaces the earlier one.
         */
        private Hashtable<String, Future<Boolean>> m_runningJobs = new Hashtable<String, Future<Boolean>>();
        /**
         * Written by setUrl on the caller's thread and read when each BiJob is built. A job keeps
         * the values that were current when it was created.
         */
        private volatile String m_url;
        private volatile String m_devToken;
        private volatile boolean m_applicationPaused = false;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void setUrl(String url, String devToken)
        {
            m_url = url;
            m_devToken = devToken;
        }

        /**
         * Passing true also pushes every queued string into the pool immediately. Passing false
         * only changes where later addJson strings go.
         */
        public void setApplicationPaused(boolean paused)
        {
            m_applicationPaused = paused;
            if (m_applicationPaused)
            {
                flushAllLogs();
            }
        }


        /**
         * When paused, the string is submitted at once and its future is recorded where
         * handleMessage's wait loop can collect it. Otherwise it waits in m_queuedJobs for
         * handleMessage.
         */
        public void addJson(String json)
        {
            if (m_applicationPaused)
            {
                BiJob job = new BiJob(m_url, m_devToken, json);
                Future<Boolean> future = m_threadPool.submit(job);
                m_runningJobs.put(json, future);
            }
            else
            {
                m_queuedJobs.add(json);
            }
        }

        /**
         * Submits without waiting for results. Those futures are read only if handleMessage's wait
         * loop later sees them in m_runningJobs.
         */
        private void flushAllLogs()
        {
            String json;
            while ((json = m_queuedJobs.poll()) != null)
            {
                BiJob job = new BiJob(m_url, m_devToken, json);
                Future<Boolean> future = m_threadPool.submit(job);
                m_runningJobs.put(json, future);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Keeps looping while a token is set or while the queue is empty. It ends only when
            // the token is null and at least one string is waiting. With a null token and an empty
            // queue, it sleeps one second per pass.
            while (m_devToken != null || m_queuedJobs.isEmpty())
            {
                try
                {
                    String json;
                    // Each polled string is submitted, and then the thread blocks until every
                    // future in m_runningJobs is done. As a result, sends from this loop go out
                    // one at a time even though the pool has eight threads.
                    while ((json = m_queuedJobs.poll()) != null)
                    {
                        BiJob job = new BiJob(m_url, m_devToken, json);
                        Future<Boolean> future = m_threadPool.submit(job);
                        m_runningJobs.put(json, future);

                        // Wait for the running jobs and re-queue any that failed
                        while (m_runningJobs.isEmpty() ==  false)
                        {
                            Thread.sleep(10);
                            // Hashtable.keys() returns a non-fail-fast Enumeration, so removing
                            // the current key inside this loop does not throw.
                            Enumeration<String> keys = m_runningJobs.keys();
                            while (keys.hasMoreElements())
                            {
                                String currJson = keys.nextElement();
                                Future<Boolean> currFuture = m_runningJobs.get(currJson);
                                if (currFuture.isDone())
                                {
                                    m_runningJobs.remove(currJson);
                                    // A job that threw leaves success false, so it is handled like
                                    // a non-200 response.
                                    Boolean success = false;
                                    try {
                                        success = currFuture.get();
                                    }catch (ExecutionException ex) {
                                        Log.i("SRBiService","ExecutionException:");
                                        ex.printStackTrace();
                                    }
                                    if (!success)
                                    {
                                        // Goes to the tail of the queue and is polled again by the
                                        // enclosing loop on a later pass.
                                        m_queuedJobs.add(currJson);
                                    }
                                }
                            }
                        }
                    }

                    Thread.sleep(1000);
                }
                catch (InterruptedException ex)
                {
                    // Restores the interrupted status and continues with the outer loop.
                    Thread.currentThread().interrupt();
                }
            }

            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            Log.i("SRBiService", "Stopping service as we have no token");
            stopSelf(msg.arg1);
        }
    }

    /**
     * Sends one POST of one JSON string. The URL and token are captured at creation, so a later
     * setUrl only affects jobs created after it.
     */
    public class BiJob implements Callable<Boolean>
    {
        private String m_url;
        private String m_devToken;
        private String m_json;

        public BiJob(String url, String devToken, String json)
        {
            m_url = url;
            m_devToken = devToken;
            m_json = json;
        }

        @Override
        public Boolean call() throws Exception
        {
            Boolean success = false;
            try
            {
                // A null connection means the URL could not be parsed or opened. success stays
                // false, and handleMessage re-queues the string.
                HttpURLConnection conn = getBIRequest();
                if (conn != null)
                {
                    conn.setRequestProperty("X-R2-Developer", m_devToken);
                    conn.setRequestProperty("Content-Type", "application/json");
                    // The body must be written before getResponseCode, which completes the request
                    // and reads the status.
                    AddPostData(conn, m_json);
                    int response = conn.getResponseCode();
                    conn.disconnect();
                    if (response != 200)
                    {
                        Log.i("SRBiService", "BI Server returned status " + String.valueOf(response));
                    }
                    success = (response == HttpURLConnection.HTTP_OK);
                }
            }
            catch (Exception ex)
            {
                // Any failure, including a network error while reading the status, is logged and
                // reported as false instead of being thrown.
                Log.i("SRBiService", "Exception: " + ex.getMessage() + ":");
                ex.printStackTrace();
            }
            return success;
        }

        private HttpURLConnection getBIRequest()
        {
            HttpURLConnection conn = null;

            try
            {
                URL url = new URL(m_url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Needed so AddPostData can obtain the output stream for the request body.
                conn.setDoOutput(true);

            } catch (Exception e)
            {
                System.err.println("SRBiService: exception: " + e.getMessage());
                return null;
            }
            return conn;
        }

        /**
         * Write errors are only logged. call still reads the response code afterwards and judges
         * success from it.
         */
        private void AddPostData( HttpURLConnection conn, String data )
        {
            try
            {
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(data);
                wr.flush();
                wr.close();
            } catch( Exception e )
            {
                System.err.println("SRBiService.AddPostData: Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private Looper m_serviceLooper;
    /**
     * Created in onCreate. The instance methods check it for null before use.
     */
    private ServiceHandler m_serviceHandler;

    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("SRBiService",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        m_serviceLooper = thread.getLooper();
        m_serviceHandler = new ServiceHandler(m_serviceLooper);
        // Set last, so the static helpers only ever see an instance whose handler is already
        // built.
        g_instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = m_serviceHandler.obtainMessage();
        // The start ID is carried in arg1 so handleMessage can pass it to stopSelf.
        msg.arg1 = startId;
        m_serviceHandler.sendMessage(msg);


        // A sticky restart delivers a null intent, so the URL and token are only set when a real
        // intent arrives.
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            String url = extras.getString("bi_url");
            String devToken = extras.getString("dev_token");
            m_serviceHandler.setUrl(url, devToken);
        }
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    public boolean sendLog(String json)
    {
        boolean retVal = false;

        if (m_serviceHandler != null)
        {
            m_serviceHandler.addJson(json);
            retVal = true;
        }

        return retVal;
    }


    public void setHandlerUrl(String url, String devToken)
    {
        if (m_serviceHandler != null)
        {
            m_serviceHandler.setUrl(url, devToken);
        }
    }

    /**
     * Reached through ActivityProxy.onPause. Setting the flag flushes the queued strings into the
     * pool.
     */
    public void onApplicationPaused()
    {
        if (m_serviceHandler != null)
        {
            m_serviceHandler.setApplicationPaused(true);
        }
    }

    public void onApplicationResumed()
    {
        if (m_serviceHandler != null)
        {
            m_serviceHandler.setApplicationPaused(false);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so the static helpers stop reaching this instance. shutdown lets already
        // submitted sends finish but accepts no new ones, and quitting the looper stops delivery
        // of pending messages.
        g_instance = null;
        m_serviceHandler.m_threadPool.shutdown();
        m_serviceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

}
