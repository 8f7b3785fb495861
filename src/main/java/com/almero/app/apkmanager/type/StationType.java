/*
 * Empty marker interface, implemented by ProtocolType, that carries no methods.
 */
package com.almero.app.apkmanager.type;

public interface StationType {
}
