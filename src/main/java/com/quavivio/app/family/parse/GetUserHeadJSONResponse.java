/*
 * Adds two private String fields to JSONResponse and relies on the implicit no-argument
 * constructor.
 */
package com.quavivio.app.family.parse;

public class GetUserHeadJSONResponse extends JSONResponse {
	private String userHead;
	private String userID;

}
