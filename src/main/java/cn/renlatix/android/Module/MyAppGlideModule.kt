package cn.renlatix.android.Module

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/*
这是Glide的配置
 */
@GlideModule
class MyAppGlideModule : AppGlideModule()
