package com.quavivio.app.family.protocol;

/**
 * Protocol child Classes must implement the interface
 * 
 */
public interface IContent extends IBytePackage {

}
