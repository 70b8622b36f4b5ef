/*
 * Draws a horizontal battery icon, centred in whatever size it is measured to, whose fill follows
 * the device battery. While attached to a window it receives the system battery-changed broadcast.
 * Each broadcast sets the charging flag and passes a percentage to setPower, which clamps it,
 * picks a colour, rebuilds the fill rectangle and requests a redraw. The constructor must call
 * initSizes before initPaints, because the rectangles built in initPaints use the pixel sizes and
 * centring offsets that initSizes computes.
 */
package org.dravenex.szmj.exoplayer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import utils.DensityUtil;

/**
 * 绘制电量图标的控件
 */
public class BatteryLevelView extends View {
    private Paint strokePaint;
    private Paint fillPaint;
    private int width;
    private int height;
    private RectF levelRect;
    private RectF outerRect;
    private RectF terminalRect;
    /**
     * strokeWidth, inset and gap are used as raw pixels; only the body and cap sizes are converted
     * from dp.
     */
    private float strokeWidth = 2;
    private float batteryWidth = 3.33f;
    /**
     * bodyWidth is the icon's vertical extent and bodyHeight its horizontal length, about 10 by
     * 18.3 dp.
     */
    private float bodyWidth = batteryWidth * 3;
    private float bodyHeight = batteryWidth * 5.5f;
    private float capHeight = batteryWidth * 2f;
    private float inset = 3;
    private float gap = 1;
    /**
     * Starts at 10, so the fill is red until the first battery broadcast arrives.
     */
    private float powerLevel = 10;
    /**
     * topY and leftX are negative half-sizes that put the body's centre at the origin.
     */
    private float topY;
    private float leftX;
    private boolean charging = false;
    private float innerWidth;
    private float innerHeight;

    public BatteryLevelView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryLevelView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initSizes(context);
        this.initPaints();
    }

    private int getPowerColor() {
        // Charging or full is green; otherwise 15 or below is red and up to 30 is yellow, so 15.5
        // gives yellow.
        return this.charging ? Color.GREEN : this.powerLevel <= 15 ? Color.RED : this.powerLevel <= 30 ? Color.YELLOW : Color.WHITE;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state right after
        // registering.
        this.getContext().registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.getContext().unregisterReceiver(this.batteryReceiver);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Moves the origin to the view centre, where the rectangles built around (0,0) belong.
        canvas.translate((float) this.width / 2, (float) this.height / 2);
        canvas.drawRoundRect(this.outerRect, 2, 2, this.strokePaint);
        canvas.drawRoundRect(this.terminalRect, 2, 2, this.strokePaint);
        canvas.drawRect(this.levelRect, this.fillPaint);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // shifts the top edge down by 20px
        super.onLayout(changed, left, top + 20, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever the mode; onDraw centres on them.
        this.width = MeasureSpec.getSize(widthMeasureSpec);
        this.height = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(this.width, this.height);
    }

    public void setPower(float powerLevel) {
        this.powerLevel = powerLevel;
        // Negative input is raised to 0; values above 100 pass through unchanged.
        if (powerLevel < 0) {
            this.powerLevel = 0;
        }
        this.fillPaint.setColor(this.getPowerColor());

        // The fill's right end stays fixed while its left edge moves right by innerHeight times
        // the missing fraction: at 100% it starts at leftX + 5 px, and at 40% it starts 0.6 ×
        // innerHeight further right.
        this.levelRect = new RectF(this.inset + (this.strokeWidth / 2) + this.gap + (this.innerHeight * ((100 - this.powerLevel) / 100)) + this.leftX,
                this.strokeWidth / 2 + this.gap + this.topY,
                this.bodyHeight - (this.gap * 2) + this.leftX,
                (this.strokeWidth / 2) + this.gap + this.innerWidth + this.topY);
        this.invalidate();
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // For example, level 45 with scale 50 gives 90.
            float batteryPct = level * 100 / (float) scale;
            setPower(batteryPct);
        }
    };

    /**
     * Converts the dp fields in place, so it relies on running once, from the constructor.
     */
    public void initSizes(Context context) {
        this.bodyWidth = DensityUtil.dpToPx(context, this.bodyWidth);
        this.bodyHeight = DensityUtil.dpToPx(context, this.bodyHeight);
        this.capHeight = DensityUtil.dpToPx(context, this.capHeight);
        this.topY = -(this.bodyWidth / 2);
        this.leftX = -(this.bodyHeight / 2);
        this.innerWidth = this.bodyWidth - this.strokeWidth - this.gap * 2;
        this.innerHeight = this.bodyHeight - this.strokeWidth - this.gap * 2;
    }

    public void initPaints() {
        this.strokePaint = new Paint();
        this.strokePaint.setColor(Color.WHITE);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(this.strokeWidth);
        this.fillPaint = new Paint();
        this.fillPaint.setColor(this.getPowerColor());
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setStrokeWidth(this.strokeWidth);
        // The body outline starts inset pixels right of the left edge; the terminal fills that
        // strip, centred vertically by (bodyWidth - capHeight) / 2.
        this.outerRect = new RectF(this.inset + this.leftX, this.topY + 0, this.bodyHeight + this.leftX, this.bodyWidth + this.topY);
        this.terminalRect = new RectF(0 + this.leftX, (this.bodyWidth - this.capHeight) / 2 + this.topY, this.inset + this.leftX, (this.bodyWidth - this.capHeight) / 2 + this.capHeight + this.topY);
        this.levelRect = new RectF(this.inset + (this.strokeWidth / 2) + this.gap + (this.innerHeight * ((100 - this.powerLevel) / 100)) + this.leftX,
                this.strokeWidth / 2 + this.gap + this.topY,
                this.bodyHeight - (this.gap * 2) + this.leftX,
                (this.strokeWidth / 2) + this.gap + this.innerWidth + this.topY);
    }
}
