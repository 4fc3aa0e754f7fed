/*
 * Hosts a video player inside a frame layout and exposes it through the MediaController playback
 * interface. A render view child supplies the drawing surface, and both setVideoURI and that
 * view's surface-created callback call openVideo. openVideo builds the player only once a URI and
 * a surface holder both exist, so the two may arrive in either order. currentState tracks what the
 * player has reached, while targetState records what callers asked for. This lets a start(),
 * pause() or seekTo() made before preparation take effect when onPrepared or onSurfaceChanged
 * runs. Size reports from the player feed adjustAspectRatio, which resizes the render view for the
 * chosen aspect ratio mode.
 */
package com.lorranix.hlstv.ui.view.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.IOException;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import video.stream.player.core.api.MediaPlayer;
import video.stream.player.core.impl.AndroidMediaPlayer;
import net.maximuma.iptv.R;

public class NgVideoView extends FrameLayout implements MediaController.MediaPlayerControl{

    private int seekWhenPrepared;  // recording the seek position while preparing

    /**
     * Modes are numbered 0 to 6; nextAspectRatio and previousAspectRatio step through them in this
     * order and wrap at both ends.
     */
    private static final int AR_16_9_FIT_PARENT = 0;
    private static final int AR_4_3_FIT_PARENT = 1;
    private static final int AR_FIT_WIDTH = 2;
    private static final int AR_FIT_HEIGHT = 3;
    private static final int AR_MATCH_PARENT = 4;
    private static final int AR_ASPECT_FIT_PARENT = 5; // without clip
    private static final int AR_ASPECT_WRAP_CONTENT = 6;

    private AspectRatioChangeListener aspectRatioListener;
    SurfaceRenderView.VideoParametersListener videoParamsListener = new SurfaceRenderView.VideoParametersListener() {
        @Override
        public void onVideoSizeChanged(int w, int h) {
        }

        @Override
        public void onVideoSarChanged(int num, int den) {
        }
    };
    private String logTag = "NgVideoView";
    private Context appContext;
    private RenderView renderView;
    private Uri videoUri;
    private Map<String, String> headers;
    /**
     * Rotation last reported through the info callback; setRenderView applies it to a newly
     * attached render view.
     */
    private int videoRotation;
    private int videoSarNum;
    private int videoSarDen;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    /**
     * currentState is what the player has actually reached; targetState is what callers requested,
     * and it survives a reopen so an early start() still takes effect.
     */
    private int currentState = STATE_IDLE;
    private int targetState  = STATE_IDLE;
    private RenderView.RenderHolder renderHolder = null;
    private MediaPlayer mediaPlayer  = null;
    private int videoWidth;
    private int videoHeight;
    private int bufferPercentage;
    /**
     * Returned as stored by canPause, canSeekBackward and canSeekForward; all three start true.
     */
    private boolean pausable = true;
    private boolean seekBackwardable = true;
    private boolean seekForwardable = true;
    /**
     * Frame size as last reported by the size listener; adjustAspectRatio derives the display
     * ratio from these, while onPrepared may update videoWidth and videoHeight alone.
     */
    private int originalWidth;
    private int originalHeight;
    /**
     * Starts in the 16:9 fit mode, number 0.
     */
    private int aspectRatioMode = AR_16_9_FIT_PARENT;

