// Stand-in for vectormaster's VectorMasterDrawable (library not served here): reads a <vector> drawable resource
// (viewport size and its <path> elements: name, pathData, fillColor, fillAlpha, strokeColor, strokeWidth), lets the
// caller change a path's colours by name, and draws the paths scaled from the viewport to the bounds, shifted by
// offsetX/offsetY and scaled by scaleX/scaleY.
package com.sdsmdg.harjot.vectormaster;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.core.graphics.PathParser;
import com.sdsmdg.harjot.vectormaster.models.PathModel;
import java.util.ArrayList;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;

public class VectorMasterDrawable extends Drawable {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Context context;
    private final List<PathModel> paths = new ArrayList<>();
    private float viewportWidth = 24f;
    private float viewportHeight = 24f;
    private float offsetX;
    private float offsetY;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private int alpha = 255;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VectorMasterDrawable(Context context, int resId) {
        this.context = context;
        try (XmlResourceParser parser = context.getResources().getXml(resId)) {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                // Only <vector> and <path> tags are read in this stub, so <group> transforms and
                // <clip-path> elements have no effect and paths inside groups are drawn
                // untransformed, unlike vectormaster, which also reads groups and clip paths and
                // applies them.
                if ("vector".equals(parser.getName())) {
                    viewportWidth = parser.getAttributeFloatValue(ANDROID_NS, "viewportWidth", viewportWidth);
                    viewportHeight = parser.getAttributeFloatValue(ANDROID_NS, "viewportHeight", viewportHeight);
                } else if ("path".equals(parser.getName())) {
                    String pathData = parser.getAttributeValue(ANDROID_NS, "pathData");
                    Path path = pathData != null ? PathParser.createPathFromPathData(pathData) : new Path();
                    paths.add(new PathModel(
                        parser.getAttributeValue(ANDROID_NS, "name"),
                        path,
                        color(parser, "fillColor"),
                        parser.getAttributeFloatValue(ANDROID_NS, "fillAlpha", 1f),
                        color(parser, "strokeColor"),
                        parser.getAttributeFloatValue(ANDROID_NS, "strokeWidth", 0f)));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read vector drawable " + resId, e);
        }
    }

    private int color(XmlResourceParser parser, String attribute) {
        int resId = parser.getAttributeResourceValue(ANDROID_NS, attribute, 0);
        if (resId != 0)
            return context.getResources().getColor(resId, context.getTheme());
        return parser.getAttributeIntValue(ANDROID_NS, attribute, Color.TRANSPARENT);
    }

    /** The first path with that android:name, or null. */
    public PathModel getPathModelByName(String name) {
        for (PathModel path : paths) {
            if (name.equals(path.getName()))
                return path;
        }
        return null;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
        invalidateSelf();
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
        invalidateSelf();
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
        invalidateSelf();
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int save = canvas.save();
        canvas.translate(bounds.left + offsetX, bounds.top + offsetY);
        canvas.scale(bounds.width() / viewportWidth * scaleX, bounds.height() / viewportHeight * scaleY);
        for (PathModel path : paths) {
            if (Color.alpha(path.getFillColor()) != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(path.getFillColor());
                paint.setAlpha(Math.round(Color.alpha(path.getFillColor()) * path.getFillAlpha() * alpha / 255f));
                canvas.drawPath(path.getPath(), paint);
            }
            if (path.getStrokeWidth() > 0 && Color.alpha(path.getStrokeColor()) != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(path.getStrokeWidth());
                paint.setColor(path.getStrokeColor());
                // android:strokeAlpha is never read in this stub, so a stroke's opacity comes only
                // from its colour's alpha and the drawable alpha, unlike vectormaster, whose
                // PathModel keeps and applies a separate strokeAlpha.
                paint.setAlpha(Math.round(Color.alpha(path.getStrokeColor()) * alpha / 255f));
                canvas.drawPath(path.getPath(), paint);
            }
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(viewportWidth);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(viewportHeight);
    }
}
