/*
 * Plays a gift overlay on top of the current activity, either an SVGA animation (type 4) or an mp4
 * video (type 5), with optional audio. onCommand resolves the animation URL and then the audio URL
 * to local files on an IO thread. It reuses cached copies named by each URL's MD5, downloads the
 * rest synchronously, and gathers the results into a Pair. On the main thread the pair goes to
 * showGiftSVGAUI or showGiftVideoUI. Each of those replaces any earlier overlay of its kind, sizes
 * and places a new one in the window's decor view, starts playback and audio, and removes the
 * overlay when playback ends.
 */
package org.cocos2dx.javascript.jsb.commandin.giftplayer;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.talvavia.bombcat.R;
import com.talvavia.giftplayer.GiftVideoView;
import com.talvavia.network.utils.DigestUtil;
import com.talvavia.network.utils.LogUtil;

import io.reactivex.Observable;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.common.downloader.FileDownloader;
import org.cocos2dx.javascript.common.lang.Pair;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;

public class GiftPlayerCommandIn extends BaseCommandIn {

    /**
     * Marked transient so serialization of the command skips it; onCommand sets it, and the later
     * steps all use this one captured activity.
     */
    public transient Activity activity;

    /**
     * Only 4 and 5 show anything; any other value still resolves and downloads the files and then
     * displays nothing.
     */
    public int type; // 播放动画的类型：4 - 礼物动画(SVGA)； 5 - 礼物动画(mp4视频)
    public String url; // 动画资源url（先下载再播放）
    public String audioUrl; // 声音资源url，可为null
    /**
     * When null, the overlay stays where layout puts it; otherwise the value is applied through
     * setX in pixels.
     */
    public Integer x = null; // 播放位置左上角的x坐标
    public Integer y = null; // 播放位置左上角的y坐标
    /**
     * Defaults to MATCH_PARENT, and any value of zero or less is turned back into MATCH_PARENT
     * when the overlay is built.
     */
    public int width = ViewGroup.LayoutParams.MATCH_PARENT; // 播放的宽度
    public int height = ViewGroup.LayoutParams.MATCH_PARENT; // 播放的高度

    @Override
    public String getCommandName() {
        return "playAnimation";
    }

