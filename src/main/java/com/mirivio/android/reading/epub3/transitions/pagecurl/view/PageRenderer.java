/*
 * Draws each frame of a page curl with OpenGL ES 1.x from the state shared in a CurledPage. A
 * frame clears to the washout colour and, when the model flags new bitmaps or the surface was
 * recreated, uploads the current and next bitmaps into two textures. It then draws the page
 * underneath as a flat quad, the still half of a spread in double-page viewports, and the turning
 * page as a GRID by GRID triangle mesh. The mesh is built in the viewport's world space, bent
 * round a cylinder past the fold, and mapped back to screen x through the Viewport. Until
 * onSurfaceChanged stores a size, frames only clear the screen.
 */
package com.mirivio.android.reading.epub3.transitions.pagecurl.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.mirivio.android.reading.epub3.transitions.pagecurl.model.CurledPage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the curl: the page underneath flat, the still half of a spread flat, and the turning
 * page as a mesh wrapped round a cylinder whose fold lies at the model's radius from the axis.
 * The back of the page is tinted with the washout colour.
 */
public class PageRenderer implements GLSurfaceView.Renderer {
    /**
     * Mesh cells per side: (24 + 1)^2 = 625 vertices, few enough for the short indices drawn as
     * GL_UNSIGNED_SHORT.
     */
    private static final int GRID = 24;

    private final CurledPage page;
    private Viewport viewport;
    /**
     * Texture 0 holds the current bitmap and texture 1 the next one.
     */
    private final int[] textures = new int[2];
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Forces the next frame to upload both bitmaps even when the model's changed flag is clear.
     */
    private boolean texturesLost;

    /**
     * Direct, native-order buffers for GL's pointer calls, holding 3 position, 2 texture and 4
     * colour floats for each of the 625 vertices.
     */
    private final FloatBuffer vertices = floats((GRID + 1) * (GRID + 1) * 3);
    private final FloatBuffer texCoords = floats((GRID + 1) * (GRID + 1) * 2);
    private final FloatBuffer colors = floats((GRID + 1) * (GRID + 1) * 4);
    private final ShortBuffer indices;
    private final FloatBuffer quadVertices = floats(4 * 3);
    private final FloatBuffer quadTexCoords = floats(4 * 2);

    public PageRenderer(Context context, CurledPage page, Viewport viewport) {
        this.page = page;
        this.viewport = viewport;
        // Two triangles per cell, 3 indices each, 2 bytes per index: 24 * 24 * 6 * 2 = 6912 bytes.
        indices = ByteBuffer.allocateDirect(GRID * GRID * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int j = 0; j < GRID; j++) {
            for (int i = 0; i < GRID; i++) {
                // a is the cell's top-left vertex, b its right neighbour, c the vertex below a and
                // d the one below b; cell (0,0) gives a=0, b=1, c=25, d=26 and triangles (0,25,1)
                // and (1,25,26).
                short a = (short) (j * (GRID + 1) + i);
                short b = (short) (a + 1);
                short c = (short) (a + GRID + 1);
                short d = (short) (c + 1);
                indices.put(a).put(c).put(b).put(b).put(c).put(d);
            }
        }
        // Rewound so glDrawElements reads from the first index.
        indices.position(0);
    }

