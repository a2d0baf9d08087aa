// Stand-in for RxTools (com.vondear.rxtools.interfaces.OnSuccessAndErrorListener): only the members this app calls.
package com.vondear.rxtools.interfaces

interface OnSuccessAndErrorListener {
    fun onSuccess(message: String?)

    fun onError(message: String?)
}
