// Stand-in for the app runtime's activity life-cycle listener: KonyMain calls it when its activity is created.
package com.konylabs.ffi

import android.os.Bundle

abstract class KonyActivityLifeCycleListener {
    open fun onCreate(bundle: Bundle?) {}
}
