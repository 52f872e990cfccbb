package io.dcloud.uniapp.runtime

/**
 * 自定义组件可实现此接口，接收相应回调
 */
interface UniCustomElement {
    /**
     * 自定义组件首次出现在文档中被连接时回调
     */
    fun connectedCallback(){}

    /**
     * 自定义组件离开文档断开连接时回调
     */
    fun disconnectedCallback(){}


    /**
     * 连接的节点被移动到新的文档中时回调
     */
    fun adoptedCallback(){}

    /**
     * 自定需要检测组件属性变化
     */
    fun attributeChangedCallback(name: String, oldValue: String, newValue: String){}
}
