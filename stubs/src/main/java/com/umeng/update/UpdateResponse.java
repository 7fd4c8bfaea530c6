// Stand-in for the Umeng update SDK's UpdateResponse: the answer of an update check, with the published file's URL.
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate;
	public String path;
}
