/*
 * Draws a spinning loading indicator: a hexagon outline stroked with a sweep gradient whose
 * rotation moves 6 degrees per frame. The type sets a fixed square size of 38 or 26 dp. Types 4
 * and 5 use a translucent white gradient, and the others a faint black one. Each onDraw asks for
 * the next frame while running is true, so stopAnimation ends the loop after the current frame.
 */
package braneNex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SweepGradient;
import android.util.AttributeSet;

import com.tencent.ep.commonbase.utils.Tools;

public class LoadingView extends LoadingViewBase {
    private static final String TAG = "p";
    public final static String LOADING_TYPE_KEY = "loadingtype";
    public static final int LOADING_TYPE_1 = 1;
    public static final int LOADING_TYPE_2 = 2;
    public static final int LOADING_TYPE_3 = 3;
    public static final int LOADING_TYPE_4 = 4;
    public static final int LOADING_TYPE_5 = 5;

    private static final float SQRT3 = (float) Math.sqrt(3);
    private Paint paint;
    private int width;
    private int height;

    private Path path;
    private SweepGradient gradient;


    private int centerX;
    private int centerY;

    private int mType;

    /**
     * Gradient rotation in degrees, wrapped back to 0 at 360, so one full turn takes 60 frames.
     */
    int angle = 0;

    Matrix mMatrix = new Matrix();

    private volatile boolean running = false;
    private Context mContext;


    public LoadingView(Context context , int type) {
        super(context);
        mContext = context;
        init(type);
        setLoadingViewByType(type);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(LOADING_TYPE_5);
        setLoadingViewByType(LOADING_TYPE_5);
    }


    /**
     * Builds a regular hexagon around the origin with its top and bottom vertices at distance r
     * and its flat sides at x = ±r·√3/2. r / 2 is integer division, so for r = 9 the side vertices
     * sit at y = ±4.
     */
    private Path createPath(int r) {
        Path path = new Path();
        float tsin60disr = SQRT3 * r / 2;//三角形的高
        path.moveTo(0, r);
        path.lineTo(0 - tsin60disr, r / 2);
        path.lineTo(0 - tsin60disr, 0 - (r / 2));
        path.lineTo(0, 0 - r);
        path.lineTo(tsin60disr, 0 - (r / 2));
        path.lineTo(tsin60disr, (r / 2));
        path.close();
        return path;
    }


    private void init(int type) {
        path = new Path();
        paint = new Paint();
        paint.setStrokeWidth(Tools.dip2px(mContext,2));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // Types 4 and 5 fade from transparent to half-opaque white, and the others from
        // transparent to about 20% black.
        if (type == LOADING_TYPE_4 || type == LOADING_TYPE_5) {
            gradient = new SweepGradient(0, 0, 0x00FFFFFF, 0x80FFFFFF);
        } else {
            gradient = new SweepGradient(0, 0, 0x00000000, 0x33000000);
        }
        paint.setShader(gradient);
    }


    @Override
    protected void onAttachedToWindow() {
        startAnimation();
        super.onAttachedToWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moves the origin to the view centre, because the path and the gradient are both built
        // around (0,0).
        canvas.translate(centerX, centerY);
        mMatrix.setRotate(angle);
        gradient.setLocalMatrix(mMatrix);
        canvas.drawPath(path, paint);
        angle = angle + 6;
        if (angle >= 360) {
            angle = 0;
        }
        if (running) {
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's measure specs and always reports the size chosen by type.
        setMeasuredDimension(width, height);
    }

    public void setLoadingViewByType(int type){
        mType = type;
        switch (mType) {
            case LOADING_TYPE_1:
                width = Tools.dip2px(mContext, 38f);
                height = width;
                break;
            case LOADING_TYPE_2:
                width = Tools.dip2px(mContext, 26f);
                height = width;
                break;
            case LOADING_TYPE_3:
                width = Tools.dip2px(mContext, 26f);
                height = width;
                break;
            case LOADING_TYPE_4:
                gradient = new SweepGradient(0, 0, 0x00FFFFFF, 0x80FFFFFF);
                paint.setShader(gradient);
                width = Tools.dip2px(mContext, 26f);
                height = width;
                break;
            case LOADING_TYPE_5:
                gradient = new SweepGradient(0, 0, 0x00FFFFFF, 0x80FFFFFF);
                paint.setShader(gradient);
                width = Tools.dip2px(mContext, 38f);
                height = width;
                break;
            // An unknown type keeps the previous width and height, which are 0 if no size was ever
            // set, and leaves the shader that init chose.
            default:
                break;
        }
        centerX = width / 2;
        centerY = height / 2;
        // Uses the smaller half-size as the radius. The two are equal for every listed type, since
        // each is square.
        int r = centerX;
        if (centerX > centerY) {
            r = centerY;
        }
        // The 5 px inset keeps the stroke inside the bounds. For example, 38 dp at density 2 gives
        // 76 px, r = 38 and a hexagon radius of 33.
        path = createPath(r - 5);
        startAnimation();
    }

    @Override
    public void startAnimation() {
        running = true;
        // postInvalidate lets this be called off the UI thread.
        postInvalidate();
    }

    @Override
    public void stopAnimation() {
        running = false;
    }



}
