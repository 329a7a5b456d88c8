/*
 * Shows one playlist in a RecyclerView above play, pause, prev, next, shuffle and repeat controls,
 * and drives playback by handing its Playlist to AudioService and sending it action intents. The
 * playlist is either built at once from four parallel resource arrays or, when those arrays call
 * for expansion, requested from Audio615882_PlaylistManager. The manager passes the result back
 * through its static shared slot, and PlaylistManagerReceiver then merges it with the service's
 * list in mergeLoadedPlaylist. The controls follow the service only while isServicePlayingPlaylist
 * holds, through updateSeekBar, a one-second seekUpdater and AudioServiceReceiver. Row context
 * menus set ringtones after a WRITE_SETTINGS and then storage permission chain kept in
 * pendingPermRequest and pendingPermTrackIndex, share text, and show a track info dialog fetched
 * in the background. They also manage offline copies through AudioCacheService, whose records
 * CacheSyncTask checks against disk after each cache connection.
 */
package quasatix.five.books.of.moses.part2;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen for a single playlist, with music controls at the bottom. It binds to AudioService while
 * started and follows it through local broadcasts from that service, from SetRingtoneService and
 * from Audio615882_PlaylistManager. Shuffle and repeat modes are kept in the shared file returned
 * by getPrefs(). List position and current track go to the per-activity preferences returned by
 * getPreferences(Context.MODE_PRIVATE).
 */