    MediaPlayer.OnVideoSizeChangedListener internalVideoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            // The size and sample aspect ratio are read from the player rather than from the
            // callback arguments; nothing happens unless at least one of the four values differs
            // from the stored ones.
            boolean changed = videoWidth != mp.getVideoWidth() || videoHeight != mp.getVideoHeight()
                    || videoSarNum != mp.getVideoSarNum() || videoSarDen != mp.getVideoSarDen();
            if(changed){
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                videoSarNum = mp.getVideoSarNum();
                videoSarDen = mp.getVideoSarDen();
                originalWidth = videoWidth;
                originalHeight = videoHeight;
                // Resizing waits until both dimensions are non-zero; adjustAspectRatio repeats
                // this check.
                if(videoWidth != 0 && videoHeight != 0){
                    adjustAspectRatio();
                }
            }
        }
    };

    // all possible internal states
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    public NgVideoView(Context context) {
        super(context);

        // In the layout editor preview init is skipped, so no render view is added and no state is
        // set up.
        if(!isInEditMode()) {
            init(context);
        }
    }

    public NgVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {
            init(context);
        }
    }

    public NgVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NgVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // The player and the audio service are obtained from the application context, not from the
        // view's own context.
        appContext = context.getApplicationContext();

        // Adds the surface render view as a child and registers renderCallback, so a later surface
        // event can open the video.
        createDefaultRenderView();

        videoWidth = 0;
        videoHeight = 0;

        currentState = STATE_IDLE;
        targetState = STATE_IDLE;
    }

    private void setVideoSource(Uri uri, Map<String, String> headers){
        videoUri = uri;
        this.headers = headers;
        // A new source drops any seek still pending from the previous source.
        seekWhenPrepared = 0;
        // This opens the video at once only if a surface holder already exists; otherwise
        // onSurfaceCreated opens it later.
        openVideo();
        requestLayout();
        invalidate();
    }

    MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The state is set first, so the user listener and the seekTo below both see a
            // prepared player.
            currentState = STATE_PREPARED;

            // The user listener is called before the frame size is read from the player.
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mediaPlayer);
            }

            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            // currentState is already PREPARED here, so seekTo sends the seek to the player and
            // clears seekWhenPrepared.
            int seekToPosition = seekWhenPrepared;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }

            // With a known size, the render view receives the size and the sample aspect ratio,
            // and the deferred start runs only if a render view exists.
            if (videoWidth != 0 && videoHeight != 0) {
                if (renderView != null) {
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                    if (targetState == STATE_PLAYING) {
                        start();
                    }
                }
            } else {
                // We don't know the video size yet, but should start anyway.
                // The video size might be reported to us later.
                if (targetState == STATE_PLAYING) {
                    start();
                }
            }
        }
    };

    /**
     * A null player is ignored. A null holder clears the player's display; otherwise the holder
     * attaches the player to its surface.
     */
    private void bindDisplay(MediaPlayer mp, RenderView.RenderHolder renderHolder) {
        if (mp != null) {
            if (renderHolder == null) {
                mp.setDisplay((SurfaceHolder) null);
            } else {
                renderHolder.bindPlayer(mp);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void openVideo() {
        if (videoUri == null || renderHolder == null) {
            // not ready for playback just yet, will try again later
            return;
        }

        // we shouldn't clear the target state, because somebody might have
        // called start() previously
        releasePlayer(false);

        // Focus is requested for the music stream with no change listener; releasePlayer and
        // release abandon it again.
        AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

         try {
            // createMediaPlayer returns null only when there is no URI, and the guard above
            // already excludes that case.
            mediaPlayer = createMediaPlayer();

             // The internal listeners are attached before prepareAsync, because its callbacks must
             // reach them.
             mediaPlayer.setOnPreparedListener(internalPreparedListener);
             mediaPlayer.setOnVideoSizeChangedListener(internalVideoSizeListener);
             mediaPlayer.setOnCompletionListener(internalCompletionListener);
             mediaPlayer.setOnErrorListener(internalErrorListener);
             mediaPlayer.setOnInfoListener(internalInfoListener);
             mediaPlayer.setOnSeekCompleteListener(internalSeekListener);

             // Buffer progress starts again at zero for each opened source.
             bufferPercentage = 0;

             // we don't set the target state here either, but preserve the
             // target state that was there before.

             if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                 mediaPlayer.setDataSource(appContext, videoUri, headers);
             } else {
                 mediaPlayer.setDataSource(videoUri.toString());
             }

            // The display is bound before preparation; renderHolder is non-null here because of
            // the guard at the top.
            bindDisplay(mediaPlayer, renderHolder);

             mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
             mediaPlayer.setScreenOnWhilePlaying(true);

            // prepareAsync is skipped when the state already reads PREPARED, but the state is set
            // to PREPARING afterwards in either case.
            if(currentState != STATE_PREPARED){
                mediaPlayer.prepareAsync();
            }

            currentState = STATE_PREPARING;

        } catch (IOException ex) {
            // A failed open puts both states into ERROR and runs the internal error handler, which
            // may show the error dialog.
            Log.w(logTag, "Unable to open content: " + videoUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, 1, 0);
            return;
        } catch (IllegalArgumentException ex) {
            Log.w(logTag, "Unable to open content: " + videoUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, 1, 0);
            return;
        }
    }

    /**
     * Paints the render surface opaque black through a short-lived OpenGL ES 2 context, which
     * release uses to clear the last frame. It returns quietly when there is no view, holder or
     * surface. The casts expect the render view to be a SurfaceView.
     */
    private void clearSurfaceToBlack() {
        if( this.renderView == null ||
                ((SurfaceView)this.renderView).getHolder() == null ||
                ((SurfaceView)this.renderView).getHolder().getSurface() == null){
            return;
        }

        // Any EGL or GL failure in this block is swallowed by the catch, so release still
        // completes.
        try {
            Surface surface = ((SurfaceView)this.renderView).getHolder().getSurface();

            // Create EGL
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, null);
            int[] attribList = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE, 0,
                    EGL10.EGL_NONE
            };
            // Only one matching config is requested, and that first one is used.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            egl.eglChooseConfig(display, attribList, configs, configs.length, numConfigs);
            EGLConfig config = configs[0];
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            });
            EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, surface, new int[]{
                    EGL14.EGL_NONE
            });

            // Draw to eglSurface to clear with black
            egl.eglMakeCurrent(display, eglSurface, eglSurface, context);
            GLES20.glClearColor(0.f,0.f,0.f,1.f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            egl.eglSwapBuffers(display, eglSurface);

            // Cleanup
            egl.eglDestroySurface(display, eglSurface);
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        } catch (Exception e) {}
    }

    /**
     * Only PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count, and only while a player exists;
     * ERROR, IDLE and PREPARING do not.
     */
    private boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING);
    }

    private void createDefaultRenderView(){
        setRenderView(new SurfaceRenderView(getContext()));
    }

    /**
     * Returns null when no URI is set; otherwise it returns a new player built on the application
     * context.
     */
    private MediaPlayer createMediaPlayer(){
        MediaPlayer mp = null;
        if (videoUri != null) {
            mp = new AndroidMediaPlayer(appContext);
        }
        return mp;
    }

    /**
     * These two values only define the 16:9 ratio used by AR_16_9_FIT_PARENT: 1280 / 720 is about
     * 1.778.
     */
    private static final int HD_DISPLAY_WIDTH = 1280;
    private static final int HD_DISPLAY_HEIGHT = 720;

    /**
     * Sets the render view's layout size from the window size, the video frame size and its sample
     * aspect ratio, according to aspectRatioMode. The view's context must be an AppCompatActivity,
     * or the casts throw.
     */
    private void adjustAspectRatio(){
        int defaultDisplayWidth = ((AppCompatActivity) this.getContext()).getWindow().getDecorView().getWidth();
        int defaultDisplayHeight = ((AppCompatActivity) this.getContext()).getWindow().getDecorView().getHeight();
        boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        double displayWidth = defaultDisplayWidth;
        double displayHeight = defaultDisplayHeight;

        // Width and height are swapped when the decor view's shape disagrees with the orientation;
        // for example, a 1920x1080 decor in portrait is treated as 1080 wide and 1920 high.
        if (defaultDisplayWidth > defaultDisplayHeight && isPortrait || defaultDisplayWidth < defaultDisplayHeight && !isPortrait) {
            displayWidth = defaultDisplayHeight;
            displayHeight = defaultDisplayWidth;
        }

        // Nothing changes when the window or the video has a zero dimension.
        if( displayWidth*displayHeight != 0 && videoWidth*videoHeight != 0) {
            // video width corrected by the sample aspect ratio
            double scaledWidth;
            double displayRatio;
            // Equal numerator and denominator, including 0:0 before any SAR is known, means square
            // pixels. Otherwise the width is stretched; for example, 720x576 with SAR 16:15 gives
            // 768 and a ratio of 768 / 576 = 1.333.
            if (videoSarDen == videoSarNum) {
                scaledWidth = originalWidth;
                displayRatio = (double) originalWidth / originalHeight;
            } else {
                scaledWidth = (double) originalWidth * videoSarNum / videoSarDen;
                displayRatio = scaledWidth / originalHeight;
            }
            double displayWidthRatio = displayWidth/displayHeight;
            // Each mode shrinks or replaces the window box. With a 1920x1080 window (ratio 1.778)
            // and the 1.333 video above, AR_ASPECT_FIT_PARENT keeps the height at 1080 and narrows
            // the width to 1440. A value outside 0 to 6 matches no case and keeps the full window,
            // like AR_MATCH_PARENT.
            switch (aspectRatioMode) {
            // On a 1024x768 window (ratio 1.333, below 1.778) the height becomes 1024 / 1.778 =
            // 576, while a wider window keeps its height and loses width.
            case AR_16_9_FIT_PARENT:
                if (displayWidthRatio < HD_DISPLAY_WIDTH / (double) HD_DISPLAY_HEIGHT) {
                    displayHeight = displayWidth / (HD_DISPLAY_WIDTH / (double) HD_DISPLAY_HEIGHT);
                } else {
                    displayWidth = displayHeight * (HD_DISPLAY_WIDTH / (double) HD_DISPLAY_HEIGHT);
                }
                break;
            case AR_4_3_FIT_PARENT:
                if (displayWidthRatio < 4 / (double) 3) {
                    displayHeight = displayWidth / (4 / (double) 3);
                } else {
                    displayWidth = displayHeight * (4 / (double) 3);
                }
                break;
            case AR_ASPECT_FIT_PARENT:
                if (displayWidthRatio < displayRatio) {
                    displayHeight = displayWidth / displayRatio;
                } else {
                    displayWidth = displayHeight * displayRatio;
                }
                break;
            // AR_FIT_WIDTH and AR_FIT_HEIGHT keep one window side and derive the other from the
            // video ratio, so the derived side can exceed the window.
            case AR_FIT_WIDTH:
                displayHeight = displayWidth / displayRatio;
                break;
            // Wrap content uses the SAR-corrected frame size, 768x576 in the example above,
            // whatever the window size.
            case AR_ASPECT_WRAP_CONTENT:
                displayWidth = scaledWidth;
                displayHeight = originalHeight;
                break;
            case AR_MATCH_PARENT:
                break;
            case AR_FIT_HEIGHT:
                displayWidth = displayHeight*displayRatio;
                break;
            }

            ViewGroup.LayoutParams lp = this.renderView.getView().getLayoutParams();
            // The factor videoWidth / originalWidth is 1 when both come from the size listener;
            // onPrepared can change videoWidth alone. Results are rounded up, so 1439.2 becomes
            // 1440.
            int newWidth = (int) Math.ceil(displayWidth * videoWidth / originalWidth);
            int newHeight = (int) Math.ceil(displayHeight * videoHeight / originalHeight);

            // The params are reassigned only on a real change, so an unchanged size causes no
            // extra layout pass.
            if (lp.width != newWidth || lp.height != newHeight) {
                lp.width = newWidth;
                lp.height = newHeight;
                this.renderView.getView().setLayoutParams(lp);
            }
        }
    }

    /**
     * Steps to the next mode, wrapping from AR_ASPECT_WRAP_CONTENT (6) back to AR_16_9_FIT_PARENT
     * (0), resizes, and then notifies the listener.
     */
    public void nextAspectRatio(){
        if(aspectRatioMode!=AR_ASPECT_WRAP_CONTENT)
            aspectRatioMode++;
        else
            aspectRatioMode=AR_16_9_FIT_PARENT;
        refreshAspectRatio();
        if(aspectRatioListener!=null){
            aspectRatioListener.onAspectRatioChanged(aspectRatioMode);
        }
    }

    /**
     * Steps back, wrapping from 0 to 6; here the listener is notified before the resize runs.
     */
    public void previousAspectRatio(){
        if(aspectRatioMode!=AR_16_9_FIT_PARENT)
            aspectRatioMode--;
        else
            aspectRatioMode=AR_ASPECT_WRAP_CONTENT;
        if(aspectRatioListener!=null){
            aspectRatioListener.onAspectRatioChanged(aspectRatioMode);
        }
        refreshAspectRatio();
    }

    public void setOnAspectRatioChangeListener(AspectRatioChangeListener aspectRatioListener){
        this.aspectRatioListener = aspectRatioListener;
    }

    private void refreshAspectRatio(){
        adjustAspectRatio();
    }

    /**
     * Nothing happens when the mode is unchanged. Any int is stored as given, and a value outside
     * 0 to 6 sizes like AR_MATCH_PARENT.
     */
    public void setAspectRatio(int aspectRatio) {
        if (this.aspectRatioMode != aspectRatio) {
            this.aspectRatioMode = aspectRatio;
            if(aspectRatioListener!=null){
                aspectRatioListener.onAspectRatioChanged(aspectRatioMode);
            }
            refreshAspectRatio();
        }
    }

    /**
     * Swaps the render child. The old one has the player's display cleared, its callback removed
     * and its view detached. The new one is added centered at wrap-content size and receives the
     * known size, SAR and rotation. Passing null only removes the current child. A non-null view
     * must be a SurfaceRenderView for the final cast.
     */
    private void setRenderView(RenderView newRenderView) {
        if (renderView != null) {
            if (mediaPlayer != null){
                mediaPlayer.setDisplay((SurfaceHolder)null);
            }

            View renderUIView = renderView.getView();
            renderView.removeRenderCallback(renderCallback);
            renderView = null;
            removeView(renderUIView);
        }

        if (newRenderView == null) {
            return;
        }

        renderView = newRenderView;
        // Size and SAR are passed on only when positive values are already known.
        if (videoWidth > 0 && videoHeight > 0) {
            newRenderView.setVideoSize(videoWidth, videoHeight);
        }
        if (videoSarNum > 0 && videoSarDen > 0) {
            newRenderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
        }

        View renderUIView = renderView.getView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        renderUIView.setLayoutParams(lp);
        addView(renderUIView);

        // renderView already points at the new view, so the identity check in renderCallback
        // accepts its events.
        renderView.addRenderCallback(renderCallback);
        renderView.setVideoRotation(videoRotation);
        ((SurfaceRenderView)renderView).setOnVideoParametersChangeListener(videoParamsListener);
    }

    /*
     * release the media player in any state
     */
    public void release() {
        if (mediaPlayer != null) {
            // stop is called only while playing. The player is then released and dropped, so the
            // calls that follow see no player.
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;

            // Audio focus taken in openVideo is given up, and the surface is painted black. With
            // no player, none of this runs.
            AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);
            clearSurfaceToBlack();
        }
    }

    /**
     * Resets and releases the player without clearing the surface. openVideo passes false, so a
     * PLAYING target set by an earlier start() survives the reopen.
     */
    public void releasePlayer(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
            AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);
        }
    }

    /**
     * Clears the player's display but keeps the player and its state.
     */
    public void detachSurface(){
        if( mediaPlayer != null){
            mediaPlayer.setDisplay((SurfaceHolder) null);
        }
    }

    @Override
    public boolean canPause() {
        return pausable;
    }

    @Override
    public boolean canSeekBackward() {
        return seekBackwardable;
    }

    @Override
    public boolean canSeekForward() {
        return seekForwardable;
    }

    @Override
    public void start() {
        // Before preparation only the target is recorded; onPrepared or onSurfaceChanged then
        // calls start again.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // currentState becomes PAUSED only if the player was actually playing, but targetState is
        // PAUSED in every case, which keeps onPrepared from starting playback.
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                currentState = STATE_PAUSED;
            }
        }
        targetState = STATE_PAUSED;
    }

    /**
     * get the duration of the file.
     *
     * @return the duration in milliseconds, or -1 when not in a playback state.
     */
    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            // The cast to int cannot hold durations above Integer.MAX_VALUE milliseconds, about
            // 24.8 days.
            return (int)mediaPlayer.getDuration();
        }

        return -1;
    }

    /**
     * get current time playing file
     *
     * @return current position in milliseconds, or 0 when not in a playback state
     */
    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int)mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Remember the position to seek to once the player is prepared; in a playback state
     * the player seeks at once and the pending position is cleared.
     *
     * @param milliSeconds the offset in milliseconds from the start.
     */
    @Override
    public void seekTo(int milliSeconds) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(milliSeconds);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = milliSeconds;
        }
    }

    /**
     * check whether the media file is playing.
     *
     * @return true if media player is playing file, false otherwise.
     */
    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    /**
     * @return always 0, the audio session id is not retrieved.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * get the recorded buffer percentage, or 0 when there is no player
     */
    @Override
    public int getBufferPercentage() {
        if(mediaPlayer != null){
            return bufferPercentage;
        }
        return 0;
    }

    /**
     * Register a callback to be invoked when the end of a media file has been reached during
     * playback.
     *
     * @param l the callback that will be run
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    private MediaPlayer.OnCompletionListener internalCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // PLAYBACK_COMPLETED still counts as a playback state, so a later start() goes
                    // straight to the player.
                    currentState = STATE_PLAYBACK_COMPLETED;
                    targetState = STATE_PLAYBACK_COMPLETED;

                    if (onCompletionListener != null) {
                        // The view's current player is passed on, not the callback's argument.
                        onCompletionListener.onCompletion(mediaPlayer);
                    }
                }
            };

    /**
     * Register a callback to be invoked when an error occurs during playback or setup.  If no
     * listener is specified, or if the listener returned false, VideoView will inform the user
     * of any errors.
     *
     * @param l The callback that will be run
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    private MediaPlayer.OnErrorListener internalErrorListener =
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
                    // Both states become ERROR, so isInPlaybackState turns false and start() only
                    // records a target.
                    Log.d(logTag, "Error: " + framework_err + "," + impl_err);
                    currentState = STATE_ERROR;
                    targetState = STATE_ERROR;

                    // A user listener that returns true marks the error as handled, and the dialog
                    // is skipped.
                    if ((onErrorListener != null) &&
                            onErrorListener.onError(mediaPlayer, framework_err, impl_err)) {
                        return true;
                    }

            /* Otherwise show an error dialog while attached to a window. */
                    if (getWindowToken() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                 builder.setMessage("Error").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                /* The error was not handled by a listener, so
                                                * at least inform them that the video is over.
                                                */
                                if (onCompletionListener != null) {
                                    onCompletionListener.onCompletion(mediaPlayer);
                                }
                            }
                        });
                        // The dialog cannot be cancelled with back or an outside tap, so
                        // dismissing it goes through the OK button and its completion callback.
                        builder.setCancelable(false);
                        builder.show();
                    }
                    // The error is always reported as handled.
                    return true;
                }
            };

    /**
     * Register a callback to be invoked to communicate some info and/or warning about the
     * media or its playback.
     *
     * @param l the callback that will be run
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    private MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
            // The user listener sees every info event first; its return value is ignored, and true
            // is always returned.
            if (onInfoListener != null) {
                onInfoListener.onInfo(mp, arg1, arg2);
            }

            // Codes are only logged, except for the rotation change.
            switch (arg1) {
                case 800:
                    Log.d(logTag, "MEDIA_INFO_BAD_INTERLEAVING:");
                    break;
                case 802:
                    Log.d(logTag, "MEDIA_INFO_METADATA_UPDATE:");
                    break;
                case 901:
                    Log.d(logTag, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                    break;
                case 902:
                    Log.d(logTag, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                    break;
                case 700:
                    Log.d(logTag, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                    break;
                case 3:
                    Log.d(logTag, "MEDIA_INFO_VIDEO_RENDERING_START:");
                    break;
                case 10002:
                    Log.d(logTag, "MEDIA_INFO_AUDIO_RENDERING_START:");
                    break;
                case 10001:
                    // The rotation is stored so that setRenderView can apply it to a later render
                    // view, and it is also pushed to the current render view now.
                    videoRotation = arg2;
                    Log.d(logTag, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + arg2);
                    if (renderView != null) {
                        renderView.setVideoRotation(arg2);
                    }
                    break;
                case 701:
                    Log.d(logTag, "MEDIA_INFO_BUFFERING_START:");
                    break;
                case 702:
                    Log.d(logTag, "MEDIA_INFO_BUFFERING_END:");
                    break;
                case 703:
                    Log.d(logTag, "MEDIA_INFO_NETWORK_BANDWIDTH: " + arg2);
                    break;
                case 801:
                    Log.d(logTag, "MEDIA_INFO_NOT_SEEKABLE:");
                    break;
            }
            return true;
        }
    };

    /**
     * Register a callback to be invoked when the media file
     * is loaded and ready to go.
     *
     * @param l The callback that will be run
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    /**
     * The string is parsed as a URI and opened without headers.
     */
    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        setVideoSource(uri, null);
    }

    private MediaPlayer.OnSeekCompleteListener internalSeekListener =
            new MediaPlayer.OnSeekCompleteListener() {
            };

    /**
     * Each callback first checks that the holder belongs to the current render view, and ignores
     * events that come from a replaced one.
     */
    private RenderView.RenderCallback renderCallback = new RenderView.RenderCallback() {
        @Override
        public void onSurfaceDestroyed(RenderView.RenderHolder holder) {
            if (holder.getRenderView() != renderView) {
                Log.e(logTag, "onSurfaceDestroyed: unmatched render callback\n");
                return;
            }

            // Without a holder, openVideo will not create a player until a new surface arrives;
            // the existing player keeps its state but loses its display.
            renderHolder = null;
            detachSurface();
        }

        @Override
        public void onSurfaceCreated(RenderView.RenderHolder holder, int width, int height) {
            if (holder.getRenderView() != renderView) {
                Log.e(logTag, "onSurfaceCreated: unmatched render callback\n");
                return;
            }

            renderHolder = holder;
            // An existing player only needs the new surface; otherwise the holder may have been
            // the last thing openVideo was waiting for.
            if (mediaPlayer != null) {
                bindDisplay(mediaPlayer, holder);
            } else {
                openVideo();
            }
        }

        @Override
        public void onSurfaceChanged(RenderView.RenderHolder holder, int format, int width, int height) {
            if (holder.getRenderView() != renderView) {
                Log.e(logTag, "onSurfaceChanged: unmatched render callback\n");
                return;
            }


            // Playback starts only when a start is pending and either the surface size equals the
            // video size or the render view reports no ready surface. For example, a 1280x720
            // video starts on a 1280x720 surface but waits on a ready 1920x1080 one.
            boolean isValidState = (targetState == STATE_PLAYING);
            boolean hasValidSize = !renderView.isSurfaceReady() || (videoWidth == width && videoHeight == height);
            if (mediaPlayer != null && isValidState && hasValidSize) {
                // In a playback state this seekTo seeks and clears the pending position.
                if (seekWhenPrepared != 0) {
                    seekTo(seekWhenPrepared);
                }
                start();
            }
        }
    };

    /**
     * Receives the new mode number after each change made through nextAspectRatio,
     * previousAspectRatio or setAspectRatio.
     */
    public interface AspectRatioChangeListener{
        public void onAspectRatioChanged(int aspectRatio);
    }
}
