/**
 * Keeps a fixed pool of reusable sprite entries, each pairing a ResourceGroup mesh with a
 * Transform for drawing. initPool must run before acquire. acquire scans from just past the last
 * entry it handed out, wraps to the start, gives the first free entry a fresh Transform, and
 * returns null when all entries are taken. releaseAll frees every entry and clears its mesh and
 * transform. render and applyTransform both pass mesh and transform to ResourceGroup.render.
 */
public class SpritePoolEntry {
    private static SpritePoolEntry[] pool;
    private static int nextFree;
    public ResourceGroup mesh;
    public Transform transform;
    public boolean inUse = false;

    public static SpritePoolEntry acquire() {
        int i = nextFree;
        while (i < pool.length) {
            if (!pool[i].inUse) {
                pool[i].inUse = true;
                nextFree = i + 1;
                pool[i].transform = new Transform();
                return pool[i];
            }
            i++;
        }

        for (int j = 0; j < nextFree; j++) {
            if (!pool[j].inUse) {
                pool[j].inUse = true;
                nextFree = j + 1;
                pool[j].transform = new Transform();
                return pool[j];
            }
        }

        return null;
    }

    public static void releaseAll() {
        for (int i = 0; i < pool.length; i++) {
            pool[i].inUse = false;
            pool[i].transform = null;
            pool[i].mesh = null;
        }
        nextFree = 0;
    }

    public static void initPool(int size) {
        pool = new SpritePoolEntry[size];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new SpritePoolEntry();
        }
    }

    public final void render() {
        ResourceGroup.render(mesh, transform);
    }

    public final void applyTransform() {
        ResourceGroup.render(mesh, transform);
    }
}
