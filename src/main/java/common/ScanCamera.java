package common;

/**
 * The scanner's camera side (oldcamera.CameraManager) as the capture handler holds it.
 */
public interface ScanCamera {
}
