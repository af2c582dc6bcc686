/*
 * Robolectric tests of the static MediaPlayer controller and ExceptionManager. The MediaPlayer
 * test counts the shadow players that are created and follows their states: a plain start plays
 * each resource in turn on one player, a looping start releases that player and repeats only the
 * first resource, and pause, start, stop and release act on the current player. The
 * ExceptionManager test checks that it throws only when the first argument is null.
 */
package com.selrotor.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.selrotor.calculator.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test
    public void mediaPlayerPlaysSequence() {
        Context context = RuntimeEnvironment.getApplication();
        // Every source is reported as 100 ms long with no preparation delay, so idling the looper
        // for a set time moves playback forward.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each player as it is created, so index 0 is the first player and
        // index 1 the looping one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        MediaPlayer.start(context, R.drawable.ic_action_time, R.drawable.ic_action_like_g);
        ShadowMediaPlayer first = players.get(0);
        assertEquals(R.drawable.ic_action_time, first.getSourceResId());
        assertEquals(State.STARTED, first.getState());
        // After 150 ms the first 100 ms resource has ended, and the same player now holds the
        // second resource by its android.resource URI and is playing it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("android.resource://com.selrotor.calculator.app/" + R.drawable.ic_action_like_g,
                first.getSourceUri().toString());
        assertEquals(State.STARTED, first.getState());
        // By 300 ms the second resource has also ended, and nothing follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(State.PLAYBACK_COMPLETED, first.getState());

        // Looping the first resource: it plays on, and the earlier player is released
        MediaPlayer.start(context, true, R.drawable.ic_action_time, R.drawable.ic_action_like_g);
        assertEquals(State.END, first.getState());
        ShadowMediaPlayer looping = players.get(1);
        // 350 ms covers more than three 100 ms plays, yet the source is still the first resource
        // id and no URI was set, so looping never moves on to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(R.drawable.ic_action_time, looping.getSourceResId());
        assertNull(looping.getSourceUri());
        assertEquals(State.STARTED, looping.getState());

        MediaPlayer.pause();
        assertEquals(State.PAUSED, looping.getState());
        MediaPlayer.start();
        assertEquals(State.STARTED, looping.getState());
        MediaPlayer.stop();
        assertEquals(State.STOPPED, looping.getState());
        MediaPlayer.release();
        assertEquals(State.END, looping.getState());
        // Nothing left to play
        MediaPlayer.start();
        MediaPlayer.release();
    }

    @Test
    public void exceptionManagerThrowsOnlyOnNull() {
        ExceptionManager.throwException(new Object());
        ExceptionManager.throwException("", "unused");
        String[] messages = {null, " ", "gone"};
        for (String message : messages) {
            try {
                ExceptionManager.throwException(null, message);
                fail();
            } catch (NullPointerException expected) {
                // A null or blank message leaves the exception without a message, while "gone" is
                // kept as its message.
                assertEquals("gone".equals(message) ? "gone" : null, expected.getMessage());
            }
        }
        try {
            ExceptionManager.throwException(null);
            fail();
        } catch (NullPointerException expected) {
            assertNull(expected.getMessage());
        }
    }
}
