/*
 * Fills direct buffers with positions, texture coordinates and strip indices for a sphere, and
 * draws them through the GL10 pointer calls. Without a tile factory, draw renders the single grid
 * with the texture chosen by bindTexture. With one, update keeps tileMap equal to the tiles facing
 * the viewer and asks the factory for a source for each new tile. Sources store bitmaps through
 * setTile, and draw uploads them to textures and draws every tile that has one. Texture names of
 * dropped tiles wait in releasedTextures until draw or release deletes them on the GL thread. The
 * instance lock guards tileMap and that queue across these calls.
 */
package name.raltelio.common.spacetime;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Sphere built from a longitude/latitude grid of vertices, drawn as one triangle strip. From tile
 * level 1 up, the map is also cut into 2^level by 2^level tiles (zoom/x/y as map tiles are
 * numbered): each visible tile gets its own grid, a source from the tile factory and its own
 * texture. GL calls run on the GL thread; tiles are set and updated from other threads.
 */
public class Mesh {

    /**
     * Loads one tile's bitmap and hands it to setTile.
     */
    public interface TileSource {
        void cancel();

        boolean isCancelled();
    }

    public interface TileFactory {
        TileSource create(int x, int y);
    }

    public static class Tile {
        public final int x, y;
        private TileSource source;
        private Bitmap pending;
        /**
         * True when the current bitmap came from the tile's own source rather than being cut from
         * a parent tile.
         */
        private boolean original;
        /**
         * GL texture name, 0 until draw first uploads a bitmap.
         */
        private int texture;
        private final FloatBuffer tileVertices, tileTexCoords;
        private final ShortBuffer tileIndices;
        private final int tileTriangles;

        private Tile(int x, int y, Mesh mesh) {
            this.x = x;
            this.y = y;
            int n = 1 << mesh.level;
            // A tile keeps the sphere's grid density, with at least 2 steps each way.
            int cols = Math.max(2, mesh.gridWidth / n);
            int rows = Math.max(2, mesh.gridHeight / n);
            // Example: depth 5 and level 2 give n = 4 and a 16 by 8 grid, and tile x 1, y 2 spans
            // u 0.25 to 0.5 and v 0.5 to 0.75.
            tileVertices = mesh.positions((float) x / n, (float) (x + 1) / n, (float) y / n, (float) (y + 1) / n, cols, rows);
            tileTexCoords = textureGrid(cols, rows);
            tileIndices = strip(cols, rows);
            tileTriangles = tileIndices.capacity() / 3;
        }
    }

    public static class Builder {
        private final float radius;
        private final int depth;
        /**
         * Defaults to 0, for which visibleTiles lists nothing, so the factory is never asked for
         * tiles.
         */
        private int level;
        private TileFactory tileFactory;
        /**
         * Radians, added to every longitude angle in positions and visibleTiles.
         */
        private float rotation;

        /**
         * Depth 5 gives a grid 64 wide and 32 high; indices are shorts, so depth 6 is the most.
         */
        public Builder(float radius, int depth) {
            this.radius = radius;
            this.depth = depth;
        }

        public Builder withLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder withTileFactory(TileFactory tileFactory) {
            this.tileFactory = tileFactory;
            return this;
        }

        /**
         * Turns the sphere about its polar (GL y) axis by the angle in radians.
         */
        public Builder rotate(float angle) {
            rotation = angle;
            return this;
        }

        public Mesh build() {
            return new Mesh(this);
        }
    }

    /**
     * GL_CCW keeps the outer faces under culling.
     */
    public int frontFace = GL10.GL_CCW;
    public final FloatBuffer[] vertices = new FloatBuffer[1];
    public final FloatBuffer[] texCoords = new FloatBuffer[1];
    public final ShortBuffer indices;
    public final int triangleCount;

    private final float radius, rotation;
    private final int level, gridWidth, gridHeight;
    private final TileFactory tileFactory;
    private final Map<Integer, Tile> tileMap = new LinkedHashMap<>();
    private final List<Integer> releasedTextures = new ArrayList<>();
    /**
     * -1 means none; draw passes max(0, -1) = 0, which binds no texture.
     */
    private int boundTexture = -1;
    /**
     * Saved by update so that tileCount can recompute the visible set later.
     */
    private float lastRotationX, lastRotationY;

    private Mesh(Builder builder) {
        radius = builder.radius;
        rotation = builder.rotation;
        level = builder.level;
        tileFactory = builder.tileFactory;
        // Depth 5 gives 32 latitude steps and 64 longitude steps, each 5.625°.
        gridHeight = 1 << builder.depth;
        gridWidth = gridHeight * 2;
        vertices[0] = positions(0, 1, 0, 1, gridWidth, gridHeight);
        texCoords[0] = textureGrid(gridWidth, gridHeight);
        indices = strip(gridWidth, gridHeight);
        // Example: depth 5 gives 64 × 33 × 2 + 63 × 2 = 4350 indices, already a multiple of 3, so
        // triangleCount is 1450.
        triangleCount = indices.capacity() / 3;
    }

