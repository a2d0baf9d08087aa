/*
 * Shows a confirm dialog with the app's agree and cancel texts and colors. Each lambda is wrapped
 * as a MaterialDialog.SingleButtonCallback and gets the dialog and the pressed action.
 */
package cn.renlatix.android.util

import android.content.Context
import cn.renlatix.android.R
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

public class DialogUtil {

  companion object {
   public fun defaultConfirm(context:Context,content:String,agree:(MaterialDialog,DialogAction) -> Unit,cancel:(MaterialDialog,DialogAction) -> Unit){

     // show() builds and opens the dialog in one step. Nothing is returned, so only the two
     // callbacks can act on the dialog.
     MaterialDialog.Builder(context)
         .content(content)
         .positiveText(R.string.confirm_agree)
         .positiveColor(context.resources.getColor(R.color.primary))
         .negativeText(R.string.confirm_cancel)
         .negativeColor(context.resources.getColor(R.color.black_overlay))
         .onPositive(MaterialDialog.SingleButtonCallback(agree))
         .onNegative(MaterialDialog.SingleButtonCallback(cancel))
         .show()
    }
  }
}
