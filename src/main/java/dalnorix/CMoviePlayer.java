/*
 * Plays a full-screen movie in a VideoView laid over the activity's content, with every view
 * operation posted to the main thread. Create resets the shared state, then builds the views and
 * points them at a packaged raw resource. The first prepared callback swaps the player's source to
 * an mp4 under the app's files directory and prepares again, and the second callback starts
 * playback. Pause records the elapsed playback time and suspends, while Resume clears the counter
 * and sets needsSetup, so the same two-step prepare runs again and seeks back to the saved
 * position. StopPlayback, also called on completion or setup failure, removes both views and
 * closes the file stream.
 */
package dalnorix;

import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CMoviePlayer {
    // ムービー再生
    public VideoView     videoView    = null;
    public LinearLayout  overlay      = null;
    /**
     * True from Create until the second prepared callback or a setup failure; while set, IsPlay
     * reports playing even though nothing is on screen yet.
     */
    public boolean       preparing    = true;
    /**
     * When true, the next prepared callback replaces the data source with the movie file; Resume
     * sets it again because resuming reopens the view's own source.
     */
    public boolean       needsSetup   = true;
    /**
     * Counts prepared callbacks since Create or Resume; playback starts when it reaches 2.
     */
    public int           preparedCount= 0;
    public boolean       paused       = false;
    /**
     * Playback position in milliseconds, built from wall-clock time between start and pause rather
     * than read from the player.
     */
    public int           pausedPosition = 0;
    /**
     * Wall-clock milliseconds at the most recent start; Pause subtracts it to find how long the
     * movie has played.
     */
    public long          startTime    = 0;

    // アセット
    public FileInputStream m_FileInputStream    = null;
    public FileDescriptor  m_FileDes            = null;

    /**
     * Returns before the views exist: videoView stays null until the posted runnable runs on the
     * main thread.
     */
    public void Create() {
        preparing = true;
        needsSetup = true;
        preparedCount = 0;
        m_FileInputStream = null;
        paused = false;
        pausedPosition = 0;
        startTime = 0;

        // VideoViewの実行だけはメインスレッドで行う
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                videoView = new VideoView(spActivity.ms_spActivity);
                // The first prepare of this resource only serves to trigger onPrepared, where the
                // source is replaced by the file.
                videoView.setVideoURI(Uri.parse("android.resource://" + spActivity.ms_spActivity.getPackageName() + "/" + R.raw.logo));
                // Places the video surface above the window so it is not hidden behind other
                // content.
                videoView.setZOrderOnTop(true);
                videoView.setTranslationX(0);
                videoView.setTranslationY(0);
                videoView.setBackgroundColor(Color.TRANSPARENT);
                overlay = new LinearLayout(spActivity.ms_spActivity);
                overlay.setBackgroundColor(Color.TRANSPARENT);

                Point realSize = new Point();
                // Real size includes system bar areas, so the aspect test uses the whole physical
                // display.
                spActivity.ms_display.getRealSize(realSize);

                // ワイドなら16:9の領域に合わせる
                double aspect = (double)realSize.x / (double)realSize.y;
                // Example: a 2400x1080 display gives 2.22, above 1.78, so videoW is 2401 and
                // videoH is 2401*9/16 = 1350 by integer division; the centred box is taller than
                // the screen and its top and bottom fall outside it. Exactly 16:9, such as
                // 1920x1080, is not greater and takes the match-parent branch.
                if (aspect > 16.0 / 9.0) {
                    int videoW = realSize.x + 1;
                    int videoH = videoW * 9 / 16;
                    // Turning off clipping lets children of the oversized overlay draw past its
                    // bounds.
                    overlay.setClipChildren(false);
                    overlay.setClipToPadding(false);
                    // The overlay is added first, so the video view added next sits above it in
                    // the content frame.
                    spActivity.ms_spActivity.addContentView(overlay, new FrameLayout.LayoutParams(videoW, videoH, Gravity.CENTER));
                    spActivity.ms_spActivity.addContentView(videoView, new FrameLayout.LayoutParams(videoW, videoH, Gravity.CENTER));
                }
                else {
                    spActivity.ms_spActivity.addContentView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                    spActivity.ms_spActivity.addContentView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                }

                // First call (needsSetup true): the source is swapped and prepareAsync queued,
                // preparedCount becomes 1 and nothing starts. The second call, from that
                // prepareAsync, finds needsSetup false, raises the count to 2 and starts.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if (needsSetup) {
                            // データソースをファイルに差し替えて準備し直す
                            try {
                                // Stop then reset return the player to its idle state, which
                                // setDataSource requires.
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                                if (m_FileInputStream != null) m_FileInputStream.close();    // 再開前のストリームを閉じる
                                m_FileInputStream = new FileInputStream(new File(spActivity.ms_spActivity.getFilesDir().getPath() + "/assets/movie/KaguraOP.mp4"));
                                mediaPlayer.setDataSource(m_FileInputStream.getFD());
                                // Binds the new source to the VideoView's surface so frames reach
                                // the view.
                                mediaPlayer.setDisplay(videoView.getHolder());
                                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                                mediaPlayer.setScreenOnWhilePlaying(true);
                                // Asynchronous prepare ends by calling this same listener again,
                                // which is the second call that starts playback.
                                mediaPlayer.prepareAsync();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                // Clearing preparing stops IsPlay from reporting true on a movie
                                // that will never start.
                                preparing = false;
                                StopPlayback();
                            } catch (IOException e) {
                                e.printStackTrace();
                                preparing = false;
                                StopPlayback();
                            }
                            // Cleared even after a failure, so a later prepared callback does not
                            // retry the swap.
                            needsSetup = false;
                        }

                        if (++preparedCount >= 2) {
                            // 2回目でStart
                            mediaPlayer.start();
                            // Taken right after start so Pause can measure elapsed time from it.
                            startTime = System.currentTimeMillis();
                            preparing = false;
                            // Only true here after Pause then Resume, since Create clears it.
                            if (paused) {
                                // 一時停止した位置から再生
                                mediaPlayer.seekTo(pausedPosition);
                                paused = false;
                            }
                        }

                        // シーク完了後に再生
                        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mediaPlayer) {
                                mediaPlayer.start();
                            }
                        });
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Reaching the end removes the views the same way an explicit stop does.
                        StopPlayback();
                    }
                });
            }
        });
    }
    /**
     * Same flow as Create, but the file is movie_name + ".mp4" in the same folder, and startTime
     * is left as it was.
     */
    public void Create(String movie_name) {
        preparing = true;
        needsSetup = true;
        preparedCount = 0;
        m_FileInputStream = null;
        paused = false;
        pausedPosition = 0;

        // VideoViewの実行だけはメインスレッドで行う
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                videoView = new VideoView(spActivity.ms_spActivity);
                videoView.setVideoURI(Uri.parse("android.resource://" + spActivity.ms_spActivity.getPackageName() + "/" + R.raw.logo));
                videoView.setZOrderOnTop(true);
                videoView.setTranslationX(0);
                videoView.setTranslationY(0);
                videoView.setBackgroundColor(Color.TRANSPARENT);
                overlay = new LinearLayout(spActivity.ms_spActivity);
                overlay.setBackgroundColor(Color.TRANSPARENT);

                Point realSize = new Point();
                spActivity.ms_display.getRealSize(realSize);

                // ワイドなら16:9の領域に合わせる
                double aspect = (double)realSize.x / (double)realSize.y;
                if (aspect > 16.0 / 9.0) {
                    int videoW = realSize.x + 1;
                    int videoH = videoW * 9 / 16;
                    overlay.setClipChildren(false);
                    overlay.setClipToPadding(false);
                    spActivity.ms_spActivity.addContentView(overlay, new FrameLayout.LayoutParams(videoW, videoH, Gravity.CENTER));
                    spActivity.ms_spActivity.addContentView(videoView, new FrameLayout.LayoutParams(videoW, videoH, Gravity.CENTER));
                }
                else {
                    spActivity.ms_spActivity.addContentView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                    spActivity.ms_spActivity.addContentView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                }

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if (needsSetup) {
                            // データソースをファイルに差し替えて準備し直す
                            try {
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                                // Example: movie_name "intro" gives
                                // <filesDir>/assets/movie/intro.mp4.
                                String file_path = spActivity.ms_spActivity.getFilesDir().getPath() + "/assets/movie/" + movie_name + ".mp4";
                                if (m_FileInputStream != null) m_FileInputStream.close();    // 再開前のストリームを閉じる
                                m_FileInputStream = new FileInputStream(new File(file_path));
                                mediaPlayer.setDataSource(m_FileInputStream.getFD());
                                mediaPlayer.setDisplay(videoView.getHolder());
                                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                                mediaPlayer.setScreenOnWhilePlaying(true);
                                mediaPlayer.prepareAsync();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                preparing = false;
                                // A missing or unreadable file tears down the views instead of
                                // leaving the placeholder on screen.
                                StopPlayback();
                            } catch (IOException e) {
                                e.printStackTrace();
                                preparing = false;
                                StopPlayback();
                            }
                            needsSetup = false;
                        }

                        // The start threshold is the same as in the other Create.
                        if (++preparedCount >= 2) {
                            // 2回目でStart
                            mediaPlayer.start();
                            startTime = System.currentTimeMillis();
                            preparing = false;
                            if (paused) {
                                // 一時停止した位置から再生
                                mediaPlayer.seekTo(pausedPosition);
                                paused = false;
                            }
                        }

                        // シーク完了後に再生
                        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mediaPlayer) {
                                mediaPlayer.start();
                            }
                        });
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        StopPlayback();
                    }
                });
            }
        });
    }

    /**
     * True from the posted pause runnable until the prepared callback that seeks back.
     */
    public boolean IsPause() { return paused; }

    /**
     * Reports true during setup, then asks the view; returns false once StopPlayback's runnable
     * has cleared videoView.
     */
    public boolean IsPlay() {
        if (preparing) return true;
        if (videoView != null) return videoView.isPlaying();
        return false;
    }

    public void Pause() {
        // Checked on the caller's thread; during setup IsPlay is true, so a pause before playback
        // is still accepted.
        if (IsPlay() == false) return;    // 再生していなければ何もしない

        // VideoViewの実行だけはメインスレッドで行う
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    // 動画停止
                    if (!preparing) pausedPosition += (int)(System.currentTimeMillis() - startTime);
                    // pausedPosition grows by the time played since the last start, and not while
                    // still preparing. For example, start at 10000 ms and pause at 13500 ms adds 3500.
                    videoView.suspend();
                    // Lets Resume proceed and tells the next second prepared callback to seek to
                    // pausedPosition.
                    paused = true;
                }
            }
        });
    }

    public void Resume() {
        // Without a prior Pause there is no saved position, so nothing is done.
        if (paused == false) return;    // 一時停止状態でなければ何もしない

        // VideoViewの実行だけはメインスレッドで行う
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    // 動画再開
                    preparedCount = 0;
                    // The view reopens its own source, so the next prepared callback arrives on
                    // the main thread after needsSetup below is already true.
                    videoView.resume();
                    needsSetup = true;  // 次の準備完了時にデータソースを設定し直す
                }
            }
        });
    }

    /**
     * Safe to call more than once: after the first runnable clears videoView, later ones do
     * nothing.
     */
    public void StopPlayback() {
        // VideoViewの実行だけはメインスレッドで行う
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    // Viewを除去してnullに
                    ((ViewGroup)videoView.getParent()).removeView(videoView);
                    // Stopped after removal from the layout, so the view is off screen before its
                    // player is released.
                    videoView.stopPlayback();
                    videoView = null;
                    ((ViewGroup)overlay.getParent()).removeView(overlay);
                    overlay.destroyDrawingCache();
                    overlay = null;
                    // Cleared together with the views so no descriptor reference outlives the
                    // teardown.
                    m_FileDes = null;
                    // The stream is closed but the field keeps its reference until the next Create
                    // resets it.
                    if (m_FileInputStream != null) {
                        try {
                            m_FileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
