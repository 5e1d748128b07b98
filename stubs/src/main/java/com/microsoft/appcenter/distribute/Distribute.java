// Stand-in for the Visual Studio App Center SDK (com.microsoft.appcenter).
// It records what it is given and sends nothing.
package com.microsoft.appcenter.distribute;

import com.microsoft.appcenter.AppCenterService;

/**
 * Has none of the SDK class's static methods, such as setEnabled.
 */
public class Distribute implements AppCenterService {
    private Distribute() {
    }
}
