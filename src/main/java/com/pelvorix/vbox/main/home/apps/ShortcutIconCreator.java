/*
 * Draws the launcher shortcut icon used when a clone shortcut is removed or created. The app's
 * icon is stretched onto a blue or green background with a padding inset, and a matching badge is
 * drawn in the bottom-right corner. The shortcut name is always the name given at construction.
 */
package com.pelvorix.vbox.main.home.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelvorix.vbox.main.R;
import com.pelvorix.vbox.main.util.FlagUtils;
import com.pelvorix.vbox.main.widgets.DensityUtils;
import com.pelvorix.vbox.parcel.EsInstalledApkInfo;
import com.parallel.ui.inf.LibAppPluginOps;

/**
 * 功能: 创建快捷方式icon
 */
public class ShortcutIconCreator implements LibAppPluginOps.OnCreateShortcutListener {

    private Context context;
    private int flags;
    private String appName;

    /**
     * flags are the package's install flags. Only FLAG_DEPEND_SYSTEM is tested, which picks the
     * blue rather than the green artwork.
     */
    public ShortcutIconCreator(Context context, int flags, String appName) {
        this.context = context.getApplicationContext();
        this.flags = flags;
        this.appName = appName;
    }

    @Override
    public Bitmap getIcon(final Bitmap iconBitmap) {
        boolean isBoxApp = FlagUtils.hasFlag(this.flags, EsInstalledApkInfo.FLAG_DEPEND_SYSTEM);
        //绘制底图
        Bitmap bgBitmap = BitmapFactory.decodeResource(context.getResources(), isBoxApp ? R.drawable.img_desk_appbg_blue : R.drawable.img_desk_appbg_green);
        // The output takes the background's size, so the padding and badge offsets are measured
        // against it.
        Bitmap result = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        //分身标识类型
        Bitmap typeBitmap = BitmapFactory.decodeResource(context.getResources(), isBoxApp ? R.drawable.img_desk_type_blue : R.drawable.img_desk_type_green);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        canvas.drawBitmap(bgBitmap, 0, 0, paint);
        //不变形的缩放图标
        int padding = DensityUtils.dpToPx(9f) / 2;
        canvas.drawBitmap(
                iconBitmap,
                new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()),
                new Rect(padding, padding, bgBitmap.getWidth() - padding, bgBitmap.getHeight() - padding),
                paint
        );
        //绘制分身标识type
        canvas.drawBitmap(typeBitmap, bgBitmap.getWidth() - typeBitmap.getWidth(), bgBitmap.getHeight() - typeBitmap.getHeight(), new Paint());
        return result;
    }

    @Override
    public String getName(final String name) {
        return appName;
    }

}
