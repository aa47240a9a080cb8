package name.raltelio.common.spacetime;

import android.graphics.PointF;

/* A point whose distance from the origin is kept as its radius. Scaling to a new radius
 * keeps the point's direction. */
public class EclipseCoords extends PointF {
	private float radius;
	
	public EclipseCoords(float x, float y) {
		super(x,y);
		radius=(float) Math.hypot(x, y);
	}
	
	/**
	 * Multiplies both coordinates by the radius ratio. For example, (3,4) with radius 5 scaled to
	 * 10 gives (6,8).
	 */
	void scaleTo(float radius) { 
		this.x*=radius/this.radius;
		this.y*=radius/this.radius;
		this.radius=radius; 
	}
	
	public float getRadius() { return radius; }
}
