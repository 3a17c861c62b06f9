package com.cydafen.ChristmasRingtones;

/**
 * Called on each connectivity broadcast that finds a network available.
 */
interface ConnectionListener {
	/*
	 * Called when the network connection is available again.
	 */
	public void onConnectionChanged();
}
