/*
 * A non-cancelable-by-outside-touch dialog that shows the dialog_loading layout in a centered
 * 150×110 dp window using the LoadingDialog style.
 */
package com.valnotro.cloudlib.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valnotro.cloudlib.R;
import com.valnotro.cloudlib.utils.DensityUtil;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
        setCanceledOnTouchOutside(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.dialog_loading, null, false);
        // The content view is set before the window attributes are read, so the size below applies
        // to the inflated layout.
        setContentView(contentView);
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Density-independent sizes are converted to pixels for this device before being written
        // to the window attributes.
        windowParams.width = DensityUtil.dip2px(context, 150);
        windowParams.height = DensityUtil.dip2px(context, 110);
        windowParams.gravity = Gravity.CENTER;
        window.setAttributes(windowParams);

    }

}
