import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐播放器，对 JSR‑135Player 的简单封装。
 */
public final class MusicPlayer {

    /** 音量（0‑100） */
    public static int volume = 80;

    /** 播放器实例 */
    public static Player player;
    public VolumeControl volumeControl;

    /**
     * 读取指定编号的 MIDI 文件并预加载播放器。
     *
     * @param track 0 = 标题音乐，其他 = 关卡音乐
     */
    public final void playTrack(byte track) {
        InputStream inputStream = null;
        try {
            // Release the previous player before loading another one.
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
            String fileName;
            if (track == 0) {
                fileName = "/title.mid";// 标题音乐
            } else {
                fileName = "/map/tollgate.mid";// 关卡音乐
            }
            inputStream = getClass().getResourceAsStream(fileName);
            player = Manager.createPlayer(inputStream, "audio/midi");
            player.realize();
            // A loop count of -1 repeats the track until stopped. The player is only realized here
            // and starts in startPlayback.
            player.setLoopCount(-1);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (MediaException me) {
            me.printStackTrace();
            // A track that fails to load leaves no player, and startPlayback then plays nothing.
            if (player != null) {
                player.close();
                player = null;
            }
        }
        // The stream is the player's once it is created; otherwise it is closed here.
        if (player == null && inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * 开始播放音乐并设置音量。
     */
    public final void startPlayback() {
        if (player == null) {
            return;
        }
        try {
            // Plays the player of the last playTrack that loaded. Volume uses the 0..100 scale of
            // VolumeControl.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            player.start();
        } catch (MediaException me) {
            me.printStackTrace();
        }
    }
}
