package com.oblanex.download_plugin;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Started service that downloads each url passed in the INTENT_URL_KEY extra on a single
 * background thread, so downloads run one at a time. Progress is kept in
 * PreloadedDownloadPlugin.Status as "downloading", "waiting", "failed" or "done", and the last
 * problem for a url is kept in PreloadedDownloadPlugin.Error.
 */
public class PreloadedDownloadService extends Service {
    public static final long RETRY_DELAY_MS = 5000;
    public static final String INTENT_URL_KEY = "com.oblanex.download_plugin.intent_url";
    private String targetDir;
    private PreloadedDownloadServiceHandler mHandler;
    private ConnectivityManager mConnectivityManager;

    /**
     * Reads the full file size from the total after the slash in the Content-Range header of a 206
     * response. A missing header or a missing slash throws.
     */
    private int GetExpectedFileSizeFromPartial(HttpURLConnection con) throws Exception
    {
        String contentRange = con.getHeaderField("Content-Range");
        if(contentRange == null)
        {
            throw new Exception("Can't work out partial download full size: 'Content-Range' header missing");
        }
        String[] rangeSplit = contentRange.split("/");
        if(!(rangeSplit.length >= 2))
        {
            throw new Exception("Can't work out partial download full size: couldn't find the slash in 'Content-Range' value");
        }
        // For a value like "bytes 500-999/1000", this returns 1000. A non-numeric total such as
        // "*" throws NumberFormatException, which downloadFile turns into FAILURE.
        return Integer.parseInt(rangeSplit[1]);
    }

    // return a URL's progress file
    private String getTempFilename(String url)
    {
        // The temp file sits next to the final file, so the rename at the end stays within one
        // directory.
        return getFinalFilename(url) + ".downloading";
    }

    private String getFinalFilename(String url)
    {
        // Destination paths come from the plugin's DownloadPath map, keyed by url.
        return (String) PreloadedDownloadPlugin.DownloadPath.get(url);
    }

