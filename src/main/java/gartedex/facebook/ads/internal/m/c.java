package gartedex.facebook.ads.internal.m;

/**
 * The ad a full-screen ad view (internal.view.i) holds.
 */
public class c {
}
