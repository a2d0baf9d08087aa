/*
 * Filter option with a name, a value and a type; isselect tracks selection and starts false.
 */
package cn.renlatix.android.model

class ReviewFilterModel constructor(var name: String, var type: Type, var value: String, children:ArrayList<ReviewFilterModel>? = null) {
    enum class Type {
        fenlei,
        biaoqian
    }

    var isselect:Boolean = false
}
