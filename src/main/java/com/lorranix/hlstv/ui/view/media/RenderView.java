/*
 * Contract between the video view and a provider of a drawing surface. An implementation supplies
 * its Android view and accepts the video size, sample aspect ratio and rotation. It reports
 * surface creation, change and destruction to registered callbacks through a holder that names its
 * render view and can attach a player.
 */
package com.lorranix.hlstv.ui.view.media;

import android.view.View;

import video.stream.player.core.api.MediaPlayer;

public interface RenderView {
    View getView();
    boolean isSurfaceReady();

    void setVideoSize(int videoWidth, int videoHeight);
    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);
    void setVideoRotation(int degree);

    void addRenderCallback(RenderCallback callback);
    void removeRenderCallback(RenderCallback callback);

    interface RenderCallback {
        void onSurfaceCreated(RenderHolder renderHolder, int width, int height);
        void onSurfaceChanged(RenderHolder renderHolder, int format, int width, int height);
        void onSurfaceDestroyed(RenderHolder renderHolder);
    }

    interface RenderHolder {
        RenderView getRenderView();
        void bindPlayer(MediaPlayer mp);
    }
}
