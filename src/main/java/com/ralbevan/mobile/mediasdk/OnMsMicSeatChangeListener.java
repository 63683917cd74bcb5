/*
 * Abstract listener with two events, one for a MsMicSeats update and one for a MsEnableMicRes
 * result.
 */
package com.ralbevan.mobile.mediasdk;

public abstract class OnMsMicSeatChangeListener {
    public abstract void onMicSeatsUpdate(MsMicSeats micSeats);
    public abstract void onEnableMicRes(MsEnableMicRes data);
}
