/*
 * Runs PreloadedDownloadService under Robolectric against a loopback HTTP server that serves a
 * fixed 3000-byte body. The test plays the Unity side: it fills DownloadPath, sends start
 * commands, then polls the shared Status and Error maps until each download ends. The cases cover
 * queued whole downloads, resuming a partial .downloading file with Range requests, a server that
 * ignores Range, and failures with and without a scheduled retry. They also cover refusals for
 * mobile data, for low free space, and for a switch to mobile data mid-transfer. The server
 * records each request's Range header in ranges, and the tests use that list to count and order
 * requests.
 */
package com.oblanex.download_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.oblanex.HappyStudioActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PreloadedDownloadServiceTest
{
    /**
     * Bytes per 206 answer on /chunk/, so after a resume the rest of the 3000-byte body takes
     * several requests.
     */
    static final int CHUNK = 1000;
    final byte[] body = new byte[3000];
    // the Range header of each request, "" for none
    final List<String> ranges = new CopyOnWriteArrayList<>();

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;
    String base;
    ServiceController<PreloadedDownloadService> service;
    int startId;

    @Before
    public void setUp() throws IOException
    {
        // Seeded, so the body is the same on every run.
        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free loopback port, and base is built from the port it
        // gave.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /whole/... ignores Range; /chunk/... answers a Range with at most CHUNK bytes
        server.createContext("/whole/", exchange -> reply(exchange, false));
        server.createContext("/chunk/", exchange -> reply(exchange, true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The plugin's maps and flag are static and outlive a test, so each test starts with them
        // empty and mobile data refused.
        PreloadedDownloadPlugin.Status.clear();
        PreloadedDownloadPlugin.Error.clear();
        PreloadedDownloadPlugin.DownloadPath.clear();
        PreloadedDownloadPlugin.MobileDataAllowed = false;
        // The built activity becomes UnityPlayer.currentActivity, whose application context
        // setNetwork uses to reach the connectivity service.
        Robolectric.buildActivity(HappyStudioActivity.class).setup();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Registers the folder as 10000 blocks with 5000 free and 5000 available, plenty of room
        // for every body here.
        ShadowStatFs.registerStats(folder.getRoot(), 10000, 5000, 5000);
        // Only create runs here; each download then sends its own start command.
        service = Robolectric.buildService(PreloadedDownloadService.class).create();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /**
     * Records the Range header, or "" when there is none, and answers with all of body as 200.
     * When honourRange is set and a Range header came, it answers instead with at most CHUNK bytes
     * as 206.
     */
    void reply(HttpExchange exchange, boolean honourRange) throws IOException
    {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        int from = 0, to = body.length, code = 200;
        if (honourRange && range != null)
        {
            // Stripping every non-digit from "bytes=500-" leaves 500, so to is min(3000, 1500).
            // Bytes 500 to 1499 are then sent with Content-Range bytes 500-1499/3000.
            from = Integer.parseInt(range.replaceAll("\\D", ""));
            to = Math.min(body.length, from + CHUNK);
            code = 206;
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (to - 1) + "/" + body.length);
        }
        // The declared length is the exact size of the slice, so the client's read ends after that
        // many bytes.
        exchange.sendResponseHeaders(code, to - from);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(body, from, to - from);
        }
    }

    static void setNetwork(int type)
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // Makes a connected network of the given type the active one that the service sees.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    // The Unity side's part: names the destination, then starts the service with the url
    File download(String path)
    {
        // Slashes become underscores, so "/chunk/c.bin" is saved as _chunk_c.bin in the folder,
        // with _chunk_c.bin.downloading as its partial file.
        File file = new File(folder.getRoot(), path.replace('/', '_'));
        PreloadedDownloadPlugin.DownloadPath.put(base + path, file.getPath());
        start(base + path);
        return file;
    }

    void start(String url)
    {
        // Each command gets a new startId.
        service.withIntent(new Intent().putExtra(PreloadedDownloadService.INTENT_URL_KEY, url))
                .startCommand(0, ++startId);
    }

    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 10 ms for up to 1000 tries, about ten seconds, because the service works on
        // its own thread.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i ++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    void awaitStatus(String path, String status) throws InterruptedException
    {
        await(() -> status.equals(PreloadedDownloadPlugin.Status.get(base + path)));
    }

    Handler handler() throws ReflectiveOperationException
    {
        // mHandler is private to the service, so reflection reads it; this lets a test check for
        // retry messages with what 0.
        java.lang.reflect.Field field = PreloadedDownloadService.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        return (Handler) field.get(service.get());
    }

    @Test
    public void queuedUrlsArriveWholeAtTheirPaths() throws Exception
    {
        File a = download("/whole/a.bin");
        File b = download("/whole/b.bin");

        awaitStatus("/whole/a.bin", "done");
        awaitStatus("/whole/b.bin", "done");
        assertArrayEquals(body, Files.readAllBytes(a.toPath()));
        assertArrayEquals(body, Files.readAllBytes(b.toPath()));
        // The .downloading partial files must be gone once their downloads are done.
        assertFalse(new File(a.getPath() + ".downloading").exists());
        assertFalse(new File(b.getPath() + ".downloading").exists());
    }

    @Test
    public void partialFileResumesWithRangeAndFetchesEachChunk() throws Exception
    {
        // A partial file under the name that download will use, holding the body's first 500
        // bytes.
        File partial = folder.newFile("_chunk_c.bin.downloading");
        Files.write(partial.toPath(), Arrays.copyOf(body, 500));

        File file = download("/chunk/c.bin");

        awaitStatus("/chunk/c.bin", "done");
        // The resume starts at 500 and each 206 answer carries CHUNK bytes, so requests start at
        // 500, 1500 and 2500, and the last one returns bytes 2500 to 2999.
        assertEquals(Arrays.asList("bytes=500-", "bytes=1500-", "bytes=2500-"), ranges);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void serverIgnoringRangeRewritesTheFileFromTheStart() throws Exception
    {
        // The partial file holds 500 zero bytes, so the final file matches body only if the
        // service rewrites from offset 0 when it gets a 200 answer.
        Files.write(folder.newFile("_whole_d.bin.downloading").toPath(), new byte[500]);

        File file = download("/whole/d.bin");

        awaitStatus("/whole/d.bin", "done");
        // Only one request is made, because that 200 answer already carries the whole body.
        assertEquals(Arrays.asList("bytes=500-"), ranges);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failuresAreKeptAndRetriedButAnEmptyUrlIsNot() throws Exception
    {
        Handler handler = handler();
        start("");
        await(() -> "failed".equals(PreloadedDownloadPlugin.Status.get("")));
        assertEquals("Download URL has not been specified!", PreloadedDownloadPlugin.Error.get(""));
        // The looper is run until idle so that any retry would already be posted; the absent
        // message then shows that an empty url gets no retry.
        shadowOf(handler.getLooper()).idle();
        assertFalse(handler.hasMessages(0));

        server.createContext("/missing", exchange -> {
            ranges.add("");
            // A length of -1 tells HttpServer there is no body. The handler adds to ranges itself
            // so that the retry can be counted.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        download("/missing");

        awaitStatus("/missing", "failed");
        // A failed download of a real url leaves a what-0 message on the handler for the retry.
        await(() -> handler.hasMessages(0));
        assertTrue(((String) PreloadedDownloadPlugin.Error.get(base + "/missing"))
                .contains("HTTP error code: 404 and message: Not Found"));
        // Advancing the clock by RETRY_DELAY_MS makes the retry due, and its second request to
        // /missing brings ranges to 2.
        ShadowSystemClock.advanceBy(Duration.ofMillis(PreloadedDownloadService.RETRY_DELAY_MS));
        await(() -> ranges.size() == 2);
    }

    @Test
    public void mobileNetworkAndLowSpaceAreRefused() throws Exception
    {
        // On a mobile network with mobile data refused, the download fails before any request, so
        // the server records none.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        download("/whole/e.bin");
        awaitStatus("/whole/e.bin", "failed");
        assertEquals("Refusing to download from mobile network, due to permission disabled",
                PreloadedDownloadPlugin.Error.get(base + "/whole/e.bin"));
        assertTrue(ranges.isEmpty());

        // With mobile data allowed, the same mobile network now lets the download finish.
        PreloadedDownloadPlugin.MobileDataAllowed = true;
        File file = download("/whole/f.bin");
        awaitStatus("/whole/f.bin", "done");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // 1 MB free, all of it held back as headroom
        ShadowStatFs.registerStats(folder.getRoot(), 10000, 256, 256);
        // No request-count check follows, so the refusal may come before or after the request.
        download("/whole/g.bin");
        awaitStatus("/whole/g.bin", "failed");
        assertTrue(((String) PreloadedDownloadPlugin.Error.get(base + "/whole/g.bin"))
                .startsWith("Error: Not enough space."));

        // a switch to mobile data mid-download aborts it and drops the connection
        PreloadedDownloadPlugin.MobileDataAllowed = false;
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The network switches to mobile only once the request has reached the server, so the
        // start passes the network check and the switch happens mid-transfer.
        server.createContext("/switch", exchange -> {
            setNetwork(ConnectivityManager.TYPE_MOBILE);
            // A length of 0 makes HttpServer send a chunked body with no declared end.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream os = exchange.getResponseBody())
            {
                // more than the socket buffers hold, so this ends only when the client closes
                os.write(new byte[1 << 25]);
            }
            catch (IOException e)
            {
                // The write fails once the service drops the connection, and this is recorded as
                // "closed".
                ranges.add("closed");
            }
        });
        download("/switch");
        awaitStatus("/switch", "failed");
        assertEquals("Aborting download - connected to mobile data network without user permission",
                PreloadedDownloadPlugin.Error.get(base + "/switch"));
        // Here ranges shows that the server saw the connection dropped; "closed" is not a Range
        // header.
        await(() -> ranges.contains("closed"));
    }
}
