/*
 * Forwards sensor lookups and listener registration to the system SensorManager. getInstance
 * creates the subclass for the platform version and then stores the service in mySensorMgr. Every
 * forwarding method dereferences that field, so instances must come from getInstance. Only the
 * Gingerbread subclass computes rotation matrices.
 */
package name.raltelio.common.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.List;

import name.raltelio.common.BaseApp;

public abstract class VersionedSensorManager {
	
	private static class CupcakeSensorManager extends VersionedSensorManager {
		@Override
		public Sensor getSensor(int type) {
			// Returns the first sensor the manager lists for the type, or null when it lists none.
			List<Sensor> result = mySensorMgr.getSensorList(type);
			if (result.isEmpty()) return null;
			else return result.get(0);
		}
		@Override
		public List<Sensor> getSensorList(int type) {
			return mySensorMgr.getSensorList(type);
		}
		@Override
		public boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
			// Passes the manager's result through unchanged: true only if the listener was
			// registered.
			return mySensorMgr.registerListener(listener, sensor, rate);
		}
		@Override
		public void unregisterListener(SensorEventListener listener) {
			mySensorMgr.unregisterListener(listener);
		}
		@Override
		public void getRotationMatrixFromVector(float[] R, float[] rotationVector) { /* does nothing */ }
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static class GingerbreadSensorManager extends CupcakeSensorManager {
		@Override
		public void getRotationMatrixFromVector(float[] R, float[] rotationVector) {
			// This static method exists only from Gingerbread.
			SensorManager.getRotationMatrixFromVector(R, rotationVector);
		}
	}
	
	public static VersionedSensorManager getInstance(Context ctxt) {
		VersionedSensorManager result;
		if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.GINGERBREAD) {
			result = new GingerbreadSensorManager();
		} else {
			result = new CupcakeSensorManager(); 
		}
		// Set after construction because the constructors take no context.
		result.mySensorMgr = (SensorManager) ctxt.getSystemService(Context.SENSOR_SERVICE);
		return result;
	}

	protected SensorManager mySensorMgr;
	
	/**
     * Fills R with the rotation matrix for the given rotation vector; 
     * does nothing on platforms without SensorManager.getRotationMatrixFromVector.
     */
	abstract public void getRotationMatrixFromVector(float[] R, float[] rotationVector); 
	
	abstract public Sensor getSensor(int type);

	abstract public List<Sensor> getSensorList(int type);

	abstract public boolean registerListener(SensorEventListener listener, Sensor sensor, int rate);

	abstract public void unregisterListener(SensorEventListener listener);

}
