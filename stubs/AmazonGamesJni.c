/* Stand-in for Amazon's GameCircle native library (not the real one): an empty library, so that
 * PortalPinball's MainActivity.LoadJNILib finds something to load before the engine. */
