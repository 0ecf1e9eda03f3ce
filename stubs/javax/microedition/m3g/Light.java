// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

public class Light extends Node {
    public void setMode(int mode) {
    }
}
