/*
 * Callback receiving VsMicSeats updates and VsEnableMicRes objects.
 */
package com.ralbevan.mobile.videosdk;

public abstract class OnVsMicSeatChangeListener {
    public abstract void onMicSeatsUpdate(VsMicSeats micSeats);
    public abstract void onEnableMicRes(VsEnableMicRes vsEnableMicRes);
}
