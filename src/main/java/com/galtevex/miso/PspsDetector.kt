/*
 * Captures 44.1 kHz mono audio on a daemon thread, in 1024-sample frames. Each frame is windowed
 * and FFT'd, then reduced to two band levels in dB, and those levels feed a state machine that
 * tracks slow background floors, groups consecutive loud frames into blips and counts blips of
 * valid width. State is shared through `running`: `start` resets the machine before setting it,
 * `stop` only clears it, and the loop thread releases the recorder when it sees the change.
 */
package com.galtevex.miso

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.sin

/**
 * Listens on the microphone for a "ps-ps" call: short hiss bursts in the
 * 3.5–10 kHz band that also rise above the voice band (150 Hz–2 kHz) more than
 * the voice band itself rises. Only repeated bursts count, not one-off chirps;
 * when enough of them arrive close together, [onCall] runs on the main thread.
 */
class PspsDetector(private val context: Context, private val onCall: () -> Unit) {

    /**
     * Detection runs on the capture thread, so `onCall` is posted through this handler to reach
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var running = false
    private var thread: Thread? = null

    val listening get() = running

    /** Starts the listening loop. Returns false when the mic is unavailable
     *  (no permission, or the capture source fails to initialize on this phone). */
    fun start(): Boolean {
        if (running) return true
        // Waits up to 300 ms for a previous loop to exit and release its recorder before a new one
        // is opened.
        thread?.join(300)
        thread = null
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) return false
        val rate = 44100
        val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) return false
        val rec = try {
            // The buffer holds at least eight frames (8192 samples), so short stalls in reading do
            // not overrun it.
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, FRAME * 8))
        } catch (e: Exception) { return false }
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return false }
        try { rec.startRecording() } catch (e: Exception) { rec.release(); return false }
        // Reset happens before `running` is set and the thread starts. The NaN floors make the
        // first analysed frame reseed both baselines.
        hissFloor = Float.NaN; voiceFloor = Float.NaN
        burstStart = -1f; bursts.clear(); quietUntil = 0f
        running = true
        thread = Thread({ listen(rec) }, "Miso ps-ps").apply { isDaemon = true; start() }
        return true
    }

    fun stop() { running = false } // the loop thread closes the capture itself

    private fun listen(rec: AudioRecord) {
        // Hann window, which reduces spectral leakage from loud low frequencies into the hiss
        // bins.
        val win = FloatArray(FRAME) { i ->
            (0.5 - 0.5 * cos(2.0 * Math.PI * i / (FRAME - 1))).toFloat()
        }
        val short = ShortArray(FRAME)
        val re = FloatArray(FRAME); val im = FloatArray(FRAME)
        val hissBins = range(3_500, 10_000)
        val voiceBins = range(150, 2_000)
        // 1024 × 1000 / 44100 ≈ 23.2 ms of audio per step; `t` advances by this, not by wall-clock
        // time.
        val hop = FRAME * 1000f / 44100f // frame advance in ms (no overlap)
        try {
            var t = 0f
            while (running) {
                var got = 0
                // Partial reads accumulate until the frame is full. A negative return is an error
                // code and ends the loop, and `finally` still releases the recorder.
                while (got < FRAME && running) {
                    val n = rec.read(short, got, FRAME - got)
                    if (n < 0) return
                    got += n
                }
                if (!running) break
                t += hop
                for (i in 0 until FRAME) { re[i] = short[i] / 32768f * win[i]; im[i] = 0f }
                fft(re, im)
                step(level(re, im, hissBins), level(re, im, voiceBins), t, hop)
            }
        } finally {
            try { rec.stop() } catch (e: Exception) {}
            rec.release()
        }
    }

    private fun level(re: FloatArray, im: FloatArray, bins: IntRange): Float {
        var sum = 0.0
        for (i in bins) sum += re[i] * re[i] + im[i] * im[i]
        // Mean power per bin in dB. The 1e-20 keeps silence finite at −200 dB instead of
        // −infinity.
        return (10 * log10(sum / (bins.last - bins.first + 1) + 1e-20)).toFloat()
    }

    // --- burst state machine ---
    private var hissFloor = Float.NaN
    private var voiceFloor = Float.NaN
    private var burstStart = -1f
    private var burstLast = 0f
    private val bursts = ArrayDeque<Float>()
    private var quietUntil = 0f

    private fun step(hiss: Float, voice: Float, t: Float, hop: Float) {
        if (hissFloor.isNaN()) { hissFloor = hiss; voiceFloor = voice }
        val hisRise = hiss - hissFloor
        val voiRise = voice - voiceFloor
        // Example: hiss up 15 dB and voice up 5 dB gives a margin of 10 > 6, so the frame is a
        // blip. Voice up 10 dB gives a margin of 5, so speech-like broadband noise is rejected.
        val isBlip = hisRise > HISS_RISE && (hisRise - voiRise) > VOICE_MARGIN
        if (!isBlip && burstStart < 0f) { // floors track background only outside blips
            // The floors fall fast (0.08) and rise slowly (0.01). A frame 10 dB above the floor
            // lifts it only 0.1 dB, so brief sounds barely move the baseline.
            hissFloor += (hiss - hissFloor) * (if (hiss < hissFloor) 0.08f else 0.01f)
            voiceFloor += (voice - voiceFloor) * (if (voice < voiceFloor) 0.08f else 0.01f)
        }
        if (isBlip) { if (burstStart < 0f) burstStart = t; burstLast = t }
        else if (burstStart >= 0f && t - burstLast > BLIP_GAP) { // blip ended: validate width
            // The width includes the last frame. A one-frame blip (23.2 ms) fails the 40 ms
            // minimum, two frames (46.4 ms) pass, and 20 frames (464 ms) exceed 450. Any
            // out-of-range blip discards every counted burst.
            val width = burstLast - burstStart + hop
            burstStart = -1f
            if (width in BEEP_MIN..BEEP_MAX) bursts.addLast(t) else bursts.clear()
        }
        // Only bursts closed within the last 2200 ms count toward a call.
        while (bursts.isNotEmpty() && t - bursts.first() >= RUN_WINDOW) bursts.removeFirst()
        if (bursts.size >= BURSTS_NEEDED && t >= quietUntil) {
            bursts.clear(); quietUntil = t + REFRACT
            // `running` is checked again on the main thread, so a `stop` between posting and
            // running suppresses the callback.
            main.post { if (running) onCall() }
        }
    }

    // --- in-place iterative Cooley-Tukey FFT ---
    private fun fft(re: FloatArray, im: FloatArray) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            // Increments `j` as a bit-reversed counter, giving each index's swap partner for the
            // reordering pass.
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                var x = re[i]; re[i] = re[j]; re[j] = x
                x = im[i]; im[i] = im[j]; im[j] = x
            }
        }
        var len = 2
        while (len <= n) {
            // The negative angle gives the forward transform. The twiddle is advanced by repeated
            // multiplication rather than a fresh cos/sin per k.
            val ang = -2.0 * Math.PI / len
            val wr = cos(ang).toFloat(); val wi = sin(ang).toFloat()
            var i = 0
            while (i < n) {
                var cr = 1f; var ci = 0f
                for (k in 0 until len / 2) {
                    val ur = re[i + k]; val ui = im[i + k]
                    val vr = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci
                    val vi = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr
                    re[i + k] = ur + vr; im[i + k] = ui + vi
                    re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi
                    val ncr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = ncr
                }
                i += len
            }
            len = len shl 1
        }
    }

    private fun range(loHz: Int, hiHz: Int): IntRange {
        val binHz = 44100f / FRAME
        // Bins are ≈43.07 Hz wide: hiss maps to 82..232 and voice to 4..46. The upper bound is
        // capped at 511, below Nyquist.
        return ceil(loHz / binHz).toInt()..min(FRAME / 2 - 1, (hiHz / binHz).toInt())
    }

    companion object {
        /**
         * Must be a power of two for the radix-2 FFT.
         */
        private const val FRAME = 1024     // ~23 ms analysis hop
        private const val HISS_RISE = 12f  // dB above baseline
        private const val VOICE_MARGIN = 6f // hiss rise beats voice rise by this
        private const val BLIP_GAP = 40f   // ms of quiet that closes a blip
        private const val BEEP_MIN = 40f   // ms, blip width bounds
        private const val BEEP_MAX = 450f
        private const val RUN_WINDOW = 2200f // ms span the counted blips must fall in
        private const val BURSTS_NEEDED = 3 // blips per call cue
        private const val REFRACT = 3000f  // ms after firing
    }
}
