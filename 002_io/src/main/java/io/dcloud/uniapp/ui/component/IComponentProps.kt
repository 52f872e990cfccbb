package io.dcloud.uniapp.ui.component

/**
 * The properties of IComponent that BasicComponent declares as Kotlin properties. IComponent (Java)
 * extends it, so callers see one type with both forms.
 */
interface IComponentProps {
    val componentData: IComponentData
    var id: String
    var isLayoutRTL: Boolean
    var isRenderFinish: Boolean
    var isPreRemove: Boolean
    var zIndex: Int?
    val supportBackground: Boolean
    val supportBorder: Boolean
    val supportBoxShadow: Boolean
}
