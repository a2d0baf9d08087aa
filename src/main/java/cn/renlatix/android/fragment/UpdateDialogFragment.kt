/*
 * Builds the update dialog from its arguments: INTENT_KEY holds the UpdateAppBean, and
 * TOP_IMAGE_KEY and THEME_KEY hold resource ids for the header image and the button color. Create
 * it through newInstance, or set the arguments first, because onViewCreated reads them with !!.
 * One tap disables the button and turns its label into a progress count. The dialog closes when
 * the download ends or fails.
 */
package cn.renlatix.android.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import cn.renlatix.android.R
import cn.renlatix.android.util.ToastUtil
import com.vector.update_app.HttpManager
import com.vector.update_app.UpdateAppBean
import java.io.File

/**
 * The new version and its log, and a button that downloads the apk through the bean's httpManager
 * into its targetPath, then hands it to the installer.
 */
class UpdateDialogFragment : DialogFragment() {

    companion object {
        const val INTENT_KEY = "update_dialog_values"
        const val THEME_KEY = "theme_color"
        const val TOP_IMAGE_KEY = "top_resId"

        fun newInstance(args: Bundle): UpdateDialogFragment {
            val fragment = UpdateDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_update_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bean must have been put in as a Serializable under INTENT_KEY, or this cast fails.
        val bean = arguments!!.getSerializable(INTENT_KEY) as UpdateAppBean
        view.findViewById<ImageView>(R.id.update_top_image).setImageResource(arguments!!.getInt(TOP_IMAGE_KEY))
        view.findViewById<TextView>(R.id.update_title).text = "是否升级到" + bean.new_version + "版本？"
        view.findViewById<TextView>(R.id.update_content).text = bean.update_log
        val okBtn = view.findViewById<Button>(R.id.update_ok_btn)
        // THEME_KEY holds a color resource id, not a color value, so it is resolved here.
        okBtn.setBackgroundColor(resources.getColor(arguments!!.getInt(THEME_KEY)))
        okBtn.setOnClickListener {
            // Disabling at once keeps a second tap from starting a second download of the same
            // file.
            okBtn.isEnabled = false
            val url = bean.apk_file_url!!
            // The file name is the text after the last slash, so a url ending in dir/app.apk saves
            // app.apk; with no slash, lastIndexOf gives -1 and the whole url is used.
            bean.httpManager!!.download(url, bean.targetPath!!, url.substring(url.lastIndexOf('/') + 1), object : HttpManager.FileCallback {
                override fun onBefore() {
                }

                override fun onProgress(progress: Float, total: Long) {
                    // progress is taken as a fraction: 0.456 becomes 45 after truncation and shows
                    // as "45%".
                    okBtn.text = "" + (progress * 100).toInt() + "%"
                }

                override fun onError(error: String?) {
                    // On failure the error text is shown and the dialog closes, so the user has to
                    // start the update again.
                    ToastUtil.SHORT(context, error)
                    dismiss()
                }

                override fun onResponse(file: File?) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                    // NEW_TASK lets the installer start as a task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    dismiss()
                }
            })
        }
    }
}
