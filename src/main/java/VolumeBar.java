import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The background music and its volume level, 0..100, as the settings bar shows it.
 */
public class VolumeBar {
    int level; // volume level 0..100
    private Player player; // the playing tune, or null

    public int getLevel() {
        return level;
    }

    // keeps the level within 0..100 and applies it to the playing music
    public void setLevel(int l) {
        level = l < 0 ? 0 : (l > 100 ? 100 : l);
        if (player != null) {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(level);
            }
        }
    }

    // starts the looping background tune; a level of -1 keeps the current one
    public void animate(int tune, int l) {
        setTarget(0);
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + tune + ".mid"),
                    "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception ex) {
            // a phone without sound refuses to play; the level still works
            System.out.println("music err:" + ex);
            player = null;
        }
        setLevel(l == -1 ? level : l);
    }

    // a target of 0 silences the music; animate starts it again
    public void setTarget(int target) {
        if (target <= 0 && player != null) {
            player.close();
            player = null;
        }
    }
}
