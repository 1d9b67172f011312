/*
 * Sends managed-dialog calls to Activity's own code instead of Robolectric's. Each overridden
 * method goes through a reflector whose @Direct methods call the unshadowed Activity method on
 * realActivity. getDialogById reads the activity's private managed-dialog table through @Accessor
 * fields rather than any bookkeeping kept by the shadow.
 */
package com.ixlerel.dev2092.app44839;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's Activity, set in robolectric.properties: managed dialogs are the platform's own, as
 * on a device. Robolectric's ShadowActivity keeps them itself (it prepares a dialog only when it
 * creates it, does not dismiss a removed one, and neither saves nor restores them with the
 * screen); here Activity's showDialog, dismissDialog and removeDialog run, so a dialog is
 * prepared on each show, dismissed on remove, and saved and restored across a recreate.
 */
@Implements(Activity.class)
public class PlatformDialogsShadow extends ShadowActivity {

    @Implementation
    @Override
    protected void showDialog(int id) {
        // @Direct skips shadowing; a plain call to realActivity.showDialog would route straight
        // back into this method.
        reflector(ActivityDialogs.class, realActivity).showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }

    /** The dialog the activity manages under this id, or null. */
    @Override
    public Dialog getDialogById(int id) {
        // The activity's table may not exist yet, so a null map is treated as no dialog.
        SparseArray<?> dialogs = reflector(ActivityDialogs.class, realActivity).getManagedDialogs();
        Object managed = dialogs != null ? dialogs.get(id) : null;
        // Entries are Activity's ManagedDialog holders; the dialog itself is in their mDialog
        // field.
        return managed != null ? reflector(ManagedDialog.class, managed).getDialog() : null;
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);

        @Accessor("mManagedDialogs")
        SparseArray<?> getManagedDialogs();
    }

    /**
     * The holder class is not public, so it is named by string.
     */
    @ForType(className = "android.app.Activity$ManagedDialog")
    interface ManagedDialog {
        @Accessor("mDialog")
        Dialog getDialog();
    }
}
