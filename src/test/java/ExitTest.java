/*
 * Boots to the music prompt, refuses music, then leaves from the title menu and checks that the
 * game thread stops and the emulator no longer runs the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Cancel at the music prompt, then the title menu's exit item. */
public class ExitTest extends GameHarnessUser {
    @Test
    public void cancelAtThePromptKeepsMusicOffAndExitEndsTheMidlet() {
        RichManCanvas canvas = GameHarness.bootToPrompt();
        press(CANCEL);
        assertEquals(2, num(RichManCanvas.class, "gamePhase"));
        assertEquals(0, MusicPlayer.volume);

        // Up from the first item reaches exit.
        press(UP, OK);
        GameHarness.waitFor("the game thread to end", () -> !canvas.gameThread.isAlive(), 5000);
        assertFalse(RichManCanvas.threadActive);
        GameHarness.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != Main.instance, 5000);
        assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet());
    }
}
