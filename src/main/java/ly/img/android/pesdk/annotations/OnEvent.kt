package ly.img.android.pesdk.annotations

/** Documents a handler of the named events; the class's event accessor calls it. */
annotation class OnEvent(vararg val value: String, val doInitCall: Boolean = true)
