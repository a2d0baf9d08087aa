// Stand-in for the share library (com.xyzlf.share.library.bean.ShareEntity): only the members this app calls.
package com.xyzlf.share.library.bean

import java.io.Serializable

class ShareEntity(var title: String?, var content: String?, var url: String?, var imgUrl: String?) : Serializable
