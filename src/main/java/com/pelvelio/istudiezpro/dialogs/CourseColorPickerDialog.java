/*
 * Shows a dialog with a grid of color radio buttons for a course color button, and writes the
 * chosen index back to that button only when Save is tapped. showPicker wraps the host button and
 * calls showDialog. showDialog inflates the layout and passes its button container to
 * setupColorPickerView, whose callback keeps mColorIndex current while the dialog is open.
 * onPositiveButton then pushes that index to the host. setupColorPickerView is static, and the
 * course creation screen uses it for its own inline grid.
 */
package com.pelvelio.istudiezpro.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.widgets.ColorRadioButton;
import com.pelvelio.istudiezpro.widgets.CourseColorPickerButton;

public class CourseColorPickerDialog
{
    /**
     * Pending choice: starts at -1, is seeded from the host button in showDialog, and reaches the
     * host only through onPositiveButton.
     */
    int mColorIndex = -1;
    CourseColorPickerButton mHostButton;

    protected CourseColorPickerDialog(CourseColorPickerButton button)
    {
        mHostButton = button;
    }

    public interface OnColorIndexSelectedListener
    {
        void OnColorIndexSelectedListener(int colorIndex);
    }

    public static CourseColorPickerDialog showPicker(CourseColorPickerButton button, Activity activity)
    {
        CourseColorPickerDialog picker = new CourseColorPickerDialog(button);
        picker.showDialog(button.getColorIndex(), activity);
        return picker;
    }

    /**
     * Every child of grp must carry a String tag that parses as an int, or parseInt throws. A tag
     * of 100 + i stands for color index i, so tag "103" is index 3. The first pass checks the
     * child matching selectedIdx. The second pass colors each child tagged 100 or more and
     * attaches the shared listener to it.
     */
    public static void setupColorPickerView(ViewGroup grp, int selectedIdx, OnColorIndexSelectedListener lstnr)
    {
        int cnt = grp.getChildCount();
        CompoundButton checkedBtn = null;

        for (int i = 0; i < cnt; i++)
        {
            View vw = grp.getChildAt(i);
            int tag = Integer.parseInt((String) vw.getTag());
            int idx = tag - 100;
            if (idx == selectedIdx)
            {
                checkedBtn = (CompoundButton) vw;
                checkedBtn.setChecked(true);
            }
        }

        final OnColorIndexSelectedListener inListener = lstnr;
        final CompoundButton finalCheckedBtn = checkedBtn;

        // One listener is shared by all buttons and acts as a radio group over arbitrary children:
        // it remembers the single checked button and unchecks the previous one when another
        // becomes checked.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
        {
            public CompoundButton mCheckedButton = finalCheckedBtn;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Unchecks and re-checks of the current button are ignored. So the
                // setChecked(false) below, which calls this listener again with isChecked false,
                // neither recurses nor reports.
                if (mCheckedButton != buttonView && isChecked)
                {
                    if (mCheckedButton != null)
                    {
                        mCheckedButton.setChecked(false);
                    }
                    mCheckedButton = buttonView;

                    if (inListener != null)
                    {
                        // Index is read back from the tag, e.g. "105" reports 5.
                        inListener.OnColorIndexSelectedListener(Integer.parseInt((String) mCheckedButton.getTag()) - 100);
                    }
                }
            }
        };

        Resources rsrc = grp.getContext().getResources();
        int insetH = (int) rsrc.getDimension(R.dimen.colorbutton_inner_inset_h);
        int insetV = (int) rsrc.getDimension(R.dimen.colorbutton_inner_inset_v);

        // The listener is attached only after the preselection pass, so the initial
        // setChecked(true) does not fire the callback.
        for (int i = 0; i < cnt; i++)
        {
            View vw = grp.getChildAt(i);
            int tag = Integer.parseInt((String) vw.getTag());
            // Children tagged below 100 get no color and no listener, and only tagged children are
            // cast to ColorRadioButton.
            if (tag >= 100)
            {
                int idx = tag - 100;
                ColorRadioButton bt = (ColorRadioButton) vw;
                bt.setDrawParams(Global.getIntColorForColorIndex(idx), insetH, insetV);
                bt.setOnCheckedChangeListener(listener);
            }
        }
    }

    /**
     * Picks only change mColorIndex. Dismissing by a touch outside leaves the host button
     * unchanged.
     */
    protected void showDialog(int colorIndex, Activity activity)
    {
        mColorIndex = colorIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setPositiveButton(Global.getLocalizedString("Save"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        onPositiveButton();
                    }
                });

        View v = activity.getLayoutInflater().inflate(R.layout.dialog_color_picker, null);
        ViewGroup grp = (ViewGroup) v.findViewById(R.id.buttons_container);

        setupColorPickerView(grp, mColorIndex, new OnColorIndexSelectedListener()
        {
            @Override
            public void OnColorIndexSelectedListener(int colorIndex)
            {
                mColorIndex = colorIndex;
            }
        });

        builder.setView(v);
        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    void onPositiveButton()
    {
        // Passing true makes the host also forward the index through its binding to the bound
        // model.
        mHostButton.setColorIndex(mColorIndex, true);
    }
}
