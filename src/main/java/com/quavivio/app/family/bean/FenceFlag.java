/*
 * Pairs a fence with in and out alarm flags, plus per-direction counters and pass flags that start
 * at zero and false.
 */
package com.quavivio.app.family.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class FenceFlag implements Serializable {
	public Fence fence;
	public boolean sosIn;
	public boolean sosOut;
	
	public int inCheckCount = 0;
	public boolean passInCheck = false;
	
	public int outCheckCount = 0;
	public boolean passOutCheck = false;
	
	public FenceFlag(){}
	public FenceFlag(JSONObject jObj){
		// Each flag is true only when its key holds exactly 1, and the same JSON object also
		// supplies all the fence fields.
		sosIn = jObj.optInt("in_fence") == 1;
		sosOut = jObj.optInt("out_fence") == 1;
		fence = new Fence(jObj);
	}
}