    /**
     * Grid points from texture coordinate u0 to u1 (longitude) and v0 (north) to v1, column by
     * column. u 0.5 faces the viewer, and u grows eastward seen from outside.
     */
    private FloatBuffer positions(float u0, float u1, float v0, float v1, int cols, int rows) {
        FloatBuffer buffer = floats((cols + 1) * (rows + 1) * 3);
        for (int i = 0; i <= cols; i++) {
            // At rotation 0, u 0.5 gives beta = -3π/2, so x is 0 and z is r·sin θ: that meridian
            // faces +z.
            double beta = -Math.PI / 2 - 2 * Math.PI * (u0 + (u1 - u0) * i / cols) + rotation;
            for (int j = 0; j <= rows; j++) {
                // theta is 0 at v 0, putting the north pole at +y; at v 1 it reaches the south
                // pole.
                double theta = Math.PI * (v0 + (v1 - v0) * j / rows);
                buffer.put((float) (radius * Math.sin(theta) * Math.cos(beta)));
                buffer.put((float) (radius * Math.cos(theta)));
                buffer.put((float) (radius * Math.sin(theta) * Math.sin(beta)));
            }
        }
        // Rewound, since the puts left the position at the end and GL reads from the current
        // position.
        buffer.position(0);
        return buffer;
    }

    private static FloatBuffer textureGrid(int cols, int rows) {
        FloatBuffer buffer = floats((cols + 1) * (rows + 1) * 2);
        for (int i = 0; i <= cols; i++) {
            for (int j = 0; j <= rows; j++) {
                // u and v follow the grid directly, so each grid maps one whole texture.
                buffer.put((float) i / cols);
                buffer.put((float) j / rows);
            }
        }
        buffer.position(0);
        return buffer;
    }

