/*
 * Keeps one current playlist in a static field and changes it through jobs handled in arrival
 * order. LOAD reads a playlist file and checks its age. EXPAND builds a new playlist from the
 * current one's details plus four string-array resources. SAVE writes the current playlist. Every
 * step goes through setStatus, which updates the volatile field and commits the status name to
 * shared preferences, so broadcasts and readStatus report the last step reached. playlistFile and
 * playlistExpander hold the job in progress so the main thread can cancel it.
 */
package com.galrara.pd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand so it can interrupt a running job. Results go out as local
 * broadcasts, and each status change is stored in shared preferences for readStatus.
 */
public class PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand sets it on the main thread while the worker reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, which runs before any intent is handled, so the worker can use it without a
	 * check.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives service instances. It is set only by a successful load or expand, or
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private static final String PACKAGE_PREFIX = "com.galrara.pd.";
	
	/**
	 * Action and broadcast names begin with this prefix, so senders and receivers must use
	 * getActionPrefix or the identical string.
	 */
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "Audioplayer_1588307375_6cde9936e9" + ".PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * The preferences file for the stored status; readStatus opens the same file from any context.
	 */
	private static final String PREFS_NAME = PACKAGE_PREFIX + "Audioplayer_1588307375_6cde9936e9" + ".PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts.
	 */
	private static final String FILENAME_KEY = PACKAGE_PREFIX + "PlaylistManager." + "extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_KEY = PACKAGE_PREFIX + "PlaylistManager." + "extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_KEY = PACKAGE_PREFIX + "PlaylistManager." + "extra.PLAYLIST_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = PACKAGE_PREFIX + "PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";
	private static final String FILES_RES_ID_KEY = PACKAGE_PREFIX + "PlaylistManager." + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = PACKAGE_PREFIX + "PlaylistManager." + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = PACKAGE_PREFIX + "PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = PACKAGE_PREFIX + "PlaylistManager." + "extra.TRACK_TYPES_RES_ID";
	private static final String STATUS_KEY = PACKAGE_PREFIX + "PlaylistManager." + "extra.STATUS";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL"; 
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Lets other classes build action and broadcast names that match these constants.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public PlaylistManager() {
		super(PlaylistManager.class.getSimpleName());
		// Only the field is set here. Preferences keep whatever status was last committed until a
		// job calls setStatus.
		status = PlaylistStatus.UNKNOWN; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Builds an explicit LOAD intent for startService, with the file name stored as given.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, filename);
		// A max age of 0 turns off the staleness check. A LOAD intent without this extra defaults
		// to DateUtils.DAY_IN_MILLIS (24 hours).
		intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
        	final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(FILENAME_KEY);
            	final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, DateUtils.DAY_IN_MILLIS);
            	// A missing or empty name fails without touching the file system; with a null
            	// name, sendError adds no FILENAME extra.
            	if ((filename == null) || ("".equals(filename))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		sendError(filename, null);
            	} else {
            		// loadPlaylist sets the status for each outcome and returns null for a
            		// failure, a stale or missing file, or a cancel.
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// Cancellation wins even if a playlist was read, so receivers get
            		// CANCELLED_LOADING rather than PLAYLIST_LOADED.
            		if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			sendError(filename, null);
            		} else if (playlist != null) {
		            	// The status stays FRESH, as set by loadPlaylist; there is no separate
		            	// loaded status.
		            	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(PLAYLIST_LOADED);
		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Set before broadcasting so receivers calling getCurrentPlaylist see the
		            	// new playlist.
		            	currentPlaylist = playlist;
		            	broadcastIntent.putExtra(FILENAME_KEY, filename);
		            	// The id may be null, since it is copied from the file as stored.
		            	broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
		            	broadcastManager.sendBroadcast(broadcastIntent);
            		} else { 
						// Unlike the empty-name case, read failures on a non-empty name are
						// reported here as PLAYLIST_NOT_LOADED, not as ERROR.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason loadPlaylist gave, for example STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra(STATUS_KEY, status.name());
						broadcastIntent.putExtra(FILENAME_KEY, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	}
            } else if (EXPAND_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read the static once so the whole expansion works from the same source playlist.
            	final Playlist sourcePlaylist = currentPlaylist;
				// id stays null until a source playlist is found, so early error broadcasts carry
				// no playlist id.
				String id = null;
	        	Intent broadcastIntent;
				Playlist playlist = null;
            	// A LOAD must have succeeded, or setCurrentPlaylist been called, before EXPAND;
            	// otherwise it fails at once with no FILENAME or PLAYLIST_ID extra.
            	if (sourcePlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendError(null, null);
            	} else {
            		id = sourcePlaylist.id;
	            	// Missing IDs default to 0. All four arrays must be supplied, because
	            	// getStringArray throws Resources.NotFoundException for an unknown ID.
	            	final int fileNamesArrayId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
	            	final int titlesArrayId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
	            	final int descsArrayId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
	            	final int trackTypeArrayId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
	            	final String filename = intent.getStringExtra(FILENAME_KEY);
	            	// A null filename passes this test, and savePlaylist then reports
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false));
	            	
	            	// The only cancel check before the resources are read; a cancel arriving later
	            	// reaches the expander through onStartCommand.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		sendError(null, sourcePlaylist.id);
	            	} else {
		            	if (sourcePlaylist != null)
		            	{
		            		Resources res = getResources();
		            		if (res != null) { 
		            			// Stored in the field before any array is read, so onStartCommand
		            			// and onDestroy can cancel it from here on.
		            			playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
		            			if (playlistExpander != null) {
			            			// Each ID must name a string-array resource. The expander
			            			// pairs the arrays by index, so the other three must be at
			            			// least as long as the file-name array.
			            			String[] fileNames = res.getStringArray(fileNamesArrayId);
			            			String[] titles = res.getStringArray(titlesArrayId);
			            			String[] desc = res.getStringArray(descsArrayId);
			            			String[] trackTypes = res.getStringArray(trackTypeArrayId);
			            			
			            			// The new playlist keeps the source's id, name and details,
			            			// but its tracks come only from the resources, not from the
			            			// source playlist.
			            			playlistExpander.description = sourcePlaylist.description; 
			            			playlistExpander.author = sourcePlaylist.author;
			            			playlistExpander.artwork = sourcePlaylist.artwork;
			            			playlistExpander.metadata = sourcePlaylist.metadata;
			            			// build returns null if the expander is cancelled before its
			            			// last track.
			            			playlist = playlistExpander.addTracks(fileNames, titles, desc, trackTypes).build();
		            			}
		            		}
		            	}
	            	}
	            	
	            	// The expander may have been cancelled from the main thread while build() ran.
	            	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		sendError(null, id);
	            	} else if (!cancelled) {
		                if (playlist != null) {
	                		// EXPANDED is committed before AudioService and receivers are told, so
	                		// a receiver calling readStatus sees it.
	                		setStatus(PlaylistStatus.EXPANDED);
	                		// AudioService receives the expanded playlist, which also becomes
	                		// current below.
	                		AudioService.onPlaylistExpanded(playlist);
	                		if (playlist != null) {
	                			broadcastIntent = new Intent();
	                			broadcastIntent.setAction(PLAYLIST_EXPANDED);
	                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                			// The expanded playlist replaces the source as current, so a later
	                			// EXPAND or SAVE works from it.
	                			currentPlaylist = playlist;
	                			broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
	                			broadcastManager.sendBroadcast(broadcastIntent);
	                		}
	                		// The save runs on this worker thread after PLAYLIST_EXPANDED has gone
	                		// out. It moves the status on to SAVING and then SAVED or
	                		// ERROR_SAVING, with their own broadcasts.
	                		if (saveAfterExpanding) {
	                			savePlaylist(playlist, filename);
	                		}
		                } else {
	                		// A null playlist without a cancel is reported as an expansion error
	                		// that carries the source id.
	                		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                		sendError(null, id);
		                }
	            	}
	            }
            } else if (SAVE_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// SAVING was committed just above and savePlaylist commits it again before
            	// writing.
            	final String filename = intent.getStringExtra(FILENAME_KEY);
            	// With no current playlist, savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every startService call before the intent is queued, so a
		// cancel reaches work already in progress. The cancelled flag is never reset, so later
		// LOAD or EXPAND intents handled by this instance also report cancellation.
		if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				// A load in progress stops before its next track. If the field holds a save's
				// file, save ignores the state and still finishes.
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// IntentService.onDestroy quits the worker looper, so intents still queued are dropped
			// while the one running goes on to its end.
			stopSelf();
		}
		// The CANCEL intent is still queued, but onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only pending or running loads are marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
			((playlistFile.state == Playlist.PlaylistFile.FileState.PENDING) || 
			 (playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING))) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// Unlike the file, an expander that is PENDING or RUNNING is always cancelled, whatever
		// the status; a DONE one is left alone.
		if ((playlistExpander != null) && 
			((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || 
			 (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only for an uncancelled load that passes the age check. A cancelled load
	 * returns null with the status still LOADING, and onHandleIntent then reports the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it.
		if ((playlistFile = new Playlist.PlaylistFile()) != null) {
			try {
				// Taken before loading, so the load's own duration does not count toward the
				// file's age.
				long nowMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)) {
					// Example: with a max age of 86400000, a file saved 25 hours ago or 1 minute
					// in the future is STALE, and null is returned.
					long ageMillisecs = nowMillisecs - playlistFile.savedTimeMillis;
					// A positive max age rejects files that are too old or dated in the future
					if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
                	// Copies the loaded content into a new Playlist. It becomes current only in
                	// onHandleIntent, after the cancel check there.
                	playlist = new Playlist(playlistFile, this);
                	setStatus(PlaylistStatus.FRESH);
                	// AudioService is told before onHandleIntent's cancel check, so a cancel after
                	// this point still leaves AudioService holding the loaded playlist.
                	AudioService.onPlaylistLoaded(playlist);
				} else if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, so a missing file reports NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The new PlaylistFile replaces the field, so a cancel now targets this save.
			if ((playlistFile = new Playlist.PlaylistFile(playlist)) != null) {
				try {
					// save stamps the file with the current time, which a later LOAD compares with
					// its max age.
					playlistFile.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
		        	sendPlaylistSaved(filename);
		        	// Returning here skips the error broadcast below.
		        	return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	sendError(filename, null);
	}
	
	/**
	 * Sent for every failure and cancel; receivers tell them apart by the STATUS extra, which
	 * holds the last status set.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// status is never null; the constructor starts it at UNKNOWN.
    	broadcastIntent.putExtra(STATUS_KEY, status.name());
    	// Extras are added only when known, so receivers must handle their absence.
    	if (filename != null) {
    		broadcastIntent.putExtra(FILENAME_KEY, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_KEY, filename); 
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit() writes synchronously, so other components calling readStatus see the change at
	 * once.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so a sendError after this reads the same value that is
		// committed.
		this.status = status;
		saveStatus(STATUS_PREF_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		// MODE_PRIVATE is the mode readStatus uses too, and both refer to the same preferences
		// file by PREFS_NAME.
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) { 
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		// Holds what the last successful LOAD or EXPAND, or setCurrentPlaylist, stored; null until
		// one of them runs in this process.
		return currentPlaylist;
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored string is no longer a PlaylistStatus
	 * constant name. The stored value persists across process restarts, so it reports the last
	 * status written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN when no status was ever committed.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(STATUS_PREF_KEY)) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These read the committed status, so they stay true if the process ended during a job and
	 * left LOADING, EXPANDING or SAVING behind.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code set the source for EXPAND and SAVE without a LOAD; it neither tells
		// AudioService nor sends a broadcast.
		currentPlaylist = playlist;
	}
}
