// Part of the vivo enterprise SDK stand-in for a vivo device this machine lacks.
package com.vivo.enterprise.peripheral;

/**
 * Declares no members; code can only hold or pass it as a type.
 */
public interface DeviceUsbManager {
}
