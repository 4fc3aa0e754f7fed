/*
 * Connects a SurfaceView to players through the RenderView contract. Callers register
 * RenderCallbacks, and each surface lifecycle event from the SurfaceHolder is forwarded to them
 * along with renderHolder, whose bindPlayer hands this view's holder to a MediaPlayer.
 * surfaceReady tracks whether a surface exists right now, so a caller can check it instead of
 * waiting for an event. Video size and sample aspect ratio go to an optional
 * VideoParametersListener, and the size is also fixed on the holder so the surface buffer matches
 * the stream.
 */
package com.lorranix.hlstv.ui.view.media;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import video.stream.player.core.api.MediaPlayer;

/**
 * The SurfaceView that NgVideoView renders into. Its surface events reach every RenderCallback
 * with a holder that puts a player on this surface.
 */
public class SurfaceRenderView extends SurfaceView implements RenderView {

    /**
     * Kept in registration order, and duplicates are kept, so a callback added twice is told
     * twice.
     */
    private final List<RenderCallback> renderCallbacks = new ArrayList<>();
    private VideoParametersListener videoParametersListener;
    /**
     * Starts false, turns true in surfaceCreated and turns false again in surfaceDestroyed.
     */
    private boolean surfaceReady;

    /**
     * The same holder object goes with every event, so callbacks can match created, changed and
     * destroyed by identity.
     */
    private final RenderHolder renderHolder = new RenderHolder() {
        @Override
        public RenderView getRenderView() {
            return SurfaceRenderView.this;
        }

        @Override
        public void bindPlayer(MediaPlayer mp) {
            // The player draws into this view's SurfaceHolder, not into a separately made Surface.
            mp.setDisplay(getHolder());
        }
    };

    public SurfaceRenderView(Context context) {
        super(context);
        // Added in the constructor, so no surface event from this view is missed.
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                // Iterates over a copy, so a callback may add or remove callbacks during dispatch
                // without a ConcurrentModificationException. The size passed here is the view's
                // own size, not the buffer's.
                for (RenderCallback callback : new ArrayList<>(renderCallbacks)) {
                    callback.onSurfaceCreated(renderHolder, getWidth(), getHeight());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // These sizes come from the holder, so after setVideoSize they are the fixed video
                // size, not the view's bounds.
                for (RenderCallback callback : new ArrayList<>(renderCallbacks)) {
                    callback.onSurfaceChanged(renderHolder, format, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared before the callbacks run, so any callback that asks isSurfaceReady
                // already sees no surface.
                surfaceReady = false;
                for (RenderCallback callback : new ArrayList<>(renderCallbacks)) {
                    callback.onSurfaceDestroyed(renderHolder);
                }
            }
        });
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // setFixedSize makes the buffer the video's size, for example 1280 by 720, and the view
        // scales it to its own bounds. The holder then reports surfaceChanged with that size.
        getHolder().setFixedSize(videoWidth, videoHeight);
        if (videoParametersListener != null) {
            videoParametersListener.onVideoSizeChanged(videoWidth, videoHeight);
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        // Only forwarded to the listener; nothing on this surface changes.
        if (videoParametersListener != null) {
            videoParametersListener.onVideoSarChanged(videoSarNum, videoSarDen);
        }
    }

    /**
     * A SurfaceView cannot turn what the player draws into it, so the rotation is not applied.
     */
    @Override
    public void setVideoRotation(int degree) {
    }

    @Override
    public void addRenderCallback(RenderCallback callback) {
        // Takes effect at the next surface event; a surface that already exists is not reported
        // again to a late callback.
        renderCallbacks.add(callback);
    }

    @Override
    public void removeRenderCallback(RenderCallback callback) {
        // List.remove drops only the first equal entry.
        renderCallbacks.remove(callback);
    }

    /**
     * Only one listener is held: setting another replaces it, and null stops the forwarding.
     */
    public void setOnVideoParametersChangeListener(VideoParametersListener listener) {
        videoParametersListener = listener;
    }

    public interface VideoParametersListener {
        void onVideoSizeChanged(int w, int h);

        void onVideoSarChanged(int num, int den);
    }
}
