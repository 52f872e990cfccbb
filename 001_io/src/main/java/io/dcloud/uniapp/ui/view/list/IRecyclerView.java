package io.dcloud.uniapp.ui.view.list;

import io.dcloud.uniapp.ui.gesture.GestureObservable;

/**
 * A recycler view (list-view, waterflow) wrapped by the bounce/refresh layout, which hands the
 * gesture registration on to it.
 */
public interface IRecyclerView extends GestureObservable {
}