    /**
     * One strip down each column, right point first so faces wind counter-clockwise from outside.
     * Columns are joined by two repeated indices (degenerate triangles), and the end is padded
     * with the last index to a multiple of 3, since callers draw triangleCount * 3 indices.
     */
    private static ShortBuffer strip(int cols, int rows) {
        // Per column, rows + 1 index pairs; per join between columns, 2 repeated indices.
        int count = cols * (rows + 1) * 2 + (cols - 1) * 2;
        int padded = (count + 2) / 3 * 3;
        ShortBuffer buffer = ByteBuffer.allocateDirect(padded * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        short last = 0;
        for (int i = 0; i < cols; i++) {
            if (i > 0) {
                buffer.put(last);
                // The two repeats make zero-area triangles. They keep each column starting at an
                // even position, so the winding does not flip between columns.
                buffer.put((short) ((i + 1) * (rows + 1)));
            }
            for (int j = 0; j <= rows; j++) {
                // Vertex index is column × (rows + 1) + row, the order positions writes them in.
                buffer.put((short) ((i + 1) * (rows + 1) + j));
                last = (short) (i * (rows + 1) + j);
                buffer.put(last);
            }
        }
        // Padding repeats the last vertex, which adds only degenerate triangles.
        while (buffer.position() < padded) {
            buffer.put(last);
        }
        buffer.position(0);
        return buffer;
    }

    private static FloatBuffer floats(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public int getLevel() {
        return level;
    }

    /**
     * The number of tiles in view at the last rotation passed to update; 0 without a tile
     * factory.
     */
    public int tileCount() {
        return tileFactory == null ? 0 : visibleTiles(lastRotationX, lastRotationY).size();
    }

    public synchronized Iterable<Tile> tiles() {
        // A copy, so callers can iterate it while update changes tileMap.
        return new ArrayList<>(tileMap.values());
    }

    /**
     * Brings the tiles in view for this rotation (degrees, as the renderer turns the sphere about
     * GL y and x) and drops the others, cancelling their sources.
     */
    public synchronized void update(float rotationX, float rotationY) {
        lastRotationX = rotationX;
        lastRotationY = rotationY;
        if (tileFactory == null) {
            return;
        }
        List<Integer> visible = visibleTiles(rotationX, rotationY);
        // Removal goes through the iterator, so entries can be dropped while the map is walked.
        for (Iterator<Map.Entry<Integer, Tile>> it = tileMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Tile> entry = it.next();
            if (!visible.contains(entry.getKey())) {
                drop(entry.getValue());
                it.remove();
            }
        }
        int n = 1 << level;
        for (int key : visible) {
            if (!tileMap.containsKey(key)) {
                // Keys are y × n + x. With n = 4, key 9 is tile x 1, y 2.
                Tile tile = new Tile(key % n, key / n, this);
                // The tile is listed before its source starts, since the source may set it at once.
                tileMap.put(key, tile);
                tile.source = tileFactory.create(tile.x, tile.y);
            }
        }
    }

    /**
     * Tiles whose centres lie within a cap around the point in view: the whole sphere at level 1,
     * the facing hemisphere at level 2, and half as wide for each level above.
     */
    private List<Integer> visibleTiles(float rotationX, float rotationY) {
        List<Integer> result = new ArrayList<>();
        if (level == 0) {
            return result;
        }
        int n = 1 << level;
        double a = Math.toRadians(rotationY), b = Math.toRadians(rotationX);
        // The model point turned to face the viewer: the inverse of rotate(a, x) rotate(b, y)
        // applied to (0, 0, 1).
        double dx = -Math.cos(a) * Math.sin(b), dy = Math.sin(a), dz = Math.cos(a) * Math.cos(b);
        // Cap angle is min(90, 180/n) + 180/n degrees. n = 2 gives 180° (cos -1, every tile), n =
        // 4 gives 90° (cos 0) and n = 8 gives 45°.
        double limit = Math.cos(Math.toRadians(Math.min(90.0, 180.0 / n) + 180.0 / n));
        for (int y = 0; y < n; y++) {
            // Tile centre on the unit sphere, as positions would place u = (x + 0.5)/n and v = (y
            // + 0.5)/n.
            double theta = Math.PI * (y + 0.5) / n;
            for (int x = 0; x < n; x++) {
                double beta = -Math.PI / 2 - 2 * Math.PI * (x + 0.5) / n + rotation;
                double dot = Math.sin(theta) * Math.cos(beta) * dx + Math.cos(theta) * dy
                        + Math.sin(theta) * Math.sin(beta) * dz;
                // The tolerance keeps tiles lying exactly on the cap edge, such as at level 1,
                // where the limit is -1.
                if (dot >= limit - 1e-9) {
                    result.add(y * n + x);
                }
            }
        }
        return result;
    }

    /**
     * A tile cut from a parent tile does not replace an original one already set.
     */
    public synchronized void setTile(int x, int y, Bitmap bitmap, boolean fromParent) {
        Tile tile = tileMap.get(y * (1 << level) + x);
        // A tile dropped before its source delivers is no longer in tileMap, so its bitmap is not
        // stored.
        if (tile == null || (fromParent && tile.original)) {
            return;
        }
        // Only stored here; draw uploads it on the GL thread, and a newer bitmap set before then
        // replaces this one.
        tile.pending = bitmap;
        tile.original = !fromParent;
    }

    /**
     * Cancels every tile source and drops the tiles; update brings them back.
     */
    public synchronized void clear() {
        for (Tile tile : tileMap.values()) {
            drop(tile);
        }
        tileMap.clear();
    }

    /**
     * Cancels the source and queues the texture; the GL deletion waits for deleteReleased.
     */
    private void drop(Tile tile) {
        if (tile.source != null) {
            tile.source.cancel();
        }
        if (tile.texture != 0) {
            releasedTextures.add(tile.texture);
        }
    }

    /**
     * The texture draw() binds for the whole sphere; -1 binds none.
     */
    public void bindTexture(int texture) {
        boundTexture = texture;
    }

    public synchronized void draw(GL10 gl) {
        gl.glFrontFace(frontFace);
        if (tileFactory == null) {
            // Untiled mode: one grid is drawn, and max turns the -1 for none into texture 0.
            drawGrid(gl, Math.max(0, boundTexture), vertices[0], texCoords[0], indices, triangleCount);
            return;
        }
        // Textures of dropped tiles are deleted before any new names are generated.
        deleteReleased(gl);
        for (Tile tile : tileMap.values()) {
            if (tile.pending != null) {
                // A name is made once per tile, and later bitmaps are loaded into that same name.
                if (tile.texture == 0) {
                    int[] name = new int[1];
                    gl.glGenTextures(1, name, 0);
                    tile.texture = name[0];
                }
                gl.glBindTexture(GL10.GL_TEXTURE_2D, tile.texture);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tile.pending, 0);
                // Cleared so each bitmap is uploaded once.
                tile.pending = null;
            }
            // Tiles still waiting for their first bitmap are skipped, so that part of the sphere
            // is not drawn.
            if (tile.texture != 0) {
                drawGrid(gl, tile.texture, tile.tileVertices, tile.tileTexCoords, tile.tileIndices, tile.tileTriangles);
            }
        }
    }

    private void drawGrid(GL10 gl, int texture, FloatBuffer positions, FloatBuffer coords, ShortBuffer strip, int triangles) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, positions);
        // On a sphere about the origin each position points along its surface normal.
        gl.glNormalPointer(GL10.GL_FLOAT, 0, positions);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords);
        // triangles × 3 is the strip's whole length, padding included.
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, triangles * 3, GL10.GL_UNSIGNED_SHORT, strip);
    }

    private void deleteReleased(GL10 gl) {
        if (!releasedTextures.isEmpty()) {
            int[] names = new int[releasedTextures.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = releasedTextures.get(i);
            }
            gl.glDeleteTextures(names.length, names, 0);
            releasedTextures.clear();
        }
    }

    /**
     * Frees the tile textures; GL thread only. The mesh is not drawn again.
     */
    public synchronized void release(GL10 gl) {
        // clear only queues the texture names; deleteReleased then deletes them with this GL
        // context.
        clear();
        deleteReleased(gl);
    }
}
