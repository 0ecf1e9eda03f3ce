// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
    private final KeyframeSequence sequence;

    /**
     * The property is ignored here, unlike M3G.
     */
    public AnimationTrack(KeyframeSequence sequence, int property) {
        this.sequence = sequence;
    }

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }
}
