/*
 * Maps message ids to client codes. Adding an id again replaces its code, and getClient returns 0
 * for unknown ids.
 */
package com.quavivio.app.family.service;

import java.util.HashMap;
import java.util.Map;

public class ClientHandler {
	Map<Integer, Integer> mClientMap = new HashMap<Integer, Integer>();
	public void addClient(int messageId, int clientCode){
		mClientMap.put(messageId, clientCode);
	}

	public int getClient(int id){
		Integer ret = mClientMap.get(id);
		return ret == null ? 0 : ret.intValue();
	}

	public void removeClient(int messageId){
		mClientMap.remove(messageId);
	}
}
