/*
 * Lazily picks one torch controller and routes flashlight queries and switching through it, with a
 * static turnOffFlashlight for callers that have no instance. The constructor records the newest
 * instance in the static field that turnOffFlashlight reads.
 */
package com.app.mobile;

import android.os.Build;

import java.lang.reflect.Method;

public class DeviceToolsManager {
  /**
   * Set by each constructor call, so it holds the most recently created manager.
   */
  public static DeviceToolsManager instance;
  
  public TorchController flashlight;
  
  /**
   * Chosen once and cached; prefers the Camera2 controller on API 23 and later when supported,
   * else LegacyTorchController.
   */
  public final TorchController getFlashlight() {
    if (this.flashlight != null)
      return this.flashlight; 
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Method m = CameraNewImpl.class.getDeclaredMethod("isCamera2ApiSupported");
        // isCamera2ApiSupported is invoked by reflection as a static method; the class argument
        // serves only as the receiver.
        if ((Boolean) m.invoke(CameraNewImpl.class))
          this.flashlight = new Camera2TorchController(this); 
      } 
      if (this.flashlight == null)
        this.flashlight = new LegacyTorchController(); 
    } catch (Exception e) {
      e.printStackTrace();
    } 
    return this.flashlight;
  }
  
  public boolean flashlightSupported() {
    TorchController fl = getFlashlight();
    return fl.hasTorch();
  }
  
  /**
   * Does nothing on a device without a torch.
   */
  public void turnFlashlightOn(boolean on) {
    TorchController fl = getFlashlight();
    if (!fl.hasTorch())
      return; 
    fl.setTorch(on);
  }
  
  /**
   * Does nothing until some manager has been constructed.
   */
  public static void turnOffFlashlight() {
    if (instance == null)
      return; 
    instance.getFlashlight().setTorch(false);
  }
  
  public DeviceToolsManager() {
    instance = this;
  }
}
