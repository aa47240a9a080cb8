// Stand-in for the GPU, which this machine lacks (GLSurfaceView draws nothing under Robolectric).
// A GL10 with the members MoonRenderer and Mesh call (any other member throws). It draws nothing:
// it records each draw call with the state it was made in, the glRotatef and glLightfv calls with
// their arguments, and the size of each texture uploaded (GLUtils.texImage2D bypasses GL10; a test
// shadow hands the bitmap to texImage). glReadPixels gives a blank frame: opaque black.
package gpu

import android.graphics.Bitmap
import java.lang.reflect.Proxy
import java.nio.Buffer
import java.nio.IntBuffer
import javax.microedition.khronos.opengles.GL10

/** Called members whose effect nothing reads back: they do nothing here. */
private val ignored = setOf("glMatrixMode", "glLoadIdentity", "glPushMatrix", "glPopMatrix", "glMultMatrixf",
    "glTranslatef", "glFrustumf", "glViewport", "glEnableClientState", "glDisableClientState", "glHint",
    "glShadeModel", "glTexParameterf", "glClearColor", "glClear", "glFrontFace", "glBlendFunc",
    "glClientActiveTexture", "glDeleteTextures", "glTexEnvf", "glTexEnvx", "glTexEnvfv", "glLightModelfv",
    "glMaterialfv", "glVertexPointer", "glNormalPointer", "glTexCoordPointer")

private val notCalled = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, method, _ ->
    if (method.name !in ignored) throw UnsupportedOperationException("GL stand-in: ${method.name} is not called by MoonRenderer")
    null
} as GL10

class RecordingGL10 : GL10 by notCalled {

    /** One glDrawElements call: the texture on the active unit (0 when it is not texturing), GL_LIGHTING, the
     *  lights enabled, the glColor4f colour and GL_BLEND. */
    data class Draw(val mode: Int, val count: Int, val texture: Int, val lighting: Boolean, val lights: Set<Int>,
        val color: List<Float>, val blend: Boolean)

    /** A glRotatef (angle, x, y, z) or glLightfv (light, pname, params...) call with its arguments. */
    data class Call(val name: String, val args: List<Float>)

    val draws = mutableListOf<Draw>()
    val calls = mutableListOf<Call>()
    /** Texture name to the width and height of the image uploaded to it. */
    val textures = mutableMapOf<Int, Pair<Int, Int>>()
    private val enabled = mutableSetOf<Int>()
    private var activeUnit = 0
    private val unitTexture = IntArray(2)
    private val unitEnabled = BooleanArray(2)
    private var color = listOf(1f, 1f, 1f, 1f)
    private var nextName = 1

    init {
        current = this
    }

    companion object {
        /** The stand-in last made, as a GL context is current on its thread. */
        @JvmStatic
        var current: RecordingGL10? = null
    }

    /** Records the size of the image given to the texture bound to the active unit (what GLUtils.texImage2D uploads). */
    fun texImage(bitmap: Bitmap) {
        textures[unitTexture[activeUnit]] = bitmap.width to bitmap.height
    }

    override fun glEnable(cap: Int) {
        if (cap == GL10.GL_TEXTURE_2D) unitEnabled[activeUnit] = true else enabled.add(cap)
    }

    override fun glDisable(cap: Int) {
        if (cap == GL10.GL_TEXTURE_2D) unitEnabled[activeUnit] = false else enabled.remove(cap)
    }

    /**
     * Always GL_NO_ERROR, even after calls a real GL would reject.
     */
    override fun glGetError() = GL10.GL_NO_ERROR
    override fun glGetIntegerv(pname: Int, params: IntBuffer) {
        // Answers only GL_MAX_TEXTURE_SIZE, with a fixed 1024; other queries leave params as they
        // were, unlike GL.
        if (pname == GL10.GL_MAX_TEXTURE_SIZE) params.put(0, 1024)
    }

    override fun glGenTextures(n: Int, textures: IntArray, offset: Int) {
        // Names count up from 1 per instance and are never freed, since glDeleteTextures is
        // ignored.
        for (i in 0 until n) textures[offset + i] = nextName++
    }

    /**
     * Only units GL_TEXTURE0 and GL_TEXTURE1 fit the two-slot arrays.
     */
    override fun glActiveTexture(texture: Int) { activeUnit = texture - GL10.GL_TEXTURE0 }
    override fun glBindTexture(target: Int, texture: Int) { unitTexture[activeUnit] = texture }
    override fun glColor4f(red: Float, green: Float, blue: Float, alpha: Float) { color = listOf(red, green, blue, alpha) }
    override fun glRotatef(angle: Float, x: Float, y: Float, z: Float) { calls.add(Call("glRotatef", listOf(angle, x, y, z))) }

    override fun glLightfv(light: Int, pname: Int, params: FloatArray, offset: Int) {
        calls.add(Call("glLightfv", listOf(light.toFloat(), pname.toFloat()) + params.copyOfRange(offset, offset + 4).toList()))
    }

    override fun glDrawElements(mode: Int, count: Int, type: Int, indices: Buffer) {
        draws.add(Draw(mode, count, if (unitEnabled[activeUnit]) unitTexture[activeUnit] else 0, GL10.GL_LIGHTING in enabled,
            (0..7).map { GL10.GL_LIGHT0 + it }.filter { it in enabled }.toSet(), color, GL10.GL_BLEND in enabled))
    }

    override fun glReadPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Buffer) {
        // Needs an IntBuffer and ignores format and type, which GL honours.
        val out = pixels as IntBuffer
        for (i in 0 until width * height) out.put(i, 0xFF000000.toInt())
    }
}
