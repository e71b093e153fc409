package io.cordova.SleekFitness.push;

/** Receiver the "mark as read" notification button is sent to. */
public class SFReadReceiver extends SFReceiver {}