public class Audio615882 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextListener
{
    /**
     * Supplies the audio_main layout. It must contain the recycler view, because onCreate calls
     * setHasFixedSize on it without a null check; the music controls stub, the buttons and the ad
     * layout are each looked up with null checks and may be absent.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Taken first: onStart registers four receivers through this manager and onStop
        // unregisters them, so it must exist before the first onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio615882_activity_title);

        // The stub is swapped for the music_controls layout. With View.NO_ID passed to
        // setInflatedId, the inflated root keeps whatever id its own layout gives it instead of
        // taking one from the stub; if inflation yields nothing, the stub is hidden so it takes no
        // space.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons swaps their
        // visibility later; prev, next, shuffle and repeat only need this activity as click
        // listener, so they stay local. Every lookup is null-checked, so a layout that lacks a
        // button simply loses that control.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize(true) tells RecyclerView that its own size does not depend on the
        // adapter contents, which suits the many notifyDataSetChanged calls made from broadcasts
        // and the cache sync task. The adapter itself is attached later, in refreshAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetched once per instance; the share paths use it to get the app label when no track
        // text can be built.
        if (themeId == -1) {
            themeId = AppThemeHelper.getThemeId(this);
        }

        // True when the last saved state had the track info dialog open or an info fetch still
        // pending; it only decides which max age loadPlaylist receives below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // noStatusPageUrl is restored under the key LastBad7Html and later compared by
            // isNewUrl: a live stream whose url equals it skips the status probe and shows its
            // info at once.
            noStatusPageUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text goes back on screen immediately, and setTrackTitle stores it again in
            // statusText, so later checks in updateSeekBar and the receivers compare against it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags steer the refresh action: progressWhenReady makes
            // onCreateOptionsMenu start the spinner, needRefreshAction keeps the refresh item, and
            // playlistExpandable is reused below when the manager is busy.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A non-negative index is played once, by
            // refreshAdapter or by onServiceConnected, whichever finds both a playlist and a
            // connected service, and is then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;

        // The manager is not loading or expanding yet. Expandable playlists are loaded in the
        // background, with the result arriving as a PlaylistManager broadcast. Fixed playlists are
        // built right here from the resource arrays.
        if (!Audio615882_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio615882_track_types,
                                                              R.array.Audio615882_track_files);
            // An expandable playlist offers the refresh action, which runs expansion again through
            // the manager.
            if (playlistExpandable) {
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms and reaches the manager as
                // MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast, the latter leading to expandPlaylist.
                needRefreshAction = true;
                // 0 is passed instead while track info is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A fixed playlist is built synchronously from the four parallel resource arrays,
                // with shuffle and repeat taken from the stored preferences so the list opens in
                // the mode last picked.
                Playlist.Builder builder = new Playlist.Builder(this);
                // id and ownerName must stay equal to the values used in expandPlaylist,
                // so both ways produce the same playlist identity.
                builder.id = "Audio615882/playlist_1060029_725917_615882";
                Playlist.Builder loaded = builder.withTracks(this, R.array.Audio615882_track_files,
                                                                R.array.Audio615882_track_titles,
                                                                R.array.Audio615882_track_descriptions,
                                                                R.array.Audio615882_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleModePref();
                loaded.repeatMode = getRepeatModePref();
                loaded.ownerName = getClass().getName();
                playlist = loaded.build();
                // refreshAdapter attaches the adapter, scrolls to the saved list position and, if
                // the service is already connected, handles autoPlayTrack; usually the service is
                // not bound yet at this point, so onServiceConnected does that part later.
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the flags are recomputed from the arrays; after recreation they
            // already came from the bundle. The chained assignment gives needRefreshAction and
            // playlistExpandable the same value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                                      R.array.Audio615882_track_types,
                                                                                      R.array.Audio615882_track_files);
            }

            // refreshMenuItem is still null in a new instance, so startRefreshSpinner only sets
            // progressWhenReady and the spinner appears once onCreateOptionsMenu runs.
            if (Audio615882_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColor to derive the control colors from the toolbar theme;
        // onToolbarSwatchReady may later apply them again with an explicit text color.
        applyThemeColor(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind call that has not yet reached onServiceConnected, so a quick
        // stop and start does not bind twice. BIND_AUTO_CREATE creates AudioService if it is not
        // running; the intent carries the START action and player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("quasatix.five.books.of.moses.part2.audio.action.START", null, this,
                                              AudioService.class);

            serviceIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a bind that fails leaves it false and
        // the next onStart tries again; the connection callback also sets it.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so each start and stop pair adds and removes exactly one receiver of
        // each kind. All of them listen on the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quasatix.five.books.of.moses.part2.broadcast.STATE_CHANGED");
            filter.addAction("quasatix.five.books.of.moses.part2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quasatix.five.books.of.moses.part2.broadcast.POSITION_CHANGED");
            filter.addAction("quasatix.five.books.of.moses.part2.broadcast.TRACK_CHANGED");
            filter.addAction("quasatix.five.books.of.moses.part2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quasatix.five.books.of.moses.part2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quasatix.five.books.of.moses.part2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("quasatix.five.books.of.moses.part2.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // These five actions are the answers to LOAD, SAVE and EXPAND requests sent to the
        // playlist manager; PlaylistManagerReceiver handles each of them.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // At the first start audioService is still null, so this shows the disabled no-track
        // state; onServiceConnected calls it again once the service is there.
        updateSeekBar();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are synced again when the activity comes back from stopped. An
        // EXPANDED status runs the expansion again, a SAVED status reloads the saved file with a
        // one-day max age, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio615882_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio615882_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List position and current track are written on every pause, so the next refreshAdapter
        // scrolls back to the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving, so a second SAVE for the same file is not
        // queued; fixed playlists are never written here.
        if (playlistExpandable && !Audio615882_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // cancel(true) asks the sync task to stop; its loops check isCancelled and its
        // onPostExecute does nothing once it is cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also while binding is still in progress is needed because bindService was
        // already called for that connection; clearing both flags lets the next onStart bind
        // again. audioService itself is not cleared until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cleared view references are looked up again on next use by setTrackTitle and
        // updateSeekBar, and seekUpdater stops posting itself once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        // An info fetch still running is cancelled and dropped together with its pending item.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is written only while an info fetch is running; onCreate reads it back and
        // then treats track info as pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", noStatusPageUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no
        // TrackInfoScrollY entry is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Saved even when the dialog is not showing.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor)
    {
        // -1 means no swatch was found: the controls keep their background, and the text color,
        // which may itself be -1, is still passed on, so applyThemeColor can fall back to the
        // toolbar theme.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            // Use it as the music controls background color.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this activity's playlist to the service, replacing whatever the service held,
        // and starts the current index; with no playlist it sends index 0. Nothing happens until
        // the service is connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.currentIndex() : 0);
                playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, prev and next go to the service; otherwise
            // only the local cursor moves and the rows are redrawn, without starting playback.
            // With no playlist at all a toast says so.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored preference, not playlist.shuffleMode, so button and menu
            // agree even before a playlist exists.
            if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
            // for example a stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
            // toast.
            switch (getRepeatModePref()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean done = false;

        switch (id) {
            case R.id.refresh: {
                // List position and track are saved before expansion so the rebuilt list can
                // scroll back to them; expandPlaylist also starts the spinner.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            }
            case R.id.share: {
                // The share text is taken, in order, from the service's now playing text unless it
                // equals the no_track string, followed by the item url when the item has a url
                // suffix; else from the playlist's current item through describeNowPlaying; else
                // from the app label. For example a now playing text of Intro on an item without
                // url suffix gives listening_to formatted with Intro.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrlSuffix()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem currentItem = playlist.currentItem();
                    text = describeNowPlaying(currentItem);
                }

                if (text.length() == 0) {
                    String title = AppThemeHelper.getAppLabel(this, themeId);
                    text = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                done = true;
                break;
            }
            // The shuffle items leave done false, so the item is also passed on to
            // super.onOptionsItemSelected; the repeat items count as handled only when a playlist
            // exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());

                    startService(stopIntent);
                }
                done = true;
                break;
        }

        if (!done) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu is shown, the radio item that matches the stored preference is
        // checked; any repeat mode other than ONE_TRACK or ALL_TRACKS maps to the off item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModePref();
                int subItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatModePref();
                int subItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        subItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        subItemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem item = repeatSubMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean  onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction the share item is forced onto the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is needed, so startRefreshSpinner
        // and stopRefreshSpinner have an item to put the progress view on; a spinner requested
        // before the menu existed starts now. Otherwise the item is removed and refreshMenuItem
        // stays null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids carry the playlist index and group ids the action, as added by menu.add(group,
        // index, 0, text). An id of -1 and unknown groups go to the superclass; every listed group
        // that ends in break still returns true at the bottom, so the menu treats it as handled.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        int option = item.getGroupId();
        switch (option) {
            // Groups 1 to 3 set the row as ringtone, notification or alarm sound. WRITE_SETTINGS
            // is needed first; setSoundWithPermission then checks storage permission, and the
            // group id doubles as the permission request code.
            case 1: {
                if (showRingtoneMenu) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setSoundWithPermission(1, pos);
                    }
                    else {
                        requestWriteSettingsWithDialog(1, pos);
                    }

                    return true;
                }

                break;
            }

            case 2: {
                if (showNotificationMenu) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setSoundWithPermission(2, pos);
                    }
                    else {
                        requestWriteSettingsWithDialog(2, pos);
                    }

                    return true;
                }

                break;
            }

            case 3: {
                if (showAlarmMenu) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setSoundWithPermission(3, pos);
                    }
                    else {
                        requestWriteSettingsWithDialog(3, pos);
                    }

                    return true;
                }

                break;
            }

            case 4: {
                // The text comes from describeNowPlaying for the chosen row, so it names that row
                // rather than the track the service is playing; a missing row or playlist ends in
                // a toast instead.
                if (showShareMenu) {
                    Intent intent = null;
                    String text = "";

                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(pos);
                        if (audioItem != null) {
                            text = describeNowPlaying(audioItem);
                            if (text.length() == 0) {
                                String title = AppThemeHelper.getAppLabel(this, themeId);
                                text = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            case 6: {   // View Info.
                // pendingItem is set before showDialog(3) because onPrepareDialog for that dialog
                // reads it to start the fetch; true is returned even when there is no row to show.
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(pos);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(pos);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.source.isLiveStream()) {
                        // Group 11 downloads the row and then plays it. The play intent is wrapped
                        // in a PendingIntent handed to the cache side as the autoplay action;
                        // IdGenerator supplies fresh request codes so it is not merged with an
                        // earlier PendingIntent for the same service.
                        int requestCode = IdGenerator.next();
                        Intent playIntent = new Intent("quasatix.five.books.of.moses.part2.audio.action.PLAY", null, this,
                                                       AudioService.class);
                        playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYLIST_ID", playlist.ownerName);
                        }

                        playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio615882_PlaylistManager.getActionPrefix());

                        String title = audioItem.title;
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.TITLE", title);
                        }

                        // The load PendingIntent wraps a manager LOAD request for
                        // Audio615882_playlist.json, the same file loadPlaylist and
                        // savePlaylistFile use, and travels inside the play intent.
                        Intent loadIntent = Audio615882_PlaylistManager.createLoadIntent(this, "Audio615882_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                                                                   loadIntent, 0);

                        playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent,
                                                                               0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound the download is forced directly; otherwise
                        // a DOWNLOAD intent with AUTOPLAY true starts the cache service and
                        // carries the same PendingIntent.
                        if (cacheService != null) {
                            boolean fromPlaylist = false;
                            boolean force = true;
                            cacheService.download(audioItem.url, fromPlaylist, force, pendingIntent);
                        }
                        else {
                            Intent intent = new Intent("quasatix.five.books.of.moses.part2.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", audioItem.url);
                            intent.putExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY", true);
                            intent.putExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case 12: {   // Save for Offline.
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(pos);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.source.isLiveStream()) {
                        // Only streamable rows that are not live streams can be queued; the direct
                        // call is used when the cache service is bound, otherwise a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.url);
                            return true;
                        }

                        Intent intent = new Intent("quasatix.five.books.of.moses.part2.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", audioItem.url);
                        intent.putExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs a bound cache service; there is no intent fallback, so without
                // it the group falls through to break.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.itemAt(pos);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Both groups play the row exactly as a tap on it does.
                playTrackAt(pos);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: {
                // Pause here, and stop in group 17, act only when the service holds this playlist
                // and pos is its current index; otherwise nothing is sent and the menu still
                // counts as handled.
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean reallyIsCurrentTrack = isPlayingPlaylist && playlist.isCurrentIndex(pos);
                    if (reallyIsCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                        audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean reallyIsCurrentTrack = isPlayingPlaylist && playlist.isCurrentIndex(pos);
                    if (reallyIsCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                       audioService.getClass());

                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            }

            case 18: {
                boolean saved = false;
                // Rewinding the current track seeks the service to 0 and clears its stored
                // progress; any other row only has its stored progress cleared, which needs the
                // cache service. The rows are redrawn when something was reset.
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean reallyIsCurrentTrack = isPlayingPlaylist && playlist.isCurrentIndex(pos);
                    if (reallyIsCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(pos), 0);
                        }
                        saved = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(pos), 0);
                            saved = true;
                        }
                    }

                    if (saved) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(pos);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service, or else through a DELETE
                        // intent naming the url.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }

                        Intent removeIntent = new Intent("quasatix.five.books.of.moses.part2.AudioCache.action.DELETE", null,
                                                         getApplicationContext(), AudioCacheService.class);

                        removeIntent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", audioItem.url);
                        startService(removeIntent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Items are added only for valid indexes. The info item needs the row's item, and the
        // ringtone item also needs telephony. Every item's id is the row index, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.itemAt(index);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is offered only on devices with telephony.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) return;
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * playing means the pause button shows and the play button hides. It is forced to
     * false unless the service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColor(int color)
    {
        // -1 means: take the color from the toolbar theme.
        if (color == -1) {
            // A zero resource id from getAttrRes leaves normalColor unchanged, initially
            // 0xDFFFFFFF.
            int resId = ThemeUtils.getAttrRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                normalColor = ThemeUtils.contrastOf(ThemeUtils.themeOf(this, resId));
            }
        }
        else {
            normalColor = color;
        }

        // The accent starts equal to the normal color and is replaced by the toolbar theme's
        // accent when that theme exists. Both indicators get the accent here;
        // updateShuffleIndicator and updateRepeatIndicator later give an active mode normalColor.
        accentColor = normalColor;
        int accentThemeResId = ThemeUtils.getAttrRes(this, R.attr.toolbar_theme);
        if (accentThemeResId != 0) {
            accentColor = ThemeUtils.accentColorOf(ThemeUtils.themeOf(this, accentThemeResId), normalColor);
        }

        // Play, pause, prev, next and the three text labels use normalColor; only shuffle and
        // repeat use accentColor.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton!= null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(normalColor);
        }

        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    private void updateSeekBar()
    {
       // The seek bar is looked up on every call, which restores the field after onStop cleared
       // it.
       seekBar = (SeekBar) findViewById(R.id.seekbar);
       if (seekBar != null) {
           // The bar is live only while the service holds this playlist; for any other case the
           // else branch shows a disabled bar, 0:00 times and the no_track title.
           if (audioService != null && isServicePlayingPlaylist()) {
               seekBar.setEnabled(true);
               if (audioService.hasTrack()) {
                   int duration = audioService.getDuration();
                   seekBar.setMax(duration);

                   // The title comes from the service when no title view has been found yet, when
                   // no title was ever set, or when it shows the no_track text; any other text,
                   // such as an error message, is kept. playTrackAt clears trackTitleView to reach
                   // this branch.
                   if (trackTitleView == null || statusText == null) {
                       setTrackTitle(audioService.getNowPlayingText());
                   }
                   else if (statusText.equals(getString(R.string.no_track))) {
                       setTrackTitle(audioService.getNowPlayingText());
                   }

                   int currentTime = audioService.getPosition();
                   // A position of -1 means the service has none; the bar and label then show 0.
                   if (currentTime != -1) {
                       seekBar.setProgress(currentTime);
                       String currentTimeText = TimeFormatter.format(currentTime);
                       setCurrentTime(currentTimeText);
                   } else {
                       seekBar.setProgress(0);
                       setCurrentTime("0:00");
                   }

                   int totalTime = audioService.getDuration();
                   if (totalTime != -1) {
                       String totalTimeText = TimeFormatter.format(totalTime);
                       setTotalTime(totalTimeText);
                   } else {
                       setTotalTime("0:00");
                   }

                   // While playing, seekUpdater is posted one second later and keeps posting
                   // itself while playback lasts.
                   if (audioService.isPlaying()) {
                       // Schedule next update every second.
                       seekBar.postDelayed(seekUpdater, 1000);
                   }
               } else {
                   seekBar.setProgress(0);
               }

               // A new listener is set on each call. Only user drags seek, and only when the
               // service holds this playlist; the time label follows the thumb either way.
               seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                   @Override
                   public void onStartTrackingTouch(SeekBar seekBar)
                   {
                   }

                   @Override
                   public void onStopTrackingTouch(SeekBar seekBar)
                   {
                   }

                   @Override
                   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                   {
                       if (fromUser && audioService != null) {
                           if (isServicePlayingPlaylist()) {
                               audioService.seekTo(progress);
                           }
                           String currentTime = TimeFormatter.format(progress);
                           setCurrentTime(currentTime);
                       }
                   }
               });

               updatePlayPauseButtons(audioService.isPlaying());
           } else {
               seekBar.setEnabled(false);
               seekBar.setProgress(0);

               updatePlayPauseButtons(false);

               setCurrentTime("0:00");
               setTotalTime("0:00");

               setTrackTitle(getString(R.string.no_track));

               // showTimeLabel stops the pause blink so the 0:00 label is not left hidden.
               showTimeLabel();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
           }
       }
    }

    /**
     * One tick per second copies the service position to the bar and label and posts itself again
     * only while the service plays. Once playback stops, or seekBar has been cleared by onStop,
     * the chain ends; updateSeekBar starts a new one.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        String currentTimeText = TimeFormatter.format(currentTime);
                        setCurrentTime(currentTimeText);
                    } else {
                        // The -1 position is passed to the bar as is; SeekBar clamps it to its
                        // minimum of 0.
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedule next update every second.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    private void playTrackAt(int index)
    {
        if (playlist != null) {
            // The local cursor moves first, so the adapter marks the chosen row even when nothing
            // can be played yet.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Playback needs an item from the adapter at the same index and a connected service;
        // without either only the cursor has moved.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.TRACK_INDEX", index);

                startService(playIntent);
                // Clearing trackTitleView makes updateSeekBar take the title from the service
                // again.
                trackTitleView = null;

                // When serviceBound is false the play intent is also used to bind, and
                // onServiceConnected refreshes the controls; otherwise the seek bar is refreshed
                // now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service holds a different playlist object that does not match the new one, the method
     * returns and the service keeps its own list. Otherwise the service's current track is carried
     * over, its player state copied, and the new playlist installed with startIndex 0. With no
     * service playlist the new one is simply installed.
     */
    private void mergeLoadedPlaylist(Playlist downloaded)
    {
        if (audioService != null && downloaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers pass the new playlist after assigning it to playlist, so this compares
                // the service's list with the loaded one itself.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(downloaded)) {
                        return;
                    }

                    // Carry the service's current track over to the loaded playlist.
                    int trackIndex = servicePlaylist.currentIndex();
                    // The service playlist's own index is trusted when its item there is the same
                    // track as the service's current item; otherwise the service item is searched
                    // in the loaded list, first as an item, then by url. For example if index 3 no
                    // longer holds the playing track and that track sits at index 5 of the loaded
                    // list, 5 is used.
                    if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.itemAt(trackIndex),
                                                               audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = downloaded.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = downloaded.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // A result of -1 or out of range leaves the loaded playlist's own current
                    // index alone.
                    if (downloaded.isValidIndex(trackIndex)) {
                        downloaded.setCurrentIndex(trackIndex);
                    }
                }

