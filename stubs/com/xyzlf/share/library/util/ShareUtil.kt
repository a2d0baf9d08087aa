// Stand-in for the share library (com.xyzlf.share.library.util.ShareUtil): only the members this
// app calls. Sharing goes to other apps (hosts): the entity is handed on to Android's own share
// (ACTION_SEND), started for result with the caller's request code.
package com.xyzlf.share.library.util

import android.app.Activity
import android.content.Intent
import com.xyzlf.share.library.bean.ShareEntity

object ShareUtil {
    fun showShareDialog(activity: Activity, entity: ShareEntity, requestCode: Int) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, entity.title)
        intent.putExtra(Intent.EXTRA_TEXT, listOfNotNull(entity.content, entity.url).filter { it.isNotEmpty() }.joinToString("\n"))
        activity.startActivityForResult(intent, requestCode)
    }
}
