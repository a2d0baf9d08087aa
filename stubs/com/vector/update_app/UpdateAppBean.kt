// Stand-in for update-app (com.vector.update_app.UpdateAppBean): the fields of the update JSON
// (android_version.json), plus what UpdateAppManager.fillUpdateAppData hands the update dialog.
package com.vector.update_app

import java.io.Serializable

class UpdateAppBean : Serializable {
    // "Yes" when there is a newer version, "No" otherwise
    var update: String? = null
    var new_version: String? = null
    var apk_file_url: String? = null
    var update_log: String? = null
    var target_size: String? = null
    var new_md5: String? = null
    var constraint: Boolean = false

    // set by fillUpdateAppData: how and where the dialog downloads the apk
    var httpManager: HttpManager? = null
    var targetPath: String? = null
}
