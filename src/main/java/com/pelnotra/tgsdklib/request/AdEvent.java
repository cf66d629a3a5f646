/*
 * Lists ad lifecycle events for loading, playback progress, and web view loading, clicks and
 * closing.
 */
package com.pelnotra.tgsdklib.request;

public enum AdEvent {
    LOADBEGIN,
    LOADFAIL,
    LOADSUCCESS,
    START,
    MIDPOINT,
    FAIL,
    CANCEL,
    COMPLETE,
    WEBLOADBEGIN,
    WEBLOADFAIL,
    WEBLOADSUCCESS,
    WEBCLOSE,
    WEBCLICK,
    WEBSTART

}
