/*
 * Shows the back camera's preview in a TextureView and scans its frames for QR, Data Matrix and
 * Code 128 codes, reporting the first hit through Done. The texture listener drives the lifecycle:
 * open picks the camera, preview size, focus and rotation, fit crops the preview to the view, and
 * close releases the camera when the texture is destroyed, the view detaches or a scan succeeds.
 * Accepted preview frames go to a worker thread that decodes with the shared instance reader,
 * coordinated through the volatile decoding and finished flags. Static helpers decode codes from
 * still bitmaps with their own reader and render text as a QR bitmap.
 */
package in.valberen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Camera preview on a TextureView that decodes QR / Data Matrix / Code 128 codes
 * from preview frames on a background thread. It fills the parent (match_parent)
 * and crops uniformly to preserve aspect. Also decodes codes from bitmaps and
 * renders text as a QR bitmap.
 */
final class CamScan extends FrameLayout implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {

    /**
     * Receives the decoded text on the main thread, after the camera has been closed, and at most
     * once because finished is only ever set to true.
     */
    public interface Done { void on(String raw); }

    final TextureView preview;
    final Done done;
    /**
     * Runs done and onError on the main thread, since frame decoding happens on worker threads.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    Camera cam;
    /**
     * Once set, onPreviewFrame ignores every frame and no second result is posted.
     */
    volatile boolean finished;
    /**
     * True while a worker is decoding, so at most one decode runs at a time; the worker clears it
     * in its finally block even if decoding throws.
     */
    volatile boolean decoding;
    long lastFrameTime;
    /**
     * The preview size and rotation chosen in open; fit and the frame decoder both read them, so
     * they must be set before frames arrive.
     */
    int previewWidth, previewHeight, displayOrientation;

    /**
     * Reused for every frame decode; the decoding flag keeps only one worker using it at a time.
     */
    final MultiFormatReader reader = new MultiFormatReader();
    boolean torchOn;
    Runnable onError; // optional: run when the camera could not be opened

