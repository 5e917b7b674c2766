// Stand-in for the uni-app host's base of container components (the host is not rebuilt): the
// type of a component's parent; UniVContainer holds what the component uses.
package io.dcloud.feature.uniapp.ui.component;

import android.view.ViewGroup;

public abstract class AbsVContainer<T extends ViewGroup> {
}
