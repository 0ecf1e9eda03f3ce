// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public void setBlending(int mode) {
    }

    public void setColorWriteEnable(boolean enable) {
    }

    public void setAlphaWriteEnable(boolean enable) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setAlphaThreshold(float threshold) {
    }

    public void setDepthOffset(float factor, float units) {
    }
}
