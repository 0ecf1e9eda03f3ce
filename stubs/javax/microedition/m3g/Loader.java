// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/*
 * Real M3G binaries are not available, so this reads a placeholder text format (ISO-8859-1), one
 * object per line; blank lines and lines starting with '#' are skipped:
 *   group <id>             first line: the root Group, returned as [0]
 *   group <id> <parent>    a Group added to the Group with user ID <parent>
 *   mesh <id> <parent>     a Mesh (a unit quad with one Appearance) added to that Group
 *   texture <id> <mesh>    a Texture2D set as texture 0 of that Mesh's Appearance
 *   track <ms> <target>    an AnimationTrack whose KeyframeSequence lasts <ms>, added to <target>
 * <parent>, <mesh> and <target> are user IDs looked up with find() from the root. Anything else
 * throws IOException. Example (a model: root 0, group 10, mesh 2 textured by texture 1):
 *   group 0
 *   group 10 0
 *   mesh 2 10
 *   texture 1 2
 *   track 1500 2
 */
public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        try {
            return load(in.readAllBytes(), 0);
        } finally {
            in.close();
        }
    }

    /**
     * This reads the text format above where M3G reads its binary file format; a RuntimeException
     * from a missing field, a bad number or an unknown ID becomes IOException.
     */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        Group root = null;
        try {
            for (String line : new String(data, offset, data.length - offset, "ISO-8859-1").split("\n")) {
                String[] f = line.trim().split("\\s+");
                if (f[0].length() == 0 || f[0].startsWith("#")) {
                    continue;
                }
                int value = Integer.parseInt(f[1]);
                if (root == null) {
                    if (!f[0].equals("group")) {
                        throw new IOException("Root must be a group: " + line);
                    }
                    root = new Group();
                    root.setUserID(value);
                    continue;
                }
                Object3D target = root.find(Integer.parseInt(f[2]));
                switch (f[0]) {
                    case "group":
                    case "mesh":
                        Node node = f[0].equals("group") ? new Group() : quad();
                        node.setUserID(value);
                        ((Group) target).addChild(node);
                        break;
                    case "texture":
                        Texture2D texture = new Texture2D(new Image2D(99, null));
                        texture.setUserID(value);
                        ((Mesh) target).getAppearance(0).setTexture(0, texture);
                        break;
                    case "track":
                        KeyframeSequence sequence = new KeyframeSequence(1, 1, 176);
                        sequence.setDuration(value);
                        target.addAnimationTrack(new AnimationTrack(sequence, 256));
                        break;
                    default:
                        throw new IOException("Unknown line: " + line);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid placeholder M3G data: " + e);
        }
        if (root == null) {
            throw new IOException("No root group");
        }
        return new Object3D[] {root};
    }

    private static Mesh quad() {
        VertexArray positions = new VertexArray(4, 3, 2);
        positions.set(0, 4, new short[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0});
        VertexBuffer vertices = new VertexBuffer();
        vertices.setPositions(positions, 1.0f, null);
        return new Mesh(vertices, new TriangleStripArray(0, new int[] {4}), new Appearance());
    }
}
