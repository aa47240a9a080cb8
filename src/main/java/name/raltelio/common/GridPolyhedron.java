package name.raltelio.common;

import android.util.Log;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import name.raltelio.common.spacetime.AstroCalc;

/**
 * Sphere built from a longitude/latitude grid of vertices.
 */
public class GridPolyhedron extends AstroCalc.Polyhedron{
    private final static BaseApp.LogFlag DOLOG=BaseApp.DOLOG;
    private static String TAG;
    /**
     * Indices are drawn as GL_UNSIGNED_SHORT, so at most 65,536 vertices are addressable. Detail 6
     * pushes 128*65*2 = 16,640 vertices, while detail 7 would push 256*129*2 = 66,048.
     */
    short /*index in buffer*/ mIndex=0;
    float radius, cx=0, cy=0, cz=0;
    float[][][] vertexData;
    int gridWidth, gridHeight, faces;
    private FloatBuffer vertexBuffer;
    private FloatBuffer normalBuffer;
    ShortBuffer indexBuffer;

    public GridPolyhedron(
        float r, int detail, float bitmapToTexelOffsetX, float centerx, float centery,float centerz
    ) { 
        super(bitmapToTexelOffsetX);
        TAG=this.getClass().getSimpleName();
        float deltaPhi, deltaTheta, phi, sinTheta,cosPhi, sinPhi, beta;
        int arrayDimensions[];
        int i,j;
        ByteBuffer vbb;
        
        if(DOLOG.value)
            Log.d(TAG,"Begin GridPoly constructor");
        cx=centerx;
        cy=centery;
        cz=centerz;
        radius=r;
        
        // Detail 3 gives gridHeight 8, gridWidth 16 and faces 16*8*2 = 256.
        gridHeight=(int)(Math.pow(2, detail));
        gridWidth=gridHeight*2;
        faces=gridWidth*gridHeight*2;
        
        // One extra column and row give the seam column and both poles their own vertices, for 17
        // x 9 points at detail 3.
        arrayDimensions=new int[]{gridWidth+1, gridHeight+1,3};
        vertexData=(float[][][])Array.newInstance(float.class, arrayDimensions);
        
        phi = 0-(float)(Math.PI/2f); deltaPhi = (float)((2.0*Math.PI)/(float)gridWidth);
        deltaTheta = (float)((Math.PI/(float)gridHeight));
        
        // vertex positions on the sphere for each grid point
        for ( i = 0; i <= gridWidth; i++) {
            // Longitude starts at -pi/2 and decreases by 2*pi/gridWidth per column. j runs from
            // the pole at theta 0 (z = radius) to theta pi.
            beta = phi-(i*deltaPhi);
            
            sinPhi = (float) Math.sin(beta); cosPhi = (float) Math.cos(beta);
            
            for ( j = 0; j <= gridHeight; j++) {
                sinTheta = (float) Math.sin (j*deltaTheta);
                vertexData[i][j][0] = radius*sinTheta*cosPhi;
                vertexData[i][j][1] = radius*sinTheta*sinPhi;
                vertexData[i][j][2] = radius*(float) Math.cos (j*deltaTheta);
            }
        }
        
        // float buffer for 3 vertices of 3 dimensions per face
        // 32 bits for float, 8 bits to bytes
        vbb = ByteBuffer.allocateDirect(faces*3*3*32/8);
        // GL needs native byte order to read these values. Sizes are counts times 4 bytes per
        // float (32/8) or 2 bytes per short (16/8).
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        normalBuffer = ByteBuffer.allocateDirect(faces*3*3*32/8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        
        if (mapped){
            // float buffer for 3 texture coordinates of 2 dimensions per face
            ByteBuffer tbb = ByteBuffer.allocateDirect(faces*3*2*32/8);
            tbb.order(ByteOrder.nativeOrder());
            textureBuffer = tbb.asFloatBuffer();
        }
        
        // short index buffer, 3 indices per face
        ByteBuffer ibb = ByteBuffer.allocateDirect(faces*3*16/8);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
        
        // Each column emits its points in pairs, left then right, from one pole to the other, as a
        // strip.
        for (i = 0; i < gridWidth; i++) {
            for (j = 0; j <= gridHeight; j++) {
                pushVertex(i,j);
                pushVertex(i+1,j);
            }
            // An interrupt stops filling early, leaving the buffers only partly written.
            if(Thread.currentThread().isInterrupted()){
                break;
            }
        }

        // Normals are the positions before the centre offset: each points from the centre along
        // its surface normal.
        vertexBuffer.position(0);
        normalBuffer.position(0);
        if(mapped){
            textureBuffer.position(0);
        }
        indexBuffer.position(0);
        if(DOLOG.value)
            Log.d(TAG,"End GridPoly constructor");
    }
    
    public GridPolyhedron(float r, int detail, float bitmapToTextureOffsetX) {
        this( r, detail, bitmapToTextureOffsetX, 0,0,0);
    }
    
    
    // adds grid point (i,j) to the buffers, swapping y and z
    final void pushVertex (int i, int j) {
        // Grid z becomes GL y, so the poles lie on the GL y axis. Texture coordinates are scaled,
        // truncated to whole grid steps, then divided by the grid size.
        int x,y;
        
        vertexBuffer.put (cx+vertexData[i][j][0]);
        vertexBuffer.put (cy+vertexData[i][j][2]);
        vertexBuffer.put (cz+vertexData[i][j][1]);
        normalBuffer.put (vertexData[i][j][0]);
        normalBuffer.put (vertexData[i][j][2]);
        normalBuffer.put (vertexData[i][j][1]);
        
        if(mapped){
            x=(int)(i*textureScaleX);
            y=(int)(j*textureScaleY);
            textureBuffer.put (((float)x) / ((float)gridWidth));
            textureBuffer.put (((float)y) / ((float)gridHeight));
        }
        indexBuffer.put (mIndex++);
    }

    /**
    * Draw the GridPolyhedron.
    */
    @Override
    public final void draw(GL10 gl) {
        gl.glFrontFace(winding);
        gl.glVertexPointer (3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glNormalPointer( GL10.GL_FLOAT, 0, normalBuffer);
        
        if(!mapped){
           gl.glLineWidth(2);
           /* wireframe */
           //blue
           gl.glColor4f(0, 0, 1, 1);
           // The wireframe is drawn first, then the solid strip over the same indices, as many
           // as were written.
           gl.glDrawElements (GL10.GL_LINE_STRIP, mIndex, GL10.GL_UNSIGNED_SHORT, indexBuffer);
           /* reset */
           gl.glColor4f(1, 1, 1, 1);
                
        }

        /* solid */
        gl.glDrawElements (GL10.GL_TRIANGLE_STRIP, mIndex, GL10.GL_UNSIGNED_SHORT, indexBuffer);
    }
}
