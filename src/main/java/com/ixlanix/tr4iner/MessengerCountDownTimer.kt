/*
 * Counts down from a given duration in one-second steps and reports each tick and the end to a
 * Messenger as a what-0 Message, with arg1 telling the two apart.
 */
package com.ixlanix.tr4iner

import android.os.CountDownTimer
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

class MessengerCountDownTimer(private val messenger: Messenger?, millisInFuture: Long): CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        val msg = Message.obtain(null, 0)
        // arg1 = 1: tick, arg2 carries the remaining seconds
        msg.arg1 = 1
        // Integer division floors the remaining time, so 4999 ms left reports 4 seconds.
        val seconds = (millisUntilFinished / 1000).toInt()
        msg.arg2 = seconds
        try {
            messenger!!.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        println(seconds.toString())
    }

    override fun onFinish() {
        val msg = Message.obtain(null, 0)
        // arg1 = 2: countdown finished
        msg.arg1 = 2
        try {
            messenger!!.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }
}