    @Override
    public void onCommand() {
        // Captured before the chain starts, because the mapper reads its cache dir on the IO
        // thread and the UI methods attach views to it later.
        activity = BombApplication.getCurrentActivity();

        // concat keeps order, so the animation URL is always resolved before the audio URL; the
        // audio part is an empty stream when audioUrl is null.
        Observable
                .concat(
                        Observable.just(url),
                        audioUrl != null ? Observable.just(audioUrl) : Observable.empty()
                )
                .subscribeOn(Schedulers.io())
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String url) throws Exception {
                        //先看本地是否存在
                        String name = DigestUtil.md5(url);
                        File dir = new File(activity.getCacheDir(), "1");
                        File file = new File(dir, name);
                        if (file.exists()) {
                            return file;
                        }

                        //本地没有缓存，同步下载
                        return new FileDownloader().downloadSync(
                                url,
                                file.getParent(),
                                file.getName(),
                                null);

                    }
                }).collect(new Callable<Pair<File, File>>() {
                    @Override
                    public Pair<File, File> call() throws Exception {
                        // Starts with both slots empty; collect turns the stream into a single
                        // Pair emitted once every URL has been resolved.
                        return new Pair<>();
                    }
                }, new BiConsumer<Pair<File, File>, File>() {
                    @Override
                    public void accept(Pair<File, File> p, File file) throws Exception {
                        // Arrival order decides the slot: the first file is the animation and a
                        // second one the audio. Without audioUrl, second stays null, and both UI
                        // methods handle a null audio file.
                        if (p.first == null) {
                            p.first = file;
                        } else {
                            p.second = file;
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Pair<File, File>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Pair<File, File> p) {
                        if (type == 4) {
                            // svga
                            showGiftSVGAUI(activity, p.first, p.second, x, y, width, height);
                        } else if (type == 5) {
                            // mp4
                            showGiftVideoUI(activity, p.first, p.second, x, y, width, height);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * Builds and plays an SVGA overlay. Any view with the SVGA container id is removed first, so a
     * new gift replaces one still on screen. A missing animation file returns right after that
     * removal.
     */
    private void showGiftSVGAUI(final Activity activity, File svgaFile, File audioFile, Integer x, Integer y, int width, int height) {
        ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup findView = container.findViewById(R.id.gift_svga_container);
        if (findView != null) {
            container.removeView(findView);
        }

        if (!svgaFile.exists()) {
            return;
        }

        // Inflating against the container without attaching gives the layout root its params,
        // which the code below then resizes.
        ViewGroup giftGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.play_gift_svga_container, container, false);

        ViewGroup.LayoutParams layoutParams = giftGroup.getLayoutParams();
        if (layoutParams == null) {
            // Both branches apply the same rule: a width or height of zero or less becomes
            // MATCH_PARENT. For example, width 0 with height 300 gives a full-width overlay 300 px
            // high; WRAP_CONTENT is negative, so it also becomes MATCH_PARENT.
            if (width <= 0) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (height <= 0) {
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            layoutParams = new ViewGroup.LayoutParams(width, height);
        } else {
            if (width <= 0) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (height <= 0) {
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            layoutParams.width = width;
            layoutParams.height = height;
        }

        giftGroup.setLayoutParams(layoutParams);
        // x and y are applied independently, so giving only one moves the overlay along that axis
        // alone.
        if (x != null) {
            giftGroup.setX(x);
        }
        if (y != null) {
            giftGroup.setY(y);
        }
        container.addView(giftGroup);

        // 播放SVGA动画
        final SVGAImageView svgaImageView = giftGroup.findViewById(R.id.svga_view);
        if (svgaFile.exists()) {
            // The shared parser is initialized with the activity before it decodes.
            SVGAParser.Companion.shareParser().init(activity);
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(svgaFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Decoding is asynchronous; the drawable is set and the animation starts only in
            // onComplete.
            SVGAParser.Companion.shareParser().decodeFromInputStream(inputStream, svgaFile.getAbsolutePath(), new SVGAParser.ParseCompletion() {
                @Override
                public void onComplete(SVGAVideoEntity videoItem) {
                    SVGADrawable drawable = new SVGADrawable(videoItem);
                    svgaImageView.setImageDrawable(drawable);
                    svgaImageView.startAnimation();
                }

                @Override
                public void onError() {
                    // 解析失败时不会播放结束，移除本次的浮层
                    container.removeView(giftGroup);
                }

            }, true);
        } else {
            LogUtil.e("mp4视频本地文件不存在");
        }

        // Audio plays only when an audio file was resolved and exists. prepareAsync prepares it in
        // the background, and the prepared listener starts it, independently of when the animation
        // starts.
        if (audioFile != null && audioFile.exists()) {
            // 播放音频
            final MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            try {
                mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
            svgaImageView.setCallback(new SVGACallback() {
                @Override
                public void onPause() {
                }

                @Override
                public void onFinished() {
                    // The player is stopped and released only here, so it lives until the
                    // animation finishes. The overlay is then found by id rather than by
                    // reference, which removes whatever view holds that id at that moment.
                    mediaPlayer.stop();
                    mediaPlayer.release();

                    ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
                    ViewGroup findView = container.findViewById(R.id.gift_svga_container);
                    if (findView != null) {
                        container.removeView(findView);
                    }
                }

                @Override
                public void onRepeat() {
                }

                @Override
                public void onStep(int i, double v) {
                }
            });
        } else {
            LogUtil.e("gift音频本地文件不存在");
            // Without audio, the finish callback only removes the overlay.
            svgaImageView.setCallback(new SVGACallback() {
                @Override
                public void onPause() {
                }

                @Override
                public void onFinished() {
                    ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
                    ViewGroup findView = container.findViewById(R.id.gift_svga_container);
                    if (findView != null) {
                        container.removeView(findView);
                    }
                }

                @Override
                public void onRepeat() {
                }

                @Override
                public void onStep(int i, double v) {
                }
            });
        }
    }

    /**
     * Follows the same flow as showGiftSVGAUI for an mp4 overlay, with its own container id and
     * layout. Because the two ids differ, a video overlay and an SVGA overlay do not replace each
     * other.
     */
    private void showGiftVideoUI(final Activity activity, File videoFile, File audioFile, Integer x, Integer y, int width, int height) {
        ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup findView = container.findViewById(R.id.gift_video_container);
        if (findView != null) {
            container.removeView(findView);
        }

        if (!videoFile.exists()) {
            return;
        }

        ViewGroup giftGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.play_gift_video_container, container, false);

        ViewGroup.LayoutParams layoutParams = giftGroup.getLayoutParams();
        if (layoutParams == null) {
            if (width <= 0) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (height <= 0) {
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            layoutParams = new ViewGroup.LayoutParams(width, height);
        } else {
            if (width <= 0) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (height <= 0) {
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            layoutParams.width = width;
            layoutParams.height = height;
        }

        giftGroup.setLayoutParams(layoutParams);
        if (x != null) {
            giftGroup.setX(x);

        }
        if (y != null) {
            giftGroup.setY(y);
        }
        container.addView(giftGroup);

        // 播放视频
        GiftVideoView giftVideoView = giftGroup.findViewById(R.id.gift_video_view);
        if (videoFile.exists()) {
            giftVideoView.setVideoFromSD(videoFile.getAbsolutePath());
        } else {
            LogUtil.e("mp4视频本地文件不存在");
        }

        if (audioFile != null && audioFile.exists()) {
            // 播放音频
            final MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            try {
                mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The end of the video drives cleanup: the audio player is stopped and released, then
            // any view with the video container id is removed.
            giftVideoView.setOnVideoEndedListener(new GiftVideoView.OnVideoEndedListener() {
                @Override
                public void onVideoEnded() {
                    mediaPlayer.stop();
                    mediaPlayer.release();

                    ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
                    ViewGroup findView = container.findViewById(R.id.gift_video_container);
                    if (findView != null) {
                        container.removeView(findView);
                    }
                }
            });
        } else {
            LogUtil.e("gift音频本地文件不存在");
            // Without audio, the end of the video only removes the overlay.
            giftVideoView.setOnVideoEndedListener(new GiftVideoView.OnVideoEndedListener() {
                @Override
                public void onVideoEnded() {
                    ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
                    ViewGroup findView = container.findViewById(R.id.gift_video_container);
                    if (findView != null) {
                        container.removeView(findView);
                    }
                }
            });
        }
    }

}
