/*
 * Checks the live-camera screens against the server: the snapshot list of a vehicle's channels,
 * the playback list of recordings and how it starts the player, the error path when the server is
 * gone, and the polling for recordings. Timers on RxJava's computation scheduler run on a
 * TestScheduler, so the polling's delays pass only when the test advances that clock. Real threads
 * still carry the HTTP calls, and waitFor gives them time to finish.
 */
package com.welratec.btrackmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welratec.btrackmanager.model.TooltipItem;
import com.welratec.btrackmanager.model.VideoData;
import com.welratec.btrackmanager.ui.activity.livecamera.mdvr.LiveImageActivity;
import com.welratec.btrackmanager.ui.activity.livecamera.mdvr.LiveVideoLandscapeActivity;
import com.welratec.btrackmanager.ui.activity.livecamera.mdvr.LiveVideoSnapshotActivity;
import com.welratec.btrackmanager.ui.activity.livecamera.mdvr.PlaybackVideoActivity;
import com.sahaj.schoolbusmanager.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

public class CameraActivitiesTest extends AppTest {
    /**
     * Virtual clock that starts at 0 and moves only through advanceTimeBy.
     */
    private final TestScheduler clock = new TestScheduler();

    @After
    public void resetSchedulers() {
        // Restores the default schedulers so later tests don't inherit the virtual clock.
        RxJavaPlugins.reset();
    }

    /**
     * Vehicle camera data with the given number of channels and fixed addresses, from which the
     * expected URLs below are built.
     */
    private static VideoData vehicleCameras(int channels) {
        VideoData cameras = new VideoData();
        cameras.setTotalChannel(channels);
        cameras.setReceiverUrl("receiver.bus.example");
        cameras.setCameraTypeName("MDVR");
        cameras.setBroadcastUrl("stream.bus.example:1935");
        return cameras;
    }

    @Test
    public void snapshotListsOneNumberedChannelEachAndATapOpensItsImage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveVideoSnapshotActivity.class)
                .putExtra("vehicleModel", new TooltipItem(vehicleCameras(10)));
        LiveVideoSnapshotActivity snapshot = start(LiveVideoSnapshotActivity.class, intent);
        RecyclerView channels = laidOut(snapshot.findViewById(R.id.rvSnapshotChannelList));
        assertEquals(10, channels.getAdapter().getItemCount());
        // Position 8 is the ninth channel, so its number is zero-padded to two digits as 09.
        channels.findViewHolderForAdapterPosition(8).itemView.performClick();
        Intent image = shadowOf(snapshot).getNextStartedActivity();
        assertEquals(LiveImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("09", image.getStringExtra("channelNumber"));
        VideoData channel = (VideoData) image.getSerializableExtra("videoData");
        assertEquals(text(R.string.channel) + " 09", channel.getChannelTitle());
        assertEquals("receiver.bus.example", channel.getReceiverUrl());

        // The same intent, reused with zero channels, must show the empty view instead of a list.
        intent.putExtra("vehicleModel", new TooltipItem(vehicleCameras(0)));
        assertEquals(View.VISIBLE, start(LiveVideoSnapshotActivity.class, intent).findViewById(R.id.no_data_view_white).getVisibility());
    }

    private PlaybackVideoActivity playback(String channel) {
        // Installed before the activity starts, so timers it schedules while starting already use
        // the virtual clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        return start(PlaybackVideoActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaybackVideoActivity.class)
                .putExtra("vehicleId", 11).putExtra("imeiNo", "356938035643809").putExtra("fromDate", 1699999000L)
                .putExtra("toDate", 1700001000L).putExtra("channelName", "Channel " + channel)
                .putExtra("videoData", vehicleCameras(4)).putExtra("channelNumber", channel)
                .putExtra("channelReceiverUrl", "receiver.bus.example").putExtra("channelCameraType", "MDVR"));
    }

    @Test
    public void playbackListsTheRecordingsAndATapPlaysOne() {
        PlaybackVideoActivity playback = playback("01");
        RecyclerView recordings = playback.findViewById(R.id.rvPlaybackVideoList);
        // The test treats a set adapter as the sign that the recordings answer has arrived.
        waitFor("recordings", () -> recordings.getAdapter() != null);
        assertEquals(2, laidOut(recordings).getAdapter().getItemCount());
        recordings.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor("player", () -> shadowOf(playback).peekNextStartedActivity() != null);
        Intent player = shadowOf(playback).getNextStartedActivity();
        assertEquals(LiveVideoLandscapeActivity.class.getName(), player.getComponent().getClassName());
        // The expected stream name contains the imeiNo extra, the channel number and the
        // recording's start time. That start time, 1700000600, lies inside the requested fromDate
        // to toDate range (1699999000 to 1700001000). The URL puts the broadcast address in front
        // of the name.
        assertEquals("rtmp://stream.bus.example:1935/live/live_356938035643809_01_00_1700000600", player.getStringExtra("channelUrl"));
        assertEquals("live_356938035643809_01_00_1700000600", player.getStringExtra("channelStatusUrl"));
        assertEquals("1700000600", server.lastRequest("setStreamingStatus").get("from_time"));

        // With the server gone, the second tap's request fails; the error toast must appear and
        // the loading dialog must be closed.
        server.stop();
        recordings.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor("message", () -> text(R.string.oops_something_wrong_server).equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anUnreachableServerEndsTheLoadingWithAMessage() {
        // Stopped before the activity starts, so the very first recordings request fails.
        server.stop();
        playback("01");
        waitFor("message", () -> text(R.string.oops_something_wrong_server).equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playbackPollsFiveTimesTenSecondsApartThenShowsNoData() {
        PlaybackVideoActivity playback = playback("03");
        // Starting at -10 lets the first request pass the ten-second gap check at virtual time 0.
        long previous = -10;
        for (int request = 1; request <= 5; request++) {
            final int expected = request;
            waitFor("request " + request, () -> {
                // Each wait round moves virtual time on by one second until the expected number of
                // list requests has reached the server, so the clock ends near the moment the
                // request was sent.
                clock.advanceTimeBy(1, TimeUnit.SECONDS);
                return server.calls().stream().filter("getVideoHistoryFileList"::equals).count() == expected;
            });
            assertTrue(clock.now(TimeUnit.SECONDS) - previous >= 10);
            previous = clock.now(TimeUnit.SECONDS);
        }
        waitFor("no data", () -> {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            return playback.findViewById(R.id.no_data_view_white).getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, playback.findViewById(R.id.rvPlaybackVideoList).getVisibility());
        // A further minute of virtual time must bring no sixth request, because polling stops
        // after five.
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertEquals(5, server.calls().stream().filter("getVideoHistoryFileList"::equals).count());
    }
}
