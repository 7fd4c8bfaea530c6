package com.quavivio.app.family.protocol;

/**
 * Header child Classes must implement the interface
 * 
 */
public interface IHeader extends IBytePackage {
}