    private boolean isConnectedToMobileDataNetwork()
    {
        // The manager is fetched lazily because Unity's activity may not exist yet in onCreate.
        // With no context, the device is treated as not on mobile data.
        if(mConnectivityManager == null && (mConnectivityManager = this.getConnectivityManager()) == null)
            return false;
        NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
        //NetworkInfo differentiates subtypes of network, we just want mobile:
        return ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    // get the android context that Unity uses
    private Context getUnityContext()
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null)
            return null;
        else
            return currentActivity.getApplicationContext();
    }

    // gets the android connectivity manager
    private ConnectivityManager getConnectivityManager()
    {
        Context ctx = this.getUnityContext();
        if (ctx == null)
            return null;
        return (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // create a message for running a specific url
    public Message CreateMessage(String url)
    {
        return mHandler.obtainMessage(PreloadedDownloadServiceHandler.QUEUE_DOWNLOAD_ID, url);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mConnectivityManager = getConnectivityManager();

        // Start up a background thread for the downloads
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the target looper from the thread
        Looper serviceLooper = thread.getLooper();
        // Create a handler that will drive the supplied looper
        mHandler = new PreloadedDownloadServiceHandler(serviceLooper);
    }

    // invoked each time startService is called
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For each start request carrying a url, send a message to start a download job
        super.onStartCommand(intent, flags, startId);

        if(intent == null || !intent.hasExtra(INTENT_URL_KEY))
        {
            // A sticky restart delivers a null intent. It only keeps the service alive and queues
            // nothing.
            return START_STICKY;
        }

        mHandler.sendMessage(CreateMessage(intent.getStringExtra(INTENT_URL_KEY)));

        // If we get killed, after returning from here, restart with a null intent
        return START_STICKY;
    }

    private enum DownloadResult
    {
        FAILURE, PARTIAL_SUCCESS, SUCCESS
    }

    // Handler that receives messages on the service's background thread and downloads the requested url
    private final class PreloadedDownloadServiceHandler extends Handler {
        public static final int QUEUE_DOWNLOAD_ID = 0;

        public PreloadedDownloadServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            if(msg == null || msg.what != QUEUE_DOWNLOAD_ID
                    || msg.obj == null || !(msg.obj instanceof String)) {
                // we're only here to handle queue downloads
                return;
            }
            String url = (String)msg.obj;

            String file_status = null;

            if(PreloadedDownloadPlugin.Status.containsKey(url))
                file_status = (String) PreloadedDownloadPlugin.Status.get(url);

            // its only valid to move to download when the status is null (first time), waiting (after a partially complete download), or failed (we'll try again).
            if(file_status != null && !file_status.equals("waiting") && !file_status.equals("failed")) // these are some kind of running or completed state
                return;

            // An empty url is marked failed and is not re-queued.
            if(url == null || url.length() == 0)
            {
                PreloadedDownloadPlugin.Status.put(url, "failed");
                PreloadedDownloadPlugin.Error.put(url, "Download URL has not been specified!");
                return;
            }

            // mark the file as being downloaded
            PreloadedDownloadPlugin.Status.put(url, "downloading");

            DownloadResult result = this.downloadFile(url);
            if(result == DownloadResult.SUCCESS)
            {
                PreloadedDownloadPlugin.Status.put(url, "done");
            }
            else if(result == DownloadResult.PARTIAL_SUCCESS)
            {
                PreloadedDownloadPlugin.Status.put(url, "waiting"); // waiting is the state when the file is only partially downloaded
                // tell ourselves to download the next chunk
                Message nextMsg = CreateMessage(url);
                // The next chunk is queued with no delay. It resumes from the current length of
                // the temp file.
                sendMessage(nextMsg);
            }
            else if(result == DownloadResult.FAILURE)
            {
                PreloadedDownloadPlugin.Status.put(url, "failed"); // failed is the state when attempts to download failed
                // tell ourselves to retry the download after RETRY_DELAY_MS.
                Message nextMsg = CreateMessage(url);
                // A failure is always retried after RETRY_DELAY_MS, with no limit on the number of
                // attempts.
                sendMessageDelayed(nextMsg, RETRY_DELAY_MS);
            }
        }

        // run a single file download as specified by url
        private DownloadResult downloadFile(String url)
        {
            // if we haven't been given permission to access the mobile network, check we're not connected to it prior to downloading anything big
            if(isConnectedToMobileDataNetwork() && !PreloadedDownloadPlugin.MobileDataAllowed)
            {
                PreloadedDownloadPlugin.Error.put(url, "Refusing to download from mobile network, due to permission disabled");
                return DownloadResult.FAILURE;
            }

            // destination for the final output and in process download contents

            String download_filename = getTempFilename(url);
            String final_filename = getFinalFilename(url);

            StatFs stat;
            long bytesAvailable;
            // This is the directory part of the temp path. For example, "/a/b/x.bin.downloading"
            // gives "/a/b".
            String downloadDir = download_filename.substring(0, download_filename.lastIndexOf("/"));
            File file = new File(downloadDir);
            // create the destination directory if it doesn't exist yet
            if(!file.exists()) {
                file.mkdirs();
            }

            stat = new StatFs(downloadDir);
            // StatFs.getAvailableBytes exists only from API 18, so older devices multiply blocks
            // by block size.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            else
                bytesAvailable = stat.getAvailableBytes();
            long oneMB = 1048576;
            // One MB is held back as headroom. For example, 5 MB free counts as 4 MB, and
            // megabytesAvailable is 4.
            bytesAvailable -= oneMB;
            long megabytesAvailable = bytesAvailable/oneMB;

            int previouslyComplete = 0;

            String requestHeaders = "";
            String responseHeaders = "";

            int responseCode = -1;
            String responseMessage = null;

            HttpURLConnection con = null;
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                con = (HttpURLConnection) (new URL(url).openConnection());
                // send these asset requests with a fixed Host header
                if(url.contains("brandclient.example"))
                    con.setRequestProperty( "Host", "assets.brandclient.example");

                File fileInProgress = new File(download_filename);

                try
                {
                    if (fileInProgress.exists()) {
                        previouslyComplete = (int) fileInProgress.length();
                    }
                } catch(Exception e) { previouslyComplete = 0; }

                // headers
                // download the file from the last complete point via a partial request
                if(previouslyComplete > 0)
                    con.setRequestProperty("Range", "bytes=" + previouslyComplete + "-");

                // dump all the request headers for posterity in case they shed light on what the problem may be
                for(String headerName: con.getRequestProperties().keySet())
                {
                    if(headerName == null)
                        continue;
                    List<String> headerValues = con.getRequestProperties().get(headerName);
                    for(String headerValue: headerValues)
                    {
                        // The headers are joined one per line as "name: value" and go into the
                        // error text if the attempt fails.
                        requestHeaders += (requestHeaders.length() > 0 ? "\n":"") + String.format("%s: %s", headerName, headerValue);
                    }
                }

                con.connect();

                responseCode = con.getResponseCode();
                responseMessage = con.getResponseMessage();

                // dump all the response headers for posterity in case they shed light on what the problem may be
                for(String headerName: con.getHeaderFields().keySet())
                {
                    if(headerName == null)
                        continue;
                    List<String> headerValues = con.getHeaderFields().get(headerName);
                    for(String headerValue: headerValues)
                    {
                        responseHeaders += (responseHeaders.length() > 0 ? "\n":"") + String.format("%s: %s", headerName, headerValue);
                    }
                }

                // dealing with files that are still in progress when we do an attempt to restore them
                // for now since we are resuming we need to see if the response code contains 206  (Partial Content)
                // if we were refused to resume for some reason, we've got the whole file back and we'll just have to restart
                if(previouslyComplete > 0)
                {
                    // A server that ignores Range answers 200 with the whole body. Clearing
                    // previouslyComplete turns off append below, so the temp file is rewritten
                    // from byte 0.
                    if(responseCode != HttpURLConnection.HTTP_PARTIAL)
                        previouslyComplete = 0;
                }

                int size = con.getContentLength();
                long mbs = size/oneMB;

                // For a 206 response, size is only the remaining bytes, not the whole file. When
                // the length is unknown, getContentLength gives -1, so this check passes.
                if(bytesAvailable < size)
                {
                    String complaint = String.format("Error: Not enough space. Required space: %d mb. Available space: %d mb", mbs, megabytesAvailable);
                    PreloadedDownloadPlugin.Error.put(url, complaint);
                    return DownloadResult.FAILURE;
                }

                // open the file for filling and a stream to the url for reading
                // if we were refused to resume from a partial download, we won't set append to true, this'll let us try again.
                fos = new FileOutputStream(fileInProgress, previouslyComplete > 0);
                is = con.getInputStream();
                // our little buffer
                byte[] buf = new byte[1024];
                int r;
                int readsUntilNetworkCheck = 0;
                while ((r = is.read(buf)) > 0) {
                    // The counter starts at 0, so the network check runs on the first read and
                    // then once every 100 reads of up to 1 KB each.
                    if(--readsUntilNetworkCheck <= 0)
                    {
                        // if a user disables mobile permission, cancel if we're connected to mobile network
                        if(!PreloadedDownloadPlugin.MobileDataAllowed && isConnectedToMobileDataNetwork())
                        {
                            PreloadedDownloadPlugin.Error.put(url, "Aborting download - connected to mobile data network without user permission");
                            // The partial temp file is kept, so the retry resumes from its length.
                            return DownloadResult.FAILURE;
                        }
                        readsUntilNetworkCheck = 100;
                    }
                    fos.write(buf, 0, r);
                }
                fos.close();

                // if we downloaded a partial, kick off more downloading before we launch
                if (responseCode == HttpURLConnection.HTTP_PARTIAL)
                {
                    int expectedSize = GetExpectedFileSizeFromPartial(con);
                    // the file is still short of its full size: fetch the next chunk
                    if ((int) fileInProgress.length() != expectedSize) {
                        return DownloadResult.PARTIAL_SUCCESS;
                    }
                }

                File finalDestination = new File(final_filename);
                // remove any previous copy before renaming
                if(finalDestination.exists())
                    finalDestination.delete();
                // Success needs the rename. If the rename fails, the result is FAILURE and the
                // download is retried after the delay.
                if(fileInProgress.renameTo(finalDestination))
                    return DownloadResult.SUCCESS;
                else {
                    PreloadedDownloadPlugin.Error.put(url, "Error: could not rename downloaded file.");
                    return DownloadResult.FAILURE;
                }
            }
            catch(Exception ex) {
                // responseCode stays -1 until getResponseCode succeeds, so the HTTP line is left
                // out for failures that happen before a response.
                String error = "Retrying download after it failed." + (responseCode >= 0 ? String.format("\nHTTP error code: %d and message: %s", responseCode, responseMessage) : "");
                error += String.format("\nRequest Headers:\n%s", requestHeaders);
                error += String.format("\nResponse Headers:\n%s", responseHeaders);
                error += String.format("\n%s", Log.getStackTraceString(ex));
                PreloadedDownloadPlugin.Error.put(url, error);
                return DownloadResult.FAILURE;
            }
            finally {
                // every exit, the early ones and the failures included, closes the file, the
                // stream and the connection, so each retry starts with none left open
                try { if(fos != null) fos.close(); } catch(Exception e) { }
                try { if(is != null) is.close(); } catch(Exception e) { }
                if(con != null) con.disconnect();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
