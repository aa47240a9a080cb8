// Stand-in for the GPU, which this machine lacks (GLSurfaceView draws nothing under Robolectric).
// A GL10 with the members MoonRenderer and Mesh call (any other member throws): it records each
// draw call and paints the triangles in software (matrices, back-face culling, per-vertex lighting,
// unit-0 texturing, alpha blending; no depth buffer) into a bitmap that glReadPixels reads back.
// Textures uploaded with GLUtils.texImage2D bypass GL10; a test shadow hands them to texImage.
package gpu

import android.graphics.Bitmap
import java.lang.reflect.Proxy
import java.nio.Buffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.ShortBuffer
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

private val notCalled = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("GL stand-in: ${method.name} is not called by MoonRenderer")
} as GL10

class RecordingGL10 : GL10 by notCalled {

    /** One glDrawElements call: texture 0 when unit 0 is not texturing. */
    class Draw(val mode: Int, val count: Int, val texture: Int, val lighting: Boolean, val lights: Set<Int>)

    private class Light(var ambient: FloatArray, var diffuse: FloatArray, var position: FloatArray)

    val draws = mutableListOf<Draw>()
    val enabled = mutableSetOf<Int>()
    var width = 0
        private set
    var height = 0
        private set
    private var viewX = 0
    private var viewY = 0
    private var pixels = IntArray(0)

    private var matrixMode = GL10.GL_MODELVIEW
    private val stacks = mapOf(
        GL10.GL_MODELVIEW to ArrayDeque(listOf(identity())),
        GL10.GL_PROJECTION to ArrayDeque(listOf(identity())),
        GL10.GL_TEXTURE to ArrayDeque(listOf(identity())),
    )
    private val top get() = stacks.getValue(matrixMode).last()

    private var activeUnit = 0
    private var clientUnit = 0
    private val unitTexture = IntArray(2)
    private val unitEnabled = BooleanArray(2)
    private val envMode = IntArray(2) { GL10.GL_MODULATE }
    private val envColor = Array(2) { floatArrayOf(0f, 0f, 0f, 0f) }
    private val textures = mutableMapOf<Int, Bitmap?>()
    private var nextName = 1

    private var color = floatArrayOf(1f, 1f, 1f, 1f)
    private var clearColor = floatArrayOf(0f, 0f, 0f, 0f)
    private val lights = Array(8) { i ->
        Light(floatArrayOf(0f, 0f, 0f, 1f), if (i == 0) floatArrayOf(1f, 1f, 1f, 1f) else floatArrayOf(0f, 0f, 0f, 1f),
            floatArrayOf(0f, 0f, 1f, 0f))
    }
    private var modelAmbient = floatArrayOf(0.2f, 0.2f, 0.2f, 1f)
    private var materialAmbient = floatArrayOf(0.2f, 0.2f, 0.2f, 1f)
    private var materialDiffuse = floatArrayOf(0.8f, 0.8f, 0.8f, 1f)
    private var frontFace = GL10.GL_CCW
    private var blendSrc = GL10.GL_ONE
    private var blendDst = GL10.GL_ZERO
    private var vertexPointer: FloatBuffer? = null
    private var normalPointer: FloatBuffer? = null
    private val texCoordPointer = arrayOfNulls<FloatBuffer>(2)

    init {
        current = this
    }

