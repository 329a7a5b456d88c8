/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls. Playback
 * runs through a bound AudioService and offline copies through a bound AudioCacheService, while
 * the playlist comes either from resource arrays or from Audio615891_PlaylistManager. onCreate
 * builds the playlist or asks the manager to load it. onStart binds both services and registers
 * four local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them.
 * When the player connects, the activity hands its playlist to the service or adopts the service's
 * matching copy, so later shuffle, repeat and index changes can act on one shared object.
 * Receivers then update the title, seek bar, buttons and rows, while row context-menu choices set
 * sounds after permission checks, share text, show track info through dialogs 2 and 3, or manage
 * cached files.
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
import android.graphics.Color;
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
import android.support.annotation.ColorInt;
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

public class Audio615891 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

  /**
   * When true, the next point where both the playlist and the player are ready plays track 0. Each
   * of those points clears the flag after trying, and onCreate starts it false.
   */
  private boolean autoStartPending;

    /**
     * Content view of the track info dialog (id 2), inflated anew each time onCreateDialog builds
     * that dialog. onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved across recreation and reapplied with
     * a posted scrollTo, and resetInfoScroll sets it to 0 so each newly fetched track opens at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * The next six fields hold the sections of the info dialog. onPrepareDialog hides a section's
     * heading, divider and text whenever its value is null or empty, and all six are written to
     * the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * Parcelable so a recreated activity knows a fetch was pending, and it is cleared by
     * resetTrackInfo, a cancel, or onDestroy.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URL equal to this is not fetched again (see isNewUrl). The field is volatile
     * so a value written on another thread is seen by the main thread, and it survives recreation
     * through the saved-state bundle.
     */
    volatile String noStatusPageUrl;

    /**
     * Assigned in onCreate and never cleared. The receivers and several handlers call getAdapter
     * on it without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Last toolbar swatch colour received, used only as the music-controls background.
     */
    private int swatchColor;

    /**
     * Records a showRefreshProgress request that arrived while the refresh menu item did not yet
     * exist. onCreateOptionsMenu replays it and hideRefreshProgress clears it; it is also saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. onCreate sets it from
     * playlistExpandable, so only expandable playlists offer a refresh.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable says the resource track arrays need expanding. Such
     * playlists are loaded, expanded and saved through the manager service, saved again in onStop,
     * and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. While true, onCreate
     * passes a max age of 0 instead of one day when reloading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet looked up. onCreate fills it from AppThemeHelper, and the share paths use
     * it to fetch the app label for fallback text.
     */
    int themeId = -1;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance
     * when the two match, after which index and mode changes made here are seen by the player as
     * well.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Null until playerConnection connects and again after onDestroy. onServiceDisconnected only
     * clears serviceBound and leaves this reference as it was.
     */
    private AudioService audioService;

    /**
     * Last text passed to setTrackTitle. It is restored in onCreate and compared with the no_track
     * string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * With pendingTrackIndex, carries a set-as-sound request across the permission dialog, the
     * system settings screen and the permission callback; -1 means none. Values 1, 2 and 3 mean
     * ringtone, notification and alarm, the same numbers used as context-menu group ids.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlaybackHelper cacheController;
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so each new message is set as the text of the same instance.
     */
    private Toast toast = null;
    /**
     * Tint for the transport controls. applyThemeColors replaces it, and activeColor, the shuffle
     * and repeat tint, starts equal to it.
     */
    private int defaultColor = 0xDFFFFFFF;
    private int activeColor = defaultColor;

    /**
     * serviceBound is set once the player connection arrives, serviceBinding as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configChanging;
    private int displayRotation = -1;

    /**
     * These flags gate the ringtone, notification, alarm and share context entries, both when the
     * menu is built and when an entry is handled, and the last one gates the share action in the
     * options menu.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean showShareAction = true;

    // Refresh menu item
    private MenuItem refreshItem;

    /**
     * Null until cacheConnection connects. Each cache action in onContextItemSelected except
     * cancel falls back to sending an intent to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so onStop unbinds only a binding that was accepted.
     */
    private boolean cacheBound;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean blinkVisible;
    /**
     * Flashes the current-time text while playback of this playlist is paused; stopBlinking ends
     * it and leaves the text visible.
     */
    private BlinkController blinker;
    /**
     * Created in the constructor, so it posts to the thread that constructs the activity, which is
     * the main thread; dialog work coming from fetch callbacks is posted through it.
     */
    private final Handler handler;
    /**
     * Updates the seek bar and time text once, then reposts itself every 1000 ms while the service
     * reports playing.
     */
    private Runnable progressRunnable;
    private static boolean enableFlag = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the argument
     * material.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

    /**
     * Row taps land here. Negative positions are ignored and any other position is played at once
     * through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back as itemId. Invalid positions and a missing playlist add
     * nothing, and the track-info entry (group 6) is added only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem audioItem = playlist.itemAt(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // Added first, so the info entry heads the menu; entries with equal order keep the
            // order they were added in.
            contextMenu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs both the flag and a phone-capable device, the same telephony test that
        // setAsSound repeats before acting.
        if (contextRingtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (contextNotificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (contextAlarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (contextShareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds share text: the title followed by whichever of artist, album and year are non-empty,
     * comma-separated in brackets. For title Song, no artist, album A and year 1999 the inner text
     * is Song (A, 1999). With no title the URL alone is used, and a null item gives empty inner
     * text. The result is always passed through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        text = hasAlbum ? text + ", " + album : text;
                        text = hasYear ? text + ", " + year : text;
                    } else if (hasAlbum) {
                        text = text + album;
                        text = hasYear ? text + ", " + year : text;
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // When hasUrlSuffix is true the URL follows the brackets after one space, for
                // example Song (A) followed by a space and the URL.
                if (item.hasUrlSuffix()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                // Without a title, a non-empty URL stands in for the whole text; with neither, the
                // inner text stays empty.
                if (item.url != null && item.url.length() > 0) {
                    text = item.url;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Stores the request, then checks storage write access. Without it, the request goes to
     * onRequestPermissionsResult with requestCode as its code, after a confirm dialog when the
     * platform says a rationale should be shown, as it does after an earlier denial. With access
     * already granted, the pending request is carried out and cleared.
     */
    private void checkPermissionThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the requestCode stored
                                        // above unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Audio615891.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, dismiss or any other button drops the pending
                                        // request so no later callback acts on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already available, so set now
            switch (pendingRequestCode) {
                // With storage access already granted, the sound is set at once.
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the immediate set so a later permission or settings callback does not
            // reuse this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file. maxAgeMilliseconds passes
     * straight through as an extra: one day from onCreate and onRestart, 0 while track info is
     * pending. The outcome arrives as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
     * by PlaylistManagerReceiver, and the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.action.LOAD",
               null, this, Audio615891_PlaylistManager.class);
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME", "Audio615891_playlist.json");
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The same click listener serves OK and Cancel, so it must tell them apart by its button
     * argument. onCancelListener covers back presses and outside touches, which fire no click.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Called with the fetched status to show dialog 2. The task and item are cleared at once, then
     * the rest is posted to handler so the dialog work runs on the main thread even when the
     * caller is a fetch callback. With handler null, nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        resetTrackInfo();
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog and discards it, so the next showDialog(3)
                    // creates and prepares a new one.
                    removeDialog(3);
                    String description = "";
                    // The status is shown only when the server sent one. StreamStatus.none() is
                    // compared by identity and counts as none.
                    if (status != null && status != StreamStatus.none()) {
                        // With a status, its title is appended after a blank line: item Radio and
                        // status title News give Radio, an empty line, then News. Five status
                        // lines follow in the status section: online state, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = status.getTitle().length() > 0
                                ? item.title + newline + newline + status.getTitle()
                                : item.title;
                        description =
                                getString(status.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline
                                        + getString(R.string.metadata_current_listeners,
                                        status.currentListeners, status.uniqueListeners) + newline
                                        + getString(R.string.metadata_peak_listeners,
                                        status.peakListeners) + newline
                                        + getString(R.string.metadata_max_listeners,
                                        status.maxListeners) + newline
                                        + getString(R.string.metadata_bitrate,
                                        status.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    // A stream status carries no artist, album or year, so these are emptied;
                    // otherwise the previous track's values would still be shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset before showDialog so onPrepareDialog scrolls the new content
                    // to the top.
                    resetInfoScroll();
                    showingTrackInfo = true;
                    // showDialog(2) reuses an existing dialog instance, but onPrepareDialog runs
                    // on every call, and that is where the fields set above are written into the
                    // view.
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Clearing the task and item means a later onSaveInstanceState will not store a fetch that
     * has already finished.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /**
     * The next preparation of dialog 2 scrolls to the top.
     */
    void resetInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog last shown, so that showDialog(2) builds it afresh for the new track.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so the check always passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Stores the request and, on OK, opens the system write-settings screen for this package with
     * request code 50. onActivityResult picks the request up from the pending fields when the user
     * returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:quasatix.five.books.of.moses.part2");
                                settingsIntent.setData(uri);
                                // Request code 50 is what routes the return through
                                // onActivityResult.
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, shuffling each for
     * SHUFFLE, then updates the icon, stores the mode and shows any non-empty message. If both
     * fields refer to one object it was already shuffled above, and the sameOrder test decides
     * whether it is shuffled again; with no activity playlist the service copy is always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !playerPlaylist.sameOrder(playlist) : true)) {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the shared prefs file that getShuffleMode reads
                // first; commit writes before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL, and any other value, shows the shuffle icon in activeColor. SHUFFLE keeps the
     * current drawable and tints it with defaultColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity playlist, then updates the icon, stores
     * the name under REPEAT_MODE and shows any message. The service is told directly because its
     * playlist may be a different object from this one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon tinted activeColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending tinted with defaultColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int fgColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    view.setColorFilter(fgColor);
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows pause only when playing is true and the service's playlist matches this one, and play
     * otherwise, so exactly one of the two is visible when both exist. Views are looked up once
     * and kept in the fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playerMatch = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Hide the playButton if the player is playing
            if (playerMatch) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerMatch) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL is never new, so dialog 3 shows a null-URL live stream without fetching. A URL
     * equal to noStatusPageUrl is not new either; any other non-null URL is.
     */
    private boolean isNewUrl(String currentUrl) {
        return currentUrl != null && !currentUrl.equals(noStatusPageUrl);
    }

    /**
     * Empty or null messages are dropped. The Toast is created lazily with empty text and kept for
     * later calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio615891.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

  /**
   * Chooses the control tint and accent tint, then applies them. White input, which includes the
   * -1 passed from onCreate since Color.WHITE is the int -1, becomes the contrast colour of the
   * toolbar theme when that attribute resolves; otherwise defaultColor keeps its earlier value.
   * Any other input becomes defaultColor directly. activeColor is the toolbar theme's accent,
   * falling back to defaultColor. Play, pause, prev, next and the texts get defaultColor; shuffle
   * and repeat get activeColor.
   */
  private void applyThemeColors(@ColorInt final int color) {
      int iconColor = color;
      if (iconColor == Color.WHITE) {
          int resId = ThemeUtils.getAttrRes(this, R.attr.toolbar_theme);
          if (resId != 0) {
              iconColor = ThemeUtils.contrastOf(ThemeUtils.themeOf(this, resId));
              defaultColor = iconColor;
          }
      } else {
          defaultColor = iconColor;
      }
      activeColor = defaultColor;
      int resId = ThemeUtils.getAttrRes(this, R.attr.toolbar_theme);
      if (resId != 0) {
          activeColor =
                  ThemeUtils.accentColorOf(ThemeUtils.themeOf(this, resId),
                          defaultColor);
      }
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) {
          imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) {
          imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
          textView.setTextColor(defaultColor);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
          textView.setTextColor(defaultColor);
      }
      // Prev button
      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null) {
          imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
      }
      // Next button
      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null) {
          imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null) {
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      // Total time
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
          textView.setTextColor(defaultColor);
      }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and telephony for ringtones. The first failing check shows its own long
     * toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * type, and reports back with the RINGTONE_SET or ERROR broadcast registered in onStart.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(trackIndex)
                    ? playlist.itemAt(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.source.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("quasatix.five.books.of.moses.part2.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("quasatix.five.books.of.moses.part2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("quasatix.five.books.of.moses.part2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * The view is looked up once and kept; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Marks position current in the activity playlist, then plays it through the service. Nothing
     * is sent when the service is not connected or the adapter has no item there. The play intent
     * carries TRACK_INDEX and goes through startService, so the service is started as well as
     * bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex 0 and autoplay off are set each time the playlist is handed over, as
            // every other hand-over in this class does.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("quasatix.five.books.of.moses.part2.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the kept title view makes refreshPlayerUi take its branch that reads the
            // title from the service again.
            trackTitleView = null;
            // When not yet bound, the UI refresh happens in onServiceConnected instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                        playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio615891_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have a display name; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

  /**
   * Request code 50 is the return from the write-settings screen. If the grant is now present and
   * a request is pending, it continues to the storage check; otherwise the request is dropped.
   * Every result is then passed to the base class.
   */
  @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands the playlist over and starts the current index
     * with player type 0. Pause and stop only send their service actions. Prev and next move the
     * service when it is playing this playlist; otherwise they move only the activity playlist's
     * current index and redraw rows, without starting playback. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    // The playlist's current index is sent as it is; 0 is used only when there is
                    // no playlist.
                    int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                    startIntent.putExtra("quasatix.five.books.of.moses.part2.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // audioService is non-null here because isPlayingCurrentPlaylist already
                    // checked it.
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Routes context entries by group id, with the row position in itemId; -1 goes to the base
     * class. Groups 1 to 3 need write-settings access, then storage access, both asked for through
     * the pending fields. Group 4 shares the row's text, group 6 starts the info fetch, and groups
     * 11 to 19 drive download-and-play, queued download, cancel, play, pause, stop, progress reset
     * and deletion.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);
        Intent shareIntent;
        switch (item.getGroupId()) {
            case 1:
                if (contextRingtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (contextShareEnabled) {
                    shareIntent = null;
                    if (playlist != null) {
                        // The share path calls itemAt directly, without isValidIndex; a null item
                        // shows an error toast and no share starts.
                        AudioItem audioItem = playlist.itemAt(itemId);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppThemeHelper.getAppLabel(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // gettingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog reads it to start the fetch.
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download-and-play, only for streamable items that are not live streams. The play
            // intent for AudioService is wrapped in a PendingIntent and handed to the cache
            // service to fire after the download. It also carries a second PendingIntent that
            // reloads this playlist from its JSON file, the owner name as playlist id, and the
            // title when present.
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.itemAt(itemId);
                    if (playItem != null
                            && playItem.isStreamable()
                            && !playItem.source.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents apart.
                        // With flags 0, getService returns an existing PendingIntent for an equal
                        // intent and request code, and extras do not count toward that equality,
                        // so an earlier track's extras would otherwise be reused.
                        int nextId = IdGenerator.next();
                        Playlist other = playlist;
                        final String title = playItem.title;
                        Intent playIntent = new Intent("quasatix.five.books.of.moses.part2.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE", 0);
                        if (other != null) {
                            playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYLIST_ID", other.ownerName);
                        }
                        playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio615891_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.TITLE", title);
                        }
                        Intent intent = Audio615891_PlaylistManager.createLoadIntent(this,
                                "Audio615891_playlist.json");
                        int loadIntentRequest = IdGenerator.next();
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                loadIntentRequest, intent, 0);
                        playIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        PendingIntent autoplayIntent = PendingIntent.getService(this, nextId,
                                playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                // The bound path passes the URL and the autoplay PendingIntent;
                                // without a binding, the same request goes out as a DOWNLOAD
                                // intent with AUTOPLAY true.
                                audioCacheService.download(playItem.url, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("quasatix.five.books.of.moses.part2.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", playItem.url);
                                cacheIntent.putExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                // Items that are null, not streamable or live are ignored, and the entry still
                // counts as handled.
                return true;
            // Queued download without autoplay, filtered the same way as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.itemAt(itemId);
                    if (downloadItem != null
                            && downloadItem.isStreamable()
                            && !downloadItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(downloadItem.url);
                        } else {
                            Intent cacheIntent = new Intent("quasatix.five.books.of.moses.part2.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", downloadItem.url);
                            cacheIntent.putExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            // Cancel needs a bound cache service; there is no intent route for it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.itemAt(itemId);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.url);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Stop, like pause above, acts only when the row is the current track of a playlist
            // the service is using; otherwise nothing is sent.
            case 16:
                if (audioService != null) {
                    boolean isCurrentTrack = playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        shareIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(shareIntent);
                        return true;
                    }
                }
                return true;
            case 17:
                if (audioService != null) {
                    boolean isCurrentTrack = playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        shareIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(shareIntent);
                        return true;
                    }
                }
                return true;
            // Resets saved progress to 0. For the current track the player also seeks to 0. The
            // cached progress is reset for any row when the cache service is bound, and rows are
            // redrawn only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean handled = false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(itemId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the row's cached file through the binding or, when unbound, through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.itemAt(itemId);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.url);
                        } else {
                            Intent cacheIntent = new Intent("quasatix.five.books.of.moses.part2.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", deleteItem.url);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 reach here when their flag is off or no share intent could be built; the
        // entry is still reported as handled.
        return true;
    }

  /**
   * Sets up the controls and list, restores saved dialog and title state, then gets the playlist.
   * An expandable playlist is loaded through the manager, a plain one is built at once from
   * resource arrays, and when the manager is already busy the screen waits for its broadcast. It
   * ends with volume routing, ads, rotation and a white tint.
   */
  @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio615891_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With an inflated id of View.NO_ID the inflated layout keeps its own view ids, so the
            // findViewById calls below can find play, pause, prev and next inside it. The stub has
            // to be inflated before those lookups.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            // A null inflate result hides the stub area.
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields; prev, next, shuffle and repeat are only wired to this
        // click handler.
        ImageButton imageButton;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes never change the list view's own size, which lets RecyclerView skip
        // relaying itself out on row changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppThemeHelper.getThemeId(this);
        }
        // Set when the track info dialog was showing or still being fetched
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A dialog shown at save time, or a fetch in progress (a non-null saved item), both
            // count as pending info.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // noStatusPageUrl and the dialog texts are restored before anything can show the
            // dialogs again.
            this.noStatusPageUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed to the view at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Track to play once the service and playlist are ready; -1, the default, means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        // While the manager is loading or expanding, no new request is made; its broadcast
        // delivers the playlist instead.
        if (!Audio615891_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio615891_track_types, R.array.Audio615891_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist may be up to one day old (DateUtils.DAY_IN_MILLIS).
                // While track info is showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id, modes and owner are used in expandPlaylist, so both paths describe
                // one playlist.
                builder.id = "Audio615891/playlist_1060029_725917_615891";
                Playlist.Builder resourceBuilder = builder.withTracks(this,
                        R.array.Audio615891_track_files,
                        R.array.Audio615891_track_titles,
                        R.array.Audio615891_track_descriptions,
                        R.array.Audio615891_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the shared prefs so they survive restarts.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                // The list is shown at once; with no service yet, any autoplay waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // On recreation these flags were restored from the bundle, so only a fresh start
            // computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio615891_track_types, R.array.Audio615891_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio615891_PlaylistManager.isExpanding(this)) {
                // An expand in progress shows the spinner, or defers it until the menu exists.
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 equals Color.WHITE, so this takes the white branch of applyThemeColors until the
        // toolbar swatch supplies a text colour.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the info dialog and id 3 the indeterminate progress shown while info is fetched.
     * Both OK and cancel on dialog 2 clear showingTrackInfo, so a later save does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // A new content view is inflated each time the dialog is created, so the field
                // points at the latest dialog's view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Audio615891.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio615891.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch with interruption and removes the
                // dialog, so a later showDialog(3) prepares it afresh and starts a new fetch. With
                // no task running, the cancel only closes it.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (Audio615891.this.trackInfoTask != null) {
                                    Audio615891.this.trackInfoTask.cancel(true);
                                    Audio615891.this.trackInfoTask = null;
                                    Audio615891.this.gettingTrackItem = null;
                                    Audio615891.this.removeDialog(3);
                                }
                            }
                        }
                );
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the action bar when enabled, or removed. The refresh item is
     * kept only when needRefreshAction is set and its reference stored for the spinner; otherwise
     * it is removed and the reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean menuVisible = true;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // This replays a showRefreshProgress call that arrived before the options menu was
            // created.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and the visibility flag along with the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, menuVisible);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a pending info fetch, so its result is not delivered to this destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices update the mode but leave handled false, so those items also reach the base
     * class; repeat choices need a playlist. Share builds text from the service's now-playing
     * text, adding the URL when the current item has a URL suffix, or from the activity playlist's
     * current item, and falls back to the app label. Refresh saves the list position, then expands
     * the playlist again and shows the spinner.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int id = item.getItemId();
        if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            String currentTrackText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    currentTrackText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasUrlSuffix()) {
                        if (currentTrackText.length() > 0) {
                            currentTrackText = currentTrackText + " ";
                        }
                        currentTrackText = currentTrackText + currentItem.url;
                    }
                }
            } else if (playlist != null && playlist.currentIndex() != -1) {
                currentTrackText = getNowPlayingText(playlist.currentItem());
            }
            if (currentTrackText.length() == 0) {
                currentTrackText = getString(R.string.listening_to, AppThemeHelper.getAppLabel(this, themeId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackText);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This entry only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

  /**
   * Saves the list scroll position, player state and current index each time the screen leaves the
   * foreground.
   */
  @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Dialog 2 is filled from the saved fields only while showingTrackInfo is true and its view
     * exists. Each of the five optional sections shows heading, divider and text when its value is
     * non-empty and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // A missing or empty title shows the track_has_no_title text.
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View dividerView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (dividerView != null) dividerView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            dividerView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (dividerView != null) dividerView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            dividerView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (dividerView != null) dividerView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (dividerView != null) dividerView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            dividerView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The description section is last because its branches return early: the saved scroll
            // is reapplied only when a description is shown and its text view exists.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    return;
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (dividerView != null) dividerView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
                return;
            }

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Posted so the scroll runs after the dialog content has been laid out and has a
                // height to scroll within.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch from here, so every showDialog(3) after a removeDialog(3)
            // triggers a new fetch for gettingTrackItem. A null item closes it with a toast.
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                // Live streams are fetched through StreamStatusTask. A URL that failed last time is
                // not retried, and its info is shown straight away with no error.
                if (trackItem.source.isLiveStream()) {
                    if (isNewUrl(trackItem.url)) {
                        gettingTrackItem = trackItem;
                        TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, trackItem);
                        StreamStatusTask statusTask = new StreamStatusTask(callback);
                        trackInfoTask = statusTask;
                        statusTask.execute(trackItem.url);
                    } else {
                        showTrackInfo(trackItem, StreamStatus.none());
                    }
                } else {
                    gettingTrackItem = trackItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);
                    // Local assets are opened from the APK, while every other non-stream item is
                    // fetched by StreamFetchTask. Both report through the same callback, which
                    // leaves the tag fields empty when nothing is returned.
                    if (trackItem.isAsset()) {
                        AssetFetchTask assetFetchTask = new AssetFetchTask(callback);
                        trackInfoTask = assetFetchTask;
                        try {
                            String assetPath = trackItem.url;
                            // A dialog restored while the playlist still loads has no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed to the asset path: folder "audio" and
                            // URI "a.mp3" open "audio/a.mp3".
                            String assetUri = !(folder == null || "".equals(folder))
                                    ? folder + "/" + assetPath : assetPath;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // clears the fetch state and posts TrackInfoFallbackRunnable with the
                            // item instead.
                            assetFetchTask.execute(getAssets().openFd(assetUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, trackItem));
                            }
                        }
                    } else {
                        StreamFetchTask streamFetchTask = new StreamFetchTask(callback);
                        trackInfoTask = streamFetchTask;
                        streamFetchTask.execute(trackItem.url);
                    }
                }
            } else if (handler != null) {
                handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem subMenuItem;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are the storage requests made by checkPermissionThenSet. A grant sets the
        // matching sound type for pendingTrackIndex; a denial or an empty result array, as after a
        // cancel, does nothing. Other codes go to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every code, handled or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed. A manager status of EXPANDED expands again from
     * resources, SAVED reloads the file with a one-day max age, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio615891_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes all dialog and title state for onCreate to read back. The pending item is written
     * only when set, and the scroll offset only while the info dialog is showing, since
     * trackInfoView may belong to a closed dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        bundle.putString("LastBad7Html", noStatusPageUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player with the START action, binds the cache, and registers four receivers. Each
     * receiver field is null after onStop, so each start registers each receiver once.
     * refreshPlayerUi at the end shows the idle state until the player connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel in the bind intent.
            Intent serviceStartIntent = new Intent("quasatix.five.books.of.moses.part2.audio.action.START",
                    null, this, AudioService.class);
            serviceStartIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE", 0);
            bindService(serviceStartIntent,
                    playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("quasatix.five.books.of.moses.part2.broadcast.STATE_CHANGED");
            filter.addAction("quasatix.five.books.of.moses.part2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quasatix.five.books.of.moses.part2.broadcast.POSITION_CHANGED");
            filter.addAction("quasatix.five.books.of.moses.part2.broadcast.TRACK_CHANGED");
            filter.addAction("quasatix.five.books.of.moses.part2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist through the manager unless it is already saving or
        // expanding, cancels the cache sync, unbinds both services and unregisters every receiver.
        // The kept seek bar and title view are dropped so the next refresh finds the current
        // views.
        super.onStop();
        if (playlistExpandable && !Audio615891_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding covers a bind still waiting for its connection, which has to be unbound
        // too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

  /**
   * A colour of -1 leaves the controls background unchanged; the text colour always retints the
   * controls.
   */
  @Override
    protected void onToolbarSwatchReady(@ColorInt int color, @ColorInt int textColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Read from the launch intent in onCreate and reset to -1 by whichever of onServiceConnected
     * and refreshPlaylistView first runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Takes the service from the binder, refreshes the controls, and starts blinking if this
     * playlist is paused. The service's playlist is then reconciled with this one, after which a
     * pending autoplay track, or track 0 for autoStartPending, is played. Icons are refreshed from
     * the stored modes last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioServiceBinder audioBinder = (AudioServiceBinder)binder;
            audioService = (AudioService)audioBinder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // A missing or empty service playlist is replaced with this one, without starting
                // playback.
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(playlistFromService)) {
                    playlist = playlistFromService;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistFromService);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Selects audio_cache.dat, merges Audio615891_cache.dat, then starts a CacheSyncTask that
     * reconciles this playlist's cache entries in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioServiceBinder audioBinder = (AudioServiceBinder)binder;
            audioCacheService = (AudioCacheService)audioBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio615891_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio615891.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Runs before onCreate, so only plain objects are made here: the handler, the blinker and the
     * progress runnable.
     */
    public Audio615891() {
        blinkVisible = false;
        this.handler = new Handler();
        blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // blinkVisible starts false, so the first tick hides the time and sets it true,
                // the next shows it again, and so on.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                            blinkVisible ? View.VISIBLE : View.INVISIBLE
                    );
                    blinkVisible = !Audio615891.this.blinkVisible;
                }
            }
        });
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops quietly when the service or seek bar is gone, as after onStop nulls
                // seekBar.
                if (audioService == null || seekBar == null) return;

                int currentPosition = audioService.getPosition();
                // -1 means no position is known; the time text then reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                // Reposting only while playing ends the loop on pause or stop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * The time view is made visible so a stop mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always looks the seek bar up again, then shows either this playlist's playback or the idle
     * state. While the service is on this playlist it enables the bar, takes max and position from
     * the service, shows total time, schedules updates while playing and installs a seek listener.
     * Otherwise it disables the bar, zeroes both times, shows no_track, stops blinking and redraws
     * rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already shown is kept unless it is the no_track placeholder; a null
                    // kept view forces a fresh title from the service.
                    if (trackTitleView != null) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        } else {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    } else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only touch changes seek, and only while the service is on this playlist; the
                // time text follows the thumb either way. Each refresh replaces the previous
                // listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seeker, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seeker) {}
                    public void onStopTrackingTouch(SeekBar seeker) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps in the new playlist on later calls, then
     * scrolls to the row stored under listIndex, 0 when missing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio615891)
            );
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int restoredIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoredIndex);
            }
        }
        // A pending autoplay starts only when the service is idle, or when it is paused on a
        // different playlist. A service paused on this same list keeps its paused track.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean startPlayback = false;
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle()) {
                    startPlayback = true;
                } else if (audioService.isPaused()) {
                    startPlayback = !playingThisPlaylist;
                }
                if (startPlayback) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so a launch track is tried only once.
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean startPlayback = false;
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle()) {
                    startPlayback = true;
                } else if (audioService.isPaused()) {
                    startPlayback = !playingThisPlaylist;
                }
                if (startPlayback) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, autoStartPending needs no clearing.
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * The stored REPEAT_MODE name wins, defaulting to OFF; an unknown name makes valueOf throw.
     * Playlist, service and OFF are consulted only when prefs are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String value = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallbacks and the same valueOf
     * rule as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String value = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, NO_POSITION (-1) becoming 0, plus the playlist's player
     * state and current index. getPreferences uses a file private to this activity, separate from
     * the shared modes file of getPrefs.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The spinner is installed as the refresh item's action view; before the menu exists, the
     * request is deferred through startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Gives the manager a playlist built with no tracks added, carrying this screen's id, modes
     * and owner, then asks it to build tracks from the four resource arrays and save the JSON
     * afterwards. The result comes back as PLAYLIST_EXPANDED; the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio615891_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio615891/playlist_1060029_725917_615891";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio615891_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio615891_track_files);
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio615891_track_titles);
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio615891_track_descriptions);
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio615891_track_types);
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME", "Audio615891_playlist.json");
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Modes live in this named file, so they are shared with any other code that opens the same
     * name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("quasatix.five.books.of.moses.part2.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist is handed over through a static setter before the SAVE command, since the
     * command carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.action.SAVE", null, this,
                Audio615891_PlaylistManager.class);
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME",
                "Audio615891_playlist.json");
        Audio615891_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of PHONE_TYPE_NONE
     * means none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) return true;
        } else {
            return true;
        }
        return false;
    }

    /**
     * True only when the service is connected, this screen has a playlist, and matches accepts the
     * service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Clears the spinner and any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Hands a newly loaded playlist to the service, keeping its current track when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or new playlist. When the service's old list is not the
        // same as this screen's playlist, the new one must match it, else the service keeps its
        // old list. The index then carries over: the old index if it still points at the service's
        // current item, otherwise that item's position found by item, then by URL, applied only
        // when valid. Example: old index 3 while the service plays the item now at 5 gives 5. The
        // player state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldPlaylist.isSameAs(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.currentIndex();
                    if (index == -1
                            || !AudioItem.sameTrack(
                            oldPlaylist.itemAt(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("quasatix.five.books.of.moses.part2.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("quasatix.five.books.of.moses.part2.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * to the service, refresh rows and icons, and give it to the service when the service had no
     * playlist or matched the old one. LOADED also saves it back and refreshes the controls.
     * NOT_LOADED falls back to expanding from resources, and among errors only the expand error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio615891_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving writes the list back with the modes just applied.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()
                                && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio615891_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "quasatix.five.books.of.moses.part2.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * A track's offline status changed: its row is drawn again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Player broadcasts arrive on the main thread through LocalBroadcastManager. Every one is
     * ignored unless the service is on this playlist, so playback of another list does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("quasatix.five.books.of.moses.part2.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.STATE");
                intent.getIntExtra("quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of an AudioService.PlayerState constant.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Stopped resets bar, time and buttons, and clears the title unless it is null
                    // or already the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {

                        } else {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing counts as playing for the buttons, so pause shows, and the title
                    // is taken from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused keeps the position shown and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change, whichever state it was.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quasatix.five.books.of.moses.part2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int position = intent.getIntExtra("quasatix.five.books.of.moses.part2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("quasatix.five.books.of.moses.part2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the player is stopped, a real title already
                // shown is cleared instead: with status Song A, new text gives an empty title,
                // while with status no_track the new text is shown.
                if (statusString == null || statusString.length() == 0) {
                    statusString = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {

                    } else {
                        statusString = "";
                    }
                }
                setTrackTitle(statusString);
            } else if ("quasatix.five.books.of.moses.part2.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("quasatix.five.books.of.moses.part2.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message changes nothing.
                String error = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles this playlist's cache entries with the files on disk and the player's state, off
     * the main thread; the activity field must be set before execute. With a service connected it
     * also requeues downloads and corrects playing statuses; without one it only reconciles files.
     * The Boolean result says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio615891 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist and a cache binding no work is done and changed stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheFileExists;
                // When cacheAllowed is false, every downloaded entry is treated as having no file,
                // so all of them are marked as not downloaded.
                boolean cacheAllowed = CachePolicy.isAllowed();
                // downloadAllowed gates requeueing of QUEUED items below.
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Off this playlist, currentItem is AudioItem.empty(), and the current-item
                    // step below also requires isPlayingCurrent.
                    AudioItem currentItem = isPlayingCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A file counts as present only when caching is allowed,
                                    // filePath is non-empty, and the path resolved by the cache
                                    // service exists. Downloaded entries without such a file are
                                    // marked not downloaded.
                                    cacheFileExists = cacheAllowed &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0
                                            ? (new File(activity.audioCacheService.getFilePath(
                                            cacheItem.filePath)).exists()) : false;
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry not flagged downloaded but in status DOWNLOADED is
                                    // flagged downloaded when its file exists, or reset to NONE
                                    // when it does not.
                                    if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                        cacheFileExists = cacheAllowed &&
                                                activity.audioCacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0
                                                ? (new File(activity.audioCacheService.getFilePath(
                                                cacheItem.filePath)).exists()) : false;
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // When CachePolicy.isDownloadAllowed() is true, items still QUEUED are
                                // passed to enqueueDownload again, but only if they are playable
                                // and not live streams.
                                if (downloadAllowed && status == CacheItem.ItemStatus.QUEUED) {
                                    if (audioItem.isStreamable() && !audioItem.source.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(audioItem.url);
                                    }
                                } else if (status == CacheItem.ItemStatus.PLAYING
                                        || status == CacheItem.ItemStatus.STREAMING) {
                                    // A PLAYING or STREAMING status on anything other than the
                                    // track the player is on becomes STOPPED.
                                    if (!isPlayingCurrent || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and keeps its status otherwise.
                            if (isPlayingCurrent && isCurrentItem) {
                                CacheItem.ItemStatus cacheItemStatus = CacheItem.ItemStatus.NONE;
                                if (activity.audioService.isPlaying()) {
                                    cacheItemStatus = activity.audioService.isStreaming()
                                            ? CacheItem.ItemStatus.STREAMING
                                            : CacheItem.ItemStatus.PLAYING;
                                    activity.audioCacheService.setStatus(uri, cacheItemStatus);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheItemStatus = CacheItem.ItemStatus.PAUSED;
                                    activity.audioCacheService.setStatus(uri, cacheItemStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; continue skips entries that are
                    // already consistent so they do not set changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    cacheFileExists = cacheAllowed &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0
                                            ? (new File(activity.audioCacheService.getFilePath(
                                            cacheItem.filePath)).exists()) : false;
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                        cacheFileExists = cacheAllowed &&
                                                activity.audioCacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0
                                                ? (new File(activity.audioCacheService.getFilePath(
                                                cacheItem.filePath)).exists()) : false;
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                // Reached only after a correction, so changed is set.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service2 = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only after an uncancelled run that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
