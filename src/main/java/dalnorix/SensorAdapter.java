/*
 * Listens to the device's first accelerometer and forwards each reading, with the display's
 * current rotation in degrees, to native code through WrapJNI.SetAccMotion. Registration happens
 * in the constructor, so readings can arrive as soon as the object exists; stopSensor unregisters
 * it. The counter, axis and vector getters return constant zeros and keep no sensor data.
 */
package dalnorix;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

import java.util.List;

public class SensorAdapter implements SensorEventListener {
  
  /**
   * Waits on this object's monitor for up to waitTime milliseconds; an interrupt just ends the
   * wait early.
   */
  public synchronized void sleep(long waitTime) // (ms)
      { 
        try { wait(waitTime); } catch (InterruptedException e) { }
      }
  
  public SensorAdapter( Display display, SensorManager sensorManager ) {
    // Assigned before registerListener because onSensorChanged reads display as soon as events
    // start.
    this.display = display;
    List<Sensor> sensors = sensorManager.getSensorList( Sensor.TYPE_ACCELEROMETER );
    // Without an accelerometer nothing is registered and SetAccMotion is never called.
    if ( sensors.size() > 0 ) {
        sensorManager.registerListener( this, sensors.get( 0 ), SensorManager.SENSOR_DELAY_GAME );
    }
  }
  
  /**
   * A null manager is ignored.
   */
  public void stopSensor( SensorManager sensorManager ) {
    if ( sensorManager != null){
      sensorManager.unregisterListener( this );
    }
  }

  public void onAccuracyChanged( Sensor sensor, int accuracy ) {}

  public void onSensorChanged( SensorEvent event ) {
    if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
      // Activityのdisplayから画面の回転を取得し、角度（度）に変換する
      int roc = 0 ;
      // 回転方向の取得
      int rotation = display.getRotation();

      // 向きの判定
      switch (rotation) {
          // Any other rotation value leaves roc at 0.
          case Surface . ROTATION_0:  // 正位置（Portrait）
              roc = 0 ;
              break;
          case Surface . ROTATION_90:
              roc = 90 ;
              break;
          case Surface . ROTATION_180:  // 逆Portrait
              roc = 180 ;
              break;
          case Surface . ROTATION_270:
              roc = 270 ;
              break;
      }
      // Axes are sent raw in device coordinates; the rotation travels alongside so the native side
      // can remap them.
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];

      WrapJNI.SetAccMotion( x, y, z, roc );
    }
  }
  
  public final Display display;

  public long getcounter() {  return 0; }
  public float getx() { return 0;  }
  public float gety() { return 0;  }
  public float getz() { return 0;  }
  public double getVectorMax() { return 0.0; }
}