    companion object {
        /** The stand-in last made, as a GL context is current on its thread. */
        @JvmStatic
        var current: RecordingGL10? = null

        private fun identity() = FloatArray(16).also { for (i in 0..3) it[i * 5] = 1f }

        /** Column-major, as GL keeps matrices: a times b. */
        private fun multiply(a: FloatArray, b: FloatArray) = FloatArray(16).also { r ->
            for (c in 0..3) for (row in 0..3) {
                var sum = 0f
                for (k in 0..3) sum += a[k * 4 + row] * b[c * 4 + k]
                r[c * 4 + row] = sum
            }
        }

        private fun transform(m: FloatArray, x: Float, y: Float, z: Float, w: Float) = FloatArray(4) { row ->
            m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row] * w
        }
    }

    /** Gives the texture bound to the active unit its image (what GLUtils.texImage2D uploads). */
    fun texImage(bitmap: Bitmap) {
        textures[unitTexture[activeUnit]] = bitmap
    }

    /** What has been painted, top row first. */
    fun bitmap(): Bitmap = Bitmap.createBitmap(pixels, max(1, width), max(1, height), Bitmap.Config.ARGB_8888)

    private fun multiplyTop(m: FloatArray) {
        val stack = stacks.getValue(matrixMode)
        stack[stack.size - 1] = multiply(stack.last(), m)
    }

    override fun glMatrixMode(mode: Int) { matrixMode = mode }
    override fun glLoadIdentity() { stacks.getValue(matrixMode).let { it[it.size - 1] = identity() } }
    override fun glPushMatrix() { stacks.getValue(matrixMode).addLast(top.copyOf()) }
    override fun glPopMatrix() { stacks.getValue(matrixMode).removeLast() }
    override fun glMultMatrixf(m: FloatArray, offset: Int) { multiplyTop(m.copyOfRange(offset, offset + 16)) }
    override fun glTranslatef(x: Float, y: Float, z: Float) {
        multiplyTop(identity().also { it[12] = x; it[13] = y; it[14] = z })
    }

    override fun glRotatef(angle: Float, x: Float, y: Float, z: Float) {
        val length = sqrt(x * x + y * y + z * z)
        if (length == 0f) return
        val (ux, uy, uz) = Triple(x / length, y / length, z / length)
        val rad = Math.toRadians(angle.toDouble())
        val c = cos(rad).toFloat()
        val s = sin(rad).toFloat()
        val t = 1 - c
        multiplyTop(floatArrayOf(
            t * ux * ux + c, t * ux * uy + s * uz, t * ux * uz - s * uy, 0f,
            t * ux * uy - s * uz, t * uy * uy + c, t * uy * uz + s * ux, 0f,
            t * ux * uz + s * uy, t * uy * uz - s * ux, t * uz * uz + c, 0f,
            0f, 0f, 0f, 1f))
    }

    override fun glFrustumf(left: Float, right: Float, bottom: Float, top: Float, near: Float, far: Float) {
        multiplyTop(floatArrayOf(
            2 * near / (right - left), 0f, 0f, 0f,
            0f, 2 * near / (top - bottom), 0f, 0f,
            (right + left) / (right - left), (top + bottom) / (top - bottom), -(far + near) / (far - near), -1f,
            0f, 0f, -2 * far * near / (far - near), 0f))
    }

    override fun glViewport(x: Int, y: Int, width: Int, height: Int) {
        viewX = x
        viewY = y
        if (width != this.width || height != this.height) {
            this.width = width
            this.height = height
            pixels = IntArray(width * height)
        }
    }

    override fun glEnable(cap: Int) {
        if (cap == GL10.GL_TEXTURE_2D) unitEnabled[activeUnit] = true else enabled.add(cap)
    }

    override fun glDisable(cap: Int) {
        if (cap == GL10.GL_TEXTURE_2D) unitEnabled[activeUnit] = false else enabled.remove(cap)
    }

    override fun glEnableClientState(array: Int) {}
    override fun glDisableClientState(array: Int) {}
    override fun glHint(target: Int, mode: Int) {}
    override fun glShadeModel(mode: Int) {}
    override fun glTexParameterf(target: Int, pname: Int, param: Float) {}
    override fun glGetError() = GL10.GL_NO_ERROR
    override fun glGetIntegerv(pname: Int, params: IntBuffer) {
        if (pname == GL10.GL_MAX_TEXTURE_SIZE) params.put(0, 1024)
    }

    override fun glClearColor(red: Float, green: Float, blue: Float, alpha: Float) {
        clearColor = floatArrayOf(red, green, blue, alpha)
    }

    override fun glClear(mask: Int) {
        if (mask and GL10.GL_COLOR_BUFFER_BIT != 0) pixels.fill(pack(clearColor))
    }

    override fun glColor4f(red: Float, green: Float, blue: Float, alpha: Float) {
        color = floatArrayOf(red, green, blue, alpha)
    }

    override fun glFrontFace(mode: Int) { frontFace = mode }
    override fun glBlendFunc(sfactor: Int, dfactor: Int) { blendSrc = sfactor; blendDst = dfactor }
    override fun glActiveTexture(texture: Int) { activeUnit = texture - GL10.GL_TEXTURE0 }
    override fun glClientActiveTexture(texture: Int) { clientUnit = texture - GL10.GL_TEXTURE0 }
    override fun glBindTexture(target: Int, texture: Int) { unitTexture[activeUnit] = texture }

    override fun glGenTextures(n: Int, textures: IntArray, offset: Int) {
        for (i in 0 until n) textures[offset + i] = nextName++.also { this.textures[it] = null }
    }

    override fun glDeleteTextures(n: Int, textures: IntArray, offset: Int) {
        for (i in 0 until n) this.textures.remove(textures[offset + i])
    }

    override fun glTexEnvf(target: Int, pname: Int, param: Float) = glTexEnvx(target, pname, param.toInt())
    override fun glTexEnvx(target: Int, pname: Int, param: Int) {
        if (pname == GL10.GL_TEXTURE_ENV_MODE) envMode[activeUnit] = param
    }

    override fun glTexEnvfv(target: Int, pname: Int, params: FloatArray, offset: Int) {
        if (pname == GL10.GL_TEXTURE_ENV_COLOR) envColor[activeUnit] = params.copyOfRange(offset, offset + 4)
    }

    override fun glLightModelfv(pname: Int, params: FloatArray, offset: Int) {
        if (pname == GL10.GL_LIGHT_MODEL_AMBIENT) modelAmbient = params.copyOfRange(offset, offset + 4)
    }

    override fun glMaterialfv(face: Int, pname: Int, params: FloatArray, offset: Int) {
        val value = params.copyOfRange(offset, offset + 4)
        if (pname == GL10.GL_AMBIENT || pname == GL10.GL_AMBIENT_AND_DIFFUSE) materialAmbient = value
        if (pname == GL10.GL_DIFFUSE || pname == GL10.GL_AMBIENT_AND_DIFFUSE) materialDiffuse = value
    }

    override fun glLightfv(light: Int, pname: Int, params: FloatArray, offset: Int) {
        val target = lights[light - GL10.GL_LIGHT0]
        val value = params.copyOfRange(offset, offset + 4)
        when (pname) {
            GL10.GL_AMBIENT -> target.ambient = value
            GL10.GL_DIFFUSE -> target.diffuse = value
            // GL keeps positions in eye coordinates, through the modelview matrix of the moment.
            GL10.GL_POSITION -> target.position =
                transform(stacks.getValue(GL10.GL_MODELVIEW).last(), value[0], value[1], value[2], value[3])
        }
    }

    override fun glVertexPointer(size: Int, type: Int, stride: Int, pointer: Buffer) { vertexPointer = pointer as FloatBuffer }
    override fun glNormalPointer(type: Int, stride: Int, pointer: Buffer) { normalPointer = pointer as FloatBuffer }
    override fun glTexCoordPointer(size: Int, type: Int, stride: Int, pointer: Buffer) {
        texCoordPointer[clientUnit] = pointer as FloatBuffer
    }

    override fun glReadPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Buffer) {
        val out = pixels as IntBuffer
        for (row in 0 until height) for (column in 0 until width) {
            val argb = pixelAt(x + column, y + row)
            // GL_RGBA bytes in a little-endian int: red lowest, alpha highest.
            out.put(row * width + column, (argb and 0xFF00FF00.toInt()) or ((argb shr 16) and 0xFF) or ((argb and 0xFF) shl 16))
        }
    }

    /** ARGB at GL window coordinates (origin bottom left); 0 outside. */
    fun pixelAt(x: Int, y: Int): Int =
        if (x in 0 until width && y in 0 until height) pixels[(height - 1 - y) * width + x] else 0

    override fun glDrawElements(mode: Int, count: Int, type: Int, indices: Buffer) {
        val texturing = unitEnabled[0] && unitTexture[0] != 0
        val lighting = GL10.GL_LIGHTING in enabled
        draws.add(Draw(mode, count, if (texturing) unitTexture[0] else 0, lighting,
            (0..7).map { GL10.GL_LIGHT0 + it }.filter { it in enabled }.toSet()))
        val index = indices as ShortBuffer
        val texture = if (texturing) textures[unitTexture[0]]?.let { bitmap ->
            IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) } to bitmap.width
        } else null
        val step = if (mode == GL10.GL_TRIANGLE_STRIP) 1 else 3
        var k = 0
        while (k + 2 < count) {
            var (a, b) = index.get(k).toInt() and 0xFFFF to (index.get(k + 1).toInt() and 0xFFFF)
            val c = index.get(k + 2).toInt() and 0xFFFF
            // Every second strip triangle is wound the other way round.
            if (step == 1 && k % 2 == 1) a = b.also { b = a }
            if (a != b && b != c && a != c) triangle(intArrayOf(a, b, c), lighting, texture)
            k += step
        }
    }

    private class Vertex(val x: Float, val y: Float, val rgba: FloatArray, val u: Float, val v: Float)

    private fun triangle(ids: IntArray, lighting: Boolean, texture: Pair<IntArray, Int>?) {
        val positions = vertexPointer ?: return
        val modelview = stacks.getValue(GL10.GL_MODELVIEW).last()
        val mvp = multiply(stacks.getValue(GL10.GL_PROJECTION).last(), modelview)
        val vertices = ids.map { id ->
            val (px, py, pz) = Triple(positions.get(id * 3), positions.get(id * 3 + 1), positions.get(id * 3 + 2))
            val clip = transform(mvp, px, py, pz, 1f)
            // Triangles reaching behind the eye are left out rather than clipped.
            if (clip[3] <= 1e-4f) return
            val rgba = if (lighting) light(transform(modelview, px, py, pz, 1f), id, modelview) else color
            val coords = texCoordPointer[0]
            Vertex(viewX + (clip[0] / clip[3] + 1) / 2 * width, viewY + (clip[1] / clip[3] + 1) / 2 * height, rgba,
                coords?.get(id * 2) ?: 0f, coords?.get(id * 2 + 1) ?: 0f)
        }
        val (p, q, r) = vertices
        val area = (q.x - p.x) * (r.y - p.y) - (r.x - p.x) * (q.y - p.y)
        if (area == 0f) return
        if (GL10.GL_CULL_FACE in enabled && (area > 0) != (frontFace == GL10.GL_CCW)) return
        val minX = max(0, kotlin.math.floor(min(p.x, min(q.x, r.x))).toInt())
        val maxX = min(width - 1, kotlin.math.ceil(max(p.x, max(q.x, r.x))).toInt())
        val minY = max(0, kotlin.math.floor(min(p.y, min(q.y, r.y))).toInt())
        val maxY = min(height - 1, kotlin.math.ceil(max(p.y, max(q.y, r.y))).toInt())
        val rgba = FloatArray(4)
        for (y in minY..maxY) {
            val sy = y + 0.5f
            for (x in minX..maxX) {
                val sx = x + 0.5f
                val wp = ((q.x - sx) * (r.y - sy) - (r.x - sx) * (q.y - sy)) / area
                if (wp < 0) continue
                val wq = ((r.x - sx) * (p.y - sy) - (p.x - sx) * (r.y - sy)) / area
                if (wq < 0 || wp + wq > 1) continue
                val wr = 1 - wp - wq
                for (c in 0..3) rgba[c] = p.rgba[c] * wp + q.rgba[c] * wq + r.rgba[c] * wr
                fragment(x, y, rgba, texture, p.u * wp + q.u * wq + r.u * wr, p.v * wp + q.v * wq + r.v * wr)
            }
        }
    }

    /** Fixed-function lighting at one vertex: ambient plus diffuse of each enabled light. */
    private fun light(eye: FloatArray, id: Int, modelview: FloatArray): FloatArray {
        val normals = normalPointer ?: return color
        val n = transform(modelview, normals.get(id * 3), normals.get(id * 3 + 1), normals.get(id * 3 + 2), 0f)
        val nLength = sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]).takeIf { it > 0 } ?: 1f
        val rgba = FloatArray(4) { if (it < 3) modelAmbient[it] * materialAmbient[it] else materialDiffuse[3] }
        for (i in 0..7) {
            if (GL10.GL_LIGHT0 + i !in enabled) continue
            val light = lights[i]
            val l = light.position.let { pos ->
                if (pos[3] == 0f) floatArrayOf(pos[0], pos[1], pos[2]) else floatArrayOf(pos[0] - eye[0], pos[1] - eye[1], pos[2] - eye[2])
            }
            val lLength = sqrt(l[0] * l[0] + l[1] * l[1] + l[2] * l[2]).takeIf { it > 0 } ?: 1f
            val diffuse = max(0f, (n[0] * l[0] + n[1] * l[1] + n[2] * l[2]) / nLength / lLength)
            for (c in 0..2) rgba[c] += light.ambient[c] * materialAmbient[c] + diffuse * light.diffuse[c] * materialDiffuse[c]
        }
        return FloatArray(4) { min(1f, rgba[it]) }
    }

    private fun fragment(x: Int, y: Int, rgba: FloatArray, texture: Pair<IntArray, Int>?, u: Float, v: Float) {
        var out = rgba
        if (texture != null) {
            val (texels, texWidth) = texture
            val texHeight = texels.size / texWidth
            val texel = texels[min(texHeight - 1, max(0, (v * texHeight).toInt())) * texWidth +
                min(texWidth - 1, max(0, (u * texWidth).toInt()))]
            val t = floatArrayOf((texel shr 16 and 0xFF) / 255f, (texel shr 8 and 0xFF) / 255f, (texel and 0xFF) / 255f,
                (texel ushr 24) / 255f)
            out = when (envMode[0]) {
                GL10.GL_REPLACE -> t
                GL10.GL_MODULATE -> FloatArray(4) { rgba[it] * t[it] }
                // COMBINE, as MoonRenderer sets it up: the constant colour times the texture.
                else -> FloatArray(4) { envColor[0][it] * t[it] }
            }
        }
        val offset = (height - 1 - y) * width + x
        if (GL10.GL_BLEND in enabled && blendSrc == GL10.GL_SRC_ALPHA && blendDst == GL10.GL_ONE_MINUS_SRC_ALPHA) {
            val dst = pixels[offset]
            val a = out[3]
            out = floatArrayOf(
                out[0] * a + (dst shr 16 and 0xFF) / 255f * (1 - a), out[1] * a + (dst shr 8 and 0xFF) / 255f * (1 - a),
                out[2] * a + (dst and 0xFF) / 255f * (1 - a), a + (dst ushr 24) / 255f * (1 - a))
        }
        pixels[offset] = pack(out)
    }

    private fun pack(rgba: FloatArray): Int {
        fun channel(value: Float) = (min(1f, max(0f, value)) * 255 + 0.5f).toInt()
        return (channel(rgba[3]) shl 24) or (channel(rgba[0]) shl 16) or (channel(rgba[1]) shl 8) or channel(rgba[2])
    }
}
