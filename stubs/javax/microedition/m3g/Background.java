// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    public void setColor(int argb) {
    }

    public void setDepthClearEnable(boolean enable) {
    }

    public void setColorClearEnable(boolean enable) {
    }
}
