/*
 * Copies and pastes database objects through the system clipboard. copyObject stores an intent
 * clip whose inner ClipData holds the object's copy representation as item 0 and its Java class
 * name as item 1. getClip accepts only a primary clip with this app's label and MIME type and
 * returns that inner ClipData. The class-name checks read item 1, and pasteInContext maps the
 * class name to a numeric type and passes it with the representation to Global.pasteDataInContext.
 */
package com.pelvelio.istudiezpro.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.model.SemesterObject;

public class ClipboardUtils
    {


    public static final String TYPE_OBJECT_REP = "db_object";

    /**
     * The action and label both embed the package name, so clips from other packages fail the
     * label check in getClip.
     */
    public static final String INTENT_CLIP_ACTION = App.getAppContext().getPackageName() + ".clip";

    public static final String CLIP_LABEL_OBJ_INTENT = App.getAppContext().getPackageName() + ".intent.clip";

    public static String getMIMEType(String type)
    {
        // For a package name p this yields text/p.db_object.
        return "text/" + App.getAppContext().getPackageName() + "." + type;
    }

    static ClipData getClip()
        {
        ClipboardManager clipboard = (ClipboardManager)App.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip())
            return null;
        ClipDescription clipDescr = clipboard.getPrimaryClipDescription();
        // A primary clip without this app's label is ignored; the ClipData inside its intent must
        // also declare the object MIME type.
        if (clipDescr.getLabel() == null  ||  !clipDescr.getLabel().equals(CLIP_LABEL_OBJ_INTENT))
            return null;
        ClipData clip = clipboard.getPrimaryClip();
        ClipData data = clip.getItemAt(0).getIntent().getClipData();
        if (!data.getDescription().hasMimeType(getMIMEType(TYPE_OBJECT_REP)))
            return null;
        return data;
        }


    public static CharSequence getClipClassName()
        {
        ClipData clip = getClip();
        // Returns null unless the clip has at least two items, since the class name is item 1.
        ClipData.Item cl = clip != null && clip.getItemCount() >= 2 ? clip.getItemAt(1) : null;
        return cl != null ? cl.getText() : null;
        }


    public static void copyObject(DBObjectProxy obj)
    {
        if (obj == null)
            return;
        ClipboardManager clipboard = (ClipboardManager)App.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        String objRep = obj.getCopyRepresentation();
        ClipData data = new ClipData("object_rep", new String[] { getMIMEType(TYPE_OBJECT_REP) }, new ClipData.Item(objRep));
        data.addItem(new ClipData.Item(obj.getClass().getName()));
        Intent dataIntent = new Intent(INTENT_CLIP_ACTION);
        dataIntent.setClipData(data);
        // Wrapping the data in an intent clip lets getClip recognise it by label before unpacking
        // the inner data.
        ClipData clip = ClipData.newIntent(CLIP_LABEL_OBJ_INTENT, dataIntent);
        clipboard.setPrimaryClip(clip);
    }


    public static boolean containsObjectOfClass(Class cls)
    {
        CharSequence className = getClipClassName();
        return className != null && className.equals(cls.getName());
    }


    public static boolean containsObjectOfAnyClass(Class[] classes)
    {
        CharSequence className = getClipClassName();
        if (className == null)
            return false;
        for (Class cls : classes)
            if (className.equals(cls.getName()))
                return true;
        return false;
    }


    public static boolean pasteInContext(DBObjectProxy ctx, Object db)
    {
        ClipData clip = getClip();
        if (clip == null)
            return false;
        CharSequence objRep = clip.getItemAt(0).getText();
        CharSequence className = clip.getItemAt(1).getText();
        if (className == null)
            return false;
        // Class names map to numeric type codes; an unrecognised class leaves 0, which is still
        // passed on, and a null context object is sent as pointer 0.
        int type = 0;
        if (className.equals(AssignmentObject.class.getName()))
            type = 6;
        else if (className.equals(OccurrenceObject.class.getName()))
            type = 3;
        else if (className.equals(ExamObject.class.getName()))
            type = 4;
        else if (className.equals(CourseObject.class.getName()))
            type = 2;
        else if (className.equals(SemesterObject.class.getName()))
            type = 1;
        return Global.pasteDataInContext(type, objRep.toString(), ctx != null ? ctx.ptr() : 0L, db);
    }

    }
