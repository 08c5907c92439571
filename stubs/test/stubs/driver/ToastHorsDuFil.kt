// Part of the phone's stand-in: on a phone, a coroutine started from the screen (rememberCoroutineScope)
// comes back to the main thread after its network call, and a Toast it shows is made there. Under the
// Compose test rule those coroutines run on an unconfined test dispatcher and come back on the IO thread
// that finished the call, where Toast finds no Looper. This Robolectric shadow makes such a Toast on the
// main Looper, as the phone would. A test turns it on with @Config(shadows = [ToastHorsDuFil::class]).
package stubs.driver

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(Toast::class)
class ToastHorsDuFil : ShadowToast() {

    @RealObject private lateinit var vrai: Toast

    @Implementation
    fun __constructor__(context: Context, looper: Looper?) {
        // When no looper is passed and this thread has none, the toast falls back to the main
        // Looper; the real Toast constructor throws instead.
        Shadow.invokeConstructor(Toast::class.java, vrai, ClassParameter.from(Context::class.java, context),
            ClassParameter.from(Looper::class.java, looper ?: Looper.myLooper() ?: Looper.getMainLooper()))
    }
}
