/*
 * Starts with the project's descriptor, answers OK to the sound question and follows MediaUtil's
 * private player through menu and page. The menu music must be playing when the menu appears.
 * Opening a page that has its own track closes the music and starts another player. Leaving the
 * page closes that track and plays the music again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.Test;

public class MusicTest {
    static Player player() throws Exception {
        return (Player) Phone.field(MediaUtil.class, "player", null);
    }

    /** The length of the MIDI sequence in the host's player, which tells the tracks apart. */
    static long length(Player p) throws Exception {
        // Reaches the javax.sound Sequencer inside the host's Player by reflection; the two MIDI
        // files have different tick lengths, so the length tells which one is loaded.
        return ((Sequencer) Phone.field(p.getClass(), "sequencer", p)).getSequence().getTickLength();
    }

    @Test
    public void yesLoopsTheMusicAndAPageTrackReplacesItUntilThePageIsLeft() throws Exception {
        Phone.start("NDGE.jad");
        Phone.waitIn("showConfirm");
        Phone.press(Phone.OK);
        Phone.waitIn("openMenu");
        Player music = player();
        assertEquals(Player.STARTED, music.getState());
        long musicLength = length(music);

        Phone.open(1, "openMenu");
        Phone.open(0, "showText"); // its page has a [mid] track
        Player track = player();
        assertNotSame(music, track);
        assertEquals(Player.CLOSED, music.getState());
        assertEquals(Player.STARTED, track.getState());
        assertTrue(length(track) != musicLength);

        Phone.press(Phone.BACK);
        Phone.waitIn("openMenu");
        // The first player was closed on the page, so the started player here is a fresh one
        // holding a sequence as long as the menu music.
        assertEquals(Player.STARTED, player().getState());
        assertEquals(musicLength, length(player()));
        assertEquals(Player.CLOSED, track.getState());
    }
}
