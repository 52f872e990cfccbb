/*
 * Options for rendering a view into a temporary image file, with success, fail and complete
 * callbacks for the result.
 */
package io.dcloud.uniapp.appframe

data class ViewToTempFilePathOptions(
    var id: String? = null, // 组件绑定的 id
    var offsetX: String? = null, // 生成的图片区域 x 轴偏移
    var offsetY: String? = null, // 生成的图片区域 y 轴偏移
    var wholeContent: Boolean = false, // 是否包含滚动区域
    var path: String? = null, // 输出图片的路径
    var overwrite: Boolean = true, // 是否覆盖已有的文件
    var success: ((ViewToTempFilePathSuccess) -> Unit)? = null, // 接口调用成功的回调函数
    var fail: ((ViewToTempFilePathFail) -> Unit)? = null, // 接口调用失败的回调函数
    var complete: ((Any) -> Unit)? = null // 接口调用结束的回调函数
) {
    /**
     * Secondary constructor that takes no offsets, so offsetX and offsetY stay null.
     */
    constructor(
        id: String? = null,
        wholeContent: Boolean = false,
        path: String? = null,
        overwrite: Boolean = true,
        success: ((ViewToTempFilePathSuccess) -> Unit)? = null,
        fail: ((ViewToTempFilePathFail) -> Unit)? = null,
        complete: ((Any) -> Unit)? = null
    ) : this(id, null, null, wholeContent, path, overwrite, success, fail, complete)
}
