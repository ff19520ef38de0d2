package com.lanlerel.ZenPinball;

/**
 * One entry of a friend list as handed to the engine.
 */
class FBFriend
{
	public String mID;
	public String mName;

	public FBFriend(String id, String name)
	{
		mID = id;
		mName = name;
	}
}
