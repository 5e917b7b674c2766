// Stand-in for the uni-app host's component data (the host is not rebuilt): the component only
// hands it on to its base class.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
