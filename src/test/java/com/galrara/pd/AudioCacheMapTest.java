/*
 * Checks how AudioCacheMap picks filenames for URLs that don't clash, and which item it drops once
 * it is full.
 */
package com.galrara.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void createFilenameAvoidsNamesOfOtherItemsAndFiles() throws IOException {
        // Room for eight items, more than this test adds.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFilename("http://a/x/song.mp3", "song.mp3");
        assertEquals("song.mp3", map.createFilename("http://a/x/song.mp3"));
        // Another URL with the same last path segment gets a numbered suffix before the extension.
        assertEquals("song-1.mp3", map.createFilename("http://a/y/song.mp3"));

        new File(map.getDirectory()).mkdirs();
        // A file on disk with the next name also counts as taken, so the number moves on to 2.
        assertTrue(new File(map.getDirectory(), "song-1.mp3").createNewFile());
        assertEquals("song-2.mp3", map.createFilename("http://a/y/song.mp3"));
        // A URL with no last path segment falls back to the name audio.
        assertEquals("audio", map.createFilename("http://a/"));
    }

    @Test
    public void readingAnItemKeepsItFromBeingDropped() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        // Reading a makes b the least recently used of the two, so adding c pushes b out.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        // c was never given a filename, so it has no path.
        assertEquals("", map.getPath("c"));
    }
}