    private static FloatBuffer floats(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs for each new GL context, so the texture names are made again each time.
        gl.glGenTextures(2, textures, 0);
        for (int texture : textures) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        }
        // Textures are lost with the old surface: upload them again.
        texturesLost = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Screen coordinates: y down, z towards the reader.
        gl.glOrthof(0, width, height, 0, -width, width);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        int washout = page.getWashoutColor();
        gl.glClearColor(Color.red(washout) / 255f, Color.green(washout) / 255f, Color.blue(washout) / 255f, 1f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // Reading the flag clears it, so this frame is the one that has to upload any new bitmaps.
        boolean changed = page.takeBitmapsChanged();
        Bitmap current = page.getCurrentBitmap();
        Bitmap next = page.getNextBitmap();
        // Both textures are uploaded together; a null or recycled bitmap leaves its texture with
        // its earlier image.
        if (changed || texturesLost) {
            texturesLost = false;
            upload(gl, 0, current);
            upload(gl, 1, next);
        }
        // With no current page, or before the surface has a width, nothing more is drawn; this
        // also keeps drawQuad from dividing by a zero width.
        if (current == null || surfaceWidth == 0) {
            return;
        }
        boolean forward = page.isAnimationForward();
        // Going forward the current page turns over the next one; going back the previous page
        // (the next bitmap) turns back over the current one.
        int turning = forward ? 0 : 1;
        int under = forward ? 1 : 0;
        boolean hasUnder = (forward ? next : current) != null;
        // With no bitmap for the turning page, which can only happen going back without a next
        // bitmap, the curl shows the page underneath instead.
        if ((forward ? current : next) == null) {
            turning = under;
        }

        gl.glEnable(GL10.GL_TEXTURE_2D);
        // Depth testing keeps the underneath quad at z = -1 behind the still half at z = 0 and
        // behind the raised curl.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        if (hasUnder) {
            drawQuad(gl, textures[under], 0, surfaceWidth, -1f);
        }
        if (viewport.isDoublePage()) {
            // The still half of the spread keeps showing the turning spread.
            float spine = surfaceWidth / 2f;
            boolean stillLeft = !viewport.isReversed();
            // Drawn at z = 0 over the underneath quad: the left half, or the right half when the
            // viewport is reversed.
            drawQuad(gl, textures[turning], stillLeft ? 0 : spine, stillLeft ? spine : surfaceWidth, 0f);
        }
        drawCurl(gl, textures[turning]);

        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    private void upload(GL10 gl, int index, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[index]);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    private void drawQuad(GL10 gl, int texture, float left, float right, float z) {
        quadVertices.position(0);
        // Strip order is top-left, top-right, bottom-left, bottom-right, giving two triangles.
        quadVertices.put(new float[]{left, 0, z, right, 0, z, left, surfaceHeight, z, right, surfaceHeight, z}).position(0);
        quadTexCoords.position(0);
        // Texture u is the fraction of the surface width, so the quad shows the slice of the
        // bitmap that lies under it; on a 1000 px surface the right half uses u from 0.5 to 1.
        float u0 = left / surfaceWidth;
        float u1 = right / surfaceWidth;
        quadTexCoords.put(new float[]{u0, 0, u1, 0, u0, 1, u1, 1}).position(0);
        // Opaque white, so the texture shows untinted while no colour array is enabled.
        gl.glColor4f(1f, 1f, 1f, 1f);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadVertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void drawCurl(GL10 gl, int texture) {
        float pageWidth = viewport.getWidth();
        float height = surfaceHeight;
        // Unit normal of the axis, pointing from the spine towards the free edge.
        float nx = page.getAxisY();
        float ny = -page.getAxisX();
        float length = (float) Math.sqrt(nx * nx + ny * ny);
        if (length == 0f) {
            nx = 1f;
            ny = 0f;
        } else {
            nx /= length;
            ny /= length;
        }
        if (nx < 0f) {
            nx = -nx;
            ny = -ny;
        }
        float ox = page.getAxisOriginX();
        float oy = page.getAxisOriginY();
        float fold = page.getRadius();
        // A tenth of the page width and at least 1 px; a 720 px page curls round a 72 px cylinder.
        float cylinder = Math.max(1f, pageWidth / 10f);
        int washout = page.getWashoutColor();
        float wr = Color.red(washout) / 255f;
        float wg = Color.green(washout) / 255f;
        float wb = Color.blue(washout) / 255f;

        vertices.position(0);
        texCoords.position(0);
        colors.position(0);
        for (int j = 0; j <= GRID; j++) {
            float y = height * j / GRID;
            for (int i = 0; i <= GRID; i++) {
                float x = pageWidth * i / GRID;
                // Signed distance past the fold line, measured along the normal from the axis
                // origin; only points with a positive distance are bent.
                float past = (x - ox) * nx + (y - oy) * ny - fold;
                float px = x;
                float py = y;
                float pz = 0f;
                boolean back = false;
                if (past > 0f) {
                    // Arc length over radius; at angle pi/2 the point sits one cylinder radius
                    // past the fold and one radius high, and at pi it is back over the fold line
                    // at twice the radius.
                    float angle = past / cylinder;
                    float baseX = x - past * nx;
                    float baseY = y - past * ny;
                    // Within half a turn the point lies on the cylinder; past a quarter turn it
                    // faces away from the reader and shows the back.
                    if (angle < Math.PI) {
                        float along = (float) (cylinder * Math.sin(angle));
                        px = baseX + along * nx;
                        py = baseY + along * ny;
                        pz = (float) (cylinder * (1 - Math.cos(angle)));
                        back = angle > Math.PI / 2;
                    } else {
                        // Beyond half a turn the page lies flat on top at height 2 * cylinder,
                        // running back towards the spine; past = pi * cylinder + 10 puts the point
                        // 10 px behind the fold line.
                        float beyond = past - (float) Math.PI * cylinder;
                        px = baseX - beyond * nx;
                        py = baseY - beyond * ny;
                        pz = 2 * cylinder;
                        back = true;
                    }
                }
                float screenX = viewport.worldToScreenX(px);
                vertices.put(screenX).put(py).put(pz);
                // Texture coordinates come from the unbent point, so the page image follows the
                // bend.
                texCoords.put(viewport.worldToScreenX(x) / surfaceWidth).put(y / height);
                // Back-facing vertices multiply the texture by the washout colour; front vertices
                // keep it white.
                if (back) {
                    colors.put(wr).put(wg).put(wb).put(1f);
                } else {
                    colors.put(1f).put(1f).put(1f).put(1f);
                }
            }
        }
        // Rewound after filling so the pointer calls read from the first vertex.
        vertices.position(0);
        texCoords.position(0);
        colors.position(0);
        // Enabled only for the curl and disabled after it, so the quads keep the white set by
        // glColor4f.
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
        // 24 * 24 * 6 = 3456 indices for the whole mesh.
        gl.glDrawElements(GL10.GL_TRIANGLES, GRID * GRID * 6, GL10.GL_UNSIGNED_SHORT, indices);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
}
