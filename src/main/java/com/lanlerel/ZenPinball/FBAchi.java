/*
 * Holds one integer id that cannot change, -1 when built without one.
 */
package com.lanlerel.ZenPinball;

class FBAchi
{
    private int mID;

    public FBAchi()
    {   
        mID = -1;
    }   

    public FBAchi(int id)
    {   
        mID = id;
    }   

    public int getID()
    {   
        return mID;
    }   
}
