/*
 * Carries an arbitrary object with a request type and two integer arguments, with no behaviour of
 * its own.
 */
package com.quavivio.app.family.bean;

import java.io.Serializable;

public class Result implements Serializable{
	public Object obj;
	public int requestType;
	public int arg2;
	public int arg1;
}
