// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
    private int duration;

    /**
     * The arguments are ignored here, unlike M3G.
     */
    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