                downloaded.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(downloaded);
            audioService.startIndex = 0;
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView =  (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime( String time)
    {
        if (totalTimeView == null) {
            totalTimeView =  (TextView) findViewById(R.id.time_total);
        }

       if( totalTimeView != null) {
            totalTimeView.setText(time);
       }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null ) {
            // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully
            // visible, for example with an empty list; 0 is stored then. refreshAdapter scrolls
            // back to this row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and the current index, which may be -1, are stored
                        // only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.currentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context listener;
        // later calls only point the existing adapter at the current playlist object.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio615882));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list position.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits for both a playlist and a connected service; if either is missing,
        // autoPlayTrack stays set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean isServicePlaylist = playlist.matches(servicePlaylist);
                // A requested track starts only when the service is idle, or paused on a different
                // playlist, so a playing service or one paused on this playlist is left alone.
                // autoPlayTrack is cleared whether or not it played.
                if (audioService.isIdle() || (audioService.isPaused() && (!isServicePlaylist))) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean isServicePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isIdle() || (audioService.isPaused() && (!isServicePlaylist))) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it. A track-less
     * template carrying id, owner, source and modes goes through the manager's shared slot, and
     * the array resource ids and file name go in the intent. The answer arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent refreshTracksIntent = new Intent("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.action.EXPAND", null,
                                                getApplicationContext(), Audio615882_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio615882/playlist_1060029_725917_615882";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.ownerName = this.getClass().getName();

        Playlist templates = builder.build();
        Audio615882_PlaylistManager.setSharedPlaylist(templates);
        refreshTracksIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILES_RES_ID",
                                     R.array.Audio615882_track_files);
        refreshTracksIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.TITLES_RES_ID",
                                     R.array.Audio615882_track_titles);
        refreshTracksIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                     R.array.Audio615882_track_descriptions);
        refreshTracksIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                     R.array.Audio615882_track_types);
        refreshTracksIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME",
                                     "Audio615882_playlist.json");
        // SAVE_AFTER_EXPANDING asks for the result to be written to Audio615882_playlist.json, the
        // file loadPlaylist reads.
        refreshTracksIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshTracksIntent);
        startRefreshSpinner();
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing; it is saved in the bundle and
        // compared against the no_track text elsewhere.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showTimeLabel()
    {
        // A blink tick may have left the label invisible, so it is made visible again after the
        // blink stops.
        if (blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isServicePlayingPlaylist()
    {
        // True when the service holds a playlist matching this one, whether it is playing, paused
        // or stopped; playlist.matches decides what counts as the same playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The local list is shuffled again every time SHUFFLE is chosen; choosing SEQUENTIAL only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Avoid shuffling the service playlist a second time when it already follows ours.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When onServiceConnected made both fields the same object, the local shuffle
                    // has already reordered it, sameOrder holds, and the service list is left as
                    // it is.
                    if (!servicePlaylist.sameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator, the stored PLAYLIST_MODE value and the optional toast follow; menu
        // choices pass a null message, so they show no toast.
        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // An unknown mode falls into SEQUENTIAL. Shuffle on tints the icon normalColor and
            // keeps the current drawable; off resets the drawable and tints it accentColor.
            switch (mode) {
                default:
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK has its own icon. OFF and ALL_TRACKS share one icon and differ in tint:
            // accentColor for OFF, normalColor for ALL_TRACKS, which the second setColorFilter
            // leaves in effect. Unknown modes show as OFF.
            switch (mode) {
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                                                                                    .ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff
                                                       .Mode.SRC_IN);
                    break;
                }
                default:
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                                                                                    .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff
                                                       .Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                                                                                    .ic_repeat_black_24dp));
                    int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
        // preference; a target is skipped only when it is absent.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick taps on shuffle or repeat replace the text rather than
            // queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to write the current playlist to Audio615882_playlist.json; the split
     * string literal joins to that name. The object placed in the shared slot is the playlist
     * field itself, null if no playlist has been built yet.
     */
    private void savePlaylistFile()
    {
        Intent saveTracksIntent = new Intent("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.action.SAVE", null,
                                             this, Audio615882_PlaylistManager.class);

        saveTracksIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME", "Audio615882_playlist" +
                                                                              ".json");
        // The playlist is shared through the manager instead of the intent.
        Audio615882_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveTracksIntent);
    }

    private String getSoundTypeName( int type)
    {
        int nameResourceId;

        // Only the three RingtoneManager types passed by setSoundWithPermission and
        // onRequestPermissionsResult are named; any other value throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                nameResourceId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResourceId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                nameResourceId = R.string.ringtone;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(nameResourceId);
    }

    private void startRefreshSpinner()
    {
        // The progress layout replaces the refresh icon as the item's action view. Without a menu
        // item the request is kept in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            // The options menu does not exist yet; start when it is created.
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        // A null action view brings the refresh icon back; progressWhenReady is cleared either way
        // so a later menu build does not restart the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    private SharedPreferences getPrefs(){
        return getSharedPreferences("quasatix.five.books.of.moses.part2.AudioActivity", MODE_PRIVATE);
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private Playlist.RepeatMode getRepeatModePref()
    {
        SharedPreferences settings = getPrefs();

        Playlist.RepeatMode mode = null;
        if (settings != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException. The playlist, service and OFF fallbacks apply only when no
            // preferences object is returned, since valueOf never yields null.
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleModePref()
    {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (settings != null) {
            // Same pattern as getRepeatModePref, with SEQUENTIAL as the default name and as the
            // last fallback.
            String modeName = settings.getString("PLAYLIST_MODE",
                                                 Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // True when the device has telephony (or it cannot be determined).
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to load Audio615882_playlist.json, passing the max age in milliseconds.
     * PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the playlist,
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis)
    {
        Intent loadTracksIntent = new Intent("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.action.LOAD", null,
                                             this,
                                             Audio615882_PlaylistManager.class);

        loadTracksIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME", "Audio615882_playlist" +
                ".json");

        loadTracksIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                  maxPlaylistAgeMillis);
        startService(loadTracksIntent);
    }

    private void requestWriteSettingsWithDialog(final int requestCode, final int trackIndex)
    {
        // The pending pair is stored before the dialog so onActivityResult can continue with the
        // same group and row after the settings screen returns.
        pendingPermRequest = requestCode;
        pendingPermTrackIndex = trackIndex;
        String explanation = getString(R.string.write_settings_permission_request);
        showPermissionRationale(explanation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The system screen for this package's write-settings access is opened
                        // with request code 50, which onActivityResult matches.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:quasatix.five.books.of.moses.part2"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    // Declining or dismissing drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermRequest = -1;
                        pendingPermTrackIndex = -1;
                        break;
                    }

                    default: {
                        pendingPermRequest = -1;
                        pendingPermTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermRequest = -1;
                pendingPermTrackIndex = -1;
            }
        });
    }

    /**
     * Formats an item as its title, then artist, album and year in brackets joined by commas, then
     * the url when the item has a url suffix, all inside the listening_to string. For example
     * title Song, artist A, no album and year 1999 give Song (A, 1999). Without a title only the
     * url is used; a null item gives an empty text, still wrapped in listening_to.
     */
    private String describeNowPlaying(AudioItem currentAudioItem)
    {
        String text = "";

        if (currentAudioItem != null) {
            String title = currentAudioItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentAudioItem.artist;
                String album = currentAudioItem.album;
                String year = currentAudioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (currentAudioItem.hasUrlSuffix()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentAudioItem.url;
                }

                text = title;
            } else {
                String url = currentAudioItem.url;
                if (url != null && url.length() > 0) {
                    text = currentAudioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * trackIndex is a playlist index. Live streams, a missing track, a device without telephony for
     * ringtones, no playlist, and unmounted external storage each end with a toast instead of
     * starting the service.
     */
    private void setRingtone(int trackIndex, int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        // getSoundTypeName supplies the display name for the message, for example
                        // the alarm_sound string for TYPE_ALARM.
                        String message = getString(R.string.unable_to_set_live_stream,
                                                   getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string
                                                               .unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService; SetRingtoneReceiver listens for its RINGTONE_SET and
                    // ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("quasatix.five.books.of.moses.part2.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("quasatix.five.books.of.moses.part2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("quasatix.five.books.of.moses.part2.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setSoundWithPermission(int permissionCode, int trackIndex)
    {
        // The pair is stored first because the permission answer arrives in
        // onRequestPermissionsResult, which has only the request code and reads the track index
        // from pendingPermTrackIndex.
        pendingPermRequest = permissionCode;
        pendingPermTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean requestPermission = true;

            // When shouldShowRequestPermissionRationale is true, the explanation dialog shows and
            // the request is made only from its OK button, with pendingPermRequest as request
            // code; otherwise the request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                requestPermission = false;
                String explanation = getString(R.string.file_save_permission_request);
                showPermissionRationale(explanation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio615882.this,
                                                                  new String[]{Manifest.permission
                                                                                       .WRITE_EXTERNAL_STORAGE},
                                                                  pendingPermRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermRequest = -1;
                                pendingPermTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingPermRequest = -1;
                                pendingPermTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequest = -1;
                        pendingPermTrackIndex = -1;
                    }
                });
            }

            if (requestPermission) {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission
                                                                       .WRITE_EXTERNAL_STORAGE},
                                                  permissionCode);
            }
        } else {
            // We have permission, so just do the main action.
            switch (permissionCode) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The pending pair is cleared here only on the granted path; the request paths clear
            // it in onRequestPermissionsResult or in the dialog handlers.
            pendingPermRequest = -1;
            pendingPermTrackIndex = -1;
        }
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener okHandler,
                                         DialogInterface.OnCancelListener cancelHandler)
    {
        // The same click handler serves both buttons and tells them apart by its which value; the
        // cancel handler covers a back press.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okHandler).setNegativeButton(android.R.string.cancel, okHandler)
                                            .setOnCancelListener(cancelHandler).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The request codes are the context group ids 1 to 3, and pendingPermTrackIndex still holds
        // the track index. Other codes go to the superclass. Both pending fields are cleared in
        // every case.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as when the request is interrupted, counts as
                // refused and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermRequest = -1;
        pendingPermTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Returning from the write settings screen.
            case 50: {
                // resultCode is not consulted; the permission is checked again directly. When
                // granted and a request is still pending, the storage permission step follows;
                // otherwise the pending pair is dropped.
                boolean canWrite = canWriteSettings();

                if (canWrite) {
                    if (pendingPermRequest != -1 && pendingPermTrackIndex != -1) {
                        setSoundWithPermission(pendingPermRequest, pendingPermTrackIndex);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingPermTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. OK and cancel both clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this)
                                              .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title)
                                                         .setView(trackInfoView)
                                                         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                // An indeterminate progress dialog shows while track info is fetched. Cancelling
                // it, when a task is running, stops the task, forgets the item and removes the
                // dialog.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                // A live stream is probed only when its url differs from noStatusPageUrl. Assets are
                // read from the APK, and other files are fetched as streams. Each path ends in
                // showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isStream = item.source.isLiveStream();
                    if (isStream) {
                        String url = item.url;
                        if (isNewUrl(url)) {
                            pendingItem = item;
                            StreamStatusTask.LoadCallback callbacks = new Audio615882LoadCallback(this, item);

                            StreamStatusTask task = new StreamStatusTask(callbacks);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, StreamStatus.none());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackCallback callbacks = new Audio615882TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetFetchTask task = new AssetFetchTask(callbacks);
                            pendingTask = task;
                            try {
                                String assetPath;
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the url when the
                                // folder is non-empty; for example folder audio and url a.mp3 give
                                // audio/a.mp3. With no folder the url is used as is.
                                assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio615882ShowInfoTask(this, item));
                                }
                            }
                        } else {
                            StreamFetchTask task = new StreamFetchTask(callbacks);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // Without a pending item an error task is posted instead.
                    if (handler != null) {
                        handler.post(new Audio615882ErrorTask(this));
                    }
                }
                break;
            }

            case 2: {
                // Each section shows only when its text is non-empty. fillTrackInfo empties artist,
                // album and year; only the tag callback fills those sections.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }

                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }

                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; trackInfoScrollY is 0 for a fresh dialog and the saved
                                // offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }

                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }

                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends an info fetch. The pending fields are cleared at once, and the dialog swap is posted to
     * the handler, where the progress dialog is removed, the texts filled, the scroll reset, and
     * showingTrackInfo set before showDialog(2) so that onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus info)
    {
        resetInfoState();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    resetInfoScroll();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * The fetch is over, so nothing is pending any more.
     */
    void resetInfoState()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A new info dialog starts at the top. onPrepareDialog scrolls to trackInfoScrollY, and only a
     * saved state restores another offset.
     */
    void resetInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog last shown, so that showDialog(2) builds it afresh for the new track.
     */
    void prepareInfoDisplay()
    {
        removeDialog(2);
    }

    /**
     * Sets the dialog texts for one item. With a real stream status, the title gets two line
     * separators and the stream title appended when that title is non-empty, and the status
     * section lists online state, current and unique listeners, peak, maximum and bitrate on
     * separate lines. StreamStatus.none() is compared by reference and treated like no status. The
     * description always comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamStatus info)
    {
        String shoutcast;
        if (info != null && info != StreamStatus.none()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (info.getTitle().length() > 0)
                                     ? audioItem.title + separator + separator + info.getTitle()
                                     : audioItem.title;
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online
                                                   : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True for any non-null url other than noStatusPageUrl.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(noStatusPageUrl);
    }

    /**
     * False without a bound cache service or with an empty name; otherwise the cache service turns
     * the name into a path and the file is checked on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // Both connections cast to AudioServiceBinder and take the service from its
            // serviceRef; the later null checks allow for an empty reference, and serviceBound is
            // set regardless.
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service paused on this playlist starts the time label blinking.
            if (audioService != null && isServicePlayingPlaylist()) {
                switch (audioService.getPlayerState()) {
                    case Paused: {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this one. A service whose
                // playlist matches takes precedence: the activity adopts that object, so both
                // sides share one instance with its current index and order.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Point the adapter at the service's playlist object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending autoplay runs here when the service connects after the playlist was
                // ready; refreshAdapter covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                }
                else if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Each indicator is set from its stored mode, replacing the plain accent tint that
            // applyThemeColor gave both.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService still points to the old object, and
            // playTrackAt binds again when it finds serviceBound false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // selectFile and mergeFile run before the sync task starts, so the task checks records
            // after both cache files are applied.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Audio615882_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio615882.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                // progressToggle flips on every tick, so the label is visible on one tick and
                // hidden on the next.
                if (progressToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressToggle = !progressToggle;
            }
        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"quasatix.five.books.of.moses.part2.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quasatix.five.books.of.moses.part2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrentPlaylist is worked out before playlist is replaced: true when the
                // service has no playlist or holds one matching the old local list. The stored
                // preferences then override the modes the loaded playlist carried.
                boolean isCurrentPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist gotPlaylist = Audio615882_PlaylistManager.getSharedPlaylist();
                if (gotPlaylist != null) {
                    playlist = gotPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // After loading, the playlist is written back through the manager. If the
                    // service was on this playlist, it gets the loaded object even when
                    // mergeLoadedPlaylist returned early.
                    savePlaylistFile();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        switch (audioService.getPlayerState()) {
                            case Paused: {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                                break;
                            }
                        }
                    }
                }
            }
            else if ("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist gotPlaylist = Audio615882_PlaylistManager.getSharedPlaylist();

                if (gotPlaylist != null) {
                    playlist = gotPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager left no playlist in its shared slot.
                stopRefreshSpinner();
            }
            else if ("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // The status name is parsed with valueOf, so it must be a PlaylistStatus
                    // constant. Only an expansion error changes the screen, by stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Updates the controls from broadcasts of the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The controls only follow the service while it plays this playlist.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            // Every state change redraws the rows after the switch, so the row markers follow the
            // player.
            if ("quasatix.five.books.of.moses.part2.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.STATE");
                intent.getIntExtra("quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts the blink; Playing refreshes the
                    // seek bar, which posts a new tick while the service plays, and stops the
                    // blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        break;
                    }

                    // While preparing, the pause button already shows, the time resets to 0:00,
                    // and the title is taken from the service.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // seekBar may have been cleared by onStop, so it is looked up again. A
                        // stopped player blanks the title unless it shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showTimeLabel();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("quasatix.five.books.of.moses.part2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int currentTime = intent.getIntExtra("quasatix.five.books.of.moses.part2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    String currentTimeText = TimeFormatter.format(currentTime);
                    setCurrentTime(currentTimeText);
                }
            }
            else if ("quasatix.five.books.of.moses.part2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text received while the player is
                // stopped blanks the title, unless no_track or no title is currently shown, in
                // which case the new text is used.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("quasatix.five.books.of.moses.part2.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("quasatix.five.books.of.moses.part2.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String text = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    // A track's offline status changed: its row is drawn again.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Brings the cache status of the playlist items up to date.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; doInBackground reads the activity's playlist, services and
         * cachedFileExists from a background thread.
         */
        Audio615882 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;

            // Nothing is checked until both the playlist and the cache service are present; the
            // result reports whether any cache record changed.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAllowed = CachePolicy.isAllowed();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is the placeholder from
                    // AudioItem.empty() and isServicePlaylist is false, so no row receives a
                    // player status below.
                    AudioItem currentItem = (isServicePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String path = audioItem.url;
                        boolean isEqualToPlayingTrack = audioItem.matches(currentItem);
                        if (activity.cacheService.isRegistered(path)) {
                            CacheItem item = activity.cacheService.getItem(path);

                            // A record flagged downloaded keeps the flag only when caching is
                            // allowed and its file exists. A record not flagged but in status
                            // DOWNLOADED gets the flag if the file exists, or drops to NONE.
                            if (item.downloaded) {
                                boolean fileExists = cacheAllowed && activity.cachedFileExists(item.filePath);
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                            }
                            else if (item.status == CacheItem.ItemStatus.DOWNLOADED) {
                                boolean fileExists = cacheAllowed && activity.cachedFileExists(item.filePath);
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(path, true);
                                }
                                else {
                                    activity.cacheService.setStatus(path, CacheItem.ItemStatus.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.ItemStatus status = item.status;
                            // Queued records are queued again when downloads are allowed and the
                            // row is streamable and not live. A PLAYING or STREAMING record that
                            // is not the service's current track of this playlist becomes STOPPED.
                            if (downloadAllowed && status == CacheItem.ItemStatus.QUEUED) {
                                if (audioItem.isStreamable() && !audioItem.source.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(audioItem.url);
                                }
                            }
                            else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                                    && (!isServicePlaylist || !isEqualToPlayingTrack)) {
                                activity.cacheService.setStatus(path, CacheItem.ItemStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // The playing row gets STREAMING or PLAYING from the player, or PAUSED; in
                        // any other player state it is left as is.
                        if (isServicePlaylist && isEqualToPlayingTrack) {
                            // Reflect the player's state on the playing item.
                            CacheItem.ItemStatus status;
                            if (activity.audioService.isPlaying()) {
                                status = (activity.audioService.isStreaming())
                                                 ? CacheItem.ItemStatus.STREAMING
                                                 : CacheItem.ItemStatus.PLAYING;
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.ItemStatus.PAUSED;
                            }
                            activity.cacheService.setStatus(path, status);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without an audio service only the downloaded flag and the DOWNLOADED status
                    // are reconciled with the disk; player statuses are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String path = audioItem.url;
                        if (activity.cacheService.isRegistered(path)) {
                            CacheItem item = activity.cacheService.getItem(path);

                            if (item.downloaded) {
                                boolean fileExists = cacheAllowed && activity.cachedFileExists(item.filePath);

                                if (fileExists) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(path, false);
                            }
                            else {
                                if (item.status != CacheItem.ItemStatus.DOWNLOADED) {
                                    continue;
                                }

                                boolean fileExists = cacheAllowed && activity.cachedFileExists(item.filePath);

                                if (fileExists) {
                                    activity.cacheService.setDownloaded(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.ItemStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed as Boolean because the task uses raw types, so its result is an Object that
            // onPostExecute unboxes.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean) result;
            // Rows are redrawn on the main thread only if a record changed and the task was not
            // cancelled.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means "not yet fetched". onCreate replaces it with AppThemeHelper.getThemeId.
     */
    int themeId = -1;

    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding is true between bindService and onServiceConnected; serviceBound from then
     * until disconnect or onStop.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Reflects the cache service connection; set from bindService's result and from the connection
     * callback, cleared by onStop and on disconnect.
     */
    private boolean cacheBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Set in onServiceConnected, kept after a disconnect and cleared in onDestroy. It is null
     * until the service first connects, which is why most uses check it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaybackHelper cacheRequest;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * The list shown by the adapter. It is built in onCreate, replaced by a loaded or expanded one
     * from the manager, or swapped for the service's matching object in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * True when the track arrays call for expansion; it enables saving in onStop and the status
     * check in onRestart.
     */
    private boolean playlistExpandable;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved in the bundle.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * -1 & ~0x20000000 clears one bit of 0xFFFFFFFF and gives 0xDFFFFFFF, used as the ARGB tint
     * until applyThemeColor finds a theme color.
     */
    private int normalColor = -1 & ~0x20000000;
    private int accentColor = normalColor;
    // Whether to start the refresh spinner once the options menu exists.
    private boolean progressWhenReady;
    private static boolean autoPlay = true;

    /**
     * Asks for track 0 to be played once both the playlist and the service are ready. Nothing
     * sets it; it is only cleared.
     */
    private boolean pendingPlaylistRefresh;

    /**
     * Switches for the context menu items and the share action; all start true and no code here
     * changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Index from the AutoPlayTrack intent extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    private String statusText;
    /**
     * The pending pair holds the context group id as request code and the track index.
     * -1 marks nothing pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermTrackIndex = -1;
    /**
     * Vertical scroll of the info dialog; written to the bundle only while the dialog shows.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog texts, filled by fillTrackInfo, shown by onPrepareDialog and kept across
     * recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem and pendingTask describe the info fetch in progress; resetInfoState, cancelling
     * the progress dialog and onDestroy clear them.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * volatile makes a write from any thread visible to the next isNewUrl call.
     */
    volatile String noStatusPageUrl;
    /**
     * Set just before the info dialog is shown and cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean progressToggle = false;
    /**
     * Created with the activity on its thread, so tasks posted by showTrackInfo and
     * onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;


}
