package io.dcloud.uniapp.ui.component

/** A host view that keeps the data of the component that created it. */
interface IComponentView {
    var componentData: IComponentData?
}
