/*
 * Robolectric tests that drive PlaylistManager only through intents and check what it leaves
 * behind: the local broadcasts it sends, the static current playlist, the same object handed to
 * AudioService.playlist, playlist files in app storage and the status kept in shared preferences.
 * setUp clears that static state and registers a receiver that records every watched broadcast
 * into one list. run() clears the list, starts each intent on a single manager, idles the main
 * looper so the broadcasts arrive, and returns the last one. The cancel test cannot use run(): it
 * must hold the manager's worker looper so a CANCEL can be queued behind a job.
 */
package com.galrara.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Intents sent to the manager use ACTION plus the action name, and its replies use BROADCAST
     * plus the broadcast name. Extra keys use EXTRA, a shorter prefix than both.
     */
    private static final String ACTION = "com.galrara.pd.Audioplayer_1588307375_6cde9936e9.PlaylistManager.action.";
    private static final String BROADCAST = "com.galrara.pd.Audioplayer_1588307375_6cde9936e9.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.galrara.pd.PlaylistManager.extra.";

    private Application context;
    /**
     * Grows in arrival order while a test runs. run() clears it at the start of each call, and the
     * cancel test clears it itself.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Reset comes before the receiver below is registered, so that receiver lands on a new
        // LocalBroadcastManager. The two static playlists are also cleared so no test sees a
        // playlist left by another.
        Services.reset();
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        // Listing DEFAULT lets a broadcast that carries that category still match. One with no
        // category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five broadcasts are recorded, so "last broadcast" in run() ignores anything
        // else the manager might send.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Intent intent(String action) {
        // setClass gives the intent an explicit component, which Services.run needs to find the
        // class to build.
        return new Intent(ACTION + action).setClass(RuntimeEnvironment.getApplication(), PlaylistManager.class);
    }

    /** Runs the intents through one manager and returns the last broadcast. */
    private Intent run(Intent... intents) {
        broadcasts.clear();
        // One manager takes every intent in the call, so any state it keeps per instance carries
        // from one intent to the next.
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();
        for (Intent intent : intents) {
            Services.start(manager, intent);
        }
        // Local broadcasts are delivered on the main looper, so nothing reaches the list until it
        // is idled. If none arrived, get(-1) throws and the test fails.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Builds a one-track playlist named "Walks" by "Ann". It sets no playlist description, which
     * the save test relies on when it expects null after loading.
     */
    private static Playlist example(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Walks");
        expander.author = "Ann";
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio/mpeg"}).build();
    }

    /**
     * The extras name resource arrays, not the tracks themselves. The expand test expects those
     * arrays to add "evening_rain.ogg" as the second track.
     */
    private Intent expandIntent() {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.example_playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.example_playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.example_playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.example_playlist_track_types);
    }

    @Test
    public void loadReadsASavedPlaylistAndReportsWhyOneIsNotLoaded() throws Exception {
        new Playlist.PlaylistFile(example("p1")).save(context, "p1.playlist");

        Intent loaded = run(PlaylistManager.createLoadIntent(context, "p1.playlist"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Ann", current.author);
        assertEquals("A", current.tracks.get(0).title);
        // Loading hands the very same object to AudioService, not a copy.
        assertSame(current, AudioService.playlist);

        Intent missing = run(PlaylistManager.createLoadIntent(context, "none.playlist"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // After 5 ms the saved file is older than the 1 ms maximum age given below, so the load
        // reports STALE instead of loading.
        Thread.sleep(5);
        Intent stale = run(PlaylistManager.createLoadIntent(context, "p1.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // Three arbitrary bytes do not form a playlist file, so loading fails with ERROR_LOADING.
        try (OutputStream out = context.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
            out.write(new byte[] {1, 2, 3});
        }
        Intent broken = run(PlaylistManager.createLoadIntent(context, "broken.playlist"));
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));

        // An empty filename gives the same status but comes as an ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        Intent unnamed = run(PlaylistManager.createLoadIntent(context, ""));
        assertEquals(BROADCAST + "ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheExampleTracksHandsThemToAudioServiceAndSaves() {
        PlaylistManager.setCurrentPlaylist(example("p2"));

        // Two broadcasts are expected: PLAYLIST_EXPANDED first, then PLAYLIST_SAVED last, which is
        // what run() returns.
        Intent saved = run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "p2.playlist"));
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("p2", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
        Playlist current = PlaylistManager.getCurrentPlaylist();
        // The single example track plus the expansion makes 2; index 1 is the added track. The
        // author survives the expansion.
        assertEquals(2, current.tracks.size());
        assertEquals("evening_rain.ogg", current.tracks.get(1).fileName);
        assertEquals("Ann", current.author);
        assertSame(current, AudioService.playlist);
        assertTrue(context.getFileStreamPath("p2.playlist").exists());
    }

    @Test
    public void expandWithNoCurrentPlaylistIsAnError() {
        Intent error = run(expandIntent());
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistThatLoadGivesBack() {
        PlaylistManager.setCurrentPlaylist(example("p3"));
        Intent saved = run(intent("SAVE").putExtra(EXTRA + "FILENAME", "p3.playlist"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
        // The SAVE reply echoes back the filename it wrote.
        assertEquals("p3.playlist", saved.getStringExtra(EXTRA + "FILENAME"));

        // Clearing the current playlist first shows that every value checked below came back from
        // the file.
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(context, "p3.playlist"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("p3", loaded.id);
        assertEquals("Walks", loaded.name);
        assertNull(loaded.description);
        assertEquals("first", loaded.tracks.get(0).description);
        assertEquals("audio/mpeg", loaded.tracks.get(0).trackType);
    }

    @Test
    public void cancelDuringLoadOrExpandIsReported() throws Exception {
        new Playlist.PlaylistFile(example("p4")).save(context, "p4.playlist");
        PlaylistManager.setCurrentPlaylist(example("p4"));
        String[] expected = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        // Each job is paired by index with the status expected when it is cancelled.
        Intent[] jobs = {PlaylistManager.createLoadIntent(context, "p4.playlist"), expandIntent()};
        for (int i = 0; i < jobs.length; i++) {
            broadcasts.clear();
            PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();
            // IntentService keeps its worker looper in a private field, read here by reflection.
            Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
            // The worker is held, so the CANCEL arrives while the job is queued.
            shadowOf(worker).pause();
            // Called directly rather than through Services.start, which would idle the worker and
            // run the job before the CANCEL is queued.
            manager.onStartCommand(jobs[i], 0, 1);
            manager.onStartCommand(intent("CANCEL"), 0, 2);
            // Releasing the worker runs the queued job after the CANCEL was seen. Exactly one
            // ERROR broadcast is then expected, with no LOADED or EXPANDED.
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, broadcasts.size());
            assertEquals(BROADCAST + "ERROR", broadcasts.get(0).getAction());
            assertEquals(expected[i], broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void statusQueriesReportTheStatusLastWritten() {
        PlaylistManager.setCurrentPlaylist(example("p5"));
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "p5.playlist"));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(context));
        assertFalse(PlaylistManager.isSavingOrExpanding(context));

        String[] written = {"EXPANDING", "LOADING", "SAVING"};
        // One row per written status. The columns are isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding. EXPANDING counts for all three, LOADING only for the middle one and
        // SAVING only for the last.
        boolean[][] expected = {{true, true, true}, {false, true, false}, {false, false, true}};
        for (int i = 0; i < written.length; i++) {
            // As a manager that was stopped mid-job leaves it.
            context.getSharedPreferences("com.galrara.pd.Audioplayer_1588307375_6cde9936e9.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", written[i]).commit();
            assertEquals(expected[i][0], PlaylistManager.isExpanding(context));
            assertEquals(expected[i][1], PlaylistManager.isLoadingOrExpanding(context));
            assertEquals(expected[i][2], PlaylistManager.isSavingOrExpanding(context));
        }
    }
}
