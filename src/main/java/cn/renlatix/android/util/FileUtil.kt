package cn.renlatix.android.util

import android.os.Environment
import java.io.File

class FileUtil {

    companion object {
        public val localePath : String
            get() {
                var externalStorageDirectory = Environment.getExternalStorageDirectory()
                var path = externalStorageDirectory.absolutePath + "/cn.renlatix.android"
                var dirFile = File(path)
                if(!dirFile.exists()){
                    dirFile.mkdirs()
                }
                return path
            }
    }
}