    public CamScan(Context c, Done d) {
        super(c);
        this.done = d;
        preview = new TextureView(c);
        preview.setSurfaceTextureListener(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        reader.setHints(hints());
    }

    /** Public: decode a QR/barcode out of a gallery image; a second pass retries
     *  on a copy scaled down to at most 1200px. */
    public static String decodeBitmap(Bitmap src) {
        if (src == null) return null;
        MultiFormatReader r = new MultiFormatReader();
        r.setHints(hints());
        // Up to four attempts in order: the full image with the hybrid and then the global
        // histogram binarizer, then the scaled copy with both; the first text found is returned.
        for (int pass = 0; pass < 2; pass++) {
            Bitmap bm = src;
            if (pass == 1) {
                int mx = Math.max(src.getWidth(), src.getHeight());
                if (mx > 1200) {
                    // Example: a 4000x3000 image gives s = 0.3 and a 1200x900 copy, while an image
                    // already at most 1200px on its longest side is retried unchanged.
                    float s = 1200f / mx;
                    bm = Bitmap.createScaledBitmap(src, Math.round(src.getWidth() * s), Math.round(src.getHeight() * s), true);
                }
            }
            int w = bm.getWidth(), h = bm.getHeight();
            int[] px = new int[w * h];
            bm.getPixels(px, 0, w, 0, 0, w, h);
            // RGBLuminanceSource reads the packed ARGB pixels row by row with stride w.
            RGBLuminanceSource source = new RGBLuminanceSource(w, h, px);
            // Hybrid first, fall back to global histogram.
            try {
                // The reader is reset after each attempt so state from a failed try does not carry
                // into the next one.
                BinaryBitmap b = new BinaryBitmap(new HybridBinarizer(source));
                return r.decodeWithState(b).getText();
            } catch (Exception e1) {
                // not found with the hybrid binarizer
            } finally { r.reset(); }
            try {
                BinaryBitmap b = new BinaryBitmap(new GlobalHistogramBinarizer(source));
                return r.decodeWithState(b).getText();
            } catch (Exception e2) {
                // not found in this pass
            } finally { r.reset(); }
        }
        return null;
    }

    public static Map<DecodeHintType, Object> hints() {
        EnumMap<DecodeHintType, Object> h = new EnumMap<>(DecodeHintType.class);
        // Limiting the formats to these three keeps TRY_HARDER's slower search affordable, and
        // UTF-8 is assumed for byte-mode content. Each call builds a new map.
        h.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.CODE_128));
        h.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        h.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return h;
    }

    /** Decodes one frame: hybrid binarizer first, then global histogram; null if nothing found. */
    public String decode(LuminanceSource source) {
        // Any decoding exception counts as a miss and falls through to the global histogram
        // binarizer; the reader is reset on every exit path.
        try {
            BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(source));
            return reader.decodeWithState(bmp).getText();
        } catch (Exception hybridMiss) {
            reader.reset();
            try {
                BinaryBitmap b2 = new BinaryBitmap(new GlobalHistogramBinarizer(source));
                return reader.decodeWithState(b2).getText();
            } catch (Exception ignored) {
                return null;
            } finally { reader.reset(); }
        } finally { reader.reset(); }
    }

    // ---- SurfaceTextureListener: open/close follow the texture lifecycle.
    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { open(st, w, h); }
    /**
     * Only re-crops, keeping the preview size and orientation chosen in open.
     */
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { fit(w, h); }
    /**
     * Returning true tells the TextureView to release the SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { close(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
    /**
     * Also releases the camera when the view leaves the window; close does nothing if it already
     * ran.
     */
    @Override public void onDetachedFromWindow() { super.onDetachedFromWindow(); close(); }

    public void open(SurfaceTexture st, int w, int h) {
        try {
            // Falls back to camera 0 when no back-facing camera is listed.
            int cameraId = 0;
            Camera.CameraInfo ci = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, ci);
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { cameraId = i; break; }
            }
            // Reloads the info because, with no back camera, the loop leaves ci holding the last
            // camera it inspected.
            Camera.getCameraInfo(cameraId, ci);
            cam = Camera.open(cameraId);
            Camera.Parameters p = cam.getParameters();
            // Preview size with the area closest to 1280x720.
            Camera.Size best = null;
            // Example: between 1280x960 (area 1228800, off by 307200) and 1920x1080 (2073600, off
            // by 1152000), 1280x960 wins. Ties keep the earlier size because the comparison is
            // strict.
            int target = 1280 * 720;
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                int area = s.width * s.height;
                if (best == null || Math.abs(area - target) < Math.abs(best.width * best.height - target)) best = s;
            }
            if (best != null) { p.setPreviewSize(best.width, best.height); previewWidth = best.width; previewHeight = best.height; }
            List<String> fm = p.getSupportedFocusModes();
            // Continuous focus is preferred so codes stay sharp without triggering autoFocus, with
            // plain auto as the second choice.
            if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // setParameters can throw; keep the camera's current preview size then.
            try { cam.setParameters(p); } catch (Exception ignored) {
                p = cam.getParameters();
                previewWidth = p.getPreviewSize().width; previewHeight = p.getPreviewSize().height;
            }
            // Upright preview: camera sensor orientation vs current display rotation.
            int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
            // Example: sensor orientation 90 with the display at ROTATION_0 gives 90, and at
            // ROTATION_270 it gives (90 - 270 + 360) % 360 = 180. Adding 360 keeps the value
            // non-negative before the modulo.
            displayOrientation = (ci.orientation - degrees + 360) % 360;
            cam.setDisplayOrientation(displayOrientation);
            cam.setPreviewTexture(st);
            cam.setPreviewCallback(this);
            cam.startPreview();
            // The crop is applied now because onSurfaceTextureSizeChanged fires only on later size
            // changes.
            fit(w, h);
        } catch (Throwable ignored) {
            // Any failure, such as no camera or no permission, releases whatever was opened and
            // reports through onError on the main thread.
            close();
            mainHandler.post(new Runnable() { @Override public void run() { if (onError != null) onError.run(); } });
        }
    }

    /** Scale+crop the preview matrix so it fills the view with no side bars/stretch. */
    public void fit(int viewW, int viewH) {
        // Waits until both the preview and view sizes are known, since a zero would make the scale
        // infinite.
        if (previewWidth == 0 || previewHeight == 0 || viewW == 0 || viewH == 0) return;
        // The content only swaps axes when rotated by 90/270.
        boolean swap = (displayOrientation % 180) != 0;
        // Example: a 1280x720 preview rotated 90 into a 1080x2400 view gives cw = 720, ch = 1280
        // and s = max(1.5, 1.875) = 1.875, so x scales by 1.25 and y by 1.0 and the width is
        // cropped.
        float cw = swap ? previewHeight : previewWidth;   // scaled content width
        float ch = swap ? previewWidth : previewHeight;   // scaled content height
        float s = Math.max(viewW / cw, viewH / ch);
        Matrix m = new Matrix();
        // TextureView already stretches the frame to the view, so each axis is scaled by desired
        // content size over view size, pivoting on the center so any overflow is cropped equally
        // from both sides.
        m.setScale((cw * s) / viewW, (ch * s) / viewH, viewW / 2f, viewH / 2f);
        preview.setTransform(m);
    }

    public void torch() {
        if (cam == null) return;
        try {
            Camera.Parameters p = cam.getParameters();
            List<String> fm = p.getSupportedFlashModes();
            // On cameras without a torch flash mode this returns early and torchOn is left
            // unchanged.
            if (fm == null || !fm.contains(Camera.Parameters.FLASH_MODE_TORCH)) return;
            torchOn = !torchOn;
            p.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(p);
        } catch (Exception ignored) {}
    }

    public void close() {
        // Clearing the field first makes a repeated close do nothing and makes torch return early
        // afterwards.
        Camera c = cam; cam = null;
        // A camera opened again starts with its flash off, so the torch state starts over too.
        torchOn = false;
        // The callback is removed before stopping so no further frames reach onPreviewFrame.
        if (c != null) { try { c.setPreviewCallback(null); c.stopPreview(); c.release(); } catch (Exception ignored) {} }
    }

    // ---- PreviewCallback: at most one decode per 220 ms, decoded off-thread.
    @Override public void onPreviewFrame(final byte[] data, Camera camera) {
        long now = System.currentTimeMillis();
        // Drops the frame while a decode runs, after a result, or within 220 ms of the last
        // accepted frame. For example, with frames at 0, 100 and 230 ms, the ones at 0 and 230 are
        // accepted if the first decode has finished.
        if (decoding || finished || (now - lastFrameTime) < 220 || data == null) return;
        decoding = true;
        lastFrameTime = now;
        final int w = previewWidth, h = previewHeight;
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Reads the luminance plane at the start of the frame over the full w x h area,
                // unmirrored.
                PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
                final String found = decode(src);
                if (found != null && !finished) {
                    // Setting finished here keeps later workers from posting again, and close runs
                    // before done so the camera is already released when the callback starts.
                    finished = true;
                    mainHandler.post(new Runnable() { @Override public void run() { close(); done.on(found); } });
                }
            } catch (Throwable ignored) {} finally { decoding = false; }
        } }).start();
    }

    /** Render text as a QR Bitmap. */
    public static Bitmap qr(String text, int px) {
        // Any exception while encoding yields null instead of a bitmap.
        try {
            EnumMap<EncodeHintType, Object> hm = new EnumMap<>(EncodeHintType.class);
            hm.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // MARGIN is the quiet zone, in modules, around the symbol.
            hm.put(EncodeHintType.MARGIN, 2);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, hm);
            int[] pix = new int[px * px];
            // BitMatrix is indexed as (x, y) while pix is row-major, hence y * px + x; set modules
            // get the first ARGB value and the rest opaque white.
            for (int y = 0; y < px; y++) for (int x = 0; x < px; x++) pix[y * px + x] = m.get(x, y) ? 0xFF0B1020 : 0xFFFFFFFF;
            Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pix, 0, px, 0, 0, px, px);
            return bmp;
        } catch (Exception e) { return null; }
    }
}
