package cn.renlatix.android.util

import com.vondear.rxtools.RxTool
import java.io.File

class FileUtil {

    companion object {
        public val localePath : String
            get() {
                // the app's own files folder (App sets RxTool up), out of other apps' reach
                var filesDir = RxTool.context!!.filesDir
                var path = filesDir.absolutePath + "/cn.renlatix.android"
                var dirFile = File(path)
                if(!dirFile.exists()){
                    dirFile.mkdirs()
                }
                return path
            }
    }
}
