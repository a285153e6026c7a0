/*
 * Plays app sounds through two paths: a single MediaPlayer for one current sound at a time, and a
 * SoundPool for short effects preloaded and looked up by resource id. It also reads the ringer
 * mode, vibrates, and reads or sets stream volume. The shared fields persist across calls, so
 * order matters: initializeSoundPool must run before preloadSound, which must run before
 * playPreloadedSound. release tears down both players and clears the map, so initializeSoundPool
 * is needed again after it.
 */
package unnamed

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

object SoundManager {
    private var mediaPlayer: MediaPlayer? = null
    private var soundPool: SoundPool? = null
    /**
     * Maps the caller's resource id to the sample id returned by SoundPool.load; only release
     * clears it.
     */
    private val loadedSounds = mutableMapOf<Int, Int>()

    // 初始化SoundPool用于短音效
    fun initializeSoundPool() {
        soundPool = SoundPool.Builder()
            .setMaxStreams(4)
            .build()
            .apply {
                setOnLoadCompleteListener { _, _, _ -> }
            }
    }

    // 自适应震动+播放
    fun playSoundWithSmartVibration(context: Context,
                                    soundResourceId: Int,
                                    vibrateDuration: Long = 20L) {

        Log.d("braroRex","playSoundWithSmartVibration")

        // The sound plays whatever the ringer mode is; vibration is added only when isPhoneMuted
        // reports silent or vibrate mode.
        playSound(context, soundResourceId)

        // 检查手机是否静音
        if (isPhoneMuted(context)) {
            vibrate(context, vibrateDuration)
        }
    }

    // 播放MediaPlayer（适合较长音频）
    fun playSound(context: Context,
                          soundResourceId: Int,
                          completionListener: (() -> Unit)? = null) {
        // Keeps at most one MediaPlayer by stopping and releasing any previous one before creating
        // the next.
        stopCurrentSound()
        try {
            mediaPlayer = MediaPlayer.create(context, soundResourceId).apply {
                // Inside apply, release() resolves to the MediaPlayer's own release, so the player
                // frees itself and clears the field when it finishes.
                this.setOnCompletionListener {
                    completionListener?.invoke()
                    release()
                    mediaPlayer = null
                }
                this.setOnErrorListener { _, _, _ ->
                    completionListener?.invoke()
                    release()
                    mediaPlayer = null
                    // Returning true marks the error as handled, so the completion listener does
                    // not also fire and the callback runs once.
                    true
                }
                start()
            }
        } catch (e: Exception) {
            // The callback still fires when creation or start throws, so a caller waiting on it is
            // not left waiting.
            e.printStackTrace()
            completionListener?.invoke()
        }
    }

    // 预加载短音效
    fun preloadSound(context: Context, soundResourceId: Int) {
        // When soundPool is null, nothing is stored.
        soundPool?.load(context, soundResourceId, 1)?.let { soundId ->
            loadedSounds[soundResourceId] = soundId
        }
    }

    // 播放预加载的短音效
    fun playPreloadedSound(soundResourceId: Int, volume: Float = 1.0f) {
        // Unknown ids play nothing; the arguments are equal left and right volume, priority 1,
        // loop 0 to play once, and rate 1.0.
        loadedSounds[soundResourceId]?.let { soundId ->
            soundPool?.play(soundId, volume, volume, 1, 0, 1.0f)
        }
    }

    // 判断手机是否静音
    fun isPhoneMuted(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT ||
                audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE
    }

    // 获取当前的音频模式
    fun getRingerMode(context: Context): Int {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.ringerMode
    }

    // 震动功能
    fun vibrate(context: Context, duration: Long = 20L) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        vibrator?.let {
            if (it.hasVibrator()) {
                // VibrationEffect exists from API 26, so older devices use the duration-only
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    it.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION") it.vibrate(duration)
                }
            }
        }
    }

    // 停止当前正在播放的声音
    fun stopCurrentSound() {
        mediaPlayer?.apply {
            if (isPlaying) {
                stop()
            }
            release()
        }
        mediaPlayer = null
    }

    // 设置音量
    fun setVolume(context: Context, volume: Float, streamType: Int = AudioManager.STREAM_MUSIC) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(streamType)
        // The volume is a fraction of the maximum, for example 0.5 × 15 = 7.5, truncated to 7;
        // flags 0 shows no UI.
        val targetVolume = (volume * maxVolume).toInt()
        audioManager.setStreamVolume(streamType, targetVolume, 0)
    }

    // 获取当前音量
    fun getCurrentVolume(context: Context, streamType: Int = AudioManager.STREAM_MUSIC): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = audioManager.getStreamVolume(streamType)
        val maxVolume = audioManager.getStreamMaxVolume(streamType)
        // Inverse of setVolume, so 7 of 15 returns about 0.467.
        return currentVolume.toFloat() / maxVolume.toFloat()
    }

    // 判断是否正在播放
    fun isPlaying(): Boolean {
        return mediaPlayer?.isPlaying ?: false
    }

    // 暂停播放
    fun pauseSound() {
        mediaPlayer?.pause()
    }

    // 恢复播放
    fun resumeSound() {
        mediaPlayer?.start()
    }

    // 释放所有资源
    fun release() {
        stopCurrentSound()
        soundPool?.release()
        soundPool = null
        loadedSounds.clear()
    }
}
