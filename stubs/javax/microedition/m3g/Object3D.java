// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {
    private int userID;
    private final Vector tracks = new Vector();

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public void addAnimationTrack(AnimationTrack track) {
        tracks.addElement(track);
    }

    public int getAnimationTrackCount() {
        return tracks.size();
    }

    public AnimationTrack getAnimationTrack(int index) {
        return (AnimationTrack) tracks.elementAt(index);
    }

    /**
     * Animates nothing in this stub and always returns Integer.MAX_VALUE, unlike M3G, which
     * applies the animation tracks.
     */
    public int animate(int time) {
        return Integer.MAX_VALUE;
    }

    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }
}
