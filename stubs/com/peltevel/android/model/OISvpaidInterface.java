// Stand-in for the video ad SDK's VPAID interface: the views only load resources beside it.
package com.peltevel.android.model;

public interface OISvpaidInterface {
}
