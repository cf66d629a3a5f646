/*
 * Plays a video in a VideoView and reports progress and completion to a PlaybackListener through
 * two Handler messages. Message 0 polls the position every checkInterval milliseconds and reports
 * progress. Message 2 is the end check, scheduled for when the remaining time should have elapsed.
 * The ended flag and lastPosition are shared by the handler, pausePlayback and resumePlayback, so
 * pausing cancels both messages and resuming schedules them again from the saved position. Polling
 * starts only from resumePlayback; playVideo alone starts playback without progress reports.
 */
package com.pelnotra.tgsdklib.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.VideoView;

public class VideoPlayer extends VideoView implements MediaPlayer.OnErrorListener {

    private PlaybackListener listener;
    private String videoPath;
    /**
     * Polling period in milliseconds, and also the margin within which the position counts as the
     * end.
     */
    private int checkInterval = 50;
    private boolean ended = false;
    private int lastPosition = 0;
    private int duration = 0;
    /**
     * Set once the first poll with a known duration has queued the end check.
     */
    private boolean durationScheduled = false;

    // 0: poll playback progress, 2: playback finished (checked against the position)
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // An exception ends polling, because no further message 0 is queued after it.
                    try {
                        // Until a listener is set and the media reports a positive duration, the
                        // poll just re-queues itself.
                        if (VideoPlayer.this.listener != null && getDuration() > 0) {
                            if (!VideoPlayer.this.durationScheduled &&
                                    getDuration() > 0) {
                                VideoPlayer.this.durationScheduled = true;
                                if (VideoPlayer.this.handler != null) {
                                    // The delay is the time left from the saved position; for
                                    // example, duration 30000 ms and lastPosition 12000 ms queue
                                    // the end check 18000 ms later.
                                    VideoPlayer.this.handler.sendEmptyMessageDelayed(2, ( getDuration() - lastPosition));
                                }
                            }

                            int currentPosition = getCurrentPosition();

                            if (getDuration() != 0 &&
                                    getDuration() >= currentPosition &&
                                    listener != null) {

                                duration = getDuration();

                                // Within 50 ms of the end, progress is reported as 1 of 1 and the
                                // end check runs at once instead of at its scheduled time. The
                                // ended flag keeps this from happening twice.
                                if (getDuration() - currentPosition < checkInterval) {
                                    listener.onProgress(1, 1);

                                    lastPosition = getDuration();

                                    if (!ended) {
                                        ended = true;
                                        handler.removeMessages(0);
                                        handler.removeMessages(2);
                                        handler.sendEmptyMessage(2);
                                    }
                                } else {
                                    lastPosition = getDuration();
                                    handler.sendEmptyMessageDelayed(0, checkInterval);
                                    listener.onProgress(currentPosition, getDuration());
                                }
                            }

                        } else {
                            handler.sendEmptyMessageDelayed(0, checkInterval);
                            return;
                        }
                    } catch (Exception e) {
                    }

                    break;

                case 2:
                    if (listener != null) {
                        if (isPlaying() && getDuration() - getCurrentPosition() >= checkInterval) {
                            // held up, e.g. buffering: the end comes with the rest of the video
                            handler.sendEmptyMessageDelayed(2, getDuration() - getCurrentPosition());
                            break;
                        }
                        // Completion is reported as progress 10 of 10 followed by onCompleted;
                        // pending polls are removed so no progress report comes after it.
                        listener.onProgress(10, 10);
                        listener.onCompleted();
                        ended = true;
                        handler.removeMessages(0);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public VideoPlayer(Context context) {
        super(context, null);
        setOnErrorListener(this);

    }

    /**
     * Cancels both messages so neither fires during the pause, and saves the position that
     * resumePlayback seeks back to.
     */
    public void pausePlayback() {
        try {
            if (handler != null) {
                handler.removeMessages(0);
                handler.removeMessages(2);
            }
            lastPosition = getCurrentPosition();
            pause();
        } catch (Exception e) {

        }
    }

    /**
     * A nonzero seekPosition replaces the saved position; zero keeps the one saved by
     * pausePlayback. For unfinished playback, it seeks, restarts polling and, once the duration is
     * known, requeues the end check for the remaining time. After the end, the video is restarted,
     * and ended is cleared only if the video was not already playing.
     */
    public void resumePlayback(final int seekPosition) {
        try {
            resume();
        } catch (final Exception e) {
            e.printStackTrace();
            return;
        }

        if (!ended) {
            try {
                if (!isPlaying()) {
                    start();
                }
                if (seekPosition != 0) {
                	lastPosition = seekPosition;
                }
                if (lastPosition != 0) {
                    seekTo(lastPosition);
                }
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(0, checkInterval);
                    if (duration != 0 && duration > lastPosition) {
                        handler.sendEmptyMessageDelayed(2, (duration - lastPosition));
                    }
                }


            } catch (Exception e) {

            }
        } else {
            try {
                if (!isPlaying()) {
                    start();
                    ended = false;
                }
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(0, checkInterval);
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * An empty or null path reports an error instead of playing; otherwise playback starts at
     * once, without the progress poll.
     */
    public void playVideo(String videoPath) {
        this.videoPath = videoPath;
        if (TextUtils.isEmpty(this.videoPath)) {
            if (listener != null) {
                listener.onError("Resource is null");
            }
        } else {
            setVideoPath(this.videoPath);
            start();
            requestFocus();
        }
    }

    /**
     * Picks the message from the extra code only: MEDIA_ERROR_IO gets its own message, and any
     * other code a generic one. With no listener the call fails inside the try and is ignored.
     * Returning true marks the error as handled, so VideoView does not go on to call its
     * completion listener.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    listener.onError("Ad resource is null");

                    break;

                default:
                    listener.onError("Unknown error");
                    break;

            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Takes whatever size the parent offers and ignores the video's aspect ratio, so the video
     * fills the whole view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops queued polls and end checks so none run against a detached view.
        handler.removeCallbacksAndMessages(null);
    }

    public void setVideoplayerListener(PlaybackListener listener) {
        this.listener = listener;
    }
}
