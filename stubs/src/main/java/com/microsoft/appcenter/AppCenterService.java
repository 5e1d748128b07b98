// Stand-in for the Visual Studio App Center SDK (com.microsoft.appcenter).
// It records what it is given and sends nothing.
package com.microsoft.appcenter;

/** A module that AppCenter.start can start (Crashes, Distribute). */
public interface AppCenterService {
}
