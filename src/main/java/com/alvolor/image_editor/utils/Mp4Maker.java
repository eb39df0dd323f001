/*
 * Encodes bitmaps into an mp4 file, with a MediaCodec H.264 encoder feeding a MediaMuxer. Calls
 * must run in the order Init, then AddFrame one or more times with isLast true on the final call,
 * then CreateVideo. The encoder, muxer, pixel buffer and frame counter carry the state between
 * these calls. Each AddFrame converts the bitmap to YUV for every repeat and takes whatever output
 * is ready. CreateVideo drains the rest until end of stream and releases both objects.
 */
package com.alvolor.image_editor.utils;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes frames to an H.264 mp4 file (API 21+). Each frame is shown for 40 ms, the GIF export's
 * normal frame delay; AddFrame's count repeats a frame, so the last one can be held.
 */
public class Mp4Maker {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    /**
     * 1000000 / 25 = 40000 µs, so frame n is stamped n × 40000 µs.
     */
    private static final long FRAME_DURATION_US = 1000000L / FRAME_RATE;

    private MediaCodec encoder;
    private MediaMuxer muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the encoder reports its output format; the track is added and the muxer
     * started at that point, before any sample is written.
     */
    private int trackIndex = -1;
    private int width, height;
    /**
     * Counts every queued frame, repeats included. For example, after two single frames, AddFrame
     * with count 3 stamps 80, 120 and 160 ms, and the end-of-stream marker then gets 200 ms.
     */
    private long frameIndex;
    /**
     * Sized once in Init to the even dimensions and reused for every frame.
     */
    private int[] pixels;
    private Mp4MakerListener listener;

    public interface Mp4MakerListener {
        void onStarted();

        void onFinished();
    }

    /**
     * The encoder takes even sizes only, so an odd width or height loses its last pixel row.
     */
    public void Init(int width, int height, String outputFilePath, Mp4MakerListener listener) {
        // Integer halving and doubling rounds down to even, e.g. 101 becomes 100 and 100 stays
        // 100.
        this.width = width / 2 * 2;
        this.height = height / 2 * 2;
        this.listener = listener;
        pixels = new int[this.width * this.height];
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, this.width, this.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // Four bits per pixel per second, e.g. 640×480 gives 1,228,800 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, this.width * this.height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // Asks for a key frame every second, i.e. every 25 frames.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new IllegalStateException("Mp4Maker init failed", e);
        }
        // Called on the caller's thread before Init returns, and only when setup succeeded.
        listener.onStarted();
    }

    /**
     * Encodes the bitmap count times; after the last frame the stream is closed for CreateVideo.
     */
    public void AddFrame(Bitmap bitmap, int count, boolean isLast) {
        // A bitmap of another size is stretched to exactly width×height; the aspect ratio is not
        // kept.
        Bitmap frame = (bitmap.getWidth() == width && bitmap.getHeight() == height) ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < count; i++) {
            // A timeout of -1 blocks until the encoder frees an input buffer.
            int inputIndex = encoder.dequeueInputBuffer(-1);
            writeYuv(encoder.getInputImage(inputIndex));
            // The size is a full 4:2:0 frame: width×height luma plus a quarter of that for each
            // chroma plane, e.g. 100×100 gives 15000 bytes.
            encoder.queueInputBuffer(inputIndex, 0, width * height * 3 / 2, frameIndex++ * FRAME_DURATION_US, 0);
            // A non-blocking drain after each input takes away ready output, so the encoder keeps
            // freeing input buffers for the next dequeue.
            drainEncoder(false);
        }
        if (isLast) {
            // End of stream is an empty buffer carrying only the flag, stamped just after the last
            // real frame.
            int inputIndex = encoder.dequeueInputBuffer(-1);
            encoder.queueInputBuffer(inputIndex, 0, 0, frameIndex * FRAME_DURATION_US, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /**
     * Blocks until the encoder has written every frame, closes the file, then reports onFinished.
     */
    public void CreateVideo() {
        // Relies on the end-of-stream buffer queued by AddFrame with isLast; the loop returns only
        // when that flag comes out of the encoder.
        drainEncoder(true);
        encoder.stop();
        encoder.release();
        muxer.stop();
        muxer.release();
        listener.onFinished();
    }

    private void drainEncoder(boolean untilEndOfStream) {
        while (true) {
            // Waits up to 10 ms per try when finishing, and not at all when called per frame.
            int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, untilEndOfStream ? 10000 : 0);
            // In the final drain, a timeout just loops and asks again.
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEndOfStream) {
                    return;
                }
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Comes once, before the first data buffer; the format it carries holds the codec
                // config data.
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (outputIndex >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(outputIndex);
                // Codec config is already in the track format, so only picture data is written.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                encoder.releaseOutputBuffer(outputIndex, false);
                // Apart from a per-frame timeout, this is the only way out of the loop.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * ARGB to YUV 4:2:0 (BT.601), written through the image's planes so any layout the encoder
     * chose works.
     */
    private void writeYuv(Image image) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer(), uBuffer = planes[1].getBuffer(), vBuffer = planes[2].getBuffer();
        // Luma is written for every pixel; chroma is taken from the top-left pixel of each 2×2
        // block, without averaging the four.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x];
                int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
                // Limited-range luma: white (255,255,255) gives (220×255 + 128) >> 8 = 219, plus
                // 16 = 235; black gives 16.
                yBuffer.put(y * planes[0].getRowStride() + x * planes[0].getPixelStride(), (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // Any grey has equal r, g and b, so the coefficients cancel and U and V come
                    // out at 128, e.g. white gives (0 + 128) >> 8 = 0, plus 128 = 128.
                    uBuffer.put((y / 2) * planes[1].getRowStride() + (x / 2) * planes[1].getPixelStride(), (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    vBuffer.put((y / 2) * planes[2].getRowStride() + (x / 2) * planes[2].getPixelStride(), (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
    }
}
